/*
 * Panel that draws a titled, two-tone frame around its children. The title text breaks the top
 * line, and getInsets keeps children inside the frame and below the title.
 */
package com.mirafen.dialog;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

class SectionHeader extends JPanel {

	private String text;

	public SectionHeader(final String s) {
		this.text = s;
	}

	@Override
	public final void paint(final Graphics graphics) {
		super.paint(graphics);
		final Dimension size = this.getSize();
		final FontMetrics fontMetrics = graphics.getFontMetrics();
		final int n = fontMetrics.getAscent() + fontMetrics.getDescent();
		final int stringWidth = fontMetrics.stringWidth(this.text);
		final int ascent = fontMetrics.getAscent();
		// Half the text height; the top line is drawn at this y so it passes through the middle of
		// the title.
		final int n2 = n / 2;
		final int n3 = size.width - 1;
		final int n4 = size.height - 1;
		graphics.setColor(app.print.ViewHost.controlShadowColor);
		graphics.drawLine(0, n2, 10, n2);
		// The top line resumes after the text. For a 40-pixel title, the gap runs from 10 to 56,
		// and the text occupies 14 to 54.
		graphics.drawLine(16 + stringWidth, n2, n3, n2);
		// Shadow on the top and left edges, highlight on the bottom and right edges.
		graphics.drawLine(0, n2, 0, n4);
		graphics.setColor(app.print.ViewHost.controlHighlightColor);
		graphics.drawLine(0, n4, n3, n4);
		graphics.drawLine(n3, n2, n3, n4);
		graphics.setColor(app.print.ViewHost.controlTextColor);
		graphics.drawString(this.text, 14, ascent);
	}

	@Override
	public final Insets getInsets() {
		final Insets insets = super.getInsets();
		// Adds 20 pixels on top so children clear the title, and 10 on every other side.
		return new Insets(insets.top + 20, insets.left + 10, insets.bottom + 10, insets.right + 10);
	}
}
