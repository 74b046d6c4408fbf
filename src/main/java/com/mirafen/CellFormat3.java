/*
 * Holds one cell format: short ids into a sheet's font, number-format and expression tables,
 * alignment and palette bytes, a Border of attributes, and has* flags marking which groups of
 * settings are present. mergeFrom overlays only the groups the source flags. copy takes every
 * field and, when the CellRange reports isSheetUnused, remaps ids and colors from endSheet into
 * startSheet's tables; evaluate clones through copy. compareIn tests equality field by field,
 * using raw ids within one sheet or resolved entries and palette colors across sheets.
 */
package com.mirafen;

import app.draw.Border;
import app.draw.Palette;
import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.StatefulNode;

public class CellFormat3 extends StatefulNode
{
	public short    fontId;      
	short    patternId;    
	short    colorId;      
	short    alignId;      
	/**
	 * These three bytes are the group behind hasBorder; when copying or comparing across sheets,
	 * vertAlign and rotation are read as palette indexes.
	 */
	public byte     horizAlign;    
	public byte     vertAlign;     
	public byte     rotation;      
	public short    numType;       
	public short    indentLevel;   
	public short    borderStyle;   

	public Border   attributes = new Border();

 
	short    extraFlags;    
	boolean wrapText;      
	boolean shrinkToFit;   
	boolean locked;        
	public boolean  hidden;             
	short    indent;             
	/**
	 * When true, isNumericType and isTextType both return false whatever numType holds.
	 */
	public boolean  hasNumFormat;  
	/**
	 * Each has* flag marks one group for mergeFrom: hasFont carries patternId, colorId and
	 * alignId; hasFontId carries fontId; hasNumFmtGroup carries hasNumFormat, numType, indentLevel
	 * and borderStyle; hasColor carries attributes; hasBorder carries the three alignment bytes;
	 * hasWrap carries wrapText and shrinkToFit.
	 */
	boolean hasFont;            
	boolean hasFontId;          
	boolean hasNumFmtGroup;     
	public boolean  hasColor;           
	public boolean  hasBorder;          
	boolean hasWrap;            
	/**
	 * Set by markDirty3 and cleared by clearDirty, as pendingFlag is by markPending and
	 * clearPending; copy and compareIn skip both.
	 */
	boolean dirtyFlag;         
	boolean pendingFlag;       

	CellFormat3()
	{
	}

	/**
	 * Unflagged groups keep their current values, and each group taken also sets the matching flag
	 * here. locked, hidden, indent and extraFlags are never transferred, so a source with no flags
	 * changes nothing.
	 */
	final void mergeFrom(CellFormat3 cellFormat)
	{
		if (cellFormat.hasFont)
		{
			this.hasFont = true;

			patternId = cellFormat.patternId;
			colorId = cellFormat.colorId;
			alignId = cellFormat.alignId;
		}
		if (cellFormat.hasFontId)
		{
			this.hasFontId = true;

			this.fontId = cellFormat.fontId;
		}
		if (cellFormat.hasNumFmtGroup)
		{
			this.hasNumFmtGroup = true;

			this.hasNumFormat = cellFormat.hasNumFormat;
			this.numType = cellFormat.numType;
			this.indentLevel = cellFormat.indentLevel;
			this.borderStyle = cellFormat.borderStyle;
		} 
 		if (cellFormat.hasColor)
		{
			this.hasColor = true;

			this.attributes.copy(cellFormat.attributes);
		}
 		if (cellFormat.hasBorder)
		{
			this.hasBorder = true;

			this.horizAlign = cellFormat.horizAlign;
			this.vertAlign = cellFormat.vertAlign;
			this.rotation = cellFormat.rotation;
		}
 		if (cellFormat.hasWrap)
		{
			this.hasWrap = true;

			this.wrapText = cellFormat.wrapText;
			this.shrinkToFit = cellFormat.shrinkToFit;
		}
	}

	final void clearDirty()
	{
		dirtyFlag = false;
	}

	final void clearPending()
	{
		pendingFlag = false;
	}

	/**
	 * Clones through copy, so expr must be a non-null CellRange; a cross-sheet range yields a
	 * clone already remapped to startSheet's tables.
	 */
	public final CellBase evaluate(DateTimeVariant expr) throws CellException
	{
		CellFormat3 cellFormat = new CellFormat3();
		cellFormat.copy(this, expr);
		return cellFormat;
	}

	// Returns 0 when both formats match, 1 otherwise; across sheets, ids are compared by what they resolve to.
	public final int compareIn(CellBase expr, DateTimeVariant expr2)
	{
		CellRange cellRange = (CellRange) expr2;
		CellFormat3 cellFormat = (CellFormat3) expr;
		// A null range, or one not reporting isSheetUnused, selects plain comparison of raw ids.
		int comparingFormulas = (cellRange != null && cellRange.isSheetUnused()) ? 1 : 0;
		// The final ? 0 : 1 covers the whole && chain, since the conditional operator binds looser
		// than &&. In cross-sheet mode alignId is not compared, and vertAlign and rotation match
		// when both map to the same palette color, even at different indexes.
		return (comparingFormulas != 0 ?
			cellRange.startSheet.getFont(this).isEqual(cellRange.endSheet.getFont(cellFormat)) 
			&& cellRange.startSheet.getExpression(this.colorId).isEqual(cellRange.endSheet.getExpression(cellFormat.colorId))
			&& cellRange.startSheet.getNumberFormat(this.patternId).isEqual(cellRange.endSheet.getNumberFormat(cellFormat.patternId)) :
			this.fontId == cellFormat.fontId
			&& this.patternId == cellFormat.patternId
			&& this.colorId == cellFormat.colorId
			&& this.alignId == cellFormat.alignId) 
			&& this.wrapText == cellFormat.wrapText
			&& this.shrinkToFit == cellFormat.shrinkToFit
			&& this.locked == cellFormat.locked
			&& this.hidden == cellFormat.hidden
			&& this.hasNumFormat == cellFormat.hasNumFormat
			&& this.numType == cellFormat.numType
			&& this.indentLevel == cellFormat.indentLevel
			&& this.borderStyle == cellFormat.borderStyle
			&& this.hasFont == cellFormat.hasFont
			&& this.hasFontId == cellFormat.hasFontId
			&& this.hasNumFmtGroup == cellFormat.hasNumFmtGroup
			&& this.hasColor == cellFormat.hasColor
			&& this.hasBorder == cellFormat.hasBorder
			&& this.hasWrap == cellFormat.hasWrap
			&& this.horizAlign == cellFormat.horizAlign
			&& (comparingFormulas != 0 ? 
			cellRange.startSheet.getPalette().getColor(this.vertAlign) == cellRange.endSheet.getPalette().getColor(cellFormat.vertAlign)
			&& cellRange.startSheet.getPalette().getColor(this.rotation) == cellRange.endSheet.getPalette().getColor(cellFormat.rotation) :
			this.vertAlign == cellFormat.vertAlign
			&& this.rotation == cellFormat.rotation)
			&& this.attributes.sameStyle(cellFormat.attributes) ? 0 : 1;
	}

	/**
	 * The range must be non-null because isSheetUnused is called on it unconditionally.
	 */
	public final void copy(CellBase expr, DateTimeVariant expr2) throws CellException
	{
		CellFormat3 cellFormatSource = (CellFormat3) expr;
		CellRange cellRange = (CellRange) expr2;
		this.fontId = cellFormatSource.fontId;
		this.patternId = cellFormatSource.patternId;
		this.colorId = cellFormatSource.colorId;
		this.alignId = cellFormatSource.alignId;
		this.horizAlign = cellFormatSource.horizAlign;
		this.vertAlign = cellFormatSource.vertAlign;
		this.rotation = cellFormatSource.rotation;
		this.numType = cellFormatSource.numType;
		this.indentLevel = cellFormatSource.indentLevel;
		this.borderStyle = cellFormatSource.borderStyle;
		this.attributes.copy(cellFormatSource.attributes);
		this.extraFlags = cellFormatSource.extraFlags;
		this.wrapText = cellFormatSource.wrapText;
		this.shrinkToFit = cellFormatSource.shrinkToFit;
		this.locked = cellFormatSource.locked;
		this.hidden = cellFormatSource.hidden;
		this.indent = cellFormatSource.indent;
		this.hasNumFormat = cellFormatSource.hasNumFormat;
		this.hasFont = cellFormatSource.hasFont;
		this.hasFontId = cellFormatSource.hasFontId;
		this.hasNumFmtGroup = cellFormatSource.hasNumFmtGroup;
		this.hasColor = cellFormatSource.hasColor;
		this.hasBorder = cellFormatSource.hasBorder;
		this.hasWrap = cellFormatSource.hasWrap;

		// Copying between sheets: remap table indexes and palette colors to the target sheet.
		if (cellRange.isSheetUnused())
		{
			// Each id is translated by resolveEntry from the endSheet table into startSheet's
			// table, then narrowed to short.
			this.fontId = (short) cellRange.startSheet.fonts.resolveEntry(cellRange.endSheet.fonts, cellFormatSource.fontId, cellRange);
			this.patternId = (short) cellRange.startSheet.numFormats.resolveEntry(cellRange.endSheet.numFormats, cellFormatSource.patternId, cellRange);
			this.colorId = (short) cellRange.startSheet.expressions.resolveEntry(cellRange.endSheet.expressions, cellFormatSource.colorId, cellRange);

			Palette palette = cellRange.startSheet.getPalette();
			Palette palette2 = cellRange.endSheet.getPalette();
			int color;
			// A palette byte stays when both palettes hold the same color there; otherwise it
			// becomes startSheet's nearest index to the endSheet color. For example, if vertAlign
			// is 5 and color 5 is the same in both sheets, it stays 5.
			if (palette.getColor(this.vertAlign) != (color = palette2.getColor(this.vertAlign)))
				this.vertAlign = (byte) (palette.nearestIndex(color, 1));
			if (palette.getColor(this.rotation) != (color = palette2.getColor(this.rotation)))
				this.rotation = (byte) (palette.nearestIndex(color, 0));
		}

	}

	/**
	 * numType 2, 3 or 6 counts as numeric; 0, 1, 2, 6 or any negative counts as text. So 2 and 6
	 * pass both tests, 3 is numeric only and 0 is text only.
	 */
	final boolean isNumericType()
	{
		return hasNumFormat == false
			&& (numType == 2 || 
			numType == 3 || numType == 6);
	}

	final boolean isTextType()
	{
		return hasNumFormat == false
			&& (numType <= 2 
			|| numType == 6);
	}

	final int getPatternId()
	{
		return patternId;
	}

	public final boolean getWrapText()
	{
		return wrapText;
	}

	/**
	 * colorId, alignId and all eight Border values are zeroed, while extraFlags, dirtyFlag and
	 * pendingFlag are untouched. Int arguments are narrowed by cast, so a horizAlign of 300 is
	 * stored as 44.
	 */
	final void reset(int fontId, int patternId, boolean wrapText,
		boolean shrinkToFit, boolean locked, boolean hidden, int indent,
		short numType, boolean hasNumFormat, short indentLevel,
		short borderStyle, boolean hasFont, boolean hasFontId,
		boolean hasNumFmtGroup, boolean hasColor, boolean hasBorder,
		boolean hasWrap, int horizAlign, int vertAlign, int rotation)
	{
		this.fontId = (short) fontId;
		this.patternId = (short) patternId;
		this.colorId = (short) 0;
		this.alignId = (short) 0;

		this.wrapText = wrapText;
		this.shrinkToFit = shrinkToFit;
		this.locked = locked;
		this.hidden = hidden;
		this.indent = (short) indent;
		this.numType = numType;
		this.hasNumFormat = hasNumFormat;
		this.indentLevel = indentLevel;
		this.borderStyle = borderStyle;
		this.hasFont = hasFont;
		this.hasFontId = hasFontId;
		this.hasNumFmtGroup = hasNumFmtGroup;
		this.hasColor = hasColor;

		this.hasBorder = hasBorder;

		this.hasWrap = hasWrap;

		this.horizAlign = (byte) horizAlign;
		this.vertAlign = (byte) vertAlign;
		this.rotation = (byte) rotation;
		attributes.set(0, 0, 0, 0, 0, 0, 0, 0);
	}

	final void setFontId(int fontId)
	{
		this.fontId = (short) fontId;
	}

	final void setPatternId(int patternId)
	{
		this.patternId = (short) patternId;
	}

	final void markDirty3()
	{
		dirtyFlag = true;
	}

	final void markPending()
	{
		pendingFlag = true;
	}

	final void setAlignId(int alignId)
	{
		this.alignId = (short) alignId;
	}

	final void setIndent(int indent)
	{
		this.indent = (short) indent;
	}

	final void setPatternIdValue(int patternId)
	{
		this.patternId = (short) patternId;
	}

	final void setColorId(int colorId)
	{
		this.colorId = (short) colorId;
	}
}
