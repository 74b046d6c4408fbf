/*
 * Keeps the working copy of one cell edit (text, selection, caret and flags) for the
 * CellEditHandler that owns it, and reaches the sheet view through that owner. syncText and
 * applyText move the edit between controls: syncText copies the input control's text and selection
 * into editText, and applyText writes them into whichever control is passed. isEditing and
 * isFormula both need a non-null input control, and isFormula also needs '=' as its first
 * character.
 */
package com.mirafen;

import app.model.TextBuffer;
import app.model.CellBase;
import app.control.TextControl;

/**
 * CellEditState holds the state of a cell edit in progress.
 */

class CellEditState extends CellBase
{
    boolean dirty;
    boolean editing;
    boolean formulaMode;

    int editLength;
    TextBuffer editText;
    int selectionStart;
    int selectionEnd;
    int caretPosition;
    int scrollOffset;

    boolean [] dirtyFlags;
    DataValidation undoBuffer;
    TextControl textComponent;
    TextControl editorComponent;
    TextControl inputComponent;
    CellEditHandler owner;

    boolean ignoreInput;

    CellEditState (CellEditHandler owner)
    {
        this.owner = owner;

        // The owner is dereferenced here, so a null owner fails during construction.
        undoBuffer = new DataValidation (owner.getSheetState ());
        editText = new TextBuffer ();
    }

    final SheetView getHost ()
    {
        return this.owner.host;
    }

    final void syncText ()
    {
        // Only a control that is on screen is read; otherwise editText and the selection keep
        // their previous values.
        if (this.inputComponent != null && inputComponent.isShowing ())
        {
            editText.setText (this.inputComponent.getText ());

            this.selectionStart = this.inputComponent.getSelectionStart ();
            this.selectionEnd = this.inputComponent.getSelectionEnd ();
        }
    }

    final boolean isEditing ()
    {
        return this.editing && this.inputComponent != null;
    }

    final boolean isFormula ()
    {
        return this.editing && this.inputComponent != null && this.inputComponent.charAt2 (0) == '=';
    }

    public final String toString ()
    {
        return super.toString ();
    }

    final void applyText (TextControl comp)
    {
        // A null control is ignored, so callers may pass an editor that has not been created yet.
        if (comp != null)
        {
            comp.setText2 (this.editText.toString ());
            comp.select (this.selectionStart, this.selectionEnd);
        }
    }
}
