package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A host program puts drawing objects on a sheet, moves and formats them, changes their order and
 * removes them; check boxes and combo boxes follow and set their linked cells.
 */
public class DrawingObjectTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void setHome() {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("home", home.getRoot().getPath());
    }

    @Test
    public void addsMovesFormatsOrdersAndRemovesObjects() throws Exception {
        View v = new View();
        short[] types = {1, 2, 3, 4, 7, 101, 102};
        GRObject[] objects = new GRObject[types.length];
        for (int i = 0; i < types.length; i++) {
            objects[i] = v.addObject(types[i], i, 1, i + 0.5, 3);
            assertSame(objects[i], v.getObject(objects[i].getID()));
        }
        for (int i = 0; i < types.length; i++) {
            v.removeObject(objects[i]);
            assertNull(v.getObject(objects[i].getID()));
        }

        // Two overlapping filled rectangles: the later one covers the earlier one until the
        // earlier one is brought to the front.
        GRObject red = v.addObject((short) 2, 1, 1, 3, 5);
        red.setPatternFG(0xff0000);
        red.setPattern((short) 1);
        GRObject blue = v.addObject((short) 2, 1, 1, 3, 5);
        blue.setPatternFG(0x0000ff);
        blue.setPattern((short) 1);
        BufferedImage image = paint(v);
        Rectangle area = box(image, 0x0000ff);
        assertTrue(area.width > 50 && area.height > 20);
        assertEquals(0, count(image, 0xff0000));
        v.setSelection(red);
        v.objectBringToFront();
        image = paint(v);
        assertEquals(area, box(image, 0xff0000));
        assertEquals(0, count(image, 0x0000ff));
        v.setSelection(red);
        v.objectSendToBack();
        assertEquals(area, box(paint(v), 0x0000ff));

        // Moved right and down and resized from four rows high to three: the red one shows whole.
        blue.setPos(4, 7, 6, 10);
        image = paint(v);
        assertEquals(area, box(image, 0xff0000));
        Rectangle moved = box(image, 0x0000ff);
        assertTrue(moved.x > area.x + area.width && moved.y > area.y + area.height);
        assertEquals(area.width, moved.width, 2);
        assertEquals(area.height * 3 / 4.0, moved.height, 2);

        v.removeObject(red);
        assertEquals(0, count(paint(v), 0xff0000));

        // A closed polygon, its points in 1/16384ths of its box: the top left half-triangle.
        GRObject polygon = v.addPolygon(1, 1, 4, 9, new java.awt.Point[] {new java.awt.Point(0, 0),
                new java.awt.Point(16384, 0), new java.awt.Point(0, 16384)}, true);
        polygon.setPatternFG(0x00ff00);
        polygon.setPattern((short) 1);
        image = paint(v);
        Rectangle box = box(image, 0x00ff00);
        assertEquals(box.width * box.height / 2.0, count(image, 0x00ff00), box.width * box.height / 10.0);
        assertEquals(0x00ff00, image.getRGB(box.x + 2, box.y + 2) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(box.x + box.width - 3, box.y + box.height - 3) & 0xffffff);
        // A point outside the box is refused, and the half-made polygon doesn't stay.
        try {
            v.addPolygon(1, 1, 4, 9, new java.awt.Point[] {new java.awt.Point(0, 0),
                    new java.awt.Point(16385, 0)}, false);
            assertTrue(false);
        } catch (CellException e) {
            assertNull(v.getObject(polygon.getID() + 1));
        }
    }

    @Test
    public void undoOfAnObjectMovePutsItBack() throws Exception {
        View v = new View();
        GRObject obj = v.addObject((short) 2, 1, 1, 3, 3);
        v.setSelection(obj);
        // the record that BoxSelectTool takes when a selected object is dragged
        CellSnapshot record = new CellSnapshot(v.getSSController(), 0x200000);
        obj.setPos(4, 4, 6, 6);
        record.undo();
        assertEquals(1, obj.getPos().x1, 0);
        assertEquals(3, obj.getPos().y2, 0);
    }

    @Test
    public void checkBoxAndComboBoxHoldTheirCellsValue() throws Exception {
        View v = new View();
        GRObject box = v.addObject((short) 102, 1, 1, 3, 2);
        box.setCell((short) 1, 10, 1);
        v.setNumber(10, 1, 1);
        assertEquals(1, box.getValue());
        v.setNumber(10, 1, 0);
        assertEquals(0, box.getValue());
        box.setValue(1);
        assertEquals("TRUE", v.getText(10, 1));

        GRObject combo = v.addObject((short) 101, 1, 3, 3, 4);
        combo.setItems("apple;banana;cherry");
        combo.setCell((short) 1, 11, 1);
        v.setNumber(11, 1, 2);
        assertEquals(2, combo.getValue());
        combo.setValue(1);
        assertEquals(1.0, v.getNumber(11, 1), 0);
        // Linked by text: the cell holds the chosen item, and an item typed in the cell is chosen.
        combo.setCell((short) 2, 12, 1);
        combo.setValue(0);
        assertEquals("apple", v.getText(12, 1));
        v.setText(12, 1, "cherry");
        assertEquals(2, combo.getValue());
    }

    /** Rows 0 to 20 and columns 0 to 10. */
    static BufferedImage paint(View v) throws Exception {
        return Pixels.draw(v, 600, 400, 0, 0, 20, 10);
    }

    static int count(BufferedImage image, int rgb) {
        return Pixels.count(image, rgb);
    }

    static Rectangle box(BufferedImage image, int rgb) {
        return Pixels.box(image, rgb);
    }

    @Test
    public void comboBoxCanBeLeftWithNothingChosen() throws Exception {
        View v = new View();
        GRObject combo = v.addObject((short) 101, 1, 3, 3, 4);
        combo.setItems("apple;banana;cherry");
        combo.setCell((short) 1, 11, 1);
        combo.setValue(1);
        combo.setValue(-1);
        assertEquals(-1, combo.getValue());
        assertEquals(-1.0, v.getNumber(11, 1), 0);
    }
}
