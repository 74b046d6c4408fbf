package app.pdf;

import com.lowagie.text.pdf.DefaultFontMapper;

/**
 * A font file found by FontRegistry: the arguments BaseFont.createFont takes for it.
 */
public class FontEntry {

   public String name;
   public String encoding;
   public boolean embedded;
   public boolean cached;
   public byte[] ttf;
   public byte[] pfb;

   FontEntry(DefaultFontMapper.BaseFontParameters p) {
      name = p.fontName;
      encoding = p.encoding;
      embedded = p.embedded;
      cached = p.cached;
      ttf = p.ttfAfm;
      pfb = p.pfb;
   }

}
