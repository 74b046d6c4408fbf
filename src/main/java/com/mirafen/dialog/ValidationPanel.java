/*
 * Edits the validation rule and validation message of the active cell. The constructor builds two
 * labels and two 15-column text fields. getUnitType fills the fields from the current format.
 * checkSheetProtection writes them to a format fetched fresh from the view, where an empty field
 * becomes null, and sets that format back on the view.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;

import javax.swing.JLabel;
import javax.swing.JTextField;

class ValidationPanel extends DialogChildPanel {

	private JLabel ruleLabel;
	private JLabel textLabel;

	private JTextField ruleField;
	private JTextField textField;

	public ValidationPanel( BaseDialog parent ) {
		super( parent );
		onCancel();
	}

	protected final  void onCancel() {

		ruleLabel = new JLabel(
			getString( (short) 225 ) );
		textLabel = new JLabel(
			getString( (short) 226 ) );

		ruleField = new JTextField( 15);
		textField = new JTextField( 15 );

		layoutComponents();
	}

	final void layoutComponents() {
		BaseDialog.addToGrid( this, this, ruleLabel, 0, 0, 1, 1,  1, 1, 0, 0,
			BaseDialog.margins[ 0 ], 2, 17 );


		BaseDialog.addToGrid( this, this, ruleField, 0, 1, 1, 1, 1, 1, 0, 0,
			BaseDialog.margins[ 0 ], 2, 17 );

		BaseDialog.addToGrid( this, this, textLabel, 0, 2, 1, 1, 1, 1, 0, 0,
			BaseDialog.margins[ 0 ], 2, 17 );


		// Weights of 100 give the message field all extra space, anchored NORTHWEST (18).
		BaseDialog.addToGrid( this, this, textField, 0, 3, 1, 1, 100, 100, 0, 0,
			BaseDialog.margins[ 0 ], 2, 18 );

		setInsetsEnabled( true );
	}

	protected final  void getUnitType() {
		CellFormat format = getFormat();

		ruleField.setText( format.getValidationRule() );
		textField.setText( format.getValidationText() );

		// Listening comes on only after setText, whose document events would otherwise be treated
		// as edits.
		setListening( true );
	}

	protected final  boolean checkSheetProtection() {
		CellFormat cellFormat;

		try {
			cellFormat =  view.getCellFormat();

			// The rule is set with the book and the active row and column, and an empty field
			// clears it with null.
			if( ruleField.getText().equals("") )
				cellFormat.setValidationRule( view.getBook(), null, 
					view.getActiveRow(), view.getActiveCol() );
			else
				cellFormat.setValidationRule( view.getBook(),
					ruleField.getText(), view.getActiveRow(),
					view.getActiveCol() );

			if( textField.getText().equals("") )
				cellFormat.setValidationText( null );
			else
				cellFormat.setValidationText( textField.getText() );

			// Nothing changes in the view until this call stores the edited format.
			view.setCellFormat( cellFormat );

		} catch( CellException e ) {
			showError( e );
			// Returns false on a view error, after showing it.
			return false;
		}
		return true;
	}
}
