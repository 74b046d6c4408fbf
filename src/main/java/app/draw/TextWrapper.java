/*
 * Measures text and breaks it into lines; subclasses supply character widths and line drawing.
 * layoutText fills three parallel arrays with each line's start, exclusive end and width, and
 * records the total height and the widest line, optionally resizing the target rectangle.
 * layoutTextInto does the same for a Box through a reused scratch Rect. Results are read from the
 * public fields, and the next layout overwrites them.
 */
package app.draw;

import app.model.CellBase;
import app.model.DateContext;
import app.model.TextBuffer;

public abstract class TextWrapper extends CellBase
{

    public TextWrapper()
    {
        lineEnds = new int[3];
        lineWidths = new int[3];
        lineStarts = new int[3];
        scratchRect = new Rect();
    }

    // Flags: 0x100 wraps the text to the rectangle width, 0x200 fits the rectangle height to the text, 0x800 also its width.
    public final void layoutText(TextBuffer textbuffer, Rect rect, int i)
    {
        // j tracks the widest line; lineCount ends as the index of the last line, not as the
        // count.
        int j = 0;
        lineCount = 0;
        int k = rect.getWidth();
        int l = textbuffer.length();
        if((i & 0x100) != 0)
        {
            int i1 = 0;
            do
            {
                int j1 = l;
                int k1 = textbuffer.indexOf(i1, '\r');
                int n1 = textbuffer.indexOf(i1, '\n');
                // Takes the earlier of the two breaks, using the line feed when no carriage return
                // follows.
                if(k1 == -1 || n1 >= 0 && n1 < k1)
                    k1 = n1;
                if(k1 >= 0)
                    j1 = k1;
                int l1 = width(textbuffer, i1, j1 - i1);
                if(l1 > k)
                {
                    int l2 = j1;
                    int l3 = l1;
                    // A first guess in proportion to the width, then a search one character at a
                    // time; l2 and l3 keep the previous candidate, so the search stops once it
                    // steps across the limit. E.g. 20 characters 100 wide in width 50 start at 10;
                    // if 10 characters measure 48 and 11 measure 53, the break settles at 10 with
                    // width 48.
                    int i2 = i1 + (int)((double)(j1 - i1) * ((double)k / (double)l1));
                    if(i2 > j1)
                        i2 = j1;
                    do
                    {
                        l1 = width(textbuffer, i1, i2 - i1);
                        int j2 = l1 - k;
                        if(j2 > 0)
                        {
                            if(l2 == i2 - 1 && l3 < k)
                            {
                                i2 = l2;
                                l1 = l3;
                                break;
                            }
                        } else
                        if(j2 >= 0 || l2 == i2 + 1 && l3 > k)
                            break;
                        l2 = i2;
                        l3 = l1;
                        i2 += j2 <= 0 ? 1 : -1;
                    } while(i2 > i1);
                    // When not even one character fits, the line still takes one, so the loop
                    // always moves forward.
                    if(i2 == i1)
                    {
                        i2++;
                        l1 = width(textbuffer, i1, 1);
                    }
                    // Move the break back to the start of the last word.
                    int j3 = i2;
                    boolean flag = Character.isWhitespace(textbuffer.charAt(j3));
                    do
                    {
                        if(--j3 < i1)
                            break;
                        boolean flag1 = Character.isWhitespace(textbuffer.charAt(j3));
                        if(flag1 || !flag)
                        {
                            flag = flag1;
                            continue;
                        }
                        // The break only moves earlier, to the whitespace after the previous word;
                        // 'hello world' broken inside 'world' ends the line after 'hello'. With no
                        // whitespace in the line, the mid-word break stays.
                        if(i2 > j3 + 1)
                        {
                            i2 = j3 + 1;
                            l1 = width(textbuffer, i1, i2 - i1);
                        }
                        break;
                    } while(true);
                    j1 = i2;
                }
                // Arrays start with room for three lines and double whenever they are full.
                if(lineCount == lineWidths.length)
                {
                    lineStarts = resizeInts(lineStarts, lineCount * 2);
                    lineEnds = resizeInts(lineEnds, lineCount * 2);
                    lineWidths = resizeInts(lineWidths, lineCount * 2);
                }
                lineWidths[lineCount] = l1;
                if(l1 > j)
                    j = l1;
                lineStarts[lineCount] = i1;
                lineEnds[lineCount] = j1;
                i1 = j1;
                // Skips one line break (CR LF, CR or LF) and any whitespace before it, so a
                // wrapped line loses its leading spaces while a second break still yields an empty
                // line.
                do
                {
                    char c = textbuffer.charAt(i1);
                    if(c == '\r')
                    {
                        i1++;
                        if(textbuffer.charAt(i1) == '\n')
                            i1++;
                        break;
                    }
                    if(c == '\n')
                    {
                        i1++;
                        break;
                    }
                    if(!Character.isWhitespace(c))
                        break;
                    i1++;
                } while(true);
                if(i1 == l)
                    break;
                lineCount++;
            } while(true);
        } else
        {
            // Without wrapping, the whole text is one line, whatever breaks it holds.
            j = width(textbuffer);
            lineWidths[0] = j;
            lineStarts[0] = 0;
            lineEnds[0] = l;
        }
        // Counts lineCount + 1 lines; e.g. three lines at lineHeight 12 give 36.
        textHeight = lineHeight * (lineCount + 1);
        maxLineWidth = j;
        if((i & 0x200) != 0)
        {
            rect.bottom = rect.top + textHeight;
            if((i & 0x800) != 0)
                rect.right = rect.left + j;
        }
    }

    public final void layoutTextInto(TextBuffer textbuffer, Box box, int i)
    {
        // The Box becomes the scratch Rect so that layoutText can work on edges; size changes are
        // then copied back, since only the scratch rectangle was resized.
        scratchRect.setFromBox(box);
        layoutText(textbuffer, scratchRect, i);
        if((i & 0x200) != 0)
        {
            box.height = textHeight;
            if((i & 0x800) != 0)
                box.width = maxLineWidth;
        }
    }

    public abstract void drawLines(FontStyle fontstyle, TextRenderer textrenderer, int i, int j);

    public final void setFont(FontStyle fontstyle, DateContext datecontext, int i)
    {
        drawLines(fontstyle, null, i, dpiY);
    }

    public abstract int width(char c);

    public final int width(TextBuffer textbuffer)
    {
        return width(textbuffer.chars, 0, textbuffer.length);
    }

    public final int width(TextBuffer textbuffer, int i, int j)
    {
        return width(textbuffer.chars, i, j);
    }

    public abstract int width(char ac[], int i, int j);

    public int wrapLength;
    public int lineEnds[];
    public int lineWidths[];
    public int lineCount;
    public int lineStarts[];
    public int margin;
    public int lineHeight;
    public int textHeight;
    public int maxLineWidth;
    private Rect scratchRect;
}
