package app.model;

import sheet.format.FormatDefaults;
import sheet.format.FormatTable;

/**
 * A number format code of up to four sections (positive;negative;zero;text), each compiled into
 * pairs of (op, argument) chars, and the formatter that shows a value through it. The status of
 * the node is its index in the workbook's format table.
 */
public class NumberFormat2 extends StatefulNode
{
  /**
   * Category: 0 general, 1 number, 2 currency, 3 date, 4 time, 5 percent, 6 fraction,
   * 7 scientific, 8 text, of the first section; parse sets it.
   */
  public short type;
  // low byte: the category, high byte: the place within it
  private int id;
  private boolean hidden;
  private boolean builtIn;
  private TextBuffer code = new TextBuffer();
  private Section[] sections = new Section[4];
  private int sectionCount;

  /**
   * Ops: L literal, I F N D X integer/decimal/numerator/denominator/exponent placeholder (argument
   * 0 # or ?), P decimal point, Q fraction slash, E exponent letter, G general, @ text; date and
   * time: y M(onth) d h m(inute) s with the letter count, H U S elapsed hours/minutes/seconds,
   * f fraction of a second, A AM/PM (argument: its place in code), / and : the separators.
   */
  static final class Section
  {
    TextBuffer ops = new TextBuffer();
    // 0 none, or < > = l (<=) g (>=) n (<>)
    char condition;
    double limit;
    char expSign;
    int intDigits, fracDigits, numDigits, denDigits, expDigits;
    int denominator, percent, scaling, secondDigits;
    boolean grouping, hashes, exponent, fraction, text, date, time, ampm, currency;
  }

  public NumberFormat2()
  {
    this(0, false);
  }

  public NumberFormat2(int id, boolean hidden)
  {
    this.id = id;
    this.hidden = hidden;
    compile();
  }

  /**
   * mode 256 (and 768) reads the plain form; other modes the local form, whose decimal and
   * thousands separators come from locale (the current defaults when null). False when the code
   * is not a valid format.
   */
  public final boolean parse(DateContext context, TextBuffer text, FormatDefaults locale, int mode)
  {
    if (locale == null)
    {
      locale = FormatDefaults.getInstance();
    }
    code.reset();
    if ((mode & 256) != 0)
    {
      code.append(text);
    }
    else
    {
      translate(text, code, locale.decimalSeparator, locale.thousandsSep, '.', ',');
    }
    boolean valid = compile();
    type = category(sections[0]);
    return valid;
  }

  // The category of a section, as the type field lists them.
  private static short category(Section s)
  {
    boolean day = false, money = s.currency;
    for (int i = 0; i < s.ops.length; i += 2)
    {
      char op = s.ops.chars[i];
      day |= op == 'y' || op == 'M' || op == 'd';
      money |= op == 'L' && Character.getType(s.ops.chars[i + 1]) == Character.CURRENCY_SYMBOL;
    }
    return (short) (s.date ? (day ? 3 : 4) : s.percent > 0 ? 5 : s.fraction ? 6 : s.exponent ? 7 : s.text ? 8
        : money ? 2 : s.intDigits + s.fracDigits > 0 ? 1 : 0);
  }

  /**
   * Sets out to the code, in the plain form for mode 256 or 768 and the local form otherwise.
   */
  public final void resolve(DateContext context, int mode, TextBuffer out)
  {
    out.reset();
    if ((mode & 256) != 0)
    {
      out.append(code);
    }
    else
    {
      FormatDefaults locale = FormatDefaults.getInstance();
      translate(code, out, '.', ',', locale.decimalSeparator, locale.thousandsSep);
    }
  }

  // Swaps the two separators outside quoted and escaped text.
  private static void translate(TextBuffer from, TextBuffer to, char point, char comma, char newPoint, char newComma)
  {
    boolean quoted = false;
    for (int i = 0; i < from.length; i++)
    {
      char c = from.chars[i];
      if (c == '"')
      {
        quoted = !quoted;
      }
      else if (!quoted && (c == '\\' || c == '_' || c == '*') && i + 1 < from.length)
      {
        to.append(c);
        c = from.chars[++i];
      }
      else if (!quoted && c == point)
      {
        c = newPoint;
      }
      else if (!quoted && c == comma)
      {
        c = newComma;
      }
      to.append(c);
    }
  }

  private boolean compile()
  {
    sectionCount = 0;
    int start = 0;
    boolean quoted = false;
    for (int i = 0; i <= code.length; i++)
    {
      char c = code.charAt(i);
      if (i == code.length || (!quoted && c == ';'))
      {
        if (sectionCount == 4)
        {
          return false;
        }
        Section s = sections[sectionCount++] = new Section();
        if (!compile(s, start, i))
        {
          return false;
        }
        start = i + 1;
      }
      else if (c == '"')
      {
        quoted = !quoted;
      }
      else if (!quoted && (c == '\\' || c == '_' || c == '*') && i + 1 < code.length)
      {
        i++;
      }
    }
    // An empty code is General.
    if (code.length == 0)
    {
      add(sections[0], 'G', '\0');
    }
    return true;
  }

  private static void add(Section s, char op, char argument)
  {
    s.ops.append(op);
    s.ops.append(argument);
  }

  private boolean at(int i, int end, String word)
  {
    return i + word.length() <= end && new String(code.chars, i, word.length()).equalsIgnoreCase(word);
  }

  private boolean compile(Section s, int start, int end)
  {
    TextBuffer ops = s.ops;
    // ops index of the last date or time code, and ops length after the last placeholder
    int lastDate = -1;
    int afterDigit = -1;
    boolean point = false, slash = false;
    for (int i = start; i < end; i++)
    {
      char c = code.chars[i];
      char next = i + 1 < end ? code.chars[i + 1] : '\0';
      char lower = Character.toLowerCase(c);
      int n = 1;
      while (i + n < end && Character.toLowerCase(code.chars[i + n]) == lower)
      {
        n++;
      }
      // digits after the slash of a fraction give a fixed denominator
      if (slash && c >= '0' && c <= '9' && (s.denominator > 0 || (c != '0' && s.denDigits == 0)))
      {
        s.denominator = s.denominator * 10 + c - '0';
        s.denDigits++;
        add(s, 'D', '0');
        continue;
      }
      switch (c)
      {
        case '"':
          int quote = code.indexOf(i + 1, '"');
          if (quote < 0 || quote >= end)
          {
            return false;
          }
          while (++i < quote)
          {
            add(s, 'L', code.chars[i]);
          }
          break;
        case '\\':
        case '_':
        case '*':
          if (++i >= end)
          {
            return false;
          }
          // _x leaves the room of x, and the *x fill has no width to fill here.
          if (c != '*')
          {
            add(s, 'L', c == '_' ? ' ' : code.chars[i]);
          }
          break;
        case '[':
          int close = code.indexOf(i + 1, ']');
          if (close < 0 || close >= end || !bracket(s, i + 1, close))
          {
            return false;
          }
          i = close;
          c = ops.length < 2 ? '\0' : ops.chars[ops.length - 2];
          if (c == 'H' || c == 'U' || c == 'S')
          {
            lastDate = ops.length - 2;
          }
          break;
        case '0':
        case '#':
        case '?':
          if (s.exponent)
          {
            add(s, 'X', c);
            s.expDigits++;
          }
          else if (slash)
          {
            add(s, 'D', c);
            s.denDigits++;
          }
          else if (point)
          {
            add(s, 'F', c);
            s.fracDigits++;
          }
          else
          {
            add(s, 'I', c);
            s.intDigits++;
            s.hashes |= c == '#';
          }
          afterDigit = ops.length;
          break;
        case '.':
          if (s.date && next == '0')
          {
            for (n = 0; i + 1 < end && code.chars[i + 1] == '0'; i++)
            {
              n++;
            }
            s.secondDigits = Math.min(n, 3);
            add(s, 'f', (char) s.secondDigits);
          }
          else if (!point && !slash && !s.exponent && !s.date)
          {
            add(s, 'P', '.');
            point = true;
          }
          else
          {
            add(s, 'L', c);
          }
          break;
        case ',':
          // between integer placeholders it groups thousands; right after placeholders it scales
          if (s.intDigits > 0 && !point && !slash && !s.exponent && (next == '0' || next == '#' || next == '?'))
          {
            s.grouping = true;
          }
          else if (ops.length == afterDigit)
          {
            s.scaling++;
          }
          else
          {
            add(s, 'L', c);
          }
          break;
        case '%':
          add(s, 'L', c);
          s.percent++;
          break;
        case '@':
          add(s, '@', c);
          s.text = true;
          break;
        case '/':
          if (!s.date && !point && !slash && !s.exponent && ops.length == afterDigit && ops.chars[ops.length - 2] == 'I')
          {
            // the placeholders just before the slash become the numerator
            for (int k = ops.length - 2; k >= 0 && ops.chars[k] == 'I'; k -= 2)
            {
              ops.chars[k] = 'N';
              s.intDigits--;
              s.numDigits++;
            }
            add(s, 'Q', c);
            slash = s.fraction = true;
          }
          else
          {
            add(s, s.date ? '/' : 'L', c);
          }
          break;
        case ':':
          add(s, s.date ? ':' : 'L', c);
          break;
        default:
          if ((c == 'E' || c == 'e') && (next == '+' || next == '-') && !s.date && !s.exponent
              && s.intDigits + s.fracDigits > 0)
          {
            add(s, 'E', c);
            s.expSign = next;
            s.exponent = true;
            i++;
          }
          else if (at(i, end, "General"))
          {
            add(s, 'G', c);
            i += 6;
          }
          else if (at(i, end, "AM/PM") || at(i, end, "A/P"))
          {
            add(s, 'A', (char) i);
            i += code.chars[i + 1] == '/' ? 2 : 4;
            s.ampm = s.time = s.date = true;
          }
          else if (lower == 'y' || lower == 'd' || lower == 'h' || lower == 'm' || lower == 's')
          {
            char op = lower == 'd' || lower == 'y' || lower == 'h' || lower == 's' ? lower : 'M';
            char last = lastDate >= 0 ? ops.chars[lastDate] : '\0';
            // m right after hours, or right before seconds, is minutes
            if (lower == 'm' && n <= 2 && (last == 'h' || last == 'H'))
            {
              op = 'm';
            }
            else if (lower == 's' && last == 'M' && ops.chars[lastDate + 1] <= 2)
            {
              ops.chars[lastDate] = 'm';
            }
            lastDate = ops.length;
            add(s, op, (char) n);
            i += n - 1;
            s.date = true;
            s.time |= op == 'h' || op == 'm' || op == 's';
          }
          else
          {
            add(s, 'L', c);
          }
      }
    }
    return true;
  }

  // The text between [ and ]: a condition, elapsed time, a currency or a colour.
  private boolean bracket(Section s, int from, int to)
  {
    char c = code.charAt(from);
    if (c == '$')
    {
      s.currency = from + 1 < to && code.chars[from + 1] != '-';
      for (int i = from + 1; i < to && code.chars[i] != '-'; i++)
      {
        add(s, 'L', code.chars[i]);
      }
      return true;
    }
    if (c == '<' || c == '>' || c == '=')
    {
      int k = from + 1;
      char d = code.charAt(k);
      s.condition = c;
      if (d == '=' && c != '=')
      {
        s.condition = c == '<' ? 'l' : 'g';
        k++;
      }
      else if (c == '<' && d == '>')
      {
        s.condition = 'n';
        k++;
      }
      try
      {
        s.limit = Double.parseDouble(new String(code.chars, k, to - k).trim());
      }
      catch (NumberFormatException e)
      {
        return false;
      }
      return true;
    }
    char lower = Character.toLowerCase(c);
    int k = from;
    while (k < to && Character.toLowerCase(code.chars[k]) == lower)
    {
      k++;
    }
    if (k == to && k > from && (lower == 'h' || lower == 'm' || lower == 's'))
    {
      add(s, lower == 'h' ? 'H' : lower == 'm' ? 'U' : 'S', (char) (to - from));
      s.date = s.time = true;
      return true;
    }
    for (k = from; k < to; k++)
    {
      if (!Character.isLetterOrDigit(code.chars[k]))
      {
        return false;
      }
    }
    return to > from && Character.isLetter(c);
  }

  private static boolean holds(Section s, double v)
  {
    switch (s.condition)
    {
      case '<': return v < s.limit;
      case '>': return v > s.limit;
      case '=': return v == s.limit;
      case 'l': return v <= s.limit;
      case 'g': return v >= s.limit;
      default: return v != s.limit;
    }
  }

  // The section for a number: positive, negative, zero, unless conditions say otherwise.
  private int pick(double v)
  {
    int n = sectionCount < 4 ? sectionCount : 3;
    Section a = sections[0];
    Section b = n > 1 ? sections[1] : null;
    if (a.condition != 0 || (b != null && b.condition != 0))
    {
      if (b == null || (a.condition != 0 ? holds(a, v) : v >= 0.0))
      {
        return 0;
      }
      return b.condition == 0 || holds(b, v) || n < 3 ? 1 : 2;
    }
    if (n == 1 || v > 0.0 || (v == 0.0 && n == 2))
    {
      return 0;
    }
    return v < 0.0 ? 1 : 2;
  }

  /**
   * Resets out to cell's value as this format shows it. False for an empty cell, and for a date
   * or time outside the calendar, which leaves out empty.
   */
  public final boolean format(DateContext context, Cell cell, TextBuffer out)
  {
    out.reset();
    switch (cell.type)
    {
      case 1:
        return show(context, cell.number, out) >= 0.0;
      case 2:
        Section s = sectionCount == 4 ? sections[3] : sectionCount == 1 && sections[0].text ? sections[0] : null;
        if (s == null)
        {
          out.append(cell.text);
          return true;
        }
        for (int i = 0; i < s.ops.length; i += 2)
        {
          if (s.ops.chars[i] == 'L')
          {
            out.append(s.ops.chars[i + 1]);
          }
          else if (s.ops.chars[i] == '@')
          {
            out.append(cell.text);
          }
        }
        return true;
      case 3:
      case 4:
        cell.format(out, 1);
        return true;
      default:
        return false;
    }
  }

  /**
   * Precision as displayed: rounds a number cell to what its digit placeholders show.
   */
  public final void applyTo(DateContext context, Cell cell)
  {
    if (cell.type == 1)
    {
      Section s = sections[pick(cell.number)];
      if (!s.date && s.intDigits + s.fracDigits + s.numDigits > 0)
      {
        double shown = show(context, cell.number, context.fields);
        cell.number = cell.number < 0.0 ? -shown : shown;
      }
    }
  }

  // Appends value as shown; returns its shown magnitude, or -1 when it can't be shown.
  private double show(DateContext context, double value, TextBuffer out)
  {
    int k = pick(value);
    Section s = sections[k];
    FormatDefaults locale = FormatDefaults.getInstance();
    NumberFormatter nf = context.flags;
    DateTime t = context.current;
    double x = Math.abs(value);
    double shown = x;
    int exponent = 0;
    if (s.date && !t.setJulianAndFormatDateTime(value, s.secondDigits))
    {
      return -1.0;
    }
    // the second section of the usual layout, or a section only for negatives, writes no sign
    if (value < 0.0 && !(k == 1 && (s.condition == 0 || ((s.condition == '<' || s.condition == 'l') && s.limit <= 0.0))))
    {
      out.append('-');
    }
    if (s.date || s.intDigits + s.fracDigits + s.numDigits == 0)
    {
      nf.integerDigits.reset();
      nf.fractionDigits.reset();
      nf.exponentDigits.reset();
    }
    else if (s.fraction)
    {
      // whole part, numerator and denominator go to the integer, fraction and exponent digits
      nf.approximateFraction(DecimalMath.scaleByPowerOfTen(x, 2 * s.percent - 3 * s.scaling), s.intDigits > 0 ? 1 : 0, s.denDigits, s.denominator);
      shown = DecimalMath.scaleByPowerOfTen(nf.integerPart + nf.numerator / nf.denominator, 3 * s.scaling - 2 * s.percent);
      nf.integerDigits.reset();
      if (nf.integerPart > 0.0 || nf.numerator == 0.0)
      {
        nf.integerDigits.append((long) nf.integerPart);
      }
      nf.fractionDigits.reset();
      nf.fractionDigits.append((long) nf.numerator);
      nf.exponentDigits.reset();
      nf.exponentDigits.append((long) nf.denominator);
    }
    else
    {
      double y = DecimalMath.scaleByPowerOfTen(x, 2 * s.percent - 3 * s.scaling);
      int places = Math.max(1, s.intDigits);
      if (s.exponent && y > 0.0)
      {
        exponent = DecimalMath.decimalExponent(y) - 1;
        // with # among the integer places the exponent is a multiple of their count
        exponent = s.hashes ? (int) Math.floor(exponent / (double) places) * places : exponent - places + 1;
      }
      nf.computeDigits(DecimalMath.scaleByPowerOfTen(y, -exponent), s.fracDigits, -1, false, 0);
      if (s.exponent && nf.integerDigits.length > places)
      {
        exponent += s.hashes ? places : nf.integerDigits.length - places;
        nf.computeDigits(DecimalMath.scaleByPowerOfTen(y, -exponent), s.fracDigits, -1, false, 0);
      }
      while (nf.fractionDigits.length < s.fracDigits)
      {
        nf.fractionDigits.append('0');
      }
      shown = Double.parseDouble("0" + nf.integerDigits + "." + nf.fractionDigits + "0");
      shown = DecimalMath.scaleByPowerOfTen(shown, exponent - 2 * s.percent + 3 * s.scaling);
      nf.exponentDigits.reset();
      nf.exponentDigits.append(Math.abs(exponent));
    }
    // trailing decimal zeros beyond this index show only for 0 placeholders
    int last = nf.fractionDigits.length - 1;
    while (last >= 0 && nf.fractionDigits.chars[last] == '0')
    {
      last--;
    }
    boolean blank = s.fraction && nf.numerator == 0.0 && s.intDigits > 0;
    int ip = 0, fp = 0, np = 0, dp = 0, xp = 0;
    char[] ops = s.ops.chars;
    for (int i = 0; i < s.ops.length; i += 2)
    {
      char a = ops[i + 1];
      switch (ops[i])
      {
        case 'L': out.append(a); break;
        case 'I': place(out, nf.integerDigits, ip++, s.intDigits, a, s.grouping); break;
        case 'X': place(out, nf.exponentDigits, xp++, s.expDigits, a, false); break;
        case 'N':
          if (blank) out.append(' ');
          else place(out, nf.fractionDigits, np++, s.numDigits, a, false);
          break;
        case 'D':
          TextBuffer d = nf.exponentDigits;
          if (blank) out.append(' ');
          else if (dp < d.length)
          {
            out.append(d.chars[dp]);
            if (dp == s.denDigits - 1) out.append(d.chars, dp + 1, d.length - dp - 1);
          }
          else if (a != '#') out.append(a == '0' ? '0' : ' ');
          dp++;
          break;
        case 'F':
          if (fp <= last) out.append(nf.fractionDigits.chars[fp]);
          else if (a != '#') out.append(a == '0' ? '0' : ' ');
          fp++;
          break;
        case 'P': out.append(locale.decimalSeparator); break;
        case 'Q': out.append(blank ? ' ' : '/'); break;
        case 'E':
          out.append(a);
          if (exponent < 0) out.append('-');
          else if (s.expSign == '+') out.append('+');
          break;
        case 'G':
        case '@': context.calculate(x, out, 1); break;
        case 'y':
          if (a <= 2) pad(out, t.year % 100, 2);
          else out.append(t.year);
          break;
        case 'M':
          if (a <= 2) pad(out, t.month, a);
          else if (a == 3) out.append(locale.getMonthAbbreviation(t.month));
          else if (a == 5) out.append(locale.getMonthName(t.month).substring(0, 1));
          else out.append(locale.getMonthName(t.month));
          break;
        case 'd':
          if (a <= 2) pad(out, t.day, a);
          else if (a == 3) out.append(((FormatTable) locale).getDayAbbreviation(t.weekday - 1));
          else out.append(((FormatTable) locale).getDayName(t.weekday - 1));
          break;
        case 'h': pad(out, s.ampm ? t.hour12 : t.hour, Math.min(a, 2)); break;
        case 'm': pad(out, t.minute, Math.min(a, 2)); break;
        case 's': pad(out, t.second, Math.min(a, 2)); break;
        case 'H': pad(out, t.totalHours(), a); break;
        case 'U': pad(out, t.totalMinutes(), a); break;
        case 'S': pad(out, (long) t.totalSeconds(), a); break;
        case 'f':
          out.append(locale.decimalSeparator);
          pad(out, t.millisecond, a);
          break;
        case 'A':
          if (code.chars[a + 1] == '/') out.append(code.chars[t.hour < 12 ? a : a + 2]);
          else out.append(code.chars, t.hour < 12 ? a : a + 3, 2);
          break;
        case '/': out.append(locale.dateSeparator); break;
        case ':': out.append(locale.timeSeparator); break;
      }
    }
    return shown;
  }

  // Placeholder p of count takes its digit from the right; the first also takes the digits that
  // have no placeholder of their own.
  private static void place(TextBuffer out, TextBuffer digits, int p, int count, char placeholder, boolean group)
  {
    int length = digits.length;
    int r = count - 1 - p;
    for (int j = 0; p == 0 && j < length - count; j++)
    {
      digit(out, digits.chars[j], length - 1 - j, group);
    }
    if (length - 1 - r >= 0)
    {
      digit(out, digits.chars[length - 1 - r], r, group);
    }
    else if (placeholder == '0')
    {
      digit(out, '0', r, group);
    }
    else if (placeholder == '?')
    {
      out.append(' ');
    }
  }

  private static void digit(TextBuffer out, char d, int r, boolean group)
  {
    out.append(d);
    if (group && r > 0 && r % 3 == 0)
    {
      out.append(FormatDefaults.getInstance().thousandsSep);
    }
  }

  private static void pad(TextBuffer out, long value, int width)
  {
    String digits = Long.toString(value);
    for (int i = digits.length(); i < width; i++)
    {
      out.append('0');
    }
    out.append(digits);
  }

  public final boolean isDate()
  {
    return sections[0].date;
  }

  public final boolean hasTime()
  {
    return sections[0].time;
  }

  /**
   * Hidden formats are left out of the format list.
   */
  public final boolean isHidden()
  {
    return hidden;
  }

  /**
   * The category, used as the index of the category list.
   */
  public final short getId()
  {
    return (short) (id & 0xFF);
  }

  public final short getType()
  {
    return type;
  }

  public final boolean isBuiltIn()
  {
    return builtIn;
  }

  public final void markBuiltIn()
  {
    builtIn = true;
  }

  public final int getIndex()
  {
    return getStatus();
  }

  /**
   * True once setIndex has given the index of the format that took this one's place.
   */
  public final boolean isMoved()
  {
    return isComputed();
  }

  public final void clearIndex()
  {
    setIndex(-3);
  }

  public final boolean matches(NumberFormat2 other)
  {
    return code.matches(other.code.toString());
  }

  public int compareTo(CellBase other)
  {
    return matches((NumberFormat2) other) ? 0 : 1;
  }

  public CellBase evaluate(DateTimeVariant variant)
  {
    NumberFormat2 copy = new NumberFormat2(id, hidden);
    copy.copy(this, variant);
    return copy;
  }

  public void copy(CellBase source, DateTimeVariant variant)
  {
    NumberFormat2 other = (NumberFormat2) source;
    id = other.id;
    hidden = other.hidden;
    builtIn = other.builtIn;
    type = other.type;
    code.reset();
    code.append(other.code);
    compile();
  }
}
