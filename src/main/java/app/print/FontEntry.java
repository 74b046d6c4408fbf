package app.print;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * One entry of the AWT font cache: the request and the font and metrics made for it.
 */
public class FontEntry {
   public String name;
   public int size;
   public boolean bold;
   public boolean italic;
   public Font font;
   public FontMetrics metrics;
}
