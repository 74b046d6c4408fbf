package app.colorchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.draw.ColorStyle;
import app.draw.Palette;
import app.print.ViewHost;

import com.mirafen.View;

/**
 * The fill editor's colour combo box drops down the palette grid; a click picks a colour, which the
 * sample swatch then shows; Escape closes the grid and keeps the colour.
 */
public class ColorChooserTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    static ColorSource source;

    static void ui(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void click(Robot robot, int x, int y) throws Exception {
        robot.mouseMove(x, y);
        Thread.sleep(50);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(300);
        ui(new Runnable() { public void run() { } });
    }

    @Test
    public void comboPicksAPaletteColourForTheSwatch() throws Exception {
        System.setProperty("home", home.getRoot().getPath());
        final ColorStyle style = new ColorStyle();
        final Vector events = new Vector();
        ui(new Runnable() { public void run() {
            View view = new View();
            source = new ColorSource(style, (ViewHost) view.getSSView().getPeer());
            source.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
                events.add(style.getFillColor() + " " + style.getStyle()); } });
            JFrame f = new JFrame("fill");
            f.setUndecorated(true);
            f.getContentPane().add(view, BorderLayout.CENTER);
            f.getContentPane().add(source, BorderLayout.NORTH);
            f.setBounds(0, 0, 500, 500);
            f.setVisible(true);
        } });
        Thread.sleep(500);
        Robot robot = new Robot();
        assertFalse(source.fillCombo.isEnabled());
        Point p = source.solidRadio.getLocationOnScreen();
        click(robot, p.x + 5, p.y + 5);
        assertTrue(source.fillCombo.isEnabled());
        assertEquals("[1 1]", events.toString());

        p = source.fillCombo.getLocationOnScreen();
        click(robot, p.x + 10, p.y + 5);
        assertTrue(source.fillCombo.isPopupVisible());
        CanvasHolder popup = (CanvasHolder) source.fillCombo.getUI().getAccessibleChild(source.fillCombo, 0);
        // the grid: "Automatic" on top, then 8 cells of 14 px, 18 px apart, from palette entry 8;
        // the 11th cell is entry 18, navy 000080 in the default palette
        Point g = popup.target.getLocationOnScreen();
        click(robot, g.x + 4 + 2 * 18 + 7, g.y + 22 + 18 + 7);
        assertFalse(source.fillCombo.isPopupVisible());
        assertEquals(18, style.getFillColor());
        assertEquals(18, source.fillGrid.getSelectedIndex());
        assertEquals("[1 1, 18 1]", events.toString());
        Rectangle swatch = new Rectangle(source.sample.getLocationOnScreen(), source.sample.getSize());
        assertEquals(0x000080, robot.createScreenCapture(swatch).getRGB(swatch.width / 2, swatch.height / 2) & 0xffffff);

        // hovering shows another cell; Escape closes the grid and puts back the picked one
        click(robot, p.x + 10, p.y + 5);
        robot.mouseMove(g.x + 4 + 7, g.y + 22 + 7);
        Thread.sleep(200);
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        Thread.sleep(300);
        ui(new Runnable() { public void run() { } });
        assertFalse(source.fillCombo.isPopupVisible());
        assertEquals(18, source.fillGrid.getSelectedIndex());
        assertEquals(18, style.getFillColor());
        assertEquals(2, events.size());
    }

    /** The line editor's parts: the text area, the line-style combo with its colour, swatches. */
    @Test
    public void partsBuildWhatTheyHoldAndShowTheChosenColour() throws Exception {
        System.setProperty("home", home.getRoot().getPath());
        ui(new Runnable() { public void run() {
            TextAreaScroll scroll = new TextAreaScroll();
            scroll.setEnabled(false);
            assertFalse(scroll.getTextArea().isEnabled());

            // the combo's cells draw the line styles in the colour set on it: entry 10, red
            View view = new View();
            IndicatorPanel lines = new IndicatorPanel((ViewHost) view.getSSView().getPeer());
            new IndexedColorComboBox(lines).setSelectionIndex(10);
            BufferedImage image = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
            lines.paintCell(image.getGraphics(), -2, 0, 0, 40, 10);
            assertEquals(0xff0000, image.getRGB(20, 5) & 0xffffff);

            Palette palette = new Palette();
            assertEquals(0, new ColorSwatchButton().currentColor());
            // entry 3 lies outside the grid: the cell of the same colour is chosen
            PaletteColorButton button = new PaletteColorButton(palette);
            button.setSelectedIndex(3);
            assertEquals(palette.getColor(3), palette.getColor(button.getSelectedIndex()));
        } });
    }
}
