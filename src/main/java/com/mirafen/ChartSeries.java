package com.mirafen;

import app.model.CellBase;
import app.model.Cell;
import app.model.TextBuffer;

/**
 * A ChartSeries object holds the formulas and data of one series of a chart.
 */
class ChartSeries extends CellBase {
	private final GRChart chart;
	private CellAccessor[] data;
	private CellPainter[] formulas;

	/**
	 * Every series has four formula and data slots, and slot 0 holds the name. Each data slot is
	 * filled by its own call to sheetOps.isMerged().
	 */
	ChartSeries(GRChart chart, SheetOperations sheetOps) {
		this.chart = chart;
		this.formulas = new CellPainter[4];
		this.data = new CellAccessor[4];

		for (int i = 0; i < 4; i++)
			this.data[i] = sheetOps.isMerged();
	}
		
	/**
	 * Copies the formulas and data of the specified ChartSeries object to this
	 * ChartSeries object.
	 * 
	 * @param other
	 *            the ChartSeries object whose attributes are copied to this
	 *            ChartSeries object.
	 * @param range
	 *            the range the copied formulas are bound to.
	 */

	public final void copy(ChartSeries other, CellRange range) {
		for (int i = 0; i < 4; i++) {
			CellPainter formula = other.formulas[i];
			// Formulas are rebound to range through copy. Data is copied into this series'
			// existing accessors rather than replacing them.
			this.formulas[i] = formula == null ? null : formula.copy(range);
			this.data[i].copy(other.data[i]);
		}
	}

	final String formulaText(short type, int seriesIndex) {
		return this.chart.formulaToString(this.formulas[type], seriesIndex);
	}

	final CellAccessor getData(int type) {
		return this.data[type];
	}

	final int getPointCount(short type) {
		return this.data[type].getCount();
	}

	/**
	 * Only slot 2 can change the result. It is 3 when any non-null cell there has valueType 2,
	 * otherwise 1. Every other number gives 1.
	 */
	final short getSeriesType(int seriesNumber) {
		switch (seriesNumber) {
		case 2:
			CellAccessor accessor = this.data[2];
			for (int index = 0, count = accessor.getCount(); index < count; index++) {
				Cell cell = accessor.getCellAt(index);
				if (cell == null)
					continue;
				if (cell.type == 2)
					return 3;
			}

			return 1;
		default:
			return 1;
		}
	}

	private final String defaultSeriesName() {
		// This is the one-based position in the chart's list; for example, the third series is
		// "Series3". A series not in the list gives "Series0".
		return "Series" + (chart.seriesList.indexOf(this) + 1);
	}

	/**
	 * Gets the formula of the specified type of this series.
	 * 
	 * @param type
	 *            the index of the formula to return.
	 * @return the formula, or null if none is set.
	 */
	final CellPainter getFormula(int type) {
		return this.formulas[type];
	}

	final int getFormulaCount() {
		return this.formulas.length;
	}

	/**
	 * Gets the name of this ChartSeries object.
	 * 
	 * @param seriesIndex
	 *            the index of the series.
	 * @return the name of the series.
	 */
	final String getName(int seriesIndex) {
		String sn = formulaText((short) 0, seriesIndex);
		if (sn == null && !this.hasDefaultName())
			return getNameText();
		return sn;
	}

	final String getNameText() {
		TextBuffer out = new TextBuffer();
		this.data[0].setFromRecord(out);
		return out.toString();
	}

	final boolean hasDefaultName() {
		return this.getNameText().equals(this.defaultSeriesName());
	}

	final void refresh(SheetOperations sheetOps) {
		for (short i = 0; i < 4; i++) {
			CellPainter formula = this.formulas[i];
			CellAccessor cell = this.data[i];
			if (formula != null)
				cell.copy(sheetOps.createObject(formula, chart.getSheet(), 0, 0, false));
			else if (i == 0) {
				if (cell.isBlank())
					cell.setString(this.defaultSeriesName());
			} else
				cell.clear();
		}
	}

	/**
	 * Sets the formula of the specified type for this ChartSeries object.
	 * 
	 * @param type
	 *            the index of the formula.
	 * @param right
	 *            the formula to set.
	 */
	final void setFormula(int type, CellPainter right) {
		this.formulas[type] = right;
	}

	/**
	 * Sets the name of this ChartSeries object, either as a formula or as
	 * plain text.
	 * 
	 * @param seriesName
	 *            the name of the chart series object.
	 * @param oneBasedSeriesIndex
	 *            the index passed on to the formula parser.
	 */
	final void setName(String seriesName, int oneBasedSeriesIndex) {
		boolean done = false;

		// A name that fails to parse is kept as text. An empty name is then left however parseName
		// left slot 0.
		try {
			done = this.parseName(seriesName, (short) 0,
					oneBasedSeriesIndex);
		} catch (CellException d) {
			// ignore - same as text
		}

		if (!done && seriesName.length() > 0)
			this.setNameText(seriesName);
	}

	/**
	 * Sets the name of this series as plain text.
	 * 
	 * @param name
	 *            the text of the name.
	 */
	final void setNameText(String name) {
		this.formulas[0] = null;
		this.data[0].setString(name);
	}

	final boolean parseName(String nameOrFormula, short type,
			int oneBasedSeriesIndex) throws CellException {
		SheetOperations sheetOps = chart.getCalculator();
		CellPainter formula = sheetOps.insertNamedObject(nameOrFormula, chart.getSheet().book, chart.getSheet(), 0, 0, 0,
				oneBasedSeriesIndex);

		// treat as text
		if (formula == null) {
			this.formulas[type] = null;
			this.data[type].clear();
			return false;
		}

		// reject unsuitable results
		CellAccessor accessor = sheetOps.createObject(formula, chart.getSheet(), 0, 0, false);
		// The formula is stored only after this check, so a rejected name keeps the previous
		// formula.
		if (!accessor.isCell() && accessor.getRowCount() > 1 && accessor.getColCount() > 1)
			throw new CellException((short) 2);

		this.formulas[type] = formula;
		return true;
	}

}
