/*
 * Positions a chart point's label text and stores the placement back into the label's geometry.
 * Each placement method first lays out the text so that width and height are known. It then
 * computes a default position posX/posY and adjusts it by the label's position code. Finally it
 * either resets the stored offset through place or applies that offset through placeAsOffset.
 * Offsets are kept in thousandths of the plot size and turned a quarter turn when the series set
 * is unsupported, so place and placeAsOffset are inverse mappings. When a connector line exists,
 * it runs from a point beside the marker to the label's centre.
 */
package chart;

import app.draw.Box;
import app.draw.TextRenderer;

/**
 * data label of a chart point: places its text relative to the point's
 * marker and keeps an optional connector line
 */
class DataLabel extends ChartShape
{
    private ChartLabel dataPoint;

    private PointRenderer owner;

    // connector line, null when the layout frame is disabled
    private Rect labelRun;

    /**
     * Default position before the position code or the stored offset is applied; place measures
     * the current offset from it.
     */
    private int posX;
    private int posY;

    // side chosen by the last placeNear call
    private boolean placedAbove;

    DataLabel(PointRenderer renderer)
    {
        owner = renderer;
    }

    final void collectBounds(Box box)
    {
        if (hasRun()) {
            // The connector line's box, normalized into the clip bounds, widens the collected
            // extent.
            box.unionWith(labelRun.normalizeInto(getLayout().getClipBounds()));
        }
    }

    final void drawOrHit(TextRenderer connector, DrawState ds)
    {
        // When the three-argument call returns true, no text is drawn and the draw state is given
        // the owning series instead.
        if (!drawOrHit(connector, ds, dataPoint)) {
            ChartLayout layout = getLayout();

            layout.drawStyledText(connector, getDataItem().formatText(layout.getTextBuffer()),
                dataPoint, this);
        } else {
            getSeriesRef().assignSeries(ds);
        }
    }

    private final DataLabel2 getDataItem()
    {
        return owner.label;
    }

    /**
     * label position, falling back to the default alignment when unset
     */
    private short getPosition()
    {
        short u = dataPoint.colIndex;

        // A colIndex of zero means no position is set, so the label's alignment decides.
        if (u == 0) {
            return dataPoint.getAlignment();
        }
        return u;
    }

    final Rect getRun()
    {
        return labelRun;
    }

    final Bounds getGeometry()
    {
        return dataPoint.outline;
    }

    private final ChartLayout getLayout()
    {
        return getSeriesRef().context;
    }

    public final Object getModel()
    {
        return dataPoint;
    }

    public final short getType()
    {
        return 11;
    }

    private final AbstractSeries getSeriesRef()
    {
        return owner.series;
    }

    /**
     * sets the label model; a connector line is kept only while the layout
     * frame is enabled
     */
    final void setDataPoint(ChartLabel axis)
    {
        dataPoint = axis;

        // The connector Rect is reused while the legend style is visible and dropped otherwise,
        // which makes every hasRun check false.
        if (getLayout().seriesSet.legendStyle.isVisible()) {
            if (labelRun == null) {
                labelRun = new Rect();
            }
        } else {
            labelRun = null;
        }
    }

    private final boolean hasRun()
    {
        return labelRun != null;
    }

    public final boolean isVisible()
    {
        return isLaidOut();
    }

    private final boolean isLaidOut()
    {
        return dataPoint.hasPosition();
    }

    /**
     * places the label beside a marker box, before or after it depending on
     * aboveOrLeft and the axis orientation
     */
    final void placeNear(TextRenderer renderer, Box marker,
        boolean aboveOrLeft)
    {
        if (!isLaidOut()) {
            return;
        }

        ChartLayout layout = getLayout();

        // Kept for placeAsOffset and place, which flip the offset's sign by side.
        placedAbove = aboveOrLeft;

        // With an unsupported series set the axes swap, so the label goes left or right of the
        // marker instead of below or above it.
        boolean inverted = !layout.seriesSet.isSupported();

        layoutText(renderer);

        if (inverted) {
            // Example: a marker at x 100 of width 20, a label width 30 and insetX 4 give x 66 on
            // the left side or 124 on the right; the label is centred vertically on the marker.
            super.x = posX = (aboveOrLeft ? (marker.x - width - layout.insetX)
                : (marker.x + marker.width + layout.insetX));

            super.y = posY = (aboveOrLeft ? marker.y : marker.y)
                + (marker.height / 2 - height / 2);
        } else
        {
            // Centred across the marker, giving 100 + 10 - 15 = 95 for the same sizes.
            super.x = posX = (aboveOrLeft ? marker.x : marker.x)
                + (marker.width / 2 - width / 2);

            super.y = posY = (aboveOrLeft ? (marker.y + marker.height + layout.insetY)
                : (marker.y - height - layout.insetY));
        }

        // Codes 2, 3 and 4 move the label inside the marker: to the edge on the chosen side, to
        // its centre, or to the opposite edge; any other code keeps the outside default.
        if (getGeometry().isHorizontal()) {
            switch (getPosition()) {
                case 2:
                    if (inverted) {
                        super.x = (aboveOrLeft ? (marker.x + layout.insetX)
                            : (marker.x + marker.width - width - layout.insetX));
                    } else {
                        super.y = (aboveOrLeft ? (marker.y + marker.height
                            - height - layout.insetY) : (marker.y + layout.insetY));
                    }
                    break;
                case 3:
                    if (inverted) {
                        super.x = marker.x + marker.width / 2 - width / 2;
                    } else {
                        super.y = marker.y + marker.height / 2 - height / 2;
                    }
                    break;
                case 4:
                    if (inverted) {
                        super.x = (aboveOrLeft ? (marker.x + marker.width
                            - width - layout.insetX) : (marker.x + layout.insetX));
                    } else {
                        super.y = (aboveOrLeft ? (marker.y + layout.insetY)
                            : (marker.y + marker.height - height - layout.insetY));
                    }
            }

            place(true, // reset the stored offset
                false // leave the connector line
            );
        } else {
            placeAsOffset();
        }
        // The connector starts 3 pixels outside the marker edge on the label's side.
        if (hasRun()) {
            if (inverted) {
                moveTo(
                    aboveOrLeft ? marker.x - 3 : marker.x + marker.width + 3,
                    marker.y + marker.height / 2);
            } else {
                moveTo(
                    marker.x + marker.width / 2,
                    aboveOrLeft ? marker.y + marker.height + 3 : marker.y - 3);
            }
        }
    }

    /**
     * places the label around a point, keeping itemW pixels away from it
     */
    final void placeByOffset(TextRenderer renderer, int offsetX, int adjY, int itemW)
    {
        if (!isLaidOut()) {
            return;
        }

        ChartLayout layout = getLayout();

        layoutText(renderer);

        // The default is right of the point, itemW plus insetX away and centred vertically; codes
        // 3, 5, 6 and 7 place the label on, above, below or left of the point.
        super.x = posX = offsetX + layout.insetX + itemW;
        super.y = posY = adjY - height / 2;

        if (!getGeometry().isHorizontal()) {
            placeAsOffset();
        } else {
            switch (getPosition()) {
                case 3:
                    super.x = offsetX - width / 2;
                    super.y = adjY - height / 2;
                    break;
                case 5:
                    super.x = offsetX - width / 2;
                    super.y = adjY - height - layout.insetY - itemW;
                    break;
                case 6:
                    super.x = offsetX - width / 2;
                    super.y = adjY + layout.insetY + itemW;
                    break;
                case 7:
                    super.x = offsetX - width - layout.insetX - itemW;
                    super.y = adjY - height / 2;
                    break;
                default:
                    break;
            }
            place(true, // reset the stored offset
                false // leave the connector line
            );
        }

        if (hasRun()) {
            // With no item width, the connector starts 3 pixels above the point.
            moveTo(offsetX, itemW <= 0 ? adjY - 3 : adjY);
        }
    }

    /**
     * places the label along the line from (offsetX, startY) to (index, endY)
     */
    final void placeInRange(TextRenderer renderer, int offsetX, int startY,
        int index, int endY)
    {
        if (isLaidOut()) {
            layoutText(renderer);

            // The default centres the label on the end point; code 3 uses the segment's midpoint,
            // and code 2 the point three quarters along from the start, e.g. 75 for a segment from
            // 0 to 100.
            super.x = posX = index - width / 2;
            super.y = posY = endY - height / 2;

            if (getGeometry().isHorizontal()) {
                switch (getPosition()) {
                    case 3:
                        super.x = offsetX + (index - offsetX) / 2
                            - width / 2;

                        super.y = startY + (endY - startY) / 2
                            - height / 2;
                        break;
                    case 2:
                        super.x = offsetX + (index - offsetX) * 75 / 100
                            - width / 2;

                        super.y = startY + (endY - startY) * 75 / 100
                            - height / 2;
                        break;
                    default:
                }
                place(true, // reset the stored offset
                    false // leave the connector line
                );
            } else {
                placeAsOffset();
            }
            if (hasRun()) {
                moveTo(index, endY);
            }
        }
    }

    /**
     * Keeps the line's start at the given point and aims its end at the label's centre; labelRun
     * may be null, so callers check hasRun first.
     */
    private void moveTo(int offsetX, int adjY)
    {
        labelRun.setCoords(
            offsetX,
            adjY,
            super.x + width / 2,
            super.y + height / 2);
    }

    private void layoutText(TextRenderer connector)
    {
        ChartLayout layout = getLayout();

        // The text comes from the owner's label, formatted into the layout's shared buffer and set
        // in the label model's font.
        layout.placeText(connector, this,
            getDataItem().formatText(layout.getTextBuffer()),
            dataPoint.getFontIndex(), 25);
    }

    /**
     * Applies the stored offset to the position already computed, then keeps the box inside the
     * layout.
     */
    private void placeAsOffset()
    {
        ChartLayout layout = getLayout();

        // the stored offset is in thousandths of the plot size
        Bounds bounds = getGeometry();

        int w = layout.getPlotWidth();
        int h = layout.getPlotHeight();

        // Thousandths become pixels rounded half away from zero: 250 of a 401-pixel plot is
        // (100250 + 500) / 1000 = 100, and -250 gives -100 because integer division truncates
        // toward zero.
        int dx = (bounds.x * w + (bounds.x >= 0 ? 1000 : -1000) / 2 /* rounding*/)
            / 1000;

        int dy = (bounds.y * h + (bounds.y >= 0 ? 1000 : -1000) / 2) / 1000;

        // Unsupported series sets turn the offset a quarter turn; place applies the inverse
        // mapping.
        if (!layout.seriesSet.isSupported()) {
            super.x += (placedAbove ? dy : -dy);
            super.y += (-dx);
        } else
        {
            super.x += dx;
            super.y += (placedAbove ? -dy : dy);
        }

        layout.keepInside((Box) this);
    }

    /**
     * stores the current placement in the geometry: the offset is either
     * reset or kept in thousandths of the plot size, the size in 1/4000 of
     * the layout size
     */
    final void place(boolean fixedFlag, boolean showLine)
    {
        ChartLayout layout = getLayout();

        // Clamping first makes the stored offset reflect where the label actually ends up.
        layout.keepInside((Box) this);

        Bounds bounds = getGeometry();

        if (fixedFlag) {
            bounds.x = 0;
            bounds.y = 0;
        } else {
            // Offset from the default position posX/posY, which the position codes and clamping
            // may have moved away from.
            int actualX = super.x - posX;
            int actualY = super.y - posY;

            int dx;
            int dy;

            // turn CW
            if (!layout.seriesSet.isSupported()) {
                dx = (-actualY);
                dy = (placedAbove ? actualX : -actualX);
            } else {
                dx = actualX;
                dy = (placedAbove ? -actualY : actualY);
            }

            int w = layout.getPlotWidth();
            int h = layout.getPlotHeight();

            // The same half-away rounding, in reverse: 41 pixels of a 400-pixel plot gives (41000
            // + 200) / 400 = 103 thousandths.
            bounds.x = (dx * 1000 + (dx >= 0 ? w : -w) / 2 /* rounding*/) / w;

            bounds.y = (dy * 1000 + (dy >= 0 ? h : -h) / 2) / h;
        }

        // size relative to the layout
        bounds.width = (width * 4 * 1000 + layout.width / 2) / layout.width;

        // Example: a height of 20 in a layout 800 high gives (80000 + 400) / 800 = 100.
        bounds.height = (height * 4 * 1000 + layout.height / 2) / layout.height;

        if (showLine && hasRun()) {
            // Re-aims the connector at the moved label while keeping its start point.
            moveTo(labelRun.x1, labelRun.y1);
        }
    }
}
