/*
 * A text shape that draws and measures the text element held by its layout. It counts as visible
 * only while that text is non-empty, and measure centres it horizontally at the layout's top
 * margin.
 */
package chart;

import app.draw.TextRenderer;

/**
 * A text label shape whose bounds are set to text extents.
 */
class DataLabel3 extends ChartShape {

        private ChartLayout layout;

        DataLabel3(final ChartLayout layout) {
                super();
                this.layout = layout;
        }

        final void draw(final TextRenderer rc,final DrawState s) {
                final TextElement cl;
                if ((cl = textElement()).hasText()
                                && layout.contains(this)) {
                        drawOrHit(rc, s, cl);
                        layout.drawStyledText(rc, cl.formatTo(layout
                                        .getTextBuffer()), cl, this);
                }
        }

        final Bounds getGeometry() {
                return this.textElement().outline;
        }

        final public Object getModel() {
                return textElement();
        }

        final public short getType() {
                return 4;
        }

        private final TextElement textElement() {
                return layout.textElement;
        }

        final public boolean isVisible() {
                return this.textElement().hasText();
        }

        final void measure(final TextRenderer rc) {
                final TextElement cl;
                layout.placeText(rc, this, (cl = textElement())
                                .formatTo(layout.getTextBuffer()), (cl.getFontIndex()),
                                75);
                // Centres horizontally. A layout 400 wide and text 100 wide give x = 150.
                x = (layout.width - width) / 2;
                y = layout.marginY;
        }
}
