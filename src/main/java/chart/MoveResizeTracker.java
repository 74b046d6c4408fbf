/*
 * Lets the pointer move or resize a chart's plot, legend, title and data labels. onMouseMove hands
 * the point to a shared DrawState and runs the layout's draw against it; when the view is not
 * dragging, onMouseUp stores in mode the DrawState's hitTest result, 0 for moving, 1 to 8 for a
 * resize zone. During a drag each event moves or resizes the selected shape, clamps it inside the
 * layout insets, re-lays out its part and repaints old and new bounds. A double click ends the
 * drag, validates the chart and renders the snapshot taken at its start.
 */
package chart;

import app.control.Widget;
import app.draw.Box;
import app.grid.GridGroup;

public class MoveResizeTracker extends GridGroup
    implements Runnable
{

    /**
     * The -100 start means the first onMouseUp at any other point is processed.
     */
    public MoveResizeTracker(ChartContext chartcontext)
    {
        super(chartcontext);
        lastMouseX = -100;
        lastMouseY = -100;
        owner = chartcontext;
        stacker = chartcontext.getDrawState();
        layoutModel = chartcontext.getSeriesCollection();
        mode = 0;
        contentBounds = new Box();
        viewportBounds = new Box();
    }

    /**
     * Only the pairs type 8 with kind 10 and type 9 with kind 11 make onMouseMove schedule run
     * instead of committing the series.
     */
    private boolean isSpecialTarget()
    {
        short seriesType = stacker.getSeriesType();
        short kind = stacker.getCurrentKind();
        return seriesType == 8 && kind == 10 || seriesType == 9 && kind == 11;
    }

    /**
     * Once a drag is active any type keeps going; before that only types 2, 3, 4 and 11, the ones
     * named in the snapshot label, may start one.
     */
    private boolean isDragAllowed()
    {
        if(active)
        {
            return true;
        } else
        {
            short seriesType = stacker.getSeriesType();
            return seriesType == 2 || seriesType == 3 || seriesType == 4 || seriesType == 11;
        }
    }

    public final boolean onKeyPress(Widget widget, int i)
    {
        // Key code 27 resets the DrawState's series only when the model is unlocked, the owner
        // enabled and this tracker not focused; true reports the key as handled.
        if(i == 27 && !layoutModel.getModel2().isLocked() && owner.isEnabled() && !isFocused())
        {
            stacker.resetSeries();
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean onMouseMove(Widget widget, int i, int j)
    {
        if(mode == 0 && !layoutModel.getModel2().isLocked() && owner.isEnabled() && !isFocused())
        {
            // The draw runs with a null renderer against the DrawState at this origin; afterwards
            // the result either goes to run on the table's executor or is committed.
            stacker.setOrigin(i, j);
            layoutModel.draw(null, stacker);
            if(isSpecialTarget())
            {
                getView().getSettings().getTable().execute(this);
            } else
            {
                stacker.commitSeries();
            }
        }
        return true;
    }

    public final boolean onMouseUp(Widget widget, int i, int j)
    {
        // Repeated events at the same point are ignored.
        if(lastMouseX != i || lastMouseY != j)
        {
            lastMouseX = i;
            lastMouseY = j;
            if(getView().isDragging() && !layoutModel.getModel2().isLocked() && owner.isEnabled() && !isFocused())
            {
                if(isDragAllowed())
                {
                    // mode comes from the last hit test before the drag: 0 moves, any other value
                    // resizes.
                    boolean moving = mode == 0;
                    if(!active)
                    {
                        active = true;
                        currentShape = (ChartShape)stacker.getCurrentSeries();
                        stacker.resetSeries();
                        try
                        {
                            if(hasActiveChild())
                            {
                                String s = (moving ? "Move" : "Resize") + " ";
                                switch(currentShape.getType())
                                {
                                case 2:
                                    s += "Plot";
                                    break;

                                case 3:
                                    s += "Legend";
                                    break;

                                case 4:
                                    s += "Title";
                                    break;

                                case 11:
                                    s += "Data Label";
                                    break;
                                }
                                snapshot = new StateSnapshot(owner.getModel(), s);
                            }
                        }
                        catch(Throwable ignored) { }
                    }
                    // viewportBounds keeps the box before this step to detect a change;
                    // contentBounds keeps the old rectangle so one repaint covers old and new.
                    viewportBounds.copyFrom(currentShape);
                    contentBounds.copyFrom(currentShape.asRect());
                    if(moving)
                    {
                        currentShape.getGeometry().setHorizontal(false);
                        moveShape(i, j);
                    } else
                    {
                        currentShape.getGeometry().setVertical(false);
                        applyResize(i, j);
                    }
                    // Only a real change re-lays out: plot and legend get layoutPoint plus their
                    // own update, a title only layoutPoint, and a data label is placed again and
                    // adds its own bounds to the repaint area.
                    if(!viewportBounds.equalsBox(currentShape))
                    {
                        switch(currentShape.getType())
                        {
                        case 2:
                            layoutModel.layoutPoint(currentShape);
                            layoutModel.updatePlotArea();
                            break;

                        case 3:
                            layoutModel.layoutPoint(currentShape);
                            layoutModel.updateLegend();
                            break;

                        case 4:
                            layoutModel.layoutPoint(currentShape);
                            break;

                        case 11:
                            ((DataLabel)currentShape).place(false, true);
                            break;
                        }
                        contentBounds.unionWith(currentShape.asRect());
                        if(currentShape.getType() == 11)
                        {
                            ((DataLabel)currentShape).collectBounds(contentBounds);
                        }
                        owner.repaintBox(contentBounds);
                    }
                }
            } else
            {
                // Not dragging: remember the position and update the hit zone.
                DrawState drawstate = stacker;
                // This point becomes the anchor from which the next drag step measures its delta.
                resizeStartX = i;
                resizeStartY = j;
                setCurrentIndex(mode = drawstate.hitTest(i, j));
            }
        }
        return true;
    }

    /**
     * Ends an active drag: the shape becomes current in the DrawState again, the chart is
     * validated, and a snapshot opened at drag start is rendered once and dropped; without an
     * active drag nothing happens.
     */
    public final boolean onDoubleClick(Widget widget, int i, int j)
    {
        if(active)
        {
            active = false;
            stacker.setCurrentSeries(currentShape);
            currentShape = null;
            owner.getModel().validateChart();
            if(snapshot != null)
            {
                render(snapshot);
                snapshot = null;
            }
        }
        return true;
    }

    /**
     * Clamps x to insetX through layout width minus shape width minus insetX, and y likewise. When
     * clamped, the anchor shifts by the overshoot: with insetX 5, x 10 and the pointer going from
     * 100 to 80, k is -10, x becomes 5 and resizeStartX 95, so the shape stays put until the
     * pointer passes 95 again.
     */
    private void moveShape(int i, int j)
    {
        int k = currentShape.x + (i - resizeStartX);
        int l = layoutModel.width - currentShape.width - layoutModel.insetX;
        currentShape.x = k >= layoutModel.insetX ? k > l ? l : k : layoutModel.insetX;
        resizeStartX = i;
        if(k < layoutModel.insetX)
        {
            resizeStartX -= k - layoutModel.insetX;
        } else
        if(k > l)
        {
            resizeStartX -= k - l;
        }
        k = currentShape.y + (j - resizeStartY);
        l = layoutModel.height - currentShape.height - layoutModel.insetY;
        currentShape.y = k >= layoutModel.insetY ? k > l ? l : k : layoutModel.insetY;
        resizeStartY = j;
        if(k < layoutModel.insetY)
        {
            resizeStartY -= k - layoutModel.insetY;
        } else
        if(k > l)
        {
            resizeStartY -= k - l;
        }
    }

    /**
     * Runs on the table's executor from onMouseMove; after half a second it sets the owner's
     * action to 1 and starts editing in the view, even if the sleep was interrupted.
     */
    public final void run()
    {
        try
        {
            Thread.sleep(500L);
        }
        catch(Throwable ignored) { }
        owner.action = 1;
        getView().beginEdit();
    }

    /**
     * Zones run clockwise from the top: 1 top, 2 top-right, 3 right, 4 bottom-right, 5 bottom, 6
     * bottom-left, 7 left, 8 top-left; 0 and unknown zones change nothing.
     */
    private void applyResize(int i, int j)
    {
        switch(mode)
        {
        default:
            break;

        case 1:
            resizeTopEdge(j);
            break;

        case 2:
            resizeTopEdge(j);
            resizeRightEdge(i);
            break;

        case 3:
            resizeRightEdge(i);
            break;

        case 4:
            resizeBottomEdge(j);
            resizeRightEdge(i);
            break;

        case 5:
            resizeBottomEdge(j);
            break;

        case 6:
            resizeBottomEdge(j);
            resizeLeftEdge(i);
            break;

        case 7:
            resizeLeftEdge(i);
            break;

        case 8:
            resizeTopEdge(j);
            resizeLeftEdge(i);
            break;
        }
    }

    /**
     * New width is the old width plus pointer travel, clamped between twice insetX and the room
     * before the right inset. With insetX 10, width 100 and the pointer going from 200 to 110, j
     * is 10, width becomes 20 and the anchor moves to 120, tying the pointer to the clamped edge.
     */
    private void resizeRightEdge(int i)
    {
        int j = currentShape.width - (resizeStartX - i);
        int k = layoutModel.insetX * 2;
        int l = layoutModel.width - currentShape.x - layoutModel.insetX;
        currentShape.width = Math.max(k, Math.min(j, l));
        resizeStartX = i;
        if(j < k)
        {
            resizeStartX += k - j;
        } else
        if(j > l)
        {
            resizeStartX -= j - l;
        }
    }

    /**
     * The bottom stays fixed: y is clamped between insetY and bottom minus twice insetY, and
     * height shrinks by however far y moved. With insetY 10, y 50, height 100 and the pointer 30
     * lower, y becomes 80 and height 70.
     */
    private void resizeTopEdge(int i)
    {
        int j = currentShape.y;
        int k = currentShape.y + (i - resizeStartY);
        int l = layoutModel.insetY;
        int i1 = (currentShape.y + currentShape.height) - layoutModel.insetY * 2;
        currentShape.y = Math.max(l, Math.min(k, i1));
        currentShape.height -= currentShape.y - j;
        resizeStartY = i;
        if(k < l)
        {
            resizeStartY += l - k;
        } else
        if(k > i1)
        {
            resizeStartY -= k - i1;
        }
    }

    /**
     * Vertical counterpart of resizeRightEdge, keeping at least twice insetY of height and the
     * bottom inside the inset.
     */
    private void resizeBottomEdge(int i)
    {
        int j = currentShape.height - (resizeStartY - i);
        int k = layoutModel.insetY * 2;
        int l = layoutModel.height - currentShape.y - layoutModel.insetY;
        currentShape.height = Math.max(k, Math.min(j, l));
        resizeStartY = i;
        if(j < k)
        {
            resizeStartY += k - j;
        } else
        if(j > l)
        {
            resizeStartY -= j - l;
        }
    }

    /**
     * Horizontal counterpart of resizeTopEdge, keeping the right edge fixed and at least twice
     * insetX of width.
     */
    private void resizeLeftEdge(int i)
    {
        int j = currentShape.x;
        int k = currentShape.x + (i - resizeStartX);
        int l = layoutModel.insetX;
        int i1 = (currentShape.x + currentShape.width) - layoutModel.insetX * 2;
        currentShape.x = Math.max(l, Math.min(k, i1));
        currentShape.width -= currentShape.x - j;
        resizeStartX = i;
        if(k < l)
        {
            resizeStartX += l - k;
        } else
        if(k > i1)
        {
            resizeStartX -= k - i1;
        }
    }

    private DrawState stacker;
    private ChartLayout layoutModel;
    private ChartContext owner;
    private short mode;
    private Box contentBounds;
    private Box viewportBounds;
    private ChartShape currentShape;
    private boolean active;
    private int resizeStartX;
    private int resizeStartY;
    private StateSnapshot snapshot;
    private int lastMouseX;
    private int lastMouseY;
}
