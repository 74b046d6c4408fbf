/*
 * Connects the grid view host to Swing: it creates the concrete controls the view asks for, runs
 * modal prompts and message boxes through JOptionPane, and queues repaint work on the event
 * dispatch thread. A static block installs DirtyRegionManager when the class loads. setContainer
 * captures the container's RepaintManager, which onInit later flushes, so setContainer must be
 * called with a non-null parent first. lookupIndex locks the view, releases holds and saves the
 * busy flag around its dialog, then restores all of them in finally blocks, even when the style
 * word is rejected.
 */
package com.mirafen;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputEvent;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import app.print.ViewHost;
import app.control.ButtonControl;
import app.control.ContainerControl;
import app.control.HostControl;
import app.control.ToggleControl;
import app.control.ListControl;
import app.control.PluginControl;
import app.control.TextControl;
import app.control.ValueControl;
import app.control.Widget;
import app.grid.GridGroup;
import app.grid.LicenseManager;
import app.grid.SheetComponent;
import app.model.DateContext;

/**
 * Swing side of the grid view: each factory method returns a concrete Swing control bound to
 * document, and the clipboard actions assume text controls came from getRenderer or
 * wrapRenderer.
 */
public class SheetAdapter extends ViewHost {
    static {
        try {
            // An install failure is only printed, so class loading continues.
            DirtyRegionManager.install();
        } catch (Exception ex) {
            System.out.println("Adapter can not set paintmanager!!!");
            ex.printStackTrace();
        }
    }

    /**
     * Repaint manager of the container
     */
    transient RepaintManager repaintManager;

    /**
     * Constructor
     */
    public SheetAdapter() {
    }

    protected final void copy(TextControl control, Clipboard clipboard) {
        ((EditField) control).copy();
    }

    public final ButtonControl newSelection() {
        // Each new control is given this adapter's document.
        return new com.mirafen.ButtonControl(document);
    }

    public final ContainerControl newCursor(LicenseManager chart) {
        // The chart receives this adapter's root group, and JChart shares that group's children
        // with its own adapter's root group.
        return new JChart(chart, getRootGroup());
    }

    public final ToggleControl newBorder() {
        return new CheckBoxControl(document);
    }

    public final ListControl newFont() {
        return new HeaderViewImpl(document);
    }

    public final PluginControl newBrush() {
        return new ImageLoader(document);
    }

    public final Widget newEventArgs() {
        return new ClippedGridComponent(document);
    }

    public final HostControl newSheet(SheetComponent view, GridGroup group) {
        // The new panel builds its own SheetAdapter in its constructor, so the view and group are
        // attached to that adapter and not to this one.
        SheetPanel panel = new SheetPanel();
        panel.sheet.attach(view, group);
        return panel;
    }

    public final ValueControl newAlignment(boolean flag) {
        return new CellScrollBar(document, flag);
    }

    public final TextControl getRenderer() {
        return new EditField();
    }

    public final TextControl wrapRenderer(TextControl control) {
        return new EditField((EditField) control);
    }

    protected final void cut(TextControl control, Clipboard clipboard) {
        ((EditField) control).cut();
    }

    public final String promptText(String prompt, String title, int width, int height, int x, int y) {
        final String ret = null;
        try {
            // The dialog gets 60% of the requested height, so 200 becomes 120.
            TextEntryDialog tempDlg = new TextEntryDialog(container, prompt, title, width, height * 60 / 100, x, y);
            showDialog(tempDlg);

            // A cancelled dialog returns null instead of its text.
            if (tempDlg.isCancelled()) {
                return null;
            }
            return tempDlg.getInputText();
        } catch (Exception exception) {
            // Any Exception from building or running the dialog returns null, the same result as a
            // cancel.
            return ret;
        }
    }

    public final boolean handleInput(InputEvent inputevent) {
        return super.handleInput(inputevent);
    }

    /**
     * SheetPanel.repaint forwards requests only when this returns true, which here it always does.
     */
    public final boolean isReady() {
        return true;
    }

    protected final boolean canRefresh() {
        // Refreshing needs a non-empty size, a showing container and the event dispatch thread; if
        // any one fails, no refresh happens.
        return width > 0 && height > 0 && container != null && container.isShowing()
                && SwingUtilities.isEventDispatchThread();
    }

    public final int lookupIndex(String message, String title, short word) {
        int ret = 1;
        // lock is paired with leave in the outer finally, so the view is released even when the
        // style word is rejected.
        lock();
        try {
            boolean redrawEnabled = isEditing();
            DateContext holds = getSettings();
            // Holds are released for the length of the dialog, and the returned count is handed
            // back to extendHold afterwards.
            int iOld = holds.releaseHolds();
            boolean saved = this.busy;
            try {
                int iconType = -1;
                // the high byte selects the icon
                switch (((int) word) & 0xff00) {
                case 256: {
                    iconType = JOptionPane.INFORMATION_MESSAGE;
                    break;
                }
                case 512: {
                    iconType = JOptionPane.ERROR_MESSAGE;
                    break;
                }
                case 768: {
                    iconType = JOptionPane.QUESTION_MESSAGE;
                    break;
                }
                case 1024: {
                    iconType = JOptionPane.WARNING_MESSAGE;
                    break;
                }
                default:
                    break;
                }

                // the low byte selects the buttons
                word &= 0xff;
                // Without a recognized high byte, a plain message box gets the information icon
                // and every other style gets the question icon.
                if (iconType == -1) {
                    iconType = (word == 1) ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.QUESTION_MESSAGE;
                }

                // The view is refreshed before the modal dialog blocks.
                refreshView();
                switch (word) {
                // Result codes are 1 for OK, 2 for cancel, 4 for yes and 8 for no. Closing a
                // confirm box counts as cancel in cases 3 and 14 and as no in case 12.
                case 1: {
                    showDialog(message, title, -1, iconType);
                    ret = 1;
                    break;
                }
                case 3: {
                    int i = showDialog(message, title, JOptionPane.OK_CANCEL_OPTION, iconType);
                    if (i == JOptionPane.OK_OPTION)
                        ret = 1;
                    else
                        ret = 2;
                    break;
                }
                case 12: {
                    int i = showDialog(message, title, JOptionPane.YES_NO_OPTION, iconType);
                    if (i == JOptionPane.YES_OPTION)
                        ret = 4;
                    else
                        ret = 8;
                    break;
                }
                case 14: {
                    int i = showDialog(message, title, JOptionPane.YES_NO_CANCEL_OPTION, iconType);
                    switch (i) {
                    case JOptionPane.YES_OPTION: {
                        ret = 4;
                        break;
                    }
                    case JOptionPane.NO_OPTION: {
                        ret = 8;
                        break;
                    }
                    default: {
                        ret = 2;
                        break;
                    }
                    }
                    break;
                }
                default: {
                    // Any other low byte, such as 2, throws; the finally blocks still restore the
                    // saved state.
                    throw new IllegalArgumentException("Invalid Message Box Style: " + word);
                }
                }
            } finally {
                // restore the state saved before the dialog
                holds.extendHold(iOld);
                this.busy = saved;
                // The editing state read before the dialog decides between a full redraw request
                // and a refresh update.
                if (redrawEnabled) {
                    requestRedraw();
                } else {
                    updateRefresh();
                }
            }
        } finally {
            leave();
        }

        return ret;
    }

    protected final void paste(TextControl control, Clipboard clipboard) {
        ((EditField) control).paste();
    }

    public final void setContainer(Container parent) {
        if (parent != null) {
            // Captures the repaint manager for this parent so onInit can paint its dirty regions.
            repaintManager = RepaintManager.currentManager(parent);
        }
        super.setContainer(parent);
    }

    private int showDialog(String message, String title, int mode, int iconType) {
        // Every box beeps; mode -1 shows a plain message and reports OK_OPTION.
        Toolkit.getDefaultToolkit().beep();
        if (mode != -1) {
            return JOptionPane.showConfirmDialog(container, message, title, mode, iconType);
        }
        JOptionPane.showMessageDialog(container, message, title, iconType);
        return JOptionPane.OK_OPTION;
    }

    public final void beginEdit() {
        // repaintPending makes sure only one invokeLater is queued until the flag is cleared.
        // Nothing is queued while refreshReady is false.
        if (!repaintPending) {
            repaintPending = true;
            if (refreshReady) {
                // This adapter is the Runnable queued on the event dispatch thread.
                SwingUtilities.invokeLater(this);
            }
        }
    }

    public final void onInit() {
        // Paints all regions collected as dirty right away, without waiting for the manager's own
        // scheduled pass.
        repaintManager.paintDirtyRegions();
    }
}
