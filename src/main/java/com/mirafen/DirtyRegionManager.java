/*
 * Replaces Swing's repaint manager with one that gathers dirty areas per JComponent as Region
 * objects and paints them later in one pass on the event thread. addDirtyRegion clips the
 * requested area against the component and each ancestor on the way up. If a component in that
 * chain already has a region, the area is added to that region in its coordinates; otherwise it is
 * stored on the component itself. The first addition since the last pass queues run through
 * invokeLater. paintDirtyRegions swaps the two tables under the lock, folds each region into its
 * outermost dirty ancestor and paints the result. install must be called to make the manager
 * current.
 */
package com.mirafen;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import app.draw.Rect;
import app.draw.Region;

/**
 * RepaintManager that collects the dirty areas of each component as regions
 * and paints them later in one pass.
 */

public class DirtyRegionManager extends RepaintManager implements Runnable
{

    /**
     * Maps each JComponent to the Region of its dirty area in its own coordinates; written only
     * while holding the instance lock.
     */
    Hashtable dirtyRegions = new Hashtable();
    /**
     * Table being painted; it swaps roles with dirtyRegions on each pass, so the two Hashtables
     * are reused rather than reallocated.
     */
    Hashtable pendingRegions = new Hashtable();
    /**
     * True while a run is queued, so at most one invokeLater is outstanding; it is reset when the
     * tables are swapped.
     */
    boolean scheduled;
    private static boolean installed;
    /**
     * Reused by getBounds(Rectangle) for each Swing ancestor to avoid allocation; it is only
     * touched inside the synchronized addDirtyRegion.
     */
    Rectangle scratchBounds = new Rectangle();
    private Rect scratchRect = new Rect();
    /**
     * Set by every addition; paintDirtyRegions keeps validating until a validation round leaves it
     * false.
     */
    private boolean repaintPending;

    DirtyRegionManager()
    {
    }

    public final synchronized void addDirtyRegion(JComponent jcomponent, int xClip2, int yClip2, int wClip2, int hClip2)
    {

        if(jcomponent == null)
        {
            return;
        }
        int dx = 0;
        int dy = 0;
        Container container = jcomponent;
        // Each turn clips the area to one container's size, then moves it into the parent's
        // coordinates, until a dirty ancestor, a Window or Applet, or a null parent ends the walk.
        while(true)
        {
            // nothing is recorded for a component that is not shown
            if(!container.isDisplayable() || !(container.isVisible() || container instanceof Window))
            {
                return;
            }
            boolean isSwing = container instanceof JComponent;
            int x = 0;
            int y = 0;
            int width = 0;
            int height = 0;
            if(isSwing)
            {
                JComponent jcomponent1 = (JComponent) container;
                jcomponent1.getBounds(scratchBounds);
                x = scratchBounds.x;
                y = scratchBounds.y;
                width = scratchBounds.width;
                height = scratchBounds.height;
            } else if(container instanceof Component)
            {
                java.awt.Rectangle rectangle = container.getBounds();
                x = rectangle.x;
                y = rectangle.y;
                width = rectangle.width;
                height = rectangle.height;
            }
            // Clipping example: x -5 and width 20 in a container 10 wide give width 15 at x 0, and
            // then width 10 because 0 plus 15 exceeds 10.
            if(xClip2 < 0)
            {
                wClip2 += xClip2;
                xClip2 = 0;
            }
            if(xClip2 + wClip2 > width)
            {
                wClip2 = width - xClip2;
            }
            if(yClip2 < 0)
            {
                hClip2 += yClip2;
                yClip2 = 0;
            }
            if(yClip2 + hClip2 > height)
            {
                hClip2 = height - yClip2;
            }
            // An area clipped to nothing at any level is dropped.
            if(wClip2 <= 0 || hClip2 <= 0)
            {
                return;
            }
            if(isSwing)
            {
                // a component that is already dirty takes the area in its own coordinates
                Region region2 = (Region) dirtyRegions.get(container);
                if(region2 != null)
                {
                    repaintPending = true;
                    region2.add(xClip2, yClip2, xClip2 + wClip2, yClip2 + hClip2);
                    if(!scheduled)
                    {
                        SwingUtilities.invokeLater(this);
                        scheduled = true;
                    }
                    return;
                }
            } else if(container instanceof Window || container instanceof Applet)
            {
                break;
            }
            // Non-Swing AWT containers between the component and the top are walked through like
            // any other level.
            container = container.getParent();
            if(container == null)
            {
                break;
            }
            // The area and the running offset both gain this level's position. Example: a
            // component at (10,20) inside a panel at (5,5) takes the area's origin (0,0) to
            // (10,20) and then (15,25), with dx 15 and dy 25.
            xClip2 += x;
            dx += x;
            yClip2 += y;
            dy += y;
        }
        // Subtracting the total offset turns the clipped area back into the component's own
        // coordinates; with no clipping the example gives (0,0) again.
        int localX = xClip2 - dx;
        int localY = yClip2 - dy;
        repaintPending = true;
        Region region = (Region) dirtyRegions.get(jcomponent);
        if(region == null)
        {
            region = new Region();
            region.add(localX, localY, localX + wClip2, localY + hClip2);
            dirtyRegions.put(jcomponent, region);
        } else
        {
            region.add(localX, localY, localX + wClip2, localY + hClip2);
        }
        if(!scheduled)
        {
            SwingUtilities.invokeLater(this);
            scheduled = true;
        }
    }

    /**
     * Walks up the JComponent parents of one dirty component, moving a copy of its region into
     * each parent's coordinates and remembering the outermost parent that has a region of its own.
     * The copy is then added to that target's region and the target is queued once. It returns
     * without queuing whenever isVolatile reports true after a subtract.
     */
    private void collectPaintTarget(Hashtable hashtable, JComponent jcomponent, Vector vector)
    {
        int offsetX = 0;
        int offsetY = 0;
        int targetOffsetX = 0;
        int targetOffsetY = 0;
        JComponent target = jcomponent;
        java.awt.Rectangle rectangle = jcomponent.getBounds();
        Region region = new Region();
        // The offsets below act on this copy, not on the Region stored for the component.
        region.copyFrom((Region) hashtable.get(jcomponent));
        region.subtract(0, 0, rectangle.width, rectangle.height);
        if(region.isVolatile())
        {
            return;
        }
        if(jcomponent.isOpaque())
        {
            ;
        }
        for(Container container = jcomponent.getParent(); container != null
                && (container instanceof JComponent); container = container.getParent())
        {
            JComponent parentComponent = (JComponent) container;
            if(container.isOpaque())
            {
                ;
            }
            offsetX += rectangle.x;
            offsetY += rectangle.y;
            region.offset(rectangle.x, rectangle.y);
            rectangle = parentComponent.getBounds();
            region.subtract(0, 0, rectangle.width, rectangle.height);
            if(region.isVolatile())
            {
                return;
            }
            // Later matches overwrite earlier ones, so target ends as the outermost dirty
            // ancestor.
            if(hashtable.get(parentComponent) != null)
            {
                target = parentComponent;
                targetOffsetX = offsetX;
                targetOffsetY = offsetY;
            }
        }

        if(jcomponent != target)
        {
            // Moves the region from the coordinates of the last level walked back to the target's.
            // Example: a child at (10,10) in P, P at (5,5) in G, and only P dirty: offset ends at
            // (15,15), targetOffset is (10,10), so the shift is (-5,-5).
            region.offset(targetOffsetX - offsetX, targetOffsetY - offsetY);
            ((Region) hashtable.get(target)).addRegion(region);
        }
        if(!vector.contains(target))
        {
            vector.addElement(target);
        }
    }

    /**
     * Returns the bounds that region.compareTo writes into scratchRect, or an all-zero rectangle
     * when the component has no region.
     */
    public final synchronized Rectangle getDirtyRegion(JComponent jcomponent)
    {
        Rectangle rectangle = new Rectangle(0, 0, 0, 0);
        Region region = (Region) dirtyRegions.get(jcomponent);
        if(region != null)
        {
            region.compareTo(scratchRect);
            rectangle.x = scratchRect.left;
            rectangle.y = scratchRect.top;
            rectangle.width = scratchRect.getWidth();
            rectangle.height = scratchRect.getHeight();
        }
        return rectangle;
    }

    /**
     * Answers from the superclass's bookkeeping, not from dirtyRegions.
     */
    public final boolean isCompletelyDirty(JComponent jcomponent)
    {
        return super.isCompletelyDirty(jcomponent);
    }

    /**
     * Drops only the entry in dirtyRegions; a region already swapped into pendingRegions is still
     * painted.
     */
    public final synchronized void markCompletelyClean(JComponent jcomponent)
    {
        dirtyRegions.remove(jcomponent);
    }

    public final void paintDirtyRegions()
    {
        for(; repaintPending; validateInvalidComponents())
        {
            repaintPending = false;
        }

        // After the swap, new additions go to the emptied table and, because scheduled is false,
        // queue a fresh run.
        synchronized(this)
        {
            Hashtable hashtable = pendingRegions;
            pendingRegions = dirtyRegions;
            dirtyRegions = hashtable;
            dirtyRegions.clear();
            scheduled = false;
        }
        int i = pendingRegions.size();
        if(i == 0)
        {
            return;
        }
        Vector vector = new Vector(i);
        Enumeration enumeration = pendingRegions.keys();
        // This work runs outside the lock; addDirtyRegion writes only to the other table.
        while(enumeration.hasMoreElements())
        {
            JComponent jcomponent = (JComponent) enumeration.nextElement();
            collectPaintTarget(pendingRegions, jcomponent, vector);
        }
        i = vector.size();
        for(int j = 0; j < i; j++)
        {
            // Each queued target has every rectangle of its merged region painted with
            // paintImmediately, in the target's coordinates.
            JComponent jcomponent1 = (JComponent) vector.elementAt(j);
            Region region = (Region) pendingRegions.get(jcomponent1);
            region.subtract(0, 0, jcomponent1.getWidth(), jcomponent1.getHeight());
            int k = region.getSize();
            for(int l = 0; l < k; l++)
            {
                Rect rect = region.getRect(l);
                jcomponent1.paintImmediately(rect.left, rect.top, rect.getWidth(), rect.getHeight());
            }

        }

        // Emptied here so the table can serve as the next dirty table.
        pendingRegions.clear();
    }

    public final void run()
    {
        paintDirtyRegions();
    }

    /**
     * Runs at most once. The flag is set before the attempt, so a Throwable from construction or
     * setCurrentManager is swallowed, never retried, and leaves the previous manager in place.
     */
    public static final void install()
    {
        if(installed)
        {
            return;
        }
        installed = true;
        try
        {
            DirtyRegionManager dirtyregionmanager = new DirtyRegionManager();
            RepaintManager.setCurrentManager(dirtyregionmanager);
        } catch(Throwable e)
        {
            return;
        }
    }
}
