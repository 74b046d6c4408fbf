/*
 * Prints a sheet through the Shape2 page interface, using a GridPainter (pageState) as the
 * page-sized view of the grid. printPages must run first: it collects the print ranges into rowSet
 * and the whole-row and whole-column ranges into columnSet, then builds pageState. measure starts
 * from the layout scale and calls layoutPage, which splits each print range into page-sized column
 * and row runs and returns the page total. paintTo uses locateCell to turn a page number into one
 * pair of runs and then draws that page. The getters and setters map Shape2 properties onto the
 * sheet layout, converting between inches and points (×72) for sizes and margins, and every public
 * method runs between host.beginUpdate and endUpdate.
 */
package com.mirafen;

import app.draw.FontStyle;
import app.draw.Rect;
import app.draw.Shape2;
import app.draw.TextRenderer;
import app.model.BaseSpec;
import app.model.TextBuffer;
import app.model.Cell;
import app.model.DateTime;
import app.model.DateTimeVariant;
import app.model.FormulaTokenizer;
import app.model.NumberFormat2;

/**
 * PageLayout extends Shape2 to lay out a sheet for printing.
 * It manages the underlying GridPainter to determine which
 * range of cells is printed.
 */

public class PageLayout extends Shape2
{
	/**
	 * Built only by printPages. measure returns 0 while it is null because it catches every
	 * Throwable, but paintTo does not catch.
	 */
	private transient GridPainter pageState;
	private transient Workbook context;
	private transient Sheet sheetView;
	/**
	 * Print ranges from computeUsedBounds. Each entry gets one SeriesGroup in columnBlocks, and
	 * the order of entries is the order of pages.
	 */
	private transient RangeList rowSet;
	/**
	 * Ranges from renderStyle. layoutPage passes those covering whole columns or whole rows to the
	 * axes' setSpan.
	 */
	private transient RangeList columnSet;

	/**
	 * Printable area in device pixels once the margins are removed. It is clamped to the paper, so
	 * left >= right means no page can be printed.
	 */
	private transient Rect pageBounds = new Rect ();
	/**
	 * The whole sheet of paper in pixels, used as the outer box for headers and footers.
	 */
	private transient Rect clipBounds = new Rect ();

	/**
	 * computeLayout resets both to 0 before each use.
	 */
	private transient int marginLeft;
	private transient int marginTop;

	private transient int pageWidthPx;
	private transient int pageHeightPx;

	/**
	 * One SeriesGroup per print range, holding its column runs, its row runs and their product as
	 * that range's page count.
	 */
	private transient SeriesGroup[] columnBlocks;
	/**
	 * Index 0, 1 and 2 hold the left, centre and right header or footer sections.
	 */
	private transient FontStyle[] fontSettings;
	private transient TextBuffer[] textRuns;
	SheetView host;

	/**
	 * Inset for header and footer text, set to 0.75 × renderer.getHeight(); at 300 that is 225.
	 */
	private int padding;

	public PageLayout (SheetView view)
	{
		super (view.getPeer ());

		host = view;

		context = view.getWorkbook ();

		sheetView = view.getSheet ();
	}

	private void layoutPage (TextRenderer renderer)
	{
		computeLayout (renderer);

		// An empty printable area gives a page count of 0 and skips pagination.
		if (this.pageBounds.left >= this.pageBounds.right ||
			this.pageBounds.top >= this.pageBounds.bottom)
		{
			this.pageCellCount = 0;

			return;
		}

		this.pageState.bounds.right = this.pageState.colAxis.wrapLimit =
			this.pageBounds.right - this.pageBounds.left;

		this.pageState.bounds.bottom = this.pageState.rowAxis.wrapLimit =
			this.pageBounds.bottom - this.pageBounds.top;

		// Each pass splits every range at the current gridPadding. Only the fit-to-page shrink
		// below starts another pass.
		for (;;)
		{
			int runCount = 0;

			int maxColSpan = 0;
			int maxRowSpan = 0;

			// A new array for each pass, so run counts from an earlier, larger scale are not
			// carried over.
			this.columnBlocks = new SeriesGroup [this.rowSet.size ()];

			for (int columnIndex = 0;
				 columnIndex < this.columnSet.size ();
				 columnIndex++)
			{
				CellRange2 rowRange = this.columnSet.get (columnIndex);

				if (rowRange.isAllColumns ())
				{
					// A range covering whole columns passes its rows to the row axis; a range
					// covering whole rows passes its columns to the column axis.
					this.pageState.rowAxis.setSpan
						(rowRange.row1, rowRange.rowCount ());
				}
				else if (rowRange.isAllRows ())
				{
					this.pageState.colAxis.setSpan
						(rowRange.col1, rowRange.columnCount ());
				}
			}

			for (int rowIndex = 0; rowIndex < this.rowSet.size (); rowIndex++)
			{
				SeriesGroup column = this.columnBlocks [rowIndex];

				if (column == null)
				{
					column = this.columnBlocks [rowIndex] = new SeriesGroup ();
				}

				CellRange2 colRange = this.rowSet.get (rowIndex);

				// primaryEntries receives the column runs and secondaryEntries the row runs of
				// this range.
				collectRuns (this.pageState.colAxis, column.primaryEntries,
					colRange.col1, colRange.col2);

				collectRuns (this.pageState.rowAxis, column.secondaryEntries,
					colRange.row1, colRange.row2);

				if (column.secondaryEntries.count > maxRowSpan)
				{
					maxRowSpan = column.secondaryEntries.count;
				}

				if (column.primaryEntries.count > maxColSpan)
				{
					maxColSpan = column.primaryEntries.count;
				}

				// A range's page count is column runs × row runs: 3 column runs and 2 row runs
				// give 6 pages.
				column.count = column.primaryEntries.count *
					column.secondaryEntries.count;

				runCount = runCount + column.count;
			}

			// shrink the scale until the print area fits the requested page counts
			if (this.pageState.gridPadding > 10 &&
				this.sheetView.layout.fitToPage &&
				(maxRowSpan > this.sheetView.layout.fitHeight ||
				maxColSpan > this.sheetView.layout.fitWidth))
			{
				this.pageState.gridPadding--;
				this.pageState.recalcMetrics ();

				continue;
			}

			this.pageCellCount = runCount;

			break;
		}
	}

	/**
	 * Splits the indexes start..end into the runs the axis can fit on one page. Indexes that are
	 * not filled are skipped. Otherwise the axis is reflowed from start, the run
	 * topIndex..lastIndex is recorded, and scanning resumes after lastIndex. For example, with end
	 * 20, if 0–1 are not filled and a layout from 2 ends at 9, the run 2–9 is added and scanning
	 * goes on at 10. The loop moves forward only while layout leaves lastIndex at or past start.
	 */
	private void collectRuns (TextLine textLine, EntryList results, int start, int end)
	{
		textLine.setMaxIndex (end);

		while (start <= end)
		{
			if (!textLine.isFilled (start))
			{
				start++;

				continue;
			}

			textLine.requestReflow (start);
			textLine.layout ();

			results.addEntry (textLine.topIndex, textLine.lastIndex);
			start = textLine.lastIndex + 1;
		}
	}

	private void drawHeaderFooter
		(TextRenderer renderer, Rect bounds, boolean isHeader, int rowOffset, String spec, int runNumber, int pageSpan)
	{
		// runNumber counts from zero. Without usePageStart numbering starts at 1; otherwise the
		// first page number is added, so run 2 with a first page number of 5 prints 7.
		int pageNumber = runNumber + (!this.sheetView.layout.usePageStart ? 1 : this.sheetView.layout.pageStart);

		// A null spec is treated as empty. The pooled buffer is released only at the '\0' that
		// ends the spec.
		BaseSpec specBuffer = this.context.context.obtainStringBuffer (spec == null ? "" : spec);

		// The arrays are allocated once. The buffers and fonts inside are replaced on every call,
		// so text or bold settings from the previous page never carry over.
		if (this.fontSettings == null)
		{
			this.textRuns = new TextBuffer [3];
			this.fontSettings = new FontStyle [3];
		}

		for (int runIndex = 0; runIndex < 3; runIndex++)
		{
			this.textRuns [runIndex] = new TextBuffer ();
			this.fontSettings [runIndex] =
				(FontStyle)this.context.getFontAt (0).evaluate ((DateTimeVariant)null);
		}

		// Text goes to the centre section until &L or &R switches it.
		int textIndex = 1;
		// Format codes (&B, &I, &U, &S and a size) apply only while atStart is true. Section
		// switches set it, and only content codes (&&, &P, &D, &T, &F, &A) clear it; plain
		// characters and &N leave it unchanged.
		boolean atStart = true;

		for (;;)
		{
			char cursor = specBuffer.next ();

			switch (cursor)
			{
				default:
					this.textRuns [textIndex].append (cursor);

					continue;

				// '\0' marks the end of the spec. Each non-empty section is then laid out and the
				// buffer is returned to the pool.
				case '\0':

					for (int runIndex = 0; runIndex < 3; runIndex++)
					{
						if (this.textRuns [runIndex].length () == 0)
						{
							continue;
						}

						renderer.drawFormattedText (this.fontSettings [runIndex], this.pageState.sheet.layout.scale, this.pageState.pageHeight);

						// The paper box inset by padding on all four sides; one edge is then moved
						// to rowOffset below.
						Rect textBounds = new Rect
							(bounds.left + this.padding, bounds.top + this.padding,
							bounds.right - this.padding, bounds.bottom - this.padding);

						int layoutMode;

						// Sections 0, 1 and 2 use layout bits 1, 2 and 4. A header adds 0x10 and
						// starts its box at rowOffset; a footer adds 0x40 and ends its box there.
						// 0x100 is added in every case.
						switch (runIndex)
						{
							case 0:
								layoutMode = 1;

								break;

							case 1:
								layoutMode = 2;

								break;

							default:
								layoutMode = 4;

								break;
						}

						if (isHeader)
						{
							textBounds.top = rowOffset;

							layoutMode =
								layoutMode | 0x10;
						}
						else
						{
							textBounds.bottom = rowOffset;

							layoutMode =
								layoutMode | 0x40;
						}

						this.pageState.canvas.layoutText
							(this.textRuns [runIndex], textBounds,
							layoutMode | 0x100);
					}

					this.context.context.release (specBuffer);

					return;

				case '&':

					// Codes are case-insensitive: &l and &L behave the same.
					char code = Character.toUpperCase (specBuffer.next ());

					switch (code)
					{
						case 'L':

							textIndex = 0;
							atStart = true;

							continue;

						case 'C':

							textIndex = 1;
							atStart = true;

							continue;

						case 'R':

							textIndex = 2;
							atStart = true;

							continue;

						case '&':

							atStart = false;

							this.textRuns [textIndex].append ('&');

							continue;

						// An '&' at the very end steps back, so the next read sees '\0' and the
						// header is finished normally.
						case '\0':

							specBuffer.skip (-1);

							continue;

						// The codes from here to &O, and &E, are consumed and add no text.
						case '"':

							int secondQuote = specBuffer.position;

							continue;

						case 'X':

							continue;

						case 'Y':

							continue;

						case 'H':

							continue;

						case 'O':

							continue;

						// A sign is treated as an offset only when a digit follows it. With
						// pageNumber 3, "&P+2" appends 5 and "&P-1" appends 2.
						case 'P':

							cursor = specBuffer.peek ();

							int pageToUse = pageNumber;

							if ((cursor == '-' || cursor == '+') &&
								Character.isDigit (specBuffer.charAt (specBuffer.position + 1)))
							{
								specBuffer.advance ();
								specBuffer.parseNumber ();

								pageToUse = pageToUse + (cursor == '-' ? -specBuffer.number : specBuffer.number);
							}

							this.textRuns [textIndex].append (pageToUse);

							atStart = false;

							continue;

						// Appends the total page count passed in by paintTo, which is the value
						// measure computed.
						case 'N':

							this.textRuns [textIndex].append (pageSpan);

							continue;

						// The current date or time is stored as a numeric cell holding its Julian
						// day and formatted with the workbook format mapped from code 8 for &D or
						// code 9 for &T.
						case 'D':
						case 'T':

							DateTime dateTime = new DateTime ();

							NumberFormat2 formatSpec;

							if (code == 'D')
							{
								dateTime.setToNow
									(this.context.context);

								dateTime.normalize ();

								formatSpec = this.context.getNumberFormat
									(Workbook.mapCode ((short)8));
							}
							else
							{
								dateTime.refreshFromDate
									(this.context.context);

								dateTime.updateJulian (true);

								formatSpec = this.context.getNumberFormat
									(Workbook.mapCode ((short)9));
							}

							Cell formulaResult = new Cell ();

							double dateResult = dateTime.julianDay;

							formulaResult.type = 1;
							formulaResult.number = dateResult;

							FormulaTokenizer datePrintTempText = new FormulaTokenizer ();

							formatSpec.format
								(this.context.context,
								formulaResult, datePrintTempText);

							this.textRuns [textIndex].append
								(datePrintTempText);

							atStart = false;

							continue;

						case 'F':

							// A workbook without a file name adds nothing here.
							String dir = this.context.getFileName ();

							if (dir != null)
							{
								this.textRuns [textIndex].append (dir);
							}

							atStart = false;

							continue;

						case 'A':

							this.textRuns [textIndex].append (this.sheetView.getSheetName ());

							atStart = false;

							continue;

						case 'E':

							continue;

						case 'U':

							if (atStart)
							{
								this.fontSettings [textIndex].underline = true;
							}

							continue;

						case 'S':

							if (atStart)
							{
								this.fontSettings [textIndex].strikeout = true;
							}

							continue;

						case 'B':

							if (atStart)
							{
								this.fontSettings [textIndex].bold = true;
							}

							continue;

						case 'I':

							if (atStart)
							{
								this.fontSettings [textIndex].italic = true;
							}

							continue;

						// Any other character is put back and read as a number; for example "&12"
						// sets sizeScale to 240 (12 × 20).
						default:

							specBuffer.skip (-1);

							if (specBuffer.parseNumber ())
							{
								if (atStart)
								{
									this.fontSettings [textIndex].sizeScale =
										specBuffer.number * 20;
								}
							}

							continue;
					}
			}
		}
	}

	/**
	 * Builds a fresh GridPainter from the sheet's print ranges and style ranges. pageState is
	 * created only here, so printPages must run before measure or paintTo. Any exception is
	 * printed and not rethrown, including CellException 21 for a sheet with no print ranges.
	 */
	public final void printPages (boolean value)
	{
		this.host.beginUpdate ();

		try
		{
			this.host.getPeer ().refreshView ();

			this.context.recalcIfChanged (true);

			this.sheetView.computeUsedBounds (this.rowSet = new RangeList ());

			if (this.rowSet.size () == 0)
			{
				throw new CellException ((short)21);
			}

			this.sheetView.renderStyle (this.columnSet = new RangeList ());

			this.pageState = new GridPainter ();

			this.pageState.initialize
				(this.sheetView, this.host.getLayoutInfo (), this.host.getRenderState (), null, this.host.getPeer (), true, true);

			this.pageState.styleSet = this.context.getPalette ();

			// The layout's noColor setting is passed on unchanged as the painter's printing flag.
			boolean printing = this.sheetView.layout.noColor;

			this.pageState.printing = printing;

			if (this.sheetView.layout.fitToPage)
			{
				// With fit-to-page on, manual page breaks no longer end a page.
				this.pageState.lockAxes ();
			}

			super.refresh (value, false);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	/**
	 * Bottom margin in points: 0.75 inches reads as 54.0.
	 */
	public final double getRotation ()
	{
		this.host.beginUpdate ();

		try
		{
			return this.sheetView.layout.bottomMargin * 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	/**
	 * Left margin in points, using the same ×72 conversion.
	 */
	public final double getLeft ()
	{
		this.host.beginUpdate ();

		try
		{
			return this.sheetView.layout.leftMargin * 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	/**
	 * Reports the layout's number of copies.
	 */
	public final int getLineWidth ()
	{
		this.host.beginUpdate ();

		try
		{
			return this.sheetView.layout.copies;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	/**
	 * Page total from the last measure. paintTo passes it to headers and footers for &N.
	 */
	private transient int pageCellCount;

	public final int measure (TextRenderer renderer)
	{
		this.host.beginUpdate ();

		try
		{
			// Each measure restarts from the layout scale, so a shrink from an earlier call does
			// not carry over.
			this.pageState.gridPadding = this.sheetView.layout.scale;

			layoutPage (renderer);
		}
		catch (Throwable t)
		{
			this.pageCellCount = 0;
		}
		finally
		{
			this.host.endUpdate ();
		}

		return this.pageCellCount;
	}

	public final int getLineStyle ()
	{
		this.host.beginUpdate ();

		try
		{
			// 1 means landscape and 0 portrait, matching what setLineStyle accepts.
			return this.sheetView.layout.landscape ? 1 : 0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final double getTop ()
	{
		this.host.beginUpdate ();

		try
		{
			// The paper size is kept in inches, that of a portrait page: 11.0 reads as 792.0, or
			// as 612.0 in landscape.
			return (this.sheetView.layout.landscape ? this.sheetView.layout.pageWidth : this.sheetView.layout.pageHeight) * 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final double getRight ()
	{
		this.host.beginUpdate ();

		try
		{
			// The counterpart of getTop: 8.5 inches reads as 612.0 in portrait, or the 11.0 page
			// height as 792.0 in landscape.
			return (this.sheetView.layout.landscape ? this.sheetView.layout.pageHeight : this.sheetView.layout.pageWidth) * 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final double getBottom ()
	{
		this.host.beginUpdate ();

		try
		{
			// Right margin in points.
			return this.sheetView.layout.rightMargin * 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final double getOpacity ()
	{
		this.host.beginUpdate ();

		try
		{
			// Top margin in points.
			return this.sheetView.layout.topMargin * 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	/**
	 * Draws one page. runNumber counts from zero and must be below the count returned by
	 * measure. The header, footer, grid and optional frame are drawn in that order.
	 */
	public final void paintTo (TextRenderer renderer, int runNumber)
	{
		this.host.beginUpdate ();

		try
		{
			// computeLayout runs again for each page, so the pixel bounds follow the renderer
			// passed in for that page.
			computeLayout (renderer);

			locateCell (runNumber);

			// renderer.getWidth serves as pixels per inch on the vertical axis, as in
			// computeLayout. A 0.5 inch header margin at 300 puts the header at 150 px, and a
			// negative result is raised to 0.
			double scale = this.sheetView.layout.headerMargin;

			double offset = (int)(scale * renderer.getWidth () + 0.5) - this.marginLeft;

			if (offset < 0)
			{
				offset = 0;
			}

			drawHeaderFooter
				(renderer, this.clipBounds, true, (int)offset, this.sheetView.layout.header, runNumber, this.pageCellCount);

			// The footer ends the footer margin above the paper bottom: an 11 inch page at 300 is
			// 3300 px, so a 0.5 inch margin gives 3150. The result is capped at the paper height.
			offset = this.pageHeightPx - (int)(this.sheetView.layout.footerMargin * renderer.getWidth () + 0.5) + this.marginTop;

			if (offset > this.pageHeightPx)
			{
				offset = this.pageHeightPx;
			}

			drawHeaderFooter
				(renderer, this.clipBounds, false, (int)offset, this.sheetView.layout.footer, runNumber, this.pageCellCount);

			this.pageState.flushPending ();

			// Extent of the laid-out run in pixels, taken from the last index of each axis.
			Rect dualBounds = new Rect
				(0, 0, this.pageState.colAxis.tailEnd + 1, this.pageState.rowAxis.tailEnd + 1);

			int offsetLeft = this.pageBounds.left;
			int offsetTop = this.pageBounds.top;

			// Centring adds half the spare space: a 2000 px printable width with a 1600 px grid
			// shifts the grid 200 px right.
			if (this.sheetView.layout.centerHorizontally)
			{
				offsetLeft = offsetLeft + (this.pageState.bounds.right - dualBounds.right) / 2;
			}

			if (this.sheetView.layout.centerVertically)
			{
				offsetTop = offsetTop + (this.pageState.bounds.bottom - dualBounds.bottom) / 2;
			}

			renderer.setOrigin (offsetLeft, offsetTop);

			this.pageState.paintRegion
				(this.pageState.bounds.left, this.pageState.bounds.top, this.pageState.bounds.getWidth (), this.pageState.bounds.getHeight ());

			// The four boxes are the top, bottom, left and right edges of the frame, sized from
			// the header widths and paddings. They are drawn only when headings or grid lines are
			// printed.
			if (this.sheetView.layout.printRowHeadings ||
				this.sheetView.layout.printColHeadings || this.sheetView.layout.printGridLines)
			{
				int minX = this.pageState.colHeaderWidth;
				int minY = this.pageState.rowHeaderHeight;

				int rangeX = this.pageState.colPadding;
				int rangeY = this.pageState.rowPadding;

				renderer.drawBox
					(dualBounds.left - minX / 2, dualBounds.top - minY / 2, dualBounds.right - dualBounds.left + (minX - rangeX), minY);

				renderer.drawBox
					(dualBounds.left - minX / 2, dualBounds.bottom - rangeY, dualBounds.right - dualBounds.left + (minX - rangeX), minY);

				renderer.drawBox
					(dualBounds.left - minX / 2, dualBounds.top - minY / 2, minX, dualBounds.bottom - dualBounds.top + (minY - rangeY));

				renderer.drawBox
					(dualBounds.right - rangeX, dualBounds.top - minY / 2, minX, dualBounds.bottom - dualBounds.top + (minY - rangeY));
			}

			this.pageState.release ();
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final void setRotation (double value)
	{
		this.host.beginUpdate ();

		try
		{
			// The Shape2 value is set first, then the layout stores inches: 54 points becomes
			// 0.75.
			super.setRotation (value);

			this.sheetView.layout.bottomMargin = value / 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final void setLeft (double value)
	{
		this.host.beginUpdate ();

		try
		{
			super.setLeft (value);

			this.sheetView.layout.leftMargin = value / 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final void setLocked (boolean value)
	{
		this.host.beginUpdate ();

		try
		{
			super.setLocked (value);

			// The layout keeps the opposite flag, so locking stores unlocked = false.
			this.sheetView.layout.unlocked = !value;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final void setLineWidth (int value)
	{
		this.host.beginUpdate ();

		try
		{
			super.setLineWidth (value);

			this.sheetView.layout.copies = value;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final void setLineStyle (int value)
	{
		this.host.beginUpdate ();

		try
		{
			super.setLineStyle (value);

			// Only 1 means landscape; any other value sets portrait.
			this.sheetView.layout.landscape = value == 1;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final void setTop (double value)
	{
		this.host.beginUpdate ();

		try
		{
			super.setTop (value);

			// The orientation at the time of the call decides the field, so setLineStyle must be
			// called before setTop or setRight when both change.
			if (this.sheetView.layout.landscape) this.sheetView.layout.pageWidth = value / 72.0;
			else this.sheetView.layout.pageHeight = value / 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final void setRight (double value)
	{
		this.host.beginUpdate ();

		try
		{
			super.setRight (value);

			if (this.sheetView.layout.landscape) this.sheetView.layout.pageHeight = value / 72.0;
			else this.sheetView.layout.pageWidth = value / 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	/**
	 * Turns a global page number into one range and one pair of runs, and points the axes at them.
	 * Earlier ranges' counts are subtracted first: with counts 4 and 6, page 5 becomes page 1 of
	 * the second range. A number at or past the total runs off the end of columnBlocks.
	 */
	private void locateCell (int runNumber)
	{
		int chunkIndex = 0;

		while (runNumber >= this.columnBlocks [chunkIndex].count)
		{
			runNumber = runNumber - this.columnBlocks [chunkIndex++].count;
		}

		SeriesGroup column = this.columnBlocks [chunkIndex];

		int columnIndex;
		int rowIndex;

		// Across then down: with 3 column runs, local page 4 is column run 1, row run 1.
		// Otherwise, with 2 row runs, local page 4 is column run 2, row run 0.
		if (this.sheetView.layout.overThenDown)
		{
			columnIndex = runNumber % column.primaryEntries.count;
			rowIndex = runNumber / column.primaryEntries.count;
		}
		else
		{
			columnIndex = runNumber / column.secondaryEntries.count;
			rowIndex = runNumber % column.secondaryEntries.count;
		}

		IndexSpan entry = column.primaryEntries.getEntry (columnIndex);

		this.pageState.colAxis.requestReflow (entry.start);
		this.pageState.colAxis.setMaxIndex (entry.end);

		entry = column.secondaryEntries.getEntry (rowIndex);

		this.pageState.rowAxis.requestReflow (entry.start);
		this.pageState.rowAxis.setMaxIndex (entry.end);
	}

	private void computeLayout (TextRenderer renderer)
	{
		// renderer.getHeight serves as pixels per inch horizontally and getWidth vertically. Each
		// point value is divided by 72 and rounded: 612 points at 300 gives 2550 px.
		this.padding = (int)(0.75 * renderer.getHeight () + 0.5);

		double paperWidth = this.getRight ();

		this.pageWidthPx =
			(int)(paperWidth * renderer.getHeight () / 72.0 + 0.5);

		double paperHeight = this.getTop ();

		this.pageHeightPx =
			(int)(paperHeight * renderer.getWidth () / 72.0 + 0.5);

		this.marginLeft = 0;
		this.marginTop = 0;

		this.clipBounds.setBounds (0, 0, this.pageWidthPx, this.pageHeightPx);

		double marginScale = this.getLeft ();

		// Margins become pixel insets from the paper edges: a 54 point left margin at 300 gives
		// 225 px.
		this.pageBounds.left =
			(int)(marginScale * renderer.getHeight () / 72.0 + 0.5) - this.marginLeft;

		double topScale = this.getOpacity ();

		this.pageBounds.top =
			(int)(topScale * renderer.getWidth () / 72.0 + 0.5) - this.marginTop;

		this.pageBounds.right = this.pageWidthPx - (int)(renderer.getHeight () * this.getBottom () / 72.0 + 0.5) + this.marginLeft;

		this.pageBounds.bottom = this.pageHeightPx - (int)(renderer.getWidth () * this.getRotation () / 72.0 + 0.5) + this.marginTop;

		// Each side is clamped to the paper, so margins larger than the page leave an empty
		// pageBounds, which layoutPage counts as no pages.
		if (this.pageBounds.left < 0)
		{
			this.pageBounds.left = 0;
		}

		if (this.pageBounds.top < 0)
		{
			this.pageBounds.top = 0;
		}

		if (this.pageBounds.right > this.pageWidthPx)
		{
			this.pageBounds.right = this.pageWidthPx;
		}

		if (this.pageBounds.bottom > this.pageHeightPx)
		{
			this.pageBounds.bottom = this.pageHeightPx;
		}

		// The painter is bound to this renderer and its metrics recomputed before the wrap limits
		// are set from pageBounds.
		this.pageState.attachCanvas (renderer);
		this.pageState.recalcMetrics ();

		this.pageState.bounds.right = this.pageState.colAxis.wrapLimit =
			this.pageBounds.right - this.pageBounds.left;

		this.pageState.bounds.bottom = this.pageState.rowAxis.wrapLimit =
			this.pageBounds.bottom - this.pageBounds.top;
	}

	public final void setBottom (double value)
	{
		this.host.beginUpdate ();

		try
		{
			super.setBottom (value);

			// The Shape2 bottom value is stored as the layout's right margin, in inches.
			this.sheetView.layout.rightMargin = value / 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}

	public final void setOpacity (double value)
	{
		this.host.beginUpdate ();

		try
		{
			super.setOpacity (value);

			// The Shape2 opacity value is stored as the layout's top margin, in inches.
			this.sheetView.layout.topMargin = value / 72.0;
		}
		finally
		{
			this.host.endUpdate ();
		}
	}
}
