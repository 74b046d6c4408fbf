/*
 * Runnable that calls beginEdit on the queue view while holding the lock of that view's settings
 * context.
 */
package app.print;

import app.model.DateContext;

class TaskRunner implements Runnable {

    transient boolean pending;

    private final ViewHost queue;
    private final ViewHost owner;

    TaskRunner(ViewHost owner, ViewHost queue) {
        this.owner = owner;
        this.queue = queue;
    }

    // Retries when the context changed while its lock was being taken.
    public final void run() {
        DateContext datecontext;
        do {
            synchronized (this) {
                // Clears pending at the start of every pass.
                pending = false;
            }
            // With no context, returns without calling beginEdit.
            if ((datecontext = queue.getSettings()) != null) {
                datecontext.acquire();
                try {
                    if (datecontext != queue.getSettings()) {
                        // The finally releases the lock before the loop retries with the new
                        // context.
                        continue;
                    }
                    queue.beginEdit();
                } finally {
                    datecontext.releaseLock();
                }
            }
            return;
        } while (true);
    }
}
