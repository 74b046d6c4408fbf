/*
 * Abstract drawing-object record that owns a fill style (brush) and an outline style (pen) on top
 * of GRObject. It copies both styles and three flag fields from another record, paints itself as a
 * filled, outlined rectangle, and hit-tests its area. read and writeHeader share one layout after
 * the parent's data: brush, then pen, then a 16-bit flags word. That word packs the readBrush byte
 * in bits 2 to 9, readPen in bit 0 and writeBrush in bit 1.
 */
package com.mirafen;

import app.draw.ColorStyle;
import app.draw.LineStyle;
import app.draw.Rect;
import app.grid.GridCell;
import app.model.DateTimeVariant;
import java.io.IOException;

abstract class BrushPenRecord extends GRObject
{
	ColorStyle brush;
	LineStyle pen;
	short readBrush;
	boolean writeBrush;
	boolean readPen;

	BrushPenRecord(Sheet sheet)
	{
		super(sheet);
		this.brush = new ColorStyle();
		this.pen = new LineStyle();
	}

	void copy(GRObject object, DateTimeVariant context)
			throws CellException {
		super.copy(object, context);
		// The cast assumes the source is also a BrushPenRecord; any other GRObject throws
		// ClassCastException.
		BrushPenRecord source = (BrushPenRecord)object;
		getBrush().copy(source.getBrush());
		getPen().copy(source.getPen());
		this.readBrush = source.readBrush;
		this.readPen = source.readPen;
		this.writeBrush = source.writeBrush;
	}

	void renderFill(GridPainter painter, ObjectView view, int width, int height, Rect bounds) {
		// Fill and line style must be set on the canvas before drawRectAll, which then draws the
		// whole width by height area from the origin.
		painter.canvas.evaluate(getBrush());
		painter.canvas.setLineStyleFrom(this.pen);
		painter.canvas.drawRectAll(0, 0, width, height);
	}

	public ColorStyle getBrush() {
		return this.brush;
	}

	public LineStyle getPen() {
		return this.pen;
	}

	boolean hitTestBrush(CellEditHandler handler, int x1, int y1, int x2, int y2, boolean exact, GridCell cell) {
		this.hitKind = 8;
		// && binds tighter than ||, so the near-edge test alone can return true even when exact is
		// false.
		return (exact) && (hitTestHandle(handler, x1, y1, x2, y2, cell)) || (isNearEdge(x2, y2, x1, y1, getBrush().isNone()));
	}

	int read(BiffSheetReader reader) throws IOException {
		int i = super.read(reader);
		readBrush(reader, getBrush());
		readPen(reader, getPen());
		// When this test fails, no flags word is consumed and the three flag fields keep their
		// current values.
		if ((!isExcel97(reader)) || (!reader.inObjectRecord)) {
			int flags = reader.readFlags();
			// Example: flags 0x0107 gives 0x104 after the mask, so readBrush is 0x41 and both bit
			// flags are true.
			this.readBrush = ((short)((flags & 0x3FC) >> 2));
			this.readPen = ((flags & 0x1) != 0);
			this.writeBrush = ((flags & 0x2) != 0);
		}
		return i;
	}

	protected boolean writeHeader(DataWriter writer) throws IOException {
		if (!super.writeHeader(writer))
			return false;
		writeBrush(writer, getBrush());
		writePen(writer, getPen());
		// Rebuilds the word in the same layout that read decodes, so a value read and then written
		// comes back unchanged.
		short i = (short)(this.readBrush << 2);
		if (this.readPen) {
			i = (short)(i | 0x1);
		}
		if (this.writeBrush)
		{
			i = (short)(i | 0x2);
		}
		writer.writeShort(i);
		return true;
	}
}
