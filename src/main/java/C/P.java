/*
 * Keeps a most-recently-used cache of up to 16 AWT fonts with their metrics, keyed by typeface
 * name, size, bold and italic. getFont scans the first count slots in order. A hit is moved to
 * slot 0. A miss either grows the cache or recycles the last slot, then shifts everything down one
 * slot and rebuilds the Font and FontMetrics in slot 0.
 */
package C;

import java.awt.Font;
import java.awt.Toolkit;
import app.model.CellBase;
import app.print.FontEntry;

public class P extends CellBase {

   public final FontEntry getFont(String name, int size, boolean bold, boolean italic) {
      for (int idx = 0; idx < count; ++idx) {
         FontEntry testFont = fonts[idx];

         // The int and boolean fields are compared before the name, and name must be non-null or
         // equals throws.
         if (size == testFont.size && bold == testFont.bold && italic == testFont.italic
               && name.equals(testFont.name)) {
            // Font found in cache, move it to the front
            while (idx-- > 0) fonts[idx + 1] = fonts[idx];

            // The loop above slid the entries before the hit down one slot; for a hit at index 3,
            // slots 2, 1 and 0 moved to 3, 2 and 1, which frees slot 0.
            fonts[0] = testFont;
            return testFont;
         }
      }

      // Font not in cache, add it
      FontEntry font;

      // Below capacity a fresh entry takes a new last slot; at 16 entries the one in slot 15, used
      // longest ago, is overwritten.
      if (count < fonts.length) {
         font = new FontEntry();
         count++;
      } else {
         // Reuse the least recently used entry
         font = fonts[count - 1];
      }

      // Shift all entries down
      for (int pos = count - 1; pos > 0; --pos) fonts[pos] = fonts[pos - 1];

      fonts[0] = font;
      font.name = name;
      font.size = size;
      font.bold = bold;
      font.italic = italic;
      int style = 0;
      if (bold) style |= Font.BOLD;
      if (italic) style |= Font.ITALIC;
      font.font = new Font(name, style, size);
      // Metrics come from the default toolkit, not from any drawing surface.
      font.metrics = Toolkit.getDefaultToolkit().getFontMetrics(font.font);
      return font;
   }

   FontEntry[] fonts = new FontEntry[16];
   int count;

}
