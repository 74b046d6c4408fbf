/*
 * Draws a grid of colour swatches, optionally topped by a header strip for the automatic colour,
 * and lets the mouse pick one. Cells are numbered row by row from 0, the header is -1 and -1000
 * means none. drawCell ignores -1000 and anything past the palette. Highlights are drawn straight
 * onto the component via getGraphics: a lowered frame marks the selection, a raised one the hover,
 * and a plain frame in the control colour erases. A selection notifies each DialogListener with a
 * ColorChangeEvent unless notifyEnabled is off.
 */
package com.mirafen.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;

import app.print.ViewHost;

public class ColorPalettePanel
	extends JPanel
	implements MouseListener, MouseMotionListener
{
	private Vector listeners;
	private Color colors[];

	private int selectedIndex, hoverIndex, pressedIndex;
	private int columns, rows, cellSize, headerHeight;
	private String headerText;
	private boolean withHeader;
	
	private boolean notifyEnabled;
	
	public ColorPalettePanel(int columns, int rows, int cellSize, boolean withHeader)
	{
		this.columns = columns;	
		this.rows = rows;
		this.cellSize = cellSize;
		this.withHeader = withHeader;
		// The header strip is 18 pixels when shown and 0 otherwise, so the y offsets below work
		// the same either way.
		this.headerHeight = (withHeader == false) ? 0 : 18;
		
		this.headerText = DialogResources.getLabel((short) 302);
		
		// active cell
		this.hoverIndex = -1000;
		this.selectedIndex = -1000;
		this.notifyEnabled = true;
		
		// One slot per cell in row-major order; entries stay null until setColor fills them.
		colors = new Color[columns * rows];
				
		addMouseListener(this);
		addMouseMotionListener(this);
		
		setLayout(null);
		
		// default preferred size
		setPreferredSize(new Dimension(columns * cellSize, rows * cellSize + headerHeight));
	}
	
	public final void paint(Graphics graphics)
	{
		super.paint(graphics);

		getSize();
		
		int width, height;
		
		int swatchD = cellSize;
		// The swatch fill is inset 3 pixels and its outline 2, leaving room at the cell edge for
		// the selection and hover frames.
		width = height = swatchD - 5;
		
		int cx, cy, i = 0;

		for (int row=0; row<rows; row++)
		{
			for (int col=0; col<columns; col++)
			{
				graphics.setColor(colors[i++]);
				
				cx = col * swatchD;
				cy = row * swatchD + headerHeight;

				graphics.fillRect(cx + 3, cy + 3, width, height);
				graphics.setColor(ViewHost.controlShadowColor);
				graphics.drawRect(cx + 2, cy + 2, width, height);
			}
		}
		
		if (withHeader == true)
		{
			graphics.setColor(ViewHost.controlShadowColor);
			graphics.drawRect(2, 2, columns * swatchD - 5, headerHeight - 5);

			FontMetrics metrics = graphics.getFontMetrics();
			int fontHeight = metrics.getAscent();
			int textWidth = metrics.stringWidth(headerText);

			graphics.setColor(ViewHost.windowTextColor);			
			// Centres the text across the strip and puts its baseline mid-strip: a header of 18
			// and an ascent of 12 give (18-12)/2+12-1 = 14.
			graphics.drawString(headerText, (columns * swatchD - textWidth) / 2, (headerHeight - fontHeight) / 2 + fontHeight - 1);
		}
		
		// redraw the selection without notifying listeners
		boolean state = notifyEnabled;
		notifyEnabled = false;
		
		selectCell(selectedIndex);
		
		notifyEnabled = state;
	}

	private void selectCell(int index)
	{
		// unhighlight
		if (index != selectedIndex)
			drawCell(selectedIndex, (short) 0);

		// Only -1 up to colors.length-1 is accepted; any other value erases the old highlight but
		// leaves selectedIndex as it was. Choosing the header (-1) is reported with a null colour.
		if (index >= -1 && index < colors.length)
		{
			selectedIndex = index;
			hoverIndex = -1000;

			// highlight new selection
			drawCell(selectedIndex, (short) 2);
			
			if (notifyEnabled)
				notifyListeners((index == -1) ? null : colors[index], index);
		}
	}
	
	public final void drawCell(int index, short type)
	{
		if (index < -1 || index >= colors.length)
			return;
			
		Graphics graphics = getGraphics();
		graphics.setColor(ViewHost.controlColor);
		
		int x = 0, y = 0, w = cellSize, h = cellSize;

		// index -1 is the header strip
		if (index != -1)
		{
			// Example: with columns 8, cellSize 16 and header 18, index 10 is row 1, so y = 16+18
			// = 34 and x = 2*16 = 32. When y is 0 the index is below columns, so both forms of x
			// agree.
			y = (index / columns) * cellSize + headerHeight;
			x = (y > 0) ? (index % columns) * cellSize : index * cellSize;
		}
		else
		{
			w = cellSize * columns;
			h = headerHeight;
		}
		
		if (type == 0)
			graphics.drawRect(x, y, w - 1, h - 1);
		else
			graphics.draw3DRect(x, y, w - 1, h - 1, (type == 1));
			
		graphics.dispose();
	}
	
	public final void setSelectedIndex(int index, boolean paint)
	{
		if (paint == true)
			selectCell(index);

		// Stored even when selectCell rejected the index, which is how selectColor can set -1000;
		// with paint false nothing is drawn or notified.
		selectedIndex = index;
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * Selects the entry equal to rgb without notifying: -1 for the automatic colour (window text),
	 * and no entry (-1000) when the palette has none equal to it.
	 */
	public final void selectColor(int rgb, boolean paint)
	{
		boolean state = notifyEnabled;
		notifyEnabled = false;
		Color color = new Color(rgb);
		// A Color built from rgb is opaque, so only palette entries with full alpha can match; the
		// loop stops at the first equal entry.
		setSelectedIndex(color.equals(ViewHost.windowTextColor) ? -1 : -1000, paint);
		for (int i = 0; selectedIndex == -1000 && i < colors.length; i++)
			if (color.equals(colors[i]))
				setSelectedIndex(i, paint);
		notifyEnabled = state;
	}
	
	// get/set
	public final void setColor(int index, Color color, boolean paint)
	{
		colors[index] = color;

		if (paint == true)
		{
			Graphics graphics = getGraphics();
			
			graphics.setColor(colors[index]);
						
			int y = (index / columns) * cellSize + headerHeight;
			int x = (y > 0) ? (index % columns) * cellSize : index * cellSize;
			
			graphics.fillRect(x + 3, y + 3, cellSize - 5 - 1, cellSize - 5 - 1);
			graphics.dispose();

			// Only a painted change notifies; with paint false the colour is just stored.
			if (notifyEnabled)
				notifyListeners(colors[index], index);
		}
	}
	
	public final Color getColor(int index)
	{
		return colors[index];
	}

	public final void setNotifyEnabled(boolean value)
	{
		notifyEnabled = value;
	}

	// mouse handlers
	public final void mouseClicked(MouseEvent event) { }
	
	public final void mousePressed(MouseEvent event)
	{
		requestFocus();
		
		int y = event.getY();
		int x = event.getX();
		int index;
		
		if (y < headerHeight)
		{
			index = -1;
		}
		else
		{
			// Example: with header 18, cellSize 16 and columns 8, a press at (40, 50) gives
			// (50-18)/16 = 2, times 8 is 16, plus 40/16 = 2, so index 18.
			index = (y - headerHeight) / cellSize * columns + x / cellSize;
		}

		drawCell(index, (short) 2);

		pressedIndex = index;
	}
	
	public final void mouseReleased(MouseEvent event)
	{
		// Selects the cell where the press happened, wherever the release falls.
		if (pressedIndex != selectedIndex)
			selectCell(pressedIndex);
	}
	
	public final void mouseEntered(MouseEvent event) { }
	
	public final void mouseExited(MouseEvent event)
	{
		drawCell(hoverIndex, (short) 0);
		hoverIndex = -1000;
	}

	// mouse tracks
	public final void mouseMoved(MouseEvent event)
	{
		int y = event.getY();
		int x = event.getX();
		int index;
		
		if (y < headerHeight)
		{
			index = -1;
		}
		else
		{
			index = (y - headerHeight) / cellSize * columns + x / cellSize;
		}
		
		// Over the selected cell the hover frame is erased so it does not cover the lowered
		// selection frame; elsewhere the hover frame moves only when the pointer enters another
		// cell.
		if (index != selectedIndex)
		{
			if (index != hoverIndex)
			{
				drawCell(hoverIndex, (short) 0);
				hoverIndex = index;
				drawCell(hoverIndex, (short) 1);
			}
		}
		else
		{
			drawCell(hoverIndex, (short) 0);
			hoverIndex = -1000;
		}
	}

	public final void mouseDragged(MouseEvent event) { }

	// listeners
	public final void addColorListener(DialogListener cl)
	{
		if (listeners == null)
			listeners = new Vector(1);

		listeners.addElement(cl);
	}

	private void notifyListeners(Color color, int index)
	{
		if (listeners != null)
		{
			ColorChangeEvent event = new ColorChangeEvent(this, color, index);

			// Listeners are called in the order they were added; with none registered the Vector
			// is null and no event is built.
			for (int i=0; i<listeners.size(); i++)
			{
				((DialogListener) listeners.elementAt(i)).handleChange(event);
			}
		}
	}
}
