package app.grid;

import app.control.ButtonControl;
import app.control.ContainerControl;
import app.control.HostControl;
import app.control.ListControl;
import app.control.PluginControl;
import app.control.TextControl;
import app.control.ToggleControl;
import app.control.ValueControl;
import app.control.Widget;
import app.draw.Bounded;
import app.draw.Rect;
import app.draw.Region;
import app.draw.ShapeBase;
import app.draw.TextRenderer;
import app.draw.TextWrapper;
import app.model.CellBase;
import app.model.DateContext;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Abstract view used by a {@link GridGroup}; subclasses provide the concrete
 * controls, drawing and input handling.
 */
public abstract class GridView extends CellBase {

    /**
     * Component this view is attached to.
     */
    public transient SheetComponent document;
    /**
     * Root group set by {@link #attach(SheetComponent, GridGroup)}.
     */
    protected transient GridGroup rootGroup;
    protected transient boolean attached;
    protected transient boolean disposed;

    /**
     * Stored bounds, repainted by {@link #relayoutBounds()}.
     */
    protected transient int originX;
    protected transient int originY;
    public transient int width;
    public transient int height;

    public abstract void setValueFlag(Object key, boolean style);

 
    public abstract void setValue(Object instanceName);

    public abstract void refreshView();

    public abstract ButtonControl newSelection();

    public abstract TextControl getRenderer();

    public abstract ToggleControl newBorder();

    public abstract ContainerControl newCursor(LicenseManager licenseCodes);

    public abstract ListControl newFont();

   
    public abstract TextControl wrapRenderer(TextControl origRenderer);
    
    public abstract TextWrapper newPrinter();
    
    /**
     * Destroys the attached component; only the first call has an effect.
     */
    public void disposeOnce() {
    	 if (!disposed) {
             disposed = true;
             document.destroy();
         }
    }
    
    public abstract void showDialog(Dialog dialog);
    
    public abstract String promptText(String title, String message, int style, int msgKey,
            int optionIndex, int defaultSelection);

    public abstract Rectangle getBounds2();

    /**
     * Returns the root group.
     *
     * @return the root {@link GridGroup}
     */
    public final GridGroup getRootGroup() {
        return rootGroup;
    }

    public abstract TextRenderer getStyle();

    /**
     * Returns the format of the component's license manager.
     *
     * @return the {@link DateContext}
     */
    public final DateContext getSettings() {
        return document.getLicenseManager().getFormat();
    }

    /**
     * Tells the attached component to drain its format.
     */
    public final void lock() {
        document.beginUpdate();
    }

    public abstract Widget getEventArgs();

    public abstract Widget newEventArgs();

    public abstract int getVisibleRows();

    public abstract int getVisibleCols();

    public abstract HostControl getActiveSheet();

    public abstract Dimension getPreferredSize();

    public abstract boolean isReady();

    public abstract boolean isLoaded();

    public abstract boolean isSaved();

    public abstract boolean isRefreshFlagged();

    public abstract boolean isDragging();

    public abstract boolean isPrintable();
 
    public abstract boolean isShowing();

    public abstract boolean isDisplayed();

    /**
     * Returns whether the view is currently attached to its model.
     *
     * @return {@code true} if attached
     */
    public final boolean isAttached() {
        return attached;
    }

    /**
     * Marks the attached component as dirty.
     */
    public final void commitChanges() {
        document.markDirty();
    }

    public abstract void requestRedraw();

    public abstract boolean isEditing();

    public abstract short measureFont(short index);

    public abstract int lookupIndex(String s1, String s2, short n);

    public abstract void drawText(TextRenderer canvas, int bounds, int startIndex, String text);

    public abstract void drawTextAligned(TextRenderer canvas, int index, int nextIndex, String text, int key);

    public abstract void drawTextClipped(TextRenderer canvas, int index, int nextIndex, String text);
    
    public abstract void release(TextRenderer canvas);

    public abstract void setValueOnly(Object value);
    
    public abstract void setValueFlagOnly(Object key, boolean style);
    
    public abstract void setEditable(boolean bl);
    
    /**
     * Attaches this view to a component and root group.
     *
     * @param component the component
     * @param docContext the root group
     */
    public final void attach(SheetComponent component, GridGroup docContext) {
        document = component;
        rootGroup = docContext;
        attached = true;
    }

    public final void leave() {
    	 getSettings().releaseLock();
    }

    public abstract void beginEdit();

    public abstract void relayout();

    /**
     * Updates the attached state.
     *
     * @param attached new attached state
     */
    public final void setAttached(boolean attached) {
        this.attached = attached;
    }

    /**
     * Repaints every rectangle in the region.
     *
     * @param layout region holding the rectangles
     */
    public final void applyLayout(Region layout) {
        int size = layout.getSize();
        for (int i = 0; i < size; i++) {
            Rect bounds = layout.getRect(i);
            setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        }
    }

    /**
     * Repaints the stored bounds.
     */
    public final void relayoutBounds() {
        setBounds(originX, originY, width, height);
    }

    public abstract ShapeBase newPainter(Bounded bounds);

    public abstract ValueControl newAlignment(boolean vertical);

    public abstract HostControl newSheet(SheetComponent content, GridGroup pdictext);

    public abstract PluginControl newBrush();

    /**
     * Repaints a rectangle of the component.
     *
     * @param originX horizontal origin
     * @param originY vertical origin
     * @param width width
     * @param height height
     */
    public abstract void setBounds(int originX, int originY, int width, int height);

    /**
     * Repaints a rectangle; the flag is ignored.
     *
     * @param originX horizontal origin
     * @param originY vertical origin
     * @param width width
     * @param height height
     * @param commit ignored
     */
    public final void setBoundsWithFlag(int originX, int originY, int width, int height,
            boolean commit) {
    			setBounds(originX, originY, width, height);
    }

    public abstract void reshape(int originX, int originY, int width, int height);

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onInit() {
    }

    public final SheetComponent getSheetComponent() {
        return document;
    }
}
