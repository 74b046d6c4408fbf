/*
 * Base for grid widgets that draw through a GridView peer and share a lock on a LicenseManager's
 * DateContext. attach links component and peer both ways, after which most methods forward to the
 * peer for bounds, repainting, focus and visibility. markDirty sets a flag that delays
 * onLayoutChanged until validateIfDirty runs. Locking reads the current context, acquires it and
 * reads again, so a context swapped meanwhile is released and retried; beginUpdate pairs with
 * endUpdate, and setLicenseManager moves a hold count to a new manager.
 */
package app.grid;

import app.control.ValueControl;
import app.control.Widget;
import app.draw.Box;
import app.draw.Palette;
import app.draw.Rect;
import app.draw.Region;
import app.draw.TextRenderer;
import app.model.CellBase;
import app.model.DateContext;
import sheet.format.FormatDefaults;

import java.awt.Dimension;
import java.awt.Rectangle;

public abstract class SheetComponent extends CellBase implements Widget {

    protected LicenseManager licenseManager;
    public GridView peer;
    public GridGroup owner;
    /**
     * Cleared only after onLayoutChanged returns, so a layout that throws runs again at the next
     * validation.
     */
    public boolean dirty;

    /**
     * Leaves peer and manager unset; attach must run before any method that uses them.
     */
    protected SheetComponent() {
    }

    public SheetComponent(LicenseManager licenseManager, GridView smc) {
        attach(licenseManager, smc);
    }

    public void setListener(Widget w) {
    }

    public final void setItem(Object item, boolean v) {
        peer.setValueFlag(item, v);
    }

    public void validateIfDirty() {
        if (dirty) {
            onLayoutChanged();
            dirty = false;
        }
    }

    public void onAdjust(GridCell ac, int value, int delta) {
    }

    public void destroy() {
        peer.disposeOnce();
    }

    public final GridView getPeer() {
        return peer;
    }

    public Rectangle getBounds() {
        return peer.getBounds2();
    }

    /**
     * With a border the box is inset one pixel per side: a 100 by 50 peer at (10, 10) gives 98 by
     * 48 at (11, 11).
     */
    public void getCellBounds(Box b) {

        b.x = peer.originX;
        b.y = peer.originY;
        b.width = peer.width;
        b.height = peer.height;

        if (isDrawingBorder()) {

            ++b.x;
            ++b.y;
            b.width -= 2;
            b.height -= 2;
        }
    }


    public final GridGroup getOwner() {
        return owner;
    }

    public final TextRenderer getPeerGraphics() {
        return peer.getStyle();
    }

    public final DateContext getFormatQueue() {
        return licenseManager.getFormat();
    }


    /**
     * Same retry as flushFormat. On return the current context is locked and has its table.
     * endUpdate releases the lock.
     */
    public final void beginUpdate() {
        for (; ; ) {

            DateContext dt = licenseManager.getFormat();
            dt.acquire();

            if (dt == licenseManager.getFormat()) {
                dt.ensureTable();
                return;
            }

            dt.releaseLock();
        }
    }

    public final LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public abstract Palette createStyle();

    public Dimension getPreferredSize() {
        return peer.getPreferredSize();
    }

    protected final void attach(LicenseManager licenseManager, GridView smc) {
        this.licenseManager = licenseManager;
        peer = smc;
        // Back-reference so the peer can reach its component.
        smc.document = this;
    }

    public final void relayout() {
        peer.relayout();
    }

    public final void repaint() {
        peer.relayoutBounds();
    }


    public final void setBoundsNoClip(int x, int y, int w, int h) {
        peer.setBoundsWithFlag(x, y, w, h, true);
    }


    public final void setBoundsClipped(int x, int y, int width, int height, boolean clipped) {
        peer.setBoundsWithFlag(x, y, width, height, clipped);
    }

    public final void repaintRect(Rect br) {
        peer.setBoundsWithFlag(br.left, br.top, br.getWidth(), br.getHeight(), true);
    }


    public final void repaintBox(Box b) {
        peer.setBoundsWithFlag(b.x, b.y, b.width, b.height, true);
    }

    public final void repaintRegion(Region region) {
        peer.applyLayout(region);
    }


    /**
     * Besides flagging a relayout, starts an edit on the peer through invalidatePeer.
     */
    public final void markDirty() {
        dirty = true;
        invalidatePeer();
    }

    public final boolean isReady() {
        return peer.isReady();
    }

    public boolean isDrawingBorder() {
        return false;
    }

    public boolean isFocusable() {
        return peer.isEditing();
    }

    public final boolean isPeerEnabled() {
        return peer.isAttached();
    }


    public boolean isShowing() {
        return peer.isShowing();
    }

    public void onLayoutChanged() {
    }

    public final int lookupPeerId(String a, String b, short c) {
        return peer.lookupIndex(a, b, c);
    }


    public void paintBorder(TextRenderer g, int xOff, int yOff, int width, int height) {
        if (isDrawingBorder()) {
            g.clearShapeStyle();
            g.setLineColor(4);
            g.drawRectAll(peer.originX, peer.originY, peer.width, peer.height);
        }
    }

    public void paintWith(TextRenderer g, Widget widget) {
    }

    public void paintOverlay(TextRenderer g, int xOff, int yOff, int width, int height) {
    }

    public final void release(TextRenderer g) {
        peer.release(g);
    }


    /**
     * Releases whatever context is current now, so the manager must not be switched between
     * beginUpdate and this call.
     */
    public final void endUpdate() {
        licenseManager.endFormat();
    }

    public final void setPeerItem(Object item, boolean v) {
        peer.setValueFlagOnly(item, v);
    }

    public void requestFocus() {
        peer.requestRedraw();
    }


    /**
     * Extends the hold on the current context by i, retrying as beginUpdate does; when the context
     * changed meanwhile, the stale one's holds are released before the next try.
     */
    public final void setFormatIndex(int i) {

        for (; ; ) {
            DateContext dt = getFormatQueue();
            dt.extendHold(i);

            if (dt == getFormatQueue()) {
                break;
            }

            dt.releaseHolds();
        }
    }

    public void onAdjustEvent(ValueControl control, int adjustmentType) {
    }

    public void setBounds(int x, int y, int width, int height) {
        peer.reshape(x, y, width, height);
    }

    public void setBoundsWithClip(int x, int y, int width, int height, int cx, int cy, int cw, int ch) {
        setBounds(x, y, width, height);
    }

    public final void evaluate(GridGroup smp) {
        owner = smp;
    }

    /**
     * Locks the new manager's current context, switches to that manager, and moves the value
     * released from the old context's holds onto the new context before unlocking.
     */
    public final void setLicenseManager(LicenseManager newManager) {
        DateContext dt = getFormatQueue();
        newManager.flushFormat();
        licenseManager = newManager;
        DateContext dt2 = licenseManager.getFormat();
        dt2.extendHold(dt.releaseHolds());
        newManager.endFormat();
    }

    public final void setPeerEnabled(boolean v) {
        peer.setAttached(v);
    }

    public void setVisible(boolean v) {
        peer.setEditable(v);
    }

    public final void showError(Exception ex) {
        showMessage(ex.getMessage());
    }

    public void showMessage(String name) {
        // Passes the text with a fixed title and flag to the peer's lookup; the returned index is
        // discarded.
        lookupPeerId(name, "Mirafen", (short) 0x0201);
    }

    public final void showErrorCode(short code) {
        // Codes 0 and 0x17 show nothing; any other code is looked up in the shared format
        // defaults.
        if (code != 0 && code != 0x17) showMessage(FormatDefaults.getInstance().getErrorMessage(code));
    }


    /**
     * Returns what releaseHolds yields on the current context, the same call setLicenseManager
     * uses to take the count off the old context.
     */
    public final int getFormatIndex() {
        return getFormatQueue().releaseHolds();
    }

    public void update() {
    }

    public final void invalidatePeer() {
        peer.beginEdit();
    }


    public final void updatePeer() {
        peer.onInit();
    }
}
