/*
 * Shows a cell format's horizontal alignment, vertical alignment and word-wrap setting, and writes
 * them back. The constructor builds and lays out the controls through onCancel. getUnitType then
 * copies the current format into them and switches listening on. After that, each item event
 * rewrites all three values through updateFormat and applyFormat. In both directions a combo box's
 * selected index is used as the stored alignment code.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

class AlignmentPanel extends DialogChildPanel {

	private SectionHeader alignmentPanel;

	private JLabel	horizontalLabel;
	private JLabel	verticalLabel;

	private JComboBox	horizontalCombo;
	private JComboBox	verticalCombo;

	private JCheckBox	wordWrapBox;



	public AlignmentPanel( BaseDialog parent ) {
		super( parent );
		// The controls are built here, so getUnitType can run any time after construction.
		onCancel();
	}

	protected final void onCancel() {

		alignmentPanel = new SectionHeader(
			getString( (short) 164 ) );

		horizontalLabel = new JLabel(
			getString( (short) 151 ) );
		verticalLabel = new JLabel(
			getString( (short) 152 ) );

		horizontalCombo = new JComboBox();
		verticalCombo = new  JComboBox();

		wordWrapBox = new JCheckBox(
			getString( (short) 163 ) );

		// Seven entries, indices 0 to 6, come from consecutive resource ids. Their order must
		// match the format's horizontal codes, since getUnitType passes the stored code straight
		// to setSelectedIndex, and JComboBox throws IllegalArgumentException for a code above 6.
		for( short i = 0; i <= 6; i++ )
			horizontalCombo.addItem(
				getString( (short)( 153 + i ) ) );

		// Three vertical entries, indices 0 to 2, follow the same index-equals-code rule.
		for( short i = 0; i <= 2; i++ )
			verticalCombo.addItem(
				getString( (short)( 160 + i ) ) );

		layoutComponents();
	}

	final void layoutComponents() {
		// The header goes into this panel with anchor 18 (NORTHWEST). The rows below go inside the
		// header, in rows 0 to 4, with horizontal fill (2) and anchor 17 (WEST).
		BaseDialog.addToGrid( this, this, alignmentPanel, 0, 0, 1, 1,
			1, 1, 0, 0, BaseDialog.margins[ 0 ], 0, 18 );

		BaseDialog.addToGrid( this, alignmentPanel, horizontalLabel, 0, 0, 1, 1,
			1, 1, 0, 0, BaseDialog.margins[ 0 ], 2, 17 );
		BaseDialog.addToGrid( this, alignmentPanel, horizontalCombo, 0, 1, 1, 1,
			1, 1, 0, 0, BaseDialog.margins[ 0 ], 2, 17 );

		BaseDialog.addToGrid( this, alignmentPanel, verticalLabel, 0, 2, 1, 1,
			1, 1, 0, 0, BaseDialog.margins[ 0 ], 2, 17 );
		BaseDialog.addToGrid( this, alignmentPanel, verticalCombo, 0, 3, 1, 1,
			1, 1, 0, 0, BaseDialog.margins[ 0 ], 2, 17 );

		// margins[1] puts 10 pixels above the checkbox to separate it from the combo boxes.
		BaseDialog.addToGrid( this, alignmentPanel, wordWrapBox, 0, 4, 1, 1,
			1, 1, 0, 0, BaseDialog.margins[ 1 ], 0, 17 );

		setInsetsEnabled( true );	// finished
	}

	protected final  void getUnitType() {
		CellFormat format = getFormat();

		horizontalCombo.setSelectedIndex( format.getHorizontalAlignment() );
		verticalCombo.setSelectedIndex( format.getVerticalAlignment() );
		wordWrapBox.setSelected( format.isWordWrap() );

		// Listening is switched on only after the controls are set, so the item events fired by
		// the setters above return early in itemStateChanged.
		setListening( true );
	}

	private void updateFormat() throws CellException {
		CellFormat format = getFormat();

		format.setHorizontalAlignment(
			(short)horizontalCombo.getSelectedIndex() );
		format.setVerticalAlignment(
			(short)verticalCombo.getSelectedIndex() );
		format.setWordWrap( wordWrapBox.isSelected() );

		// The whole format is applied in one call, even when only one control changed.
		applyFormat( format );

		setChildActive( true );
	}

	public final  void itemStateChanged( ItemEvent event ) {
		// Events that arrive before getUnitType has loaded the controls are ignored.
		if( !listening ) return;
		try {
			updateFormat();
		} catch( Throwable t ) {}
	}
}
