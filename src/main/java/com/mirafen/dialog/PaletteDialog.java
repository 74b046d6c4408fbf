/*
 * Edits a 56-entry color palette held by the view. getUnitType fills the grid from the view, and
 * checkSheetProtection writes it back one entry at a time. Picking a grid entry calls
 * handleChange, which loads that entry's red, green and blue into three sliders and three text
 * fields. Editing either kind of control updates the other and writes the new color into the grid
 * at colorIndex. The adjusting, loadingColor and editingText flags record which side started a
 * change, so the mirrored update does not echo back.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

class PaletteDialog extends DialogChildPanel {
	private SectionHeader palette;
	private ColorPalettePanel colorPanel;	
	private JLabel redLabel, greenLabel, blueLabel;
	private JScrollBar redSlider, greenSlider, blueSlider;
    private JTextField redField, greenField, blueField;
	
	private JButton applyButton; 
	private JButton reloadButton;	
	
	/**
	 * Grid entry being edited, set by handleChange; slider and field edits write to this index.
	 */
	int colorIndex;	
	/**
	 * Set while adjustmentValueChanged rewrites the text fields, so textValueChanged ignores those
	 * updates.
	 */
	boolean adjusting;
	/**
	 * Set while handleChange loads a color, so neither change handler writes that color back to
	 * the grid.
	 */
	boolean loadingColor;
	/**
	 * Set while textValueChanged moves a slider, so adjustmentValueChanged does not rewrite the
	 * fields.
	 */
	boolean editingText;
	
	public PaletteDialog(BaseDialog dialog) {
		super(dialog);	
    }

    /**
     * Creates every control and then lays them out; the fields that all other methods use stay
     * null until this has run.
     */
    protected final void onCancel() {
		palette = new SectionHeader(getString((short) 104));
		colorPanel = new ColorPalettePanel(8, 7, 16, false);	
		
		redLabel = new JLabel(getString((short) 105));
		greenLabel = new JLabel(getString((short) 106));
		blueLabel = new JLabel(getString((short) 107));
		
		// A maximum of 256 with an extent of 1 lets each slider's value run from 0 through 255,
		// one step per color component value.
		redSlider = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 256);
		greenSlider = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 256);
		blueSlider = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 256);
		
		redField = new JTextField("0", 3);
		greenField = new JTextField("0", 3);
		blueField = new JTextField("0", 3);
		
		applyButton = new JButton(getString((short) 102));
		reloadButton = new JButton(getString((short) 103));
							
		layoutComponents();
    }
    
    final void layoutComponents() {  
    	
    	BaseDialog.addToGrid(this, this, palette, 
    			0, 0, 1, 6, 0, 0, 0, 0, BaseDialog.margins[3], 1, 10);
    		
		BaseDialog.addToGrid(this, palette, colorPanel, 
				0, 0, 1, 1, 1, 1, 0, 0, BaseDialog.margins[0], 2, 17);
		BaseDialog.addToGrid(this, this, applyButton,
				0, 6, 1, 1, 0, 0, 8, 0, BaseDialog.margins[0], 0, 13);
		BaseDialog.addToGrid(this, this, reloadButton,
				1, 6, 2, 1, 0, 0, 0, 0, BaseDialog.margins[2], 0, 13);
		BaseDialog.addToGrid(this, this, redLabel,
				1, 0, 2, 1, 1, 1, 0, 0, BaseDialog.margins[2], 2, 17);
		BaseDialog.addToGrid(this, this, redSlider,
				1, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[2], 2, 17);
		BaseDialog.addToGrid(this, this, redField,
				2, 1, 1, 1, 1, 1, 0, 0, BaseDialog.margins[7], 2, 17);
		BaseDialog.addToGrid(this, this, greenLabel,
				1, 2, 2, 1, 1, 1, 0, 0, BaseDialog.margins[2], 2, 17);
		BaseDialog.addToGrid(this, this, greenSlider,
				1, 3, 1, 1, 1, 1, 0, 0, BaseDialog.margins[2], 2, 17);
		BaseDialog.addToGrid(this, this, greenField,
				2, 3, 1, 1, 1, 1, 0, 0, BaseDialog.margins[7], 2, 17);
		BaseDialog.addToGrid(this, this, blueLabel,
				1, 4, 2, 1, 1, 1, 0, 0, BaseDialog.margins[2], 2, 17);
		BaseDialog.addToGrid(this, this, blueSlider,
				1, 5, 1, 1, 1, 1, 0, 0, BaseDialog.margins[8], 2, 17);
		BaseDialog.addToGrid(this, this, blueField,
				2, 5, 1, 1, 1, 1, 0, 0, BaseDialog.margins[9], 2, 17);
			
		setInsetsEnabled(true);
    }
 
    /**
     * Fills the grid from the view. The edit controls stay disabled until a color is picked,
     * and listening starts only after the grid is filled.
     */
    protected final void getUnitType() {
    	try {
    		for (int i = 0; i < 56; ++i)
            	colorPanel.setColor(i, view.getPaletteEntry(i), false);
    	}
    	catch(CellException e) {
    		showError(e);
    	}
    	// These calls come after the catch, so the controls are disabled and listening starts even
    	// when loading fails.
    	setControlsEnabled(false);
		setListening(true);
    }

    protected final boolean checkSheetProtection() {
		try {
			// On the first failure, the error is reported and false is returned, leaving the
			// earlier entries already written to the view.
			for (int i = 0; i < 56; ++i) {
				view.setPaletteEntry(i, colorPanel.getColor(i));
			}
        }
        catch (CellException e) {
        	showError(e);
            return false;
        }
		return true;
    }

	public final void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Action events from other sources are ignored.
		if (source == applyButton)
			applyPalette();
		else if (source == reloadButton)
			reloadPalette();
	}

	public final void keyPressed(KeyEvent e) {
		// Enter on apply or reload acts like a click; other keys and other sources go to the base
		// handling.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			Object source = e.getSource();
			if (source == applyButton)
				applyPalette();
			else if (source == reloadButton)
				reloadPalette();
			else
				super.keyPressed(e);
		}
		else
			super.keyPressed(e);
	}

	public final void handleChange(ColorChangeEvent event) {		
		// Raised around loading, so the slider and field updates below are not treated as user
		// edits.
		loadingColor = true;
				
		colorIndex = event.getIndex();
		setControlsEnabled(true);
		setRgbFields(event.getColor());	
		
		loadingColor = false;
	}

	public final void textValueChanged(TextEvent e) {
		if (adjusting || loadingColor)
			return;
		
		editingText = true;
		
		JTextField textField = (JTextField)e.getSource();
		// readField clamps to 0 to 255 and may rewrite the field; typing 300 into red gives 255,
		// the field shows 255 selected, and the red slider moves to 255.
		int value = readField(textField);
		
		// Any field other than red or green maps to the blue slider.
		JScrollBar slider = (textField == redField) ? redSlider 
				: (textField == greenField) ? greenSlider : blueSlider;
		// The grid is updated only when the value really differs, so retyping the current number
		// changes nothing.
		if (slider.getValue() != value) {
			slider.setValue(value);
			colorPanel.setColor(colorIndex, 
					new Color(redSlider.getValue(), greenSlider.getValue(), blueSlider.getValue()), true);
			setChildActive(true);
		}
		
		editingText = false;
	}

	public final void adjustmentValueChanged(AdjustmentEvent e) {
		if (loadingColor || editingText)
			return;
		
		adjusting = true;	
		
		// Keeps each component within 0 to 255 before building the Color, whose constructor
		// rejects larger values.
		if (redSlider.getValue() == 256)
			redSlider.setValue(255);
		if (greenSlider.getValue() == 256)
			greenSlider.setValue(255);
		if (blueSlider.getValue() == 256)
			blueSlider.setValue(255);
		
		// The text fields mirror the sliders; because adjusting is set, textValueChanged skips
		// these updates.
		redField.setText(Integer.toString(redSlider.getValue()));
		greenField.setText(Integer.toString(greenSlider.getValue()));
		blueField.setText(Integer.toString(blueSlider.getValue()));
		
		colorPanel.setColor(colorIndex, 
				new Color(redSlider.getValue(), greenSlider.getValue(), blueSlider.getValue()), true);
		setChildActive(true);
		
		adjusting = false;
	}
	
    private void applyPalette() {
    	try {
	    	// Resets only the selected grid entry to the palette value read through a new View
	    	// instance.
	    	int index = colorPanel.getSelectedIndex();
	    	View view = new View();
			colorPanel.setColor(index, view.getPaletteEntry(index), true);
			setChildActive(true);
    	}
    	catch (CellException e) {
    		showError(e);
    	}
    }
    
    private void reloadPalette() {
    	try {
    		// Reloads all 56 entries through a new View, then repaints the grid once at the end.
    		View view = new View();
	    	for (int i = 0; i < 56; ++i)
	    		colorPanel.setColor(i, view.getPaletteEntry(i), false);
	    	colorPanel.repaint();
			setChildActive(true);    		
    	}
    	catch (CellException e) {
    		showError(e);
    	}    	
    }
    
    private void setRgbFields(Color color) {
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		
		// The sliders and fields are changed only when the color differs from what the fields
		// hold; readField can also normalize a field as part of this check.
		if ((red != readField(redField)) 
				|| (green != readField(greenField)) || (blue != readField(blueField))) 
		{
			redSlider.setValue(red);
			greenSlider.setValue(green);
			blueSlider.setValue(blue);

			redField.setText(Integer.toString(red));
			greenField.setText(Integer.toString(green));
			blueField.setText(Integer.toString(blue));
		}
    }
    
    private void setControlsEnabled(boolean enable) {
    	// The red slider stands for all seven controls, which this method always switches
    	// together; the reload button is never changed here.
    	if (redSlider.isEnabled() == enable)
    		return;

		redSlider.setEnabled(enable);
		greenSlider.setEnabled(enable);
		blueSlider.setEnabled(enable);
		redField.setEnabled(enable);
		greenField.setEnabled(enable);
		blueField.setEnabled(enable);
		applyButton.setEnabled(enable);
    }
    
    private int readField(JTextField textField) {
    	int value = 0;
    	boolean invalid = false;
    	
    	try {
    		String str = textField.getText();
    		// An empty field reads as 0 and is left empty rather than rewritten.
    		if (!str.equals("")) {
    			value = Integer.valueOf(str).intValue();				
				if (value < 0) {
					value = 0;
					invalid = true;
				}
				else if (value > 255) {
					value = 255;	
					invalid = true;
				}
    		}
    	}
        catch (Throwable e) { 
			value = 0;	    	
			invalid = true;
       	}
        finally {
        	// Any clamped or unreadable value is written back and selected; for example, -5
        	// becomes 0, so the user sees the value in use and can retype it.
        	if (invalid) {    			
    			textField.setText(Integer.toString(value));	
            	textField.selectAll();
	        }
        }
    	
        return value;
    }
}
