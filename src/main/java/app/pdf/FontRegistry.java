package app.pdf;

import java.awt.Font;
import java.util.Map;
import java.util.Vector;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;

/**
 * Maps AWT fonts to PDF fonts from the font files of the registered directories. A font found in
 * none of them is drawn with defaultFont when one is set.
 */
public class FontRegistry extends DefaultFontMapper {

   public static BaseFont defaultFont;

   private Vector directories = new Vector();

   public void addDirectory(String dir) {
      directories.addElement(dir);
      insertDirectory(dir);
   }

   public Vector getDirectories() {
      return directories;
   }

   public Map getFontMap() {
      return getMapper();
   }

   public FontEntry lookup(String name) {
      BaseFontParameters p = getBaseFontParameters(name);
      return p == null ? null : new FontEntry(p);
   }

   public BaseFont awtToPdf(Font font) {
      if (defaultFont != null && getBaseFontParameters(font.getFontName()) == null) {
         return defaultFont;
      }
      return super.awtToPdf(font);
   }

}
