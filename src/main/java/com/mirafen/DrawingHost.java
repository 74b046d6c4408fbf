/*
 * Operations the spreadsheet code calls on the component that hosts its drawing: text and style
 * models, an auto-recalculation switch, inserting and removing objects and sheets, sizing and
 * bounds, messages, refresh, and cell lookup.
 */
package com.mirafen;

import app.draw.Palette;
import app.draw.TextWrapper;
import app.model.TextBuffer;

public abstract interface DrawingHost
	extends SpreadsheetConstants
{
	public abstract Palette getTextModel();

	public abstract TextWrapper getStyleModel();

	public abstract void setAutoRecalc(boolean enabled);

	public abstract void insertObject(GRObject object, boolean select, boolean update);

	public abstract void insertSheet(Sheet sheet, boolean select, boolean update);

	public abstract void setSize(int width, int height);

	public abstract void setBounds2(int x1, int y1, int dx1, int dy1, int x2, int y2, int dx2, int dy2);

	public abstract void removeObject(GRObject object);

	public abstract void showMessage(String name);

	public abstract void refresh();

	public abstract short locateCell(Sheet sheet, int row, int col, short type, TextBuffer first, TextBuffer second);
}
