/*
 * Edits a graphic object's pattern flag and its foreground colour. onCancel builds two sections, a
 * colour palette filled from the view's palette and two mutually exclusive checkboxes, so it must
 * run before getUnitType or checkSheetProtection. getUnitType loads the object's state with
 * palette notifications off. checkSheetProtection writes the choices back. Picking a colour
 * through handleChange also selects the foreground checkbox.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.GRObject;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

class PatternPanel extends DialogChildPanel {

	private SectionHeader colorLabel;
	private SectionHeader patternLabel;

	private ColorPalettePanel	colorPalette;
	private JCheckBox	patternButton;
	private JCheckBox	patternFgButton;

	public PatternPanel( BaseDialog parent ) {
		super( parent );
	}

	protected final  void onCancel() throws CellException {

		colorLabel = new SectionHeader(
			getString( (short) 214 ) );
		patternLabel = new SectionHeader(
			getString( (short) 216 ) );

		// The 8 and 7 match the 7 * 8 loops below, which fill and search 56 palette entries.
		colorPalette = new ColorPalettePanel( 8, 7, 14, true );
		
		ButtonGroup group = new ButtonGroup();
		
		patternButton = new JCheckBox(
			getString( (short) 217 ), false );
		patternFgButton = new JCheckBox(
			getString( (short) 218 ), false );

		group.add( patternButton );
		group.add( patternFgButton );

		// The entries are copied from the view's palette at indices 0 to 55. The false argument is
		// passed for each one.
		for( int i = 0; i < 7 * 8; i++ )
			colorPalette.setColor( i, view.getPaletteEntry( i ), false );

		layoutComponents();
	}

	final void layoutComponents() {
		BaseDialog.addToGrid( this, this, colorLabel, 0, 0, 1, 6, 0, 0, 0, 0,
			BaseDialog.margins[ 0 ], 0, 18 );

		BaseDialog.addToGrid( this, colorLabel, colorPalette, 0, 0, 1, 1,
			1, 1, 0, 0, BaseDialog.margins[ 0 ], 2, 17 );

		BaseDialog.addToGrid( this, this, patternLabel, 1, 0, 1, 1, 1, 1, 0, 0,
			BaseDialog.margins[ 2 ], 0, 18 );
		BaseDialog.addToGrid( this, patternLabel, patternButton, 0, 0, 1, 1, 1, 
			1, 0, 0, BaseDialog.margins[ 0 ], 0, 17 );
		BaseDialog.addToGrid( this, patternLabel, patternFgButton, 0, 1, 1, 1, 1,
			1, 0, 0, BaseDialog.margins[ 0 ], 0, 17 );

		setInsetsEnabled( true );	// finished
	}

	protected final  void getUnitType() {
		GRObject object;

		// Notifications are off while the selection is set from the object, so listeners do not
		// treat it as a user choice.
		colorPalette.setNotifyEnabled( false );
		try {
			object = getGRObject();

			// Pattern 0 selects patternButton; any other value selects patternFgButton.
			if( object.getPattern() == 0 )
				patternButton.setSelected( true );
			else
				patternFgButton.setSelected( true );

			// The window text colour means no palette selection (-1). Any other colour selects its
			// first matching entry. If no entry matches, the previous selection is left as it was.
			if( !new Color( object.getPatternFG() ).equals(
							app.print.ViewHost.windowTextColor ) ) {
				for( int i = 0; i < 7 * 8; i++ ) {
					if( new Color( object.getPatternFG() ).equals(
							colorPalette.getColor( i ) ) ) {
						colorPalette.setSelectedIndex( i, isShowing() );
						break;
					}
				}
			} else 
				colorPalette.setSelectedIndex( -1, isShowing() );

		} catch( CellException e ) {
			showError( e );
		}
		// This sits outside the try, so notifications come back on even after an error.
		colorPalette.setNotifyEnabled( true );

		setListening( true );
	}

	protected final  boolean checkSheetProtection() {
		GRObject object;
		
		try {
			object = getGRObject();

			// Writes pattern 0 or 1 only. With no palette selection the default color is written,
			// matching what getUnitType reads back.
			object.setPattern( (short)( patternButton.isSelected() ?
				0 :
				1 ) );

			// The RGB of the selected entry is stored, or the window text colour's RGB when
			// nothing is selected.
			object.setPatternFG(
				( colorPalette.getSelectedIndex() >= 0 ) ?
				colorPalette.getColor(
					colorPalette.getSelectedIndex() ).getRGB() :
				app.print.ViewHost.windowTextColor.getRGB() );

		} catch( CellException e ) {
			showError( e );
			// Returns false on a view error, after showing it.
			return false;
		}
		return true;
	}

	public final  void handleChange( ColorChangeEvent event ) {
		// Choosing a colour implies a foreground pattern, so that box is selected.
		patternFgButton.setSelected( true );
		setChildActive( true );
	}
}
