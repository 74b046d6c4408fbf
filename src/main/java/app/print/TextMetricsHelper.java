/*
 * Supplies font metrics for text wrapping: drawLines picks the metrics for a font at a scaled size
 * and stores ascent, descent and line height in the inherited fields, and the width methods
 * measure characters with those metrics. Metrics come from the Graphics wrapper when one is
 * present, otherwise from a font cache fetched from the host's settings.
 */
package app.print;

import C.P;
import app.draw.FontStyle;
import app.draw.TextRenderer;
import app.draw.TextWrapper;

import java.awt.FontMetrics;

public class TextMetricsHelper extends TextWrapper {

    public static final long serialVersionUID = 1L;

    transient FontStyle lastFont;
    transient int lastSize;
    transient P fontCache;

    private transient FontMetrics metrics;

    public TextMetricsHelper(ViewHost host) {
        fontCache = (P) host.getSettings().getInstance("C.P");
    }

    public final void drawLines(FontStyle fontStyle, TextRenderer gc, int i, int j) {
        AwtGraphics awtgraphics = (AwtGraphics) gc;
        // font size scaled by both factors, rounded
        int k = (fontStyle.sizeScale * j * i * 10 / 144000 + 5) / 10;
        if (awtgraphics == null || awtgraphics.getGraphics() == null) {
            // Without a Graphics, metrics come from the font cache and are fetched again only when
            // the font or size changes or a Graphics call has replaced them.
            if (fontStyle != lastFont || lastSize != k) {
                lastSize = k;
                lastFont = fontStyle;
                metrics = fontCache.getFont(fontStyle.getTypeface(), k, fontStyle.isBold(),
                        fontStyle.isItalic()).metrics;
                margin = metrics.getMaxAscent();
                wrapLength = metrics.getMaxDescent();
                lineHeight = margin + wrapLength;
            }
        } else {
            awtgraphics.drawFormattedText(fontStyle, i, j);
            metrics = awtgraphics.fontMetrics;
            // Clearing lastFont makes the next call without a Graphics fetch fresh metrics from
            // the cache.
            lastFont = null;
            margin = metrics.getMaxAscent();
            wrapLength = metrics.getMaxDescent();
            lineHeight = margin + wrapLength;
        }
    }

    public final int width(char c) {
        // metrics is set only by drawLines, so drawLines must run first.
        return metrics.charWidth(c);
    }

    public final int width(char chars[], int i, int j) {
        return metrics.charsWidth(chars, i, j);
    }
}
