/*
 * Tracks the formatting of one chart series while a ChartBiffParser reads it: the constructor
 * creates the ChartSeries, and applyStyleAt registers the Series and records its style id. Each
 * apply*IfUnset method acts only when sheetId equals that id. Each apply*ToAll method copies a
 * setting onto the Series and all of its points and sets a done flag, so later IfUnset calls for
 * that setting are skipped. applyAlignIfUnset has no such flag and applies on every match.
 */
package com.mirafen;

import app.draw.ColorStyle;
import app.draw.LineStyle;
import app.model.CellBase;
import chart.MarkerStyle;
import chart.Series;

class SeriesFormatState extends CellBase
{
	private final ChartBiffParser context;
	private final ChartBiffParser owner;

	int rowIndex;

	ChartSeries sheetRef;

	Series cellRef;
	short styleId;
	boolean doneFont;    
	boolean doneColor;    
	boolean doneNumFormat;
	boolean doneBorder;      
	boolean doneAlign;     
 
	SeriesFormatState(ChartBiffParser style2, ChartBiffParser context)
	{
		owner = style2;
		this.context = context;

		sheetRef = context.chart.newSeries();
	}

	final void applyFontIfUnset(short styleId2, short sheetId)
	{
		if (doneFont == false && sheetId == this.styleId)
		{
			applyFontToAll(styleId2);
		}
	}

	final void applyColorIfUnset(ColorStyle borderStyle, short sheetId)
	{
		if (doneColor == false && sheetId == this.styleId)
		{
			applyColorToAll(borderStyle);
		}
	}

	// Values other than 0..3 fall back to 0.
	final void applyAlignIfUnset(short pattern, short sheetId, short rotation)
	{
		if (sheetId == this.styleId)
		{
			this.cellRef.setIndex(rotation);
			if (pattern == 0
				|| pattern == 1
				|| pattern == 2
				|| pattern == 3)
			{
				this.cellRef.setKind(pattern);
			}
			else
			{
				this.cellRef.setKind((short) 0);
			}
		}
	}

	final void applyIndentIfUnset(short styleId2, short sheetId)
	{
		if (doneAlign == false && sheetId == this.styleId)
			applyCellTo(styleId2);
	}

	final void applyBorderIfUnset(MarkerStyle borderStyle, short sheetId)
	{
		if (doneBorder == false && sheetId == this.styleId)
		{
			applyBorderToAll(borderStyle);
		}
	}

	final void applyNumFormatIfUnset(LineStyle numFormat, short sheetId)
	{
		if (doneNumFormat == false && sheetId == this.styleId)
			applyNumFormatToAll(numFormat);
	}

	final void setNameIfEmpty(String defaultName)
	{
		if (sheetRef.getFormula(0) == null)
		{
			sheetRef.setNameText(defaultName);
		}
	}

	/**
	 * cellRef must already be set, because its position decides where the Series and the
	 * ChartSeries are stored. The Series is also indexed by the item count before this state is
	 * added, so the first state gets 0.
	 */
	final void applyStyleAt(short cellId)
	{
		int cell = cellRef.getPosition();
		context.chartData.putSeries(cellRef, cell);
		context.chartData.setSeriesAt(cellRef, context.items.count);
		context.chart.putSeries(sheetRef, cell);
		context.items.add(this);
		styleId = cellId;
	}

	final void applyFontToAll(short defaultFontId)
	{
		cellRef.group.position = defaultFontId;
		int count = cellRef.countPoints();
		for (int i = 0; i < count; i++)
		{
			cellRef.getPoint(i).formatSettings.position = defaultFontId;
		}
		doneFont = true;
	}

	final void applyColorToAll(ColorStyle borderStyle) 
	{
		cellRef.format.fillStyle.copy(borderStyle);
		int count = cellRef.countPoints();
		for (int i = 0; i < count; i++)
		{
			cellRef.getPoint(i).style.fillStyle.copy(borderStyle);
		}
		doneColor = true;
	}

	final void applyCellTo(short i)
	{
		this.cellRef.setLineWidth(i);
		doneAlign = true;
	}

	final void applyBorderToAll(MarkerStyle border)
	{
		this.cellRef.labels.copy(border);
		int count = this.cellRef.countPoints();
		for (int i = 0; i < count; i++)
		{
			this.cellRef.getPoint(i).labelFormat.copy(border);
		}
		doneBorder = true;
	}

	final void applyNumFormatToAll(LineStyle expr)
	{
		this.cellRef.format.lineStyle.copy(expr);
		int count = this.cellRef.countPoints();
		for (int i = 0; i < count; i++)
		{
			this.cellRef.getPoint(i).style.lineStyle.copy(expr);
		}
		doneNumFormat = true;
	}

}
