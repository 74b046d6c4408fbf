/*
 * Converts stored row or column sizes from the sheet model into display units, in one of two modes
 * chosen by the alternate flag: false reads column runs and widths, true reads row runs and
 * heights. The scale factors are fixed by init, which the full constructor also calls. Every query
 * reads the sheet stored by init, so an instance made with the no-argument constructor needs init
 * before any other call. getRangeWidth builds on getColumnWidth to sum merged spans.
 */
package com.mirafen;

import app.draw.TextWrapper;
import app.model.CellBase;

/**
 * A class that retrieves column dimensions
 */
public class ColumnMetrics extends CellBase {
    private Sheet context;

    private CellFormat2 sheetInfo;

    private StateQuery zoomInfo;

    /**
     * Units per inch for the twips conversion; since 1440 twips make an inch, size * twips / 1440
     * gives display units.
     */
    private int twips;

    int twipsScaled;

    /**
     * Scale in 1/256 steps, used when the book is not protected; adding 128 before dividing by 256
     * rounds to the nearest value.
     */
    int pixelScale;

    /**
     * True switches every query to row metadata and row heights.
     */
    private boolean alternate;

    /**
     * Creates a column metrics instance
     */
    public ColumnMetrics() {
    } // ctor

    /**
     * Constructor
     */
    public ColumnMetrics(Sheet sheet, CellFormat2 sheetInfo, StateQuery zoomInfo, boolean alternate) {
        Workbook book = sheet.book;

        // if row metrics, default col width is useless
        int defaultColWidth = 0;
        // Measures the character '0' in the book's first font, at the sheet angle, and uses it as
        // the column base width.
        if (!alternate) {
            TextWrapper wrapper = book.findTextWrapper();
            wrapper.setFont(book.getFontAt(0), book.getFormat(), sheetInfo.angle);
            defaultColWidth = wrapper.width('0');
        }

        init(sheet, sheetInfo, zoomInfo, dpiX, dpiY, defaultColWidth, alternate);
    } // ctor

    /**
     * Converts a dimension between twips and pixels
     */
    public final int convert(int dimension, boolean isPixels) {
        if (isPixels) {
            double ret = pixelScale / 256.0;
            // Example: pixelScale 512 and twips 1440 give a ratio of 2.0 / 1.0, so dimension 10
            // becomes 20.5, which truncates to 20.
            return (int) (ret / (twips / 1440.0) * dimension + .5);
        }
        double ret = twips / 1440.0;
        return (int) (ret / (pixelScale / 256.0) * dimension + .5);
    } // convert

    /**
     * Retrieves the default column width
     */
    public final int getWidth() {
        // Editable gates row heights and selectable gates column widths; if the gate fails, the
        // width is 0.
        if ((alternate) ? zoomInfo.isEditable() : zoomInfo.isSelectable()) {
            // Protected books use twips with half-step rounding: width 1440 and twips 96 give
            // (138240 + 720) / 1440 = 96.
            if (alternate)
                return (context.getDefaultRowHeight() * twipsScaled + 720) / 1440;
            else if (context.book.isProtected())
                return (context.getDefaultColumnWidth() * twips + (1440 >> 1)) / 1440;
            else
                return (context.getDefaultColumnWidth() * pixelScale + 128) / 256;
        }
        return 0;
    } // getWidth

    /**
     * Retrieves column or row metadata
     */
    public final CellFormatState getColumn(int index) {
        return (alternate) ? context.rowMeta.findRun(index) : context.colMeta.findRun(index);
    } // getColumn

    /**
     * Retrieves width of column or height of row
     */
    public final int getColumnWidth(int index) {
        int width;
        if (alternate) {
            CellFormatState rowInfo = context.rowMeta.findRun(index);
            // A run marked wrap counts as size 0; rows return here and skip the border doubling
            // below.
            return (((rowInfo.wrap) ? 0 : rowInfo.size) * twipsScaled + (1440 >> 1)) / 1440;
        } else {
            // Example in pixel mode: size 512 and pixelScale 64 give (32768 + 128) / 256 = 128.
            CellFormatState colInfo = context.colMeta.findRun(index);
            if (context.book.isProtected())
                width = (((colInfo.wrap) ? 0 : colInfo.size) * twips
                        + (1440 >> 1)) / 1440;
            else
                width = ((((colInfo.wrap) ? 0 : colInfo.size) * pixelScale + 128)) / 256;
        }
        // Bordered sheets double column widths, so 128 becomes 256.
        if (sheetInfo.isBordered)
            width *= 2;
        return width;
    } // getColumnWidth

    /**
     * Retrieves width/height of range from column/row
     */
    public final int getRangeWidth(int index, int column) {
        RangeSet mergedRanges = context.mergedRanges;
        if (alternate)
            return getColumnWidth(column);
        else {
            // Finds the merged range that holds this cell and sums its columns col1 through col2
            // inclusive, each already doubled when bordered.
            final CellRange2 range = mergedRanges.findAt(index, column);
            if (range != null) {
                int width = 0;
                for (int cur = range.col1; cur <= range.col2; cur++) {
                    width += getColumnWidth(cur);
                }
                return width;
            } else {
                return getColumnWidth(column);
            }
        }
    } // getRangeWidth

    /**
     * Initializes column metrics
     */
    public final void init(Sheet sheet, CellFormat2 sheetInfo, StateQuery zoomInfo, int twips,
            int twipsScaled, int pixelsScaled, boolean alternate) {
        // Replaces all state, so one instance can be reused for another sheet or mode.
        context = sheet;
        this.sheetInfo = sheetInfo;
        this.zoomInfo = zoomInfo;
        this.twips = twips;
        this.twipsScaled = twipsScaled;
        this.pixelScale = pixelsScaled;
        this.alternate = alternate;
    } // init
} // ColumnMetrics
