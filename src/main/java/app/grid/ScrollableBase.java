/*
 * Lays out and paints a horizontal strip of tabs, one per row supplied by the subclass, next to
 * the scrollbars of a grid area. onLayoutChanged divides the peer's bounds into the content area,
 * the two scrollbars, the tab strip and a small arrow scroller at its left end. paintBorder then
 * measures tab widths into offsets when needed and draws the visible tabs as slanted outlines.
 * startPos, endPos, firstIndex, visibleCount and offsets are shared by layout, painting and
 * hitTest, and resetLayout forces the next paint to measure again.
 */
package app.grid;

import app.control.ValueControl;
import app.draw.Box;
import app.draw.FontStyle;
import app.draw.Point2;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.model.TextBuffer;

import com.mirafen.CellException;

public abstract class ScrollableBase extends SheetComponent {

    /**
     * The same font measures and draws labels, so tab widths match the drawn text.
     */
    private static final FontStyle labelFont = new FontStyle("SansSerif", 200, true, false);

    private TextBuffer textBuffer = new TextBuffer();
    private Rect visibleRect = new Rect();

    /**
     * Five corners of one tab outline, reused for every tab; the fifth copies the first to close
     * the shape.
     */
    Point2[] barPoints;
    Point2 firstBar;
    Point2 secondBar;
    Point2 thirdBar;
    Point2 fourthBar;
    Point2 fifthBar;

    /**
     * offsets[k] is the right edge x of tab firstIndex + k; only the first visibleCount entries
     * are current.
     */
    private int[] offsets;
    private int visibleCount;
    private int firstIndex;
    private boolean reserveLeft;

    private boolean reserveRight;
    private int startPos;
    private boolean layoutDone;
    /**
     * Per-mille share of areaRight given to the tab strip in mode 1 when the horizontal bar is
     * shown; 500 is about half.
     */
    int scale;

    private short mode;

    Box areaBounds = new Box();
    Box contentBounds = new Box();

    int endPos;
    private Box thumbBounds = new Box();
    private Box trackBounds = new Box();

    protected ValueControl primaryScroll;
    protected ValueControl secondaryScroll;

    protected ValueControl mainScroll;


    public ScrollableBase(LicenseManager licenseManager, GridView peer) {
        super(licenseManager, peer);
        barPoints = new Point2[5];
        barPoints[0] = firstBar = new Point2();
        barPoints[1] = secondBar = new Point2();
        barPoints[2] = thirdBar = new Point2();
        barPoints[3] = fourthBar = new Point2();
        barPoints[4] = fifthBar = new Point2();
        scale = 500;
        primaryScroll = peer.newAlignment(false);
        setItem(primaryScroll, true);
        secondaryScroll = peer.newAlignment(true);
        setItem(secondaryScroll, true);
        mainScroll = peer.newAlignment(false);
        setItem(mainScroll, true);
    }


    /**
     * Measures tabs from firstIndex rightwards, each its label width plus 16 pixels, until one
     * reaches endPos or the rows run out. With startPos 40 and label widths 30 and 50, offsets
     * gets 86 then 152. The array only grows and is reused.
     */
    private void layoutOffsets(TextRenderer renderer) {
        visibleCount = 0;

        int end = getRowCount();

        if (end != 0) {

            if (offsets == null || offsets.length < end) {
                try {
                    offsets = new int[end];
                }
                catch (OutOfMemoryError e) {
                    // If allocation fails, visibleCount stays 0, so no tab is drawn or hit, but
                    // the scroller is still updated.
                    mainScroll.setValues(firstIndex, 1, 0, getRowCount());
                    return;
                }
            }

            int limit = startPos;

            // Clamps after rows are removed so the first visible tab still exists.
            if (firstIndex >= end) {
                firstIndex = end - 1;
            }

            int offset = 0;

            while ((firstIndex + offset) < end) {
                fillBuffer(firstIndex + offset, textBuffer);
                limit += (renderer.measureText(textBuffer) + 16);
                offsets[offset++] = limit;

                // The tab that crosses endPos is kept, so the last visible tab may be cut off.
                if (limit >= endPos) {
                    break;
                }
            }

            visibleCount = offset;
            layoutDone = true;
        }

        // The arrow scroller steps one tab at a time over 0 to the row count, its value being the
        // first visible tab.
        mainScroll.setValues(firstIndex, 1, 0, getRowCount());
    }


    public final void getCellBounds(Box bounds) {
        bounds.setBounds(areaBounds.x, areaBounds.y, areaBounds.width, areaBounds.height);
    }


    public abstract int getSelectedIndex();

    protected short getHeaderMode() {
        return 1;
    }


    public final void validateIfDirty() {
        // Compares with the flags and mode used by the last layout; any change forces
        // onLayoutChanged through the dirty flag.
        if (reserveLeft != hasLeftReserve() ||
                reserveRight != hasRightReserve() ||
                mode != getHeaderMode()) {
            markDirty();
        }
        super.validateIfDirty();
    }


    /**
     * Scans right edges from the left and returns the row of the first tab whose right edge lies
     * beyond x; -1 when the point is outside the strip or past the last measured tab. With offsets
     * 86 and 152, x = 100 gives firstIndex + 1.
     */
    public final int hitTest(int x, int y) {

        if (contentBounds.containsPoint(x, y)) {

            int offset = 0;

            while (offset < visibleCount) {
                if (x < offsets[offset]) {
                    return firstIndex + offset;
                }

                ++offset;
            }
        }

        return -1;
    }


    public final int getScale() {
        return scale;
    }

    public abstract int getRowCount();

    public abstract void fillBuffer(int i, TextBuffer buffer);


    public final void resetLayout() {
        // Only clears the flag and repaints; measuring waits for the next paintBorder.
        layoutDone = false;
        repaintBox(contentBounds);
    }

    protected boolean hasRightReserve() {
        return true;
    }

    protected boolean hasLeftReserve() {
        return true;
    }

    public abstract boolean isItemSelected(int i);


    public void onLayoutChanged() {

        // Starts from the peer's bounds, inset when a border is drawn, then trims them in place.
        super.getCellBounds(areaBounds);

        int left = areaBounds.x;
        int top = areaBounds.y;

        int areaWidth = areaBounds.width;
        int areaHeight = areaBounds.height;

        int areaRight = left + areaWidth;
        int innerTop = top;
        int areaBottom = innerTop + areaHeight;

        // An empty peer leaves the previous layout in place.
        if (areaWidth <= 0 || areaHeight <= 0) {
            return;
        }

        reserveLeft = hasLeftReserve();
        reserveRight = hasRightReserve();

        int scrollbarHeight = primaryScroll.getPreferredSize().height;
        int scrollbarWidth = secondaryScroll.getPreferredSize().width;

        // mode 1: tabs share the bottom row with the horizontal scrollbar, mode 2: tabs above the area
        mode = getHeaderMode();

        if (mode == 2) {
            innerTop += (scrollbarHeight - 1);
        }

        if (reserveRight || mode == 1) {
            // A scrollbar height comes off the bottom for the horizontal bar or the mode 1 tab
            // row; the minus one lets touching borders share a pixel.
            areaBottom -= (scrollbarHeight - 1);
        }

        if (reserveLeft) {
            // reserveLeft governs the vertical bar, which is placed at the right edge and takes
            // its width off areaRight.
            areaRight -= scrollbarWidth - 1;
        }

        areaBounds.setBounds(left, innerTop, areaRight - left, areaBottom - innerTop);

        int tabsRight = mode != 0 ? left + areaWidth : 0;
        int barLeft = left;
        int barPad = 0;

        if (mode == 1) {

            // With the horizontal bar shown, tabs get scale/1000 of areaRight, rounded: areaRight
            // 801 and scale 500 gives (400500 + 500)/1000 = 401, minus 4 is 397. It is then kept
            // at least 5 pixels short of areaRight and not below zero.
            tabsRight = (reserveRight ? (areaRight * scale + 500) / 1000 : areaRight) - 4;

            if (tabsRight > (areaRight - 5)) {
                tabsRight = areaRight - 5;
            }

            if (tabsRight < 0) {
                tabsRight = 0;
            }

            barPad = 5;
            barLeft = tabsRight + 5;
        }

        // Two scrollbar heights at the left hold the arrow scroller, capped so the strip width is
        // never negative.
        int tabsLeft = left + scrollbarHeight * 2;

        if (tabsLeft > tabsRight) {
            tabsLeft = tabsRight;
        }

        int tabsTop = areaBottom;
        int tabsBottom = top + areaHeight;

        int arrowsTop = tabsTop;
        int arrowsBottom = tabsBottom + 1;

        // In mode 2 the strip uses the band taken from the top instead of the bottom.
        if (mode == 2) {
            tabsTop = top;
            arrowsTop = top - 1;
            tabsBottom = innerTop;
            arrowsBottom = innerTop;
        }

        startPos = tabsLeft;

        if (reserveRight) {
            primaryScroll.setBounds(barLeft, areaBottom, areaRight + 1 - barLeft, top + areaHeight + 1 - areaBottom);
        }

        primaryScroll.setVisible(reserveRight);

        if (reserveLeft) {
            secondaryScroll.setBounds(areaRight, innerTop, left + areaWidth + 1 - areaRight, areaBottom + 1 - innerTop);
        }


        secondaryScroll.setVisible(reserveLeft);

        mainScroll.setBounds(left, arrowsTop, tabsLeft - left + 1, arrowsBottom - arrowsTop);

        // Tabs are measured up to barPad pixels past the strip, the gap where paintBorder draws
        // the bracket.
        endPos = tabsRight + barPad;

        // A changed left, top or bottom edge repaints both the old and the new strip in full.
        if (contentBounds.x != tabsLeft || contentBounds.y != tabsTop ||
                contentBounds.y + contentBounds.height != tabsBottom) {

            repaintBox(contentBounds);
            contentBounds.setBounds(tabsLeft, tabsTop, tabsRight - tabsLeft, tabsBottom - tabsTop);
            setBoundsClipped(tabsLeft, tabsTop, tabsRight + 4, tabsBottom, true);
            resetLayout();
            return;
        }

        // Only the right edge can differ here; if it is the same too, nothing needs repainting.
        if (contentBounds.x + contentBounds.width == tabsRight) {
            return;
        }

        // Orders the old and new right edges so only the band between them, plus 5 pixels, is
        // repainted.
        int fillLeft = contentBounds.x + contentBounds.width;
        int fillRight = tabsRight;
        if (fillLeft > fillRight) {
            fillRight = fillLeft;
            fillLeft = tabsRight;
        }

        contentBounds.width = tabsRight - tabsLeft;
        setBoundsClipped(fillLeft, tabsTop, fillRight + 5 - fillLeft, tabsBottom - tabsTop, true);

        resetLayout();
    }

    public void paintBorder(TextRenderer renderer, int x, int y, int width, int height) {

        super.paintBorder(renderer, x, y, width, height);

        renderer.setFont(labelFont);

        // Measuring needs the renderer, so it runs on the first paint after resetLayout.
        if (!layoutDone) {
            layoutOffsets(renderer);
        }

        if (contentBounds.height <= 0) {
            return;
        }

        int contentRight = contentBounds.x + contentBounds.width;
        int contentBottom = contentBounds.y + contentBounds.height;

        boolean bottomTabs = mode == 1;
        renderer.setFillColor(2);

        // Fills the corner where the two scrollbars meet when both have size.
        if (thumbBounds.height > 0 && trackBounds.width > 0) {
            renderer.drawRectIfVisible(thumbBounds.x + thumbBounds.width,
                    trackBounds.y + trackBounds.height, trackBounds.width, thumbBounds.height);
        }

        visibleRect.setBounds(contentBounds.x, contentBounds.y, endPos, contentBottom);

        // Nothing more is drawn when the repaint area misses the strip.
        if (!visibleRect.intersect(x, y, x + width, y + height)) {
            return;
        }

        int stripWidth = contentRight - startPos;

        if (stripWidth <= 0) {
            return;
        }

        int stripLeft = startPos;
        int stripTop = contentBounds.y;
        int stripHeight = contentBounds.height;
        int slot = visibleCount - 1;

        // Bottom tabs get a one-pixel line along the top of the strip.
        if (bottomTabs) {
            renderer.drawWithStyle(stripLeft, stripTop++, stripWidth, 1, 67);
            --stripHeight;
            renderer.setFillColor(2);
        }

        renderer.drawRectIfVisible(stripLeft, stripTop, stripWidth, stripHeight);

        if (contentRight < endPos) {
            renderer.drawBracket(contentRight, stripTop, endPos - contentRight, stripHeight, true);
        }

        visibleRect.right = contentRight;

        if (contentRight <= visibleRect.left || visibleCount == 0) {
            return;
        }

        int edgeY = contentBounds.y;
        int tipY = contentBounds.y + contentBounds.height - 1;

        // edgeY is each tab's base and tipY its far side: bottom tabs hang down from the strip's
        // top, top tabs rise from its bottom.
        if (!bottomTabs) {
            edgeY = tipY;
            tipY = contentBounds.y + 1;
        }

        boolean secondPass = false;
        int currentSlot = -1;
        renderer.isEqual(visibleRect);
        int selectedIndex = getSelectedIndex();

        // tabs are drawn from right to left; the current tab is drawn last so it lies on top
        while (true) {
            int index = firstIndex + slot;
            boolean current = index == selectedIndex;

            if (current) {
                currentSlot = slot;
            }

            // The current row is skipped on the first pass and drawn alone on the second, after
            // every other tab.
            if (!current || secondPass) {
                boolean selected = isItemSelected(index);

                if (selected) {
                    renderer.setFillColor(1);
                } else {
                    renderer.setFillColor(2);
                }

                // A tab spans from the previous right edge, or startPos for slot 0, to its own
                // offset; its sides slant 8 pixels, so neighbours overlap.
                int tabLeft = slot != 0 ? offsets[slot - 1] : startPos;
                int tabRight = offsets[slot];
                firstBar.set(tabLeft, edgeY);
                secondBar.set(tabLeft + 8, tipY);
                thirdBar.set(tabRight - 3, tipY);
                fourthBar.set(tabRight - 3 + 8, edgeY);
                fifthBar.copyFrom(firstBar);

                renderer.setDefaultLine();
                renderer.setPoints(barPoints, 5, false);
                renderer.setLineColor(3);
                renderer.moveToPoint(firstBar);
                renderer.lineToPoint(secondBar);
                renderer.lineTo(thirdBar.x - 1, thirdBar.y);
                // A non-current bottom tab draws its base line, while the current one leaves the
                // base open and so joins the area above.
                if (!current && bottomTabs) {
                    renderer.lineTo(fourthBar.x - 1, fourthBar.y);
                    renderer.moveToPoint(thirdBar);
                } else {
                    renderer.lineToPoint(thirdBar);
                }

                renderer.lineToPoint(fourthBar);

                if (!current) {
                    renderer.lineToPoint(fifthBar);
                } else {
                    renderer.lineTo(fourthBar.x - 1, fourthBar.y);
                    if (!bottomTabs) {
                        renderer.lineToPoint(fifthBar);
                    }
                }

                renderer.setAlignment(selected ? 0 : 3);
                fillBuffer(index, textBuffer);
                // Label box runs from the tab's left base corner to its right base corner over the
                // strip height.
                visibleRect.setBounds(firstBar.x, stripTop, fourthBar.x, stripTop + stripHeight);
                renderer.layoutText(textBuffer, visibleRect, 162);

                if (current)
                    break;
            }

            // After slot 0 the loop ends, unless the current row was visible, in which case it
            // returns to that slot for the second pass.
            if (slot-- != 0) {
                continue;
            }

            if (currentSlot < 0) {
                break;
            }

            slot = currentSlot;
            secondPass = true;
        }

        renderer.endBatch();
    }

    public void onAdjustEvent(ValueControl control, int value) {
        int selected = control.getValue();
        // Code 5 jumps to the scroller's value; 1 and 2 step one tab forward or back.
        switch (value) {

            case 5:
                setFirstIndex(selected);
                break;
            case 1:
                setFirstIndex(firstIndex + 1);
                break;
            case 2:
                setFirstIndex(firstIndex - 1);
                break;
        }
    }

    public void onStateChanged(int state) {
        resetLayout();
    }


    public final void setFirstIndex(int i) {
        // Out-of-range or unchanged indices are ignored, so stepping past either end does nothing.
        if (i >= 0 && i < getRowCount() && i != firstIndex) {
            firstIndex = i;
            resetLayout();
        }
    }


    public void setScale(int scale) {
        this.scale = scale;
        resetLayout();
    }


    public abstract void setItemSelected(int i, boolean b);


    public abstract void setItemText(int i, String s) throws CellException;


    public final void toggleItem(int i) {
        // The current row always stays selected; any other row flips its selection.
        setItemSelected(i, i == getSelectedIndex() || !isItemSelected(i));
        repaintBox(contentBounds);
    }
}
