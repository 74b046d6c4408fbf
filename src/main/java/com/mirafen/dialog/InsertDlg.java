/*
 * Modal dialog that inserts cells, rows or columns. Four checkboxes in one ButtonGroup offer the
 * insert modes, with shift down preselected. onCancel, which BaseDialog.actionPerformed runs for
 * the OK button, maps the selected box to editInsert codes 1 to 4 and then disposes.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

public class InsertDlg extends BaseDialog {

	private JCheckBox shiftRight;
	private JCheckBox shiftDown;
	private JCheckBox entireRow;
	private JCheckBox entireCol;


	public InsertDlg( View view ) {
		super( view, true );

		setTitle( DialogResources.getLabel( (short) 42 ) );

		// The group makes the four checkboxes mutually exclusive, like radio buttons.
		ButtonGroup group = new ButtonGroup();
		shiftRight = new JCheckBox( DialogResources.getLabel(
			(short) 44 ), false );
		shiftDown = new JCheckBox( DialogResources.getLabel(
			(short) 45 ), true );
		entireRow = new JCheckBox( DialogResources.getLabel(
			(short) 46 ), false );
		entireCol = new JCheckBox( DialogResources.getLabel(
			(short) 47 ), false );

		group.add( shiftRight );
		group.add( shiftDown );
		group.add( entireRow );
		group.add( entireCol );

		SectionHeader layoutPanel = new SectionHeader(
			DialogResources.getLabel( (short) 43 ) );

		// The header spans two rows in column 0, with fill BOTH (1) and anchor CENTER (10), beside
		// the button column.
		addToGrid( this, getContentPane(), layoutPanel, 0, 0, 1, 2,
			0, 0, 0, 0, margins[ 0 ], 1, 10 );


		addToGrid( this, layoutPanel, shiftRight, 0, 0, 1, 1, 1, 1, 0, 0,
			margins[ 0 ], 0, 17 );


		addToGrid( this, layoutPanel, shiftDown, 0, 1, 1, 1, 1, 1, 0, 0,
			margins[ 0 ], 0, 17 );


		addToGrid( this, layoutPanel, entireRow, 0, 2, 1, 1, 1, 1, 0, 0,
			margins[ 0 ], 0, 17 );


		addToGrid( this, layoutPanel, entireCol, 0, 3, 1, 1, 1, 1, 0, 0,  
			margins[ 0 ], 0, 17 );

		// The buttons sit in column 2, anchored NORTH (11). ipadx 20 widens them, and the Apply
		// button is never added.
		addToGrid( this, getContentPane(), okButton, 2, 0, 1, 1, 0, 0, 20,
			0, new Insets( 5, 10, 0, 0 ), 2, 11 );

		addToGrid( this, getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0,
			20, 0, new Insets( 5, 10, 0, 0 ), 2, 11 );
	}

	/**
	 * The view is asked to insert before the dialog is disposed.
	 */
	protected final  void onCancel() {
		try {
			if( shiftRight.isSelected() )
				view.editInsert((short) 1);
			else if( shiftDown.isSelected() )
				view.editInsert( (short)2 );
			else if( entireRow.isSelected() )
				view.editInsert( (short)3 );
			else if( entireCol.isSelected() )
				view.editInsert( (short)4 );

			// super.onCancel only disposes, so the dialog closes only if editInsert did not throw.
			super.onCancel();
		} catch( CellException e ) {
			// On failure the error is shown and the dialog stays open.
			showError( e );
		}
	}
}
