/*
 * Declares sheet-level operations with no behavior of its own. These cover recalculation and dirty
 * marking, creating and finding cell objects, copying and filling blocks, and looking up views,
 * formats and styles. They also cover clearing cells or formats and inserting objects from text, a
 * buffer or a name over a rectangle. Most methods address a cell by sheet, row and column, or a
 * rectangle by two corners; the members of ContextAware are inherited as well.
 */
package com.mirafen;

public interface SheetOperations extends app.model.ContextAware
{
    /**
     * recalc and markDirty are declared to throw InterruptedException, so callers must handle
     * interruption.
     */
    void recalc(Workbook workbook, boolean flag) throws InterruptedException;
    void getLeft();
    CellAccessor createObject(CellPainter painter, Sheet sheet, int row, int col, boolean flag);
    CellAccessor createNamedObject(String name, Sheet sheet, int row, int col, boolean flag, int options) throws CellException;
    void copyBlock(Workbook sourceBook, int sourceSheet, int sourceRow1, int sourceCol1, int sourceRow2, int sourceCol2, int sourceFlags, Workbook targetBook, int targetSheet, int targetRow1, int targetCol1, int targetRow2, int targetCol2, int copyFlags, int copyMode, ShiftContext listener);
    void fillRange(Workbook workbook, int sheetIndex, int row, int col, ShiftContext listener);
    void getTop();
    GraphicObject getCellView(Sheet sheet, int row, int col);
    GraphicObject getCellViewWith(Sheet sheet, int row, int col, CellPainter renderer);
    Renderer getFormat(Workbook workbook, short index);
    CellAccessor isMerged();
    RecordSource getStyle(Workbook workbook, short index);
    void applyStyle(ObjectGroup group, app.model.DateContext context);
    void clearCells(Workbook workbook);
    void clearFormats(Workbook workbook);
    void isHidden();
    CellPainter insertObject(app.model.TextBuffer text, Workbook workbook, Sheet sheet, int row1, int col1, int row2, int col2) throws CellException;
    CellPainter insertObjectFrom(app.model.BaseSpec buffer, Workbook workbook, Sheet sheet, int row1, int col1, int row2, int col2) throws CellException;
    CellPainter insertNamedObject(String name, Workbook workbook, Sheet sheet, int row1, int col1, int row2, int col2) throws CellException;
    void markDirty(Workbook workbook, boolean flag) throws InterruptedException;
    void resetView(Sheet sheet, int row, int col);
    app.model.TextBuffer findObject(CellPainter painter, Workbook workbook, Sheet sheet, int row, int col, int options);
}
