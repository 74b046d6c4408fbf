/*
 * Lays out a formula-bar strip. While the sheet view's layout is linked, it has a reference box on
 * the left that shows the current cell as a column name plus a one-based row. To the right sits
 * the view's renderer control, which the handler adopts as its editor. validateIfDirty recomputes
 * both rectangles when the component is dirty or the linked state has flipped, and paintBorder and
 * refreshEditor call it first so they always use current bounds. refreshEditor builds the
 * reference in previousRegion and copies it into dirtyRegion only when it differs; paintBorder
 * draws dirtyRegion.
 */
package com.mirafen;

import app.control.TextControl;
import app.draw.Box;
import app.draw.Palette;
import app.draw.Rect;
import app.draw.TextRenderer;
import app.grid.GridGroup;
import app.grid.SheetComponent;
import app.model.TextBuffer;
import app.model.CellBase;

/**
 * FormulaBarEditor shows the current cell's reference and an editor
 * field for the cell contents.
 */

public class FormulaBarEditor extends SheetComponent
{
    TextControl textField;
    private CellEditHandler host;
    private SheetView sheetView;

    private boolean active;

    private Box box;
    private Rect bounds;
    private Rect buttonBounds;
    /**
     * Scratch buffer in which refreshEditor builds the reference on every call.
     */
    private TextBuffer previousRegion;
    /**
     * Reference that was last accepted and is drawn by paintBorder; it changes only when the
     * rebuilt reference differs.
     */
    private TextBuffer dirtyRegion;

    private boolean visible;

    public FormulaBarEditor (CellEditHandler handler)
    {
        // attach runs before any field is assigned, so it must not rely on host, box or the
        // rectangles.
        this.attach (handler.host.getLicenseManager (), handler.getView ().newSheet ((SheetComponent)this, (GridGroup)null).getTextControl ());

        this.host = handler;
        this.sheetView = handler.host;
        this.box = new Box ();
        this.bounds = new Rect ();
        this.buttonBounds = new Rect ();
        this.dirtyRegion = new TextBuffer ();
        this.previousRegion = new TextBuffer ();

        this.visible = true;

		this.textField = handler.getView ().getRenderer ();

		// The handler receives the same control that is laid out below, so typing in the bar goes
		// through the handler's edit.
		handler.swapEditor (this.textField);
		this.setItem (this.textField, false);
    }

    public final void validateIfDirty ()
    {
        // Takes the flag before the superclass call, so the decision below uses its value as it
        // was on entry.
        boolean dirty = this.dirty;

		super.validateIfDirty ();

        // active follows the layout's linked state. A flip in either direction forces the
        // rectangles to be recomputed even when nothing else is dirty.
        if (this.active != this.sheetView.getLayoutInfo ().isLinked ())
        {
            this.active = !this.active;

            dirty = true;
        }

		getCellBounds (new Box ());

        if (dirty)
        {
            this.getCellBounds (this.box);

            // The reference box sits 3 px below the strip top and is 2 px shorter than the text.
            // With a 20 px text height it spans box.y+3 to box.y+21. Its left and right stay 0
            // while inactive.
            this.bounds.setBounds (0, this.box.y + 2 + 1, 0, this.box.y + 2 + 1 + (this.getTextHeight () - 2));

            // While active, the box covers box.x+3 to box.x+84. With box.x 10, that is 13 to 94,
            // and the field then starts at 100. While inactive, the field starts at 6.
            if (this.active)
            {
                this.bounds.left = this.box.x + 3;
                this.bounds.right = this.box.x + 84;
            }

            this.buttonBounds.setBounds
				(this.bounds.right + 6, this.box.y + 2, this.box.x + this.box.width - 3, this.box.y + 2 + this.getTextHeight ());

            // An empty or inverted rectangle is skipped, so a very narrow strip leaves the field
            // at its old bounds and no refresh is requested.
            if (this.buttonBounds.right > this.buttonBounds.left &&
				this.buttonBounds.bottom > this.buttonBounds.top)
            {
                this.textField.setBounds
                	(this.buttonBounds.left, this.buttonBounds.top, this.buttonBounds.getWidth (), this.buttonBounds.getHeight ());

                this.host.refresh ();
            }
        }
    }

    /**
     * Text height plus 7 px of margin: a 20 px field gives a 27 px bar.
     */
    public final int getEditorHeight ()
    {
        return this.getTextHeight () + 4 + 1 + 2;
    }

    public final int getTextHeight ()
    {
        return this.textField.getPreferredSize ().height;
    }

    public final Palette createStyle ()
    {
        return this.sheetView.getTextModel ();
    }

    public final void paintBorder (TextRenderer renderer, int width, int height, int borderWidth, int border)
    {
    	// Validates first so box and bounds match the current size and linked state before
    	// drawing.
    	validateIfDirty ();
    	renderer.drawBracket (this.box.x, this.box.y, this.box.width, this.box.height, true);

        this.paintBorder (renderer);
    }

 	private void paintBorder (TextRenderer renderer)
 	{
		if (this.active)
		{
			renderer.setFont (CellBase.defaultFont);

			renderer.drawBracket
				(this.bounds.left, this.bounds.top, this.bounds.getWidth  (), this.bounds.getHeight (), false);

			renderer.setAlignment (3);

			// Draws the reference kept in dirtyRegion, which is whatever refreshEditor last
			// stored.
			renderer.layoutText
				(this.dirtyRegion, this.bounds, 1058);
		}
	}

    public final void refreshEditor ()
    {
    	validateIfDirty ();

		// When the bar is inactive, no reference is built and dirtyRegion keeps its old text.
		if (this.active)
		{
			this.previousRegion.reset ();
			this.sheetView.getWorkbook ();

			int rowNumber = this.sheetView.getCurrentRow ();
			int columnNumber = this.sheetView.getCurrentCol ();

			// cell reference: column name followed by the one-based row number
			TextBuffer reference = this.previousRegion;
			Workbook.writeColumnName (columnNumber, reference);
			reference.append (rowNumber + 1);

			// Only a changed reference is copied and has its box passed to setBoundsNoClip. Moving
			// within the same cell costs nothing further.
			if (!this.dirtyRegion.isEqual (this.previousRegion))
			{
				this.dirtyRegion.reset (); this.dirtyRegion.append (this.previousRegion);

				this.setBoundsNoClip (this.bounds.left, this.bounds.top, this.bounds.getWidth (), this.bounds.getHeight ());
			}
		}
	}
}
