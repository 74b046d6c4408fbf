/*
 * Exports a sheet to PDF by laying its used ranges out as pages and painting each page into an
 * iText document. export opens the streams, builds the GridPainter and PDF writer, and calls
 * measure to split each used range into column and row strips, shrinking the grid while
 * fit-to-page limits are exceeded. It then calls paintTo once per page, which sizes the page via
 * applyPageSetup, picks its strips via locatePage, draws header and footer text parsed by
 * renderText and paints the grid. The page-setup getters and setters convert the layout's inches
 * to and from points, 72 per inch.
 */
package com.mirafen;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import app.draw.Box;
import app.draw.FontStyle;
import app.draw.Rect;
import app.draw.Shape2;
import app.draw.TextRenderer;
import app.model.BaseSpec;
import app.model.Cell;
import app.model.DateTime;
import app.model.DateTimeVariant;
import app.model.FormulaTokenizer;
import app.model.NumberFormat2;
import app.model.TextBuffer;
import app.pdf.FontEntry;
import app.pdf.FontRegistry;
import app.pdf.PdfGraphics2D;
import app.print.ShapeRenderer;
import app.print.ViewHost;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Extends Shape2 so that most page-setup setters can hand each value to the superclass before
 * storing it in the sheet layout.
 */
public class PdfExporter extends Shape2 {

    /**
     * Created anew by each export call; measure, paintTo and applyPageSetup dereference it, so
     * they work only after export has set it.
     */
    private transient GridPainter layoutEngine;

    /**
     * The view's workbook; it supplies fonts, the palette, number formats, the file name and the
     * context that hands out string readers.
     */
    private transient Workbook fontMetrics;

    /**
     * The view's sheet; its layout holds every page-setup value read here, with lengths stored in
     * inches.
     */
    private transient Sheet workbook;

    /**
     * Ranges filled by computeUsedBounds; each one becomes a SeriesGroup of pages, and export
     * stops with a CellException when none are found.
     */
    private transient RangeList columns;

    /**
     * Ranges filled by renderStyle; in countPages an entry spanning all columns sets the row axis
     * span, one spanning all rows sets the column axis span, and any other entry is ignored.
     */
    private transient RangeList rows;

    /**
     * Total pages from the last countPages run, or 0 when the printable area is empty or measuring
     * failed.
     */
    private transient int pageCount;

    /**
     * The page minus its margins, in renderer units and clamped to pageRect; its size becomes the
     * wrap limit of both axes.
     */
    private transient Rect visibleRect = new Rect();

    /**
     * The whole page, from 0,0 to pageWidth,pageHeight; header and footer text is laid out inside
     * it, less inset on each side.
     */
    private transient Rect pageRect = new Rect();

    /**
     * Reset to 0 by every applyPageSetup, so its adjustments to the left and right margins and the
     * header edge add nothing.
     */
    private transient int marginX;

    /**
     * Reset to 0 together with marginX; applied to the top and bottom margins and the footer edge.
     */
    private transient int marginY;

    /**
     * Paper width in renderer units: getWidth × points / 72, rounded, so 72 units per inch and 612
     * points give 612.
     */
    private transient int pageWidth;

    private transient int pageHeight;

    /**
     * One group per columns range, at the same index; countPages replaces the array on every
     * fitting pass and locatePage walks it to find a page.
     */
    private transient SeriesGroup[] groups;

    /**
     * Three entries for the regions chosen by &L, &C and &R; the arrays are allocated once and
     * each renderText call refills them.
     */
    private transient FontStyle[] styles;

    private transient TextBuffer[] buffers;

    /**
     * The view whose beginUpdate and endUpdate bracket every method here that reads or writes the
     * sheet layout.
     */
    SheetView sheetView;

    /**
     * Gap kept inside pageRect around header and footer text: 0.75 × renderer width, rounded, so a
     * width of 72 gives 54.
     */
    private int inset;

    /**
     * Built once by loadFontRegistry and shared by all instances.
     */
    private static FontRegistry fontRegistry = null;

    /**
     * Wraps bufferedOut; the PdfWriter writes into it, and closing it also closes the streams
     * beneath it.
     */
    DataOutputStream dataOut;

    private FileOutputStream fileOut;

    private BufferedOutputStream bufferedOut;

    /**
     * Caller-supplied target, used when outputFile is null; export closes it through dataOut.
     */
    private OutputStream output;

    /**
     * When non-null, export writes to a new FileOutputStream on this file instead of to output.
     */
    private File outputFile;

    /**
     * The PDF goes to outputstream, which export closes when it is done.
     */
    public PdfExporter(SheetView spreadsheet, OutputStream outputstream) {
        this(spreadsheet);
        output = outputstream;
    }

    /**
     * Hands the view's peer to Shape2 and keeps the view's workbook and sheet; output stays null
     * with this constructor.
     */
    public PdfExporter(SheetView spreadsheet) {
        super(spreadsheet.getPeer());
        sheetView = spreadsheet;
        fontMetrics = spreadsheet.getWorkbook();
        workbook = spreadsheet.getSheet();
    }

    /**
     * Computes pageCount for the current renderer, shrinking the grid for fit-to-page. It requires
     * layoutEngine, columns and rows as set up by export.
     */
    private void countPages(TextRenderer renderer) {
        applyPageSetup(renderer);
        // Margins that meet or cross leave no printable area, so the result is zero pages.
        if (visibleRect.left >= visibleRect.right || visibleRect.top >= visibleRect.bottom) {
            pageCount = 0;
            return;
        }
        layoutEngine.bounds.right = layoutEngine.colAxis.wrapLimit = visibleRect.right - visibleRect.left;
        layoutEngine.bounds.bottom = layoutEngine.rowAxis.wrapLimit = visibleRect.bottom - visibleRect.top;
        // Each pass rebuilds the groups from scratch, so a pass after a shrink never keeps strips
        // from the larger grid.
        do {
            int totalPages = 0;
            int maxVertical = 0;
            int maxHorizontal = 0;
            groups = new SeriesGroup[columns.size()];
            for (int r = 0; r < rows.size(); r++) {
                CellRange2 range = rows.get(r);
                if (range.isAllColumns()) {
                    layoutEngine.rowAxis.setSpan(range.row1, range.rowCount());
                } else if (range.isAllRows()) {
                    layoutEngine.colAxis.setSpan(range.col1, range.columnCount());
                }
            }

            for (int g = 0; g < columns.size(); g++) {
                SeriesGroup group = groups[g];
                if (group == null) {
                    group = groups[g] = new SeriesGroup();
                }
                CellRange2 range = columns.get(g);
                // Column strips become primaryEntries and row strips secondaryEntries; a range
                // with 3 column strips and 2 row strips gives group.count 6.
                fillRange(layoutEngine.colAxis, group.primaryEntries, range.col1, range.col2);
                fillRange(layoutEngine.rowAxis, group.secondaryEntries, range.row1, range.row2);
                if (group.secondaryEntries.count > maxVertical) {
                    maxVertical = group.secondaryEntries.count;
                }
                if (group.primaryEntries.count > maxHorizontal) {
                    maxHorizontal = group.primaryEntries.count;
                }
                group.count = group.primaryEntries.count * group.secondaryEntries.count;
                totalPages += group.count;
            }

            // Shrink the grid until the page grid fits the configured limits
            if (layoutEngine.gridPadding > 10 && workbook.layout.fitToPage && (maxVertical > workbook.layout.fitHeight || maxHorizontal > workbook.layout.fitWidth)) {
                // gridPadding starts at the layout scale and drops by one per pass, stopping once
                // it reaches 10 or the widest and tallest groups fit fitWidth and fitHeight;
                // fitWidth 1 with 2 column strips at 100 retries at 99.
                layoutEngine.gridPadding--;
                layoutEngine.recalcMetrics();
                continue;
            }
            pageCount = totalPages;
            return;
        } while (true);
    }

    /**
     * Splits indices i..j of one axis into consecutive page strips, adding each one as
     * topIndex..lastIndex. Indices that isFilled rejects are stepped over one at a time; a filled
     * index lays out a strip starting there, and the scan resumes after the strip's last index. If
     * i > j nothing is added and the group's count becomes 0.
     */
    private void fillRange(TextLine panelAxis, EntryList entries, int i, int j) {
        // Caps the layout at j so that no strip runs past the range.
        panelAxis.setMaxIndex(j);
        for (int k = i; k <= j;) {
            if (panelAxis.isFilled(k)) {
                panelAxis.requestReflow(k);
                panelAxis.layout();
                entries.addEntry(panelAxis.topIndex, panelAxis.lastIndex);
                k = panelAxis.lastIndex + 1;
            } else {
                k++;
            }
        }

    }

    /**
     * Parses a header or footer string with &-codes into left, centre and right text and lays out
     * each non-empty part inside rect, shrunk by inset. edge replaces the top for a header or the
     * bottom for a footer. The loop exits only when the reader returns 0.
     */
    private void renderText(TextRenderer renderer, Rect rect, boolean isHeader, int edge, String text, int pageIndex, int totalPages) {
        // The printed number is pageIndex + 1, or pageIndex + pageStart when usePageStart is set,
        // so index 2 with pageStart 10 prints 12.
        int page = pageIndex + (!workbook.layout.usePageStart ? 1 : workbook.layout.pageStart);
        BaseSpec reader = fontMetrics.context.obtainStringBuffer(text == null ? "" : text);
        if (styles == null) {
            buffers = new TextBuffer[3];
            styles = new FontStyle[3];
        }
        // Fresh buffers and font-0 styles on each call, so codes in the header never carry over
        // into the footer.
        for (int r = 0; r < 3; r++) {
            buffers[r] = new TextBuffer();
            styles[r] = (FontStyle) fontMetrics.getFontAt(0).evaluate((DateTimeVariant) null);
        }

        // Text goes to the centre region until &L or &R. Inserting a field clears active and a
        // region code sets it again, so after a field the B, I, U, S and size codes are ignored
        // until the next region code.
        int region = 1;
        boolean active = true;
        do {
            int ch = reader.next();
            switch (ch) {
            case 0: // '\0'
                // Parts 0, 1 and 2 map to layout flags 1, 2 and 4; a header adds 0x10, a footer
                // 0x40, and 0x100 is always set.
                for (int part = 0; part < 3; part++) {
                    if (buffers[part].length() != 0) {
                        // Applies this part's style before its text is laid out.
                        renderer.drawFormattedText(styles[part], layoutEngine.sheet.layout.scale, layoutEngine.pageHeight);
                        Rect rect1 = new Rect(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset);
                        int layout;
                        switch (part) {
                        default:
                        case 0: // '\0'
                            layout = 1;
                            break;

                        case 1: // '\001'
                            layout = 2;
                            break;

                        case 2: // '\002'
                            layout = 4;
                            break;
                        }
                        if (isHeader) {
                            rect1.top = edge;
                            layout |= 0x10;
                        } else {
                            rect1.bottom = edge;
                            layout |= 0x40;
                        }
                        layoutEngine.canvas.layoutText(buffers[part], rect1, layout | 0x100);
                    }
                }

                fontMetrics.context.release(reader);
                return;

            case 38 : // '&':
                // The code letter is uppercased, so &b and &B act alike.
                int code = Character.toUpperCase(reader.next());
                switch (code) {
                case 0: // '\0'
                    // A trailing & steps back one so that the next read sees the 0 again and ends
                    // the loop.
                    reader.skip(-1);
                    break;

                case 65 : // 'A'
                    buffers[region].append(workbook.getSheetName());
                    active = false;
                    break;

                case 66 : // 'B'
                    if (active) {
                        styles[region].bold = true;
                    }
                    break;

                case 73 : // 'I'
                    if (active) {
                        styles[region].italic = true;
                    }
                    break;

                case 85 : // 'U'
                    if (active) {
                        styles[region].underline = true;
                    }
                    break;

                default:
                    // Any other code is re-read as a number; &12 sets sizeScale to 240.
                    reader.skip(-1);
                    if (reader.parseNumber() && active) {
                        styles[region].sizeScale = reader.number * 20;
                    }
                    break;

                case 34 : // '"'
                    int position = reader.position;
                    break;

                case 76 : // 'L'
                    region = 0;
                    active = true;
                    break;

                case 67 : // 'C'
                    region = 1;
                    active = true;
                    break;

                case 82 : // 'R'
                    region = 2;
                    active = true;
                    break;

                case 68 : // 'D'
                case 84 : // 'T'
                    // &D takes the current moment through setToNow and normalize with format code
                    // 8; &T uses fillFromDate and updateJulian with code 9. Either way the value
                    // goes in as a type-1 cell holding julianDay and is formatted into the region.
                    DateTime dateTime = new DateTime();
                    NumberFormat2 format;
                    if (code == 68) {
                        dateTime.setToNow(fontMetrics.context);
                        dateTime.normalize();
                        format = fontMetrics.getNumberFormat(Workbook.mapCode((short) 8));
                    } else {
                        dateTime.fillFromDate(fontMetrics.context);
                        dateTime.updateJulian(true);
                        format = fontMetrics.getNumberFormat(Workbook.mapCode((short) 9));
                    }

                    Cell cell = new Cell();
                    cell.type = 1;
                    cell.number = dateTime.julianDay;
                    FormulaTokenizer reusableBuffer = new FormulaTokenizer();
                    format.format(fontMetrics.context, cell, reusableBuffer);
                    buffers[region].append(reusableBuffer);
                    active = false;
                    break;

                // && inserts a literal ampersand and, like other inserted text, clears active.
                case 38 : // '&':
                    active = false;
                    buffers[region].append('&');
                    break;

                case 79 : // 'O'
                    break;

                case 70 : // 'F'
                    String fileName = fontMetrics.getFileName();
                    if (fileName != null) {
                        buffers[region].append(fileName);
                    }
                    active = false;
                    break;

                case 80 : // 'P'
                    // &P may be followed by +n or -n: on page 3, &P+2 prints 5 and &P-1 prints 2.
                    // The sign is consumed only when a digit follows it, so &P+x prints 3+x.
                    int nextChar = reader.peek();
                    int pageNumber = page;
                    if ((nextChar == 45 || nextChar == 43) && Character.isDigit(reader.charAt(reader.position + 1))) {
                        reader.advance();
                        reader.parseNumber();
                        pageNumber += nextChar == 45 ? -reader.number : reader.number;
                    }
                    buffers[region].append(pageNumber);
                    active = false;
                    break;

                case 78 : // 'N'
                    // &N inserts totalPages and, unlike the other fields, leaves active set.
                    buffers[region].append(totalPages);
                    break;

                case 83 : // 'S'
                    if (active) {
                        styles[region].strikeout = true;
                    }
                    break;

                // &E, &H, &X and &Y, like &O, are read and produce nothing.
                case 69 : // 'E'
                case 72 : // 'H'
                case 88 : // 'X'
                case 89 : // 'Y'
                    break;
                }
                break;

            default:
                // Any other character is copied into the current region.
                buffers[region].append((char) ch);
                break;
            }
        } while (true);
    }

    /**
     * Writes the whole sheet as PDF to outputFile or to output, with one document page per counted
     * page. Checked exceptions from opening or closing the streams are rethrown unchecked through
     * sneakyThrow. Other exceptions during layout and painting are printed, and the streams are
     * still closed.
     */
    public final void export(boolean flag) {
        try {

            if (outputFile != null) {
                fileOut = new FileOutputStream(outputFile);
                bufferedOut = new BufferedOutputStream(fileOut);
            } else {
                bufferedOut = new BufferedOutputStream(output);
            }

            dataOut = new DataOutputStream(bufferedOut);

            // Paired with endUpdate in the finally block, which runs even when layout fails.
            sheetView.beginUpdate();
            try {
                sheetView.getPeer().refreshView();
                fontMetrics.recalcIfChanged(true);
                workbook.computeUsedBounds(columns = new RangeList());
                // With no used range there is nothing to print; the CellException ends the export
                // before the PDF document is opened.
                if (columns.size() == 0) {
                    throw new CellException((short) 21);
                }
                workbook.renderStyle(rows = new RangeList());
                // A new GridPainter for each export; with fit-to-page, its axes are locked before
                // measuring.
                GridPainter layoutEngine1 = (layoutEngine = new GridPainter());
                layoutEngine1.initialize(workbook, sheetView.getLayoutInfo(), sheetView.getRenderState(), sheetView, sheetView.getPeer(), true, true);
                layoutEngine1.styleSet = fontMetrics.getPalette();
                layoutEngine1.printing = workbook.layout.noColor;
                if (workbook.layout.fitToPage) {
                    layoutEngine1.lockAxes();
                }

                sheetView.getSheet().getLayout();

                // Paper size in points, truncated to int: 8.5 × 11 inches gives 612 × 792, or 792
                // × 612 in landscape.
                Rectangle printerDim = new Rectangle((int) getPaperWidth(), (int) getPaperHeight());

                com.lowagie.text.Rectangle mediaRect = new com.lowagie.text.Rectangle(printerDim.width,printerDim.height);

                com.lowagie.text.Document doc = new com.lowagie.text.Document(mediaRect);
                doc.setPageSize(new com.lowagie.text.Rectangle(printerDim.width, printerDim.height));
                PdfWriter writer = null;
                try {
                    writer = PdfWriter.getInstance(doc, dataOut);
                } catch (Exception t) {
                    t.printStackTrace();
                }
                doc.open();

                // Built on the first export and reused afterwards.
                FontRegistry registry = loadFontRegistry();

                TextRenderer shapeRenderer = new ShapeRenderer();
                Container container = ((ViewHost)sheetView.getPeer()).container;


                PdfGraphics2D pdfGraphics =
                    new PdfGraphics2D(writer.getDirectContent(), printerDim.width, printerDim.height, registry);

                Graphics2D g2d = (Graphics2D) pdfGraphics;

                AffineTransform af = (g2d).getTransform();
                // Both scale terms are zero only for a quarter-turn transform; a further quarter
                // turn makes them nonzero, and abs removes the sign left by the half turn. The
                // modified transform is then set back on the graphics.
                if (af.getScaleX()==0 && af.getScaleY()==0) {
                    af.rotate(Math.PI/2);
                }
                double scaleX = Math.abs(af.getScaleX());
                double scaleY = Math.abs(af.getScaleY());
                // Renderer units per inch: 72 × scale, rounded, so the identity transform gives 72
                // and one unit is one point.
                int pageW = (int) ((double) 72 * scaleX + 0.5);
                int pageH = (int) ((double) 72 * scaleY + 0.5);
                (g2d).setTransform(af);

                shapeRenderer.init(container, pdfGraphics, sheetView.getPeer(), true, sheetView.getPeer().getSettings());
                shapeRenderer.setArea(pageW, pageH);
                shapeRenderer.markDirty(true);

                // measure runs on a throwaway graphics so that the page count is known before any
                // page is drawn; any failure inside it yields 0 pages.
                int r = measure(shapeRenderer);
                pdfGraphics.dispose();
                // Each page gets its own PdfGraphics2D on the writer's direct content, disposed
                // before newPage moves on.
                for (int i = 0; i < r; i++) {

                    Graphics gfx = new PdfGraphics2D(writer.getDirectContent(), printerDim.width, printerDim.height, registry);

                    shapeRenderer.init(container, gfx, sheetView.getPeer(), true, sheetView.getPeer().getSettings());
                    shapeRenderer.setArea(pageW, pageH);
                    shapeRenderer.markDirty(true);
                    paintTo(shapeRenderer, i);

                    gfx.dispose();

                    doc.newPage();
                }

                doc.close();
            } catch (Exception t) {
                t.printStackTrace();
            } finally {
                // Closing dataOut also closes bufferedOut and the stream under it, including a
                // caller-supplied output.
                sheetView.endUpdate();

                dataOut.close();

                bufferedOut.close();

                if (fileOut != null) {
                    fileOut.close();
                }
            }
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw statement only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    /**
     * Paints page pageIndex, counted from 0, onto renderer: the header, the footer, the cells in
     * that page's strips and, when headings or gridlines are on, four framing boxes. It requires
     * groups from measure; an index past the last page fails in locatePage and the exception is
     * printed.
     */
    public final void paintTo(TextRenderer renderer, int pageIndex) {
        sheetView.beginUpdate();
        try {
            applyPageSetup(renderer);
            locatePage(pageIndex);
            double d = workbook.layout.headerMargin;
            // Header edge: headerMargin inches × renderer height per inch, rounded, so 0.5 at 72
            // gives 36; it is clamped at 0.
            int headerEdge = (int) ((double) renderer.getHeight() * d + 0.5D) - marginX;
            if ((double) headerEdge < 0.0D) {
                headerEdge = 0;
            }
            renderText(renderer, pageRect, true, headerEdge, workbook.layout.header, pageIndex, pageCount);
            d = workbook.layout.footerMargin;
            // Footer edge, measured up from the page bottom: 792 − 36 gives 756; it is clamped to
            // pageHeight.
            int footerEdge = (pageHeight - (int) ((double) renderer.getHeight() * d + 0.5D)) + marginY;
            if (footerEdge > pageHeight) {
                footerEdge = pageHeight;
            }
            renderText(renderer, pageRect, false, footerEdge, workbook.layout.footer, pageIndex, pageCount);
            layoutEngine.flushPending();
            // The painted extent runs from 0,0 to one past each axis's tailEnd.
            Rect printRect = new Rect(0, 0, layoutEngine.colAxis.tailEnd + 1, layoutEngine.rowAxis.tailEnd + 1);
            int width = visibleRect.left;
            int height = visibleRect.top;
            // Centring adds half of the unused visible space: bounds.right 540 and printRect.right
            // 400 shift the origin right by 70.
            if (workbook.layout.centerHorizontally) {
                width += (layoutEngine.bounds.right - printRect.right) / 2;
            }
            if (workbook.layout.centerVertically) {
                height += (layoutEngine.bounds.bottom - printRect.bottom) / 2;
            }
            renderer.setOrigin(width, height);

            renderer.setFont(fontMetrics.getFontAt(0));
            // Drawn after setOrigin, so the box at 0,0 sits at the top-left of the grid.
            renderer.layoutTextArea(new TextBuffer ("Evaluation Version."), new Box(0,0,100,10), 34);

            layoutEngine.paintRegion(layoutEngine.bounds.left, layoutEngine.bounds.top, layoutEngine.bounds.getWidth(), layoutEngine.bounds.getHeight());
            // Four boxes frame printRect: top and bottom bands rowHeaderHeight tall, and left and
            // right bands colHeaderWidth wide, each offset by half a heading size or by the
            // padding.
            if (workbook.layout.printRowHeadings || workbook.layout.printColHeadings || workbook.layout.printGridLines) {
                int colHeaderWidth = layoutEngine.colHeaderWidth;
                int rowHeaderHeight = layoutEngine.rowHeaderHeight;
                int colPadding = layoutEngine.colPadding;
                int rowPadding = layoutEngine.rowPadding;
                int x = printRect.left - colHeaderWidth / 2;
                int y = printRect.top - rowHeaderHeight / 2;
                int w = (printRect.right - printRect.left) + (colHeaderWidth - colPadding);
                int h = rowHeaderHeight;
                renderer.drawBox(x, y, w, h);
                x = printRect.left - colHeaderWidth / 2;
                y = printRect.bottom - rowPadding;
                w = (printRect.right - printRect.left) + (colHeaderWidth - colPadding);
                h = rowHeaderHeight;
                renderer.drawBox(x, y, w, h);
                x = printRect.left - colHeaderWidth / 2;
                y = printRect.top - rowHeaderHeight / 2;
                w = colHeaderWidth;
                h = (printRect.bottom - printRect.top) + (rowHeaderHeight - rowPadding);
                renderer.drawBox(x, y, w, h);
                x = printRect.right - colPadding;
                y = printRect.top - rowHeaderHeight / 2;
                w = colHeaderWidth;
                h = (printRect.bottom - printRect.top) + (rowHeaderHeight - rowPadding);
                renderer.drawBox(x, y, w, h);
            }
            // Skipped when painting throws, since the catch goes straight on to endUpdate.
            layoutEngine.release();
        } catch (Exception t) {
            t.printStackTrace();
        } finally {
            sheetView.endUpdate();
        }

    }

    /**
     * Margins are stored in inches; the getters multiply by 72 to return points, so 0.75 returns
     * 54.
     */
    public final double getBottomMargin() {
        sheetView.beginUpdate();
        try {
            return (workbook.layout.bottomMargin * 72D);
        } finally {
            sheetView.endUpdate();
        }
    }

    public final double getLeftMargin() {
        sheetView.beginUpdate();
        try {
            return workbook.layout.leftMargin * 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * The scale as stored; measure starts fitting from this value.
     */
    public final int getScale() {
        sheetView.beginUpdate();
        try {
            return workbook.layout.scale;
        } finally {
            sheetView.endUpdate();
        }
    }

    public final int measure(TextRenderer renderer) {
        sheetView.beginUpdate();
        try {
            layoutEngine.gridPadding = workbook.layout.scale;
            countPages(renderer);
        } catch (Throwable throwable) {
            pageCount = 0;
        } finally {
            sheetView.endUpdate();
        }
        return pageCount;
    }

    /**
     * 1 for landscape and 0 for portrait, the same codes that setOrientation accepts.
     */
    public final int getOrientation() {
        sheetView.beginUpdate();
        try {
            return workbook.layout.landscape ? 1 : 0;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * The paper size is kept in inches, that of a portrait page; 11.0 returns 792, or 612 in
     * landscape.
     */
    public final double getPaperHeight() {
        sheetView.beginUpdate();
        try {
            return (workbook.layout.landscape ? workbook.layout.pageWidth : workbook.layout.pageHeight) * 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * The width of the page as oriented; in landscape it reads the stored pageHeight, since sizes
     * are kept for portrait.
     */
    public final double getPaperWidth() {
        sheetView.beginUpdate();
        try {
            return (workbook.layout.landscape ? workbook.layout.pageHeight : workbook.layout.pageWidth) * 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    public final double getRightMargin() {
        sheetView.beginUpdate();
        try {
            return workbook.layout.rightMargin * 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    public final double getTopMargin() {
        sheetView.beginUpdate();
        try {
            return workbook.layout.topMargin * 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * Each margin setter hands the points value to the superclass first, then stores it in inches,
     * so 36 becomes 0.5.
     */
    public final void setBottomMargin(double d) {
        sheetView.beginUpdate();
        try {
            super.setRotation(d);
            workbook.layout.bottomMargin = d / 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    public final void setLeftMargin(double d) {
        sheetView.beginUpdate();
        try {
            super.setLeft(d);
            workbook.layout.leftMargin = d / 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * Stored inverted: locking clears unlocked.
     */
    public final void setLocked(boolean flag) {
        sheetView.beginUpdate();
        try {
            super.setLocked(flag);
            workbook.layout.unlocked = !flag;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * Narrowed to short, so values beyond 32767 wrap; 40000 stores -25536.
     */
    public final void setScale(int i) {
        sheetView.beginUpdate();
        try {
            workbook.layout.scale = (short) i;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * Only 1 means landscape; any other value stores portrait.
     */
    public final void setOrientation(int i) {
        sheetView.beginUpdate();
        try {
            super.setLineStyle(i);
            workbook.layout.landscape = i == 1;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * 792.0 stores 11.0.
     */
    public final void setPaperHeight(double d) {
        sheetView.beginUpdate();
        try {
            super.setTop(d);
            if (workbook.layout.landscape) workbook.layout.pageWidth = d / 72D;
            else workbook.layout.pageHeight = d / 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * Mirrors setPaperHeight: in landscape the width is stored as pageHeight, so the stored pair
     * stays portrait.
     */
    public final void setPaperWidth(double d) {
        sheetView.beginUpdate();
        try {
            super.setRight(d);
            if (workbook.layout.landscape) workbook.layout.pageHeight = d / 72D;
            else workbook.layout.pageWidth = d / 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * Points both axes at the strips of page i. It finds the page's group by subtracting group
     * counts, then splits the remainder into a column strip k and a row strip l.
     */
    private void locatePage(int i) {
        SeriesGroup group;
        int j;
        // Groups with count 0 are passed over, since i is never below 0; counts 4 and 6 with i 5
        // land in group 1 with i 1.
        for (j = 0; i >= (group = groups[j]).count; j++) {
            i -= group.count;
        }

        int k;
        int l;
        // Over-then-down varies the column strip fastest. With 2 column and 3 row strips, i 4
        // gives k 0, l 2; otherwise it gives k 1, l 1.
        if (workbook.layout.overThenDown) {
            k = i % group.primaryEntries.count;
            l = i / group.primaryEntries.count;
        } else {
            k = i / group.secondaryEntries.count;
            l = i % group.secondaryEntries.count;
        }
        IndexSpan IndexSpan = group.primaryEntries.getEntry(k);
        // Each axis is restarted at the strip's start and capped at its end, so only that page's
        // cells are laid out.
        layoutEngine.colAxis.requestReflow(IndexSpan.start);
        layoutEngine.colAxis.setMaxIndex(IndexSpan.end);
        IndexSpan = group.secondaryEntries.getEntry(l);
        layoutEngine.rowAxis.requestReflow(IndexSpan.start);
        layoutEngine.rowAxis.setMaxIndex(IndexSpan.end);
    }

    /**
     * Derives the page size, margins and visible area in renderer units from the layout's points,
     * then attaches renderer to layoutEngine and recomputes its metrics.
     */
    private void applyPageSetup(TextRenderer renderer) {
        inset = (int) (renderer.getWidth() * 0.75D + 0.5D);
        double w = getPaperWidth();
        pageWidth = (int) (((double) renderer.getWidth() * w) / 72D + 0.5D);
        w = getPaperHeight();
        pageHeight = (int) (((double) renderer.getHeight() * w) / 72D + 0.5D);

        marginX = 0;
        marginY = 0;
        pageRect.setBounds(0, 0, pageWidth, pageHeight);
        w = getLeftMargin();
        // Margins convert like the page: a 54-point left margin at 72 units per inch gives left
        // 54, and the same right margin on a 612-wide page gives right 558.
        visibleRect.left = (int) (((double) renderer.getWidth() * w) / 72D + 0.5D) - marginX;
        w = getTopMargin();
        visibleRect.top = (int) (((double) renderer.getHeight() * w) / 72D + 0.5D) - marginY;
        w = getRightMargin();
        visibleRect.right = pageWidth - (int) (((double) renderer.getWidth() * w) / 72D + 0.5D) + marginX;
        w = getBottomMargin();
        visibleRect.bottom = pageHeight - (int) (((double) renderer.getHeight() * w) / 72D + 0.5D) + marginY;
        // Clamping keeps the area on the page but does not stop margins from crossing; countPages
        // treats that case as zero pages.
        if (visibleRect.left < 0) {
            visibleRect.left = 0;
        }
        if (visibleRect.top < 0) {
            visibleRect.top = 0;
        }
        if (visibleRect.right > pageWidth) {
            visibleRect.right = pageWidth;
        }
        if (visibleRect.bottom > pageHeight) {
            visibleRect.bottom = pageHeight;
        }
        // Attaching first lets recalcMetrics work against this renderer before the wrap limits are
        // set.
        layoutEngine.attachCanvas(renderer);
        layoutEngine.recalcMetrics();
        layoutEngine.bounds.right = layoutEngine.colAxis.wrapLimit = visibleRect.right - visibleRect.left;
        layoutEngine.bounds.bottom = layoutEngine.rowAxis.wrapLimit = visibleRect.bottom - visibleRect.top;
    }

    public final void setRightMargin(double d) {
        sheetView.beginUpdate();
        try {
            super.setBottom(d);
            workbook.layout.rightMargin = d / 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    public final void setTopMargin(double d) {
        sheetView.beginUpdate();
        try {
            super.setOpacity(d);
            workbook.layout.topMargin = d / 72D;
        } finally {
            sheetView.endUpdate();
        }
    }

    /**
     * Builds the font registry once from the platform's font directories and picks
     * FontRegistry.defaultFont; later calls return the cached registry unchanged. A failure to
     * create a default font is ignored and leaves defaultFont as it was.
     */
    private static FontRegistry loadFontRegistry() {
        if (fontRegistry != null) {
            return fontRegistry;
        }
        fontRegistry = new FontRegistry();
        // On Windows, each java.library.path entry contributes its Fonts subdirectory, if that
        // exists.
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            String path = System.getProperty("java.library.path");
            String[] paths = splitString(path, ";");
            for (int i = 0; i < paths.length; i++) {
                File file = new File(paths[i]);
                addFontDirectory(fontRegistry, new File(file, "Fonts"));
            }

            // With 8 or fewer directories found, the standard Windows and WINNT font folders on
            // drives C and D are tried as well.
            if (((fontRegistry.getDirectories().isEmpty()) || (fontRegistry.getDirectories().size() <= 8))) {
                addFontDirectory(fontRegistry, new File("C:\\WINNT\\Fonts"));
                addFontDirectory(fontRegistry, new File("C:\\windows\\Fonts"));
                addFontDirectory(fontRegistry, new File("D:\\WINNT\\Fonts"));
                addFontDirectory(fontRegistry, new File("D:\\windows\\Fonts"));
            }

            // The JRE's own lib/fonts directory is added on Windows only.
            String javaHome = System.getProperty("java.home");
            if (javaHome != null) {
                File fontsDir = new File(javaHome + File.separator + "lib" + File.separator + "fonts");
                if (fontsDir.exists() && fontsDir.isDirectory()) {
                    addFontDirectory(fontRegistry, fontsDir);
                }
            }

            // Arial becomes the default font when the registry knows it.
            FontEntry arialEntry = fontRegistry.lookup("Arial");
            if (arialEntry != null) {
                try {
                    FontRegistry.defaultFont = BaseFont.createFont(arialEntry.name, arialEntry.encoding, arialEntry.embedded, arialEntry.cached, arialEntry.ttf, arialEntry.pfb);
                } catch (Exception e) {
                }
            }
        } else {
            // On other systems, the X11 and /usr/share font trees are scanned.
            addFontDirectory(fontRegistry, new File("/usr/X11R6/lib/X11/fonts"));
            addFontDirectory(fontRegistry, new File("/usr/share/fonts"));

            FontEntry arialEntry = fontRegistry.lookup("Arial");
            if (arialEntry != null) {
                try {
                    FontRegistry.defaultFont = BaseFont.createFont(arialEntry.name, arialEntry.encoding, arialEntry.embedded, arialEntry.cached, arialEntry.ttf, arialEntry.pfb);
                } catch (Exception e) {
                }
            }

            Set fontNames = fontRegistry.getFontMap().keySet();
            String cjkName = null;
            String largeUnicodeName = null;

            String name;
            Iterator keys = fontNames.iterator();

            // Records the last name in key-set order whose first character is above 256, and the
            // last such name that contains the ideograph.
            while (keys.hasNext()) {
                name = (String) keys.next();
                if (name != null) {
                    char firstChar = name.charAt(0);
                    if (firstChar > 256) {
                        largeUnicodeName = name;
                        // names containing this ideograph are preferred as the fallback font
                        if (name.indexOf(23435) >= 0) {
                            cjkName = name;
                        }
                    }
                }
            }

            // Without Arial, a name from the scan becomes the default, with the ideograph match
            // winning over the plain wide-character one.
            if (arialEntry == null) {
                if (cjkName != null) {
                    largeUnicodeName = cjkName;
                }
                arialEntry = fontRegistry.lookup(largeUnicodeName);
                if (arialEntry != null) {
                    try {
                        FontRegistry.defaultFont = BaseFont.createFont(arialEntry.name, arialEntry.encoding, arialEntry.embedded, arialEntry.cached, arialEntry.ttf, arialEntry.pfb);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return fontRegistry;
    }

    /**
     * Registers dir and, recursively, every subdirectory at any depth. Files and missing paths are
     * skipped by the check, and a null listing ends the walk at that level.
     */
    private static void addFontDirectory(FontRegistry registry, File dir) {
        if ((dir == null || !dir.exists() || !dir.isDirectory())) {
            return;
        }
        registry.addDirectory(dir.getAbsolutePath());
        File[] subDirs = dir.listFiles();

        for (int i = 0; subDirs != null && i < subDirs.length; i++) {
            addFontDirectory(registry, subDirs[i]);
        }
    }

    /**
     * Splits on the literal delimiter rather than a regular expression and keeps empty tokens:
     * a;;b; gives a, empty, b, empty. Null or empty input gives an empty array.
     */
    public final static String[] splitString(String string, String delim) {
        if ((string == null) || (string.length() == 0)) {
            return new String[0];
        } else {
            List tokens = new ArrayList();
            int sepIndex = 0;

            String s = string;
            while ((sepIndex = s.indexOf(delim)) >= 0) {

                String token = s.substring(0, sepIndex);
                tokens.add(token);
                s = s.substring(sepIndex + delim.length());
            }
            tokens.add(s);

            String[] tokenArray = new String[tokens.size()];
            tokens.toArray(tokenArray);
            return tokenArray;
        }
    }

    // Rethrows checked stream exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so no ClassCastException occurs and checked
        // exceptions pass through undeclared.
        throw (T) thrown;
    }
}
