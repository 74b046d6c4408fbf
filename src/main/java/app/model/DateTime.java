/*
 * Converts between calendar fields and a serial day number, julianDay, whose whole part counts
 * days from 1900 and whose fraction is the time of day. normalize and updateJulian build julianDay
 * from the fields, and isValid chains them; formatInternal and its wrappers split julianDay back
 * into fields. parse matches text against formatPattern, whose field order is rewritten once at
 * class load from the locale settings, and fills the same fields. The current time is read through
 * the shared Date of a DateContext.
 */
package app.model;

import java.util.Date;

import sheet.format.FormatDefaults;

public class DateTime extends CellBase
{
	public short month;
	public short day;
	public short weekday;
	public short year;
	public short hour;
	public short hour12;
	public short minute;
	public short second;
	public short millisecond;
	public double julianDay;
	/**
	 * Index 0 is a zero pad so months index from 1; callers add February's leap day.
	 */
	private static final byte[] monthLengths = new byte[]
	{ 
		0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
	};
	/**
	 * Days before each month in a non-leap year, indexed by month minus one; the last entry closes
	 * the year and also serves as the December end in formatInternal.
	 */
	private static final short[] cumulativeDays = new short[]
	{ 
		0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365
	};
	// Entries of: length, pattern id, then field codes (0 month, 1 month name,
	// 2 day, 3 year, 4 hour, 5 minute, 6 second, 7 AM/PM, 8 date separator,
	// 9 time separator, 10 comma). The date field order is set from the locale.
	private static final byte[] formatPattern = new byte[]
	{ 
		(byte) 5, (byte) 8, (byte) 0, (byte) 8, (byte) 2, (byte) 8, 
		(byte) 3, (byte) 5, (byte) 10, (byte) 2, (byte) 8, (byte) 1, 
		(byte) 8, (byte) 3, (byte) 3, (byte) 11, (byte) 2, (byte) 8, 
		(byte) 1, (byte) 3, (byte) 12, (byte) 1, (byte) 8, (byte) 3, 
		(byte) 4, (byte) 9, (byte) 4, (byte) 9, (byte) 5, (byte) 7, 
		(byte) 6, (byte) 13, (byte) 4, (byte) 9, (byte) 5, (byte) 9, 
		(byte) 6, (byte) 7, (byte) 3, (byte) 14, (byte) 4, (byte) 9, 
		(byte) 5, (byte) 5, (byte) 15, (byte) 4, (byte) 9, (byte) 5, 
		(byte) 9, (byte) 6, (byte) 8, (byte) 16, (byte) 0, (byte) 8, 
		(byte) 2, (byte) 8, (byte) 3, (byte) 4, (byte) 9, (byte) 5, 
		(byte) 10, (byte) 16, (byte) 0, (byte) 8, (byte) 2, (byte) 8, 
		(byte) 3, (byte) 4, (byte) 9, (byte) 5, (byte) 9, (byte) 6, 
		(byte) 9, (byte) 16, (byte) 0, (byte) 8, (byte) 2, (byte) 8, 
		(byte) 3, (byte) 4, (byte) 9, (byte) 5, (byte) 7, (byte) 11, 
		(byte) 16, (byte) 0, (byte) 8, (byte) 2, (byte) 8, (byte) 3, 
		(byte) 4, (byte) 9, (byte) 5, (byte) 9, (byte) 6, (byte) 7, 
		(byte) 4, (byte) 17, (byte) 1, (byte) 2, (byte) 10, (byte) 3, 
		(byte) 3, (byte) 18, (byte) 0, (byte) 8, (byte) 2, (byte) 3, 
		(byte) 19, (byte) 0, (byte) 8, (byte) 3, (byte) 2, (byte) 9, 
		(byte) 4, (byte) 7
	};
	/**
	 * Rewrites formatPattern in place once, before any parse, so its entries follow the locale.
	 * dateOrder picks the numeric field order (default month, day, year; 1 gives day, month, year;
	 * 2 gives year, month, day), and localeStyle picks where a month name sits among the day and
	 * year.
	 */
	static
	{
		FormatDefaults locale = FormatDefaults.getInstance();
		int firstField;
		int pairFirst;
		int secondField;
		int pairSecond;
		int thirdField;
		switch (locale.dateOrder)
		{
			case 1:
				pairFirst = 2;
				firstField = 2;
				pairSecond = 0;
				secondField = 0;
				thirdField = 3;
				break;
			case 2:
				firstField = 3;
				pairFirst = 0;
				secondField = 0;
				pairSecond = 2;
				thirdField = 2;
				break;
			default:
				pairFirst = 0;
				firstField = 0;
				pairSecond = 2;
				secondField = 2;
				thirdField = 3;
				break;
		}
		byte[] textLayout;
		byte[] leadingPair;
		byte[] trailingPair;
		switch (locale.localeStyle)
		{
			case 1:
			case 3:
				textLayout = new byte[] { 2, 8, 1, 3, 8 };
				leadingPair = new byte[] { 2, 8, 1 };
				trailingPair = new byte[] { 1, 3, 8 };
				break;
			case 2:
			case 4:
				textLayout = new byte[] { 3, 8, 1, 2, 8 };
				leadingPair = new byte[] { 3, 8, 1 };
				trailingPair = new byte[] { 1, 2, 8 };
				break;
			default:
				textLayout = new byte[] { 2, 8, 1, 8, 3 };
				leadingPair = new byte[] { 2, 8, 1 };
				trailingPair = new byte[] { 1, 8, 3 };
				break;
		}
		int length = formatPattern.length;
		byte entryLength;
		// pos skips the length and id bytes before entryLength is added, so the length counts only
		// field codes.
		for ( int pos = 0; pos < length; pos += entryLength)
		{
			entryLength = formatPattern[pos++];
			switch (formatPattern[pos++])
			{
				case 8:
				case 16:
					// The three fields at every second slot get the locale's order.
					formatPattern[pos] = (byte) firstField;
					formatPattern[pos + 2] = (byte) secondField;
					formatPattern[pos + 4] = (byte) thirdField;
				break;
				case 10:
				{
					// The month code is read before the loop overwrites its slot; the layouts use
					// 1 as the placeholder for it.
					byte monthCode = formatPattern[pos + 2];
					for ( int i = 0; i < 5; i++)
					{
						formatPattern[pos + i] = textLayout[i] != 1 ? textLayout[i] : monthCode;
					}
				}
				break;
				case 11:
				{
					byte monthCode = formatPattern[pos + 2];
					for ( int i = 0; i < 3; i++)
					{
						formatPattern[pos + i] = leadingPair[i] != 1 ? leadingPair[i] : monthCode;
					}
				}
				break;
				case 12:
				{
					byte monthCode = formatPattern[pos];
					for ( int i = 0; i < 3; i++)
					{
						formatPattern[pos + i] = trailingPair[i] != 1 ? trailingPair[i] : monthCode;
					}
				}
				break;
				case 18:
					formatPattern[pos] = (byte) pairFirst;
					formatPattern[pos + 2] = (byte) pairSecond;
				break;
				default:
			}
		}
	}

	public DateTime()
	{
	}

	public DateTime(double julianDay)
	{
		this.julianDay = julianDay;
	}

	/**
	 * All-zero month, day and year mean a time-only value: normalize is skipped and updateJulian
	 * stores just the day fraction.
	 */
	public final boolean isValid()
	{
		boolean defaultValue = month == 0 && day == 0 && year == 0;
		return (defaultValue || normalize()) && updateJulian(defaultValue);
	}

	// Serial day number counted from 1900, with 1900 treated as a leap year.
	public final boolean normalize()
	{
		// Years 0 to 99 become 1900 to 1999 here; months outside 1 to 12 roll into neighbouring
		// years, for example month 14 of 2000 becomes month 2 of 2001.
		if ((year = (short) (year >= 0 && year <= 99 ? year + 1900 : year)) < 1900)
		{
			return false;
		}
		if (year > 9999)
		{
			return false;
		}
		while (month > 12)
		{
			if ((year = (short) (year + 1)) > 9999)
			{
				return false;
			}
			month = (short) (month - 12);
		}
		while (month < 1)
		{
			if ((year = (short) (year - 1)) < 1900)
			{
				return false;
			}
			month = (short) (month + 12);
		}
		// The century term drops the leap days of 2100, 2200 and 2300 but not 2400. For 1 March
		// 2000: 365*100 + 103/4 = 36525, no century term, plus 59 for January and February, plus 1
		// leap day, plus day 1 gives 36586; 1 January 1900 gives 1.
		julianDay = 365 * (year - 1900) + (int) ((year - 1897) / 4)
				- (year > 2001 ? ((year - 2001) / 100 - (year - 2001) / 400)
						: 0) + cumulativeDays[month - 1]
				+ ((year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900) && month > 2 ? 1
				: 0) + day;
		return isWithinRange();
	}

	public final void setToNow(DateContext context)
	{
		fillFromDate(context);
	}

	public final void fillFromDate(DateContext context)
	{
		Date date;
		long time;
		date = context.date;
		// The fields come from the deprecated Date getters, so they follow the default time zone;
		// millisecond is taken from the raw epoch time.
		date.setTime(time = System.currentTimeMillis());
		month = (short) (date.getMonth() + 1);
		day = (short) date.getDate();
		year = (short) (date.getYear() + 1900);
		hour = (short) date.getHours();
		// hour12 maps 0 to 12 and 13 to 23 onto 1 to 11.
		hour12 = (short) (hour != 0 ? hour <= 12 ? hour : hour - 12 : 12);
		minute = (short) date.getMinutes();
		second = (short) date.getSeconds();
		millisecond = (short) (time % 1000L);
	}

	// Days of the year before the start of the current month.
	public final int dayOfYear()
	{
		int days = 0;
		// For March this adds entries 0 to 2, 0 + 31 + 28 = 59, then one more in a leap year.
		for ( int m = 0; m < month; m++)
		{
			days += monthLengths[m];
		}
		return month > 2 && (year & 3) == 0
				&& (year % 100 != 0 || year % 400 == 0 || year == 1900) ? days + 1
				: days;
	}

	public static final short daysInMonth(int month, int year)
	{
		// month must be 1 to 12; only February in a leap year, with 1900 counted as leap, returns
		// 29.
		return month != 2 || (year & 3) != 0
				|| (year % 100 == 0 && year % 400 != 0 && year != 1900) ? monthLengths[month]
				: 29;
	}

	public final void refreshFromDate(DateContext context)
	{
		fillFromDate(context);
	}

	public final int totalHours()
	{
		// Combines the whole days of julianDay with the hour field, so the fields must already
		// match julianDay; the fraction itself is not used.
		return (int) julianDay * 24 + hour;
	}

	public final int totalMinutes()
	{
		return totalHours() * 60 + minute;
	}

	public final double totalSeconds()
	{
		return totalMinutes() * 60.0 + second;
	}

	public final boolean isWithinRange()
	{
		// The upper bound is the same limit that updateJulian enforces.
		return julianDay >= 0.0 && julianDay < 2958466.0;
	}

	public final boolean isJulianInRange()
	{
		return julianDay >= 0.0 && julianDay < 2958466.0;
	}

	// Splits julianDay into date and/or time fields; scale is the number of
	// fractional second digits kept in millisecond.
	private boolean formatInternal(boolean date, boolean time, int scale)
	{
		if ( (date && !isWithinRange()) || (time && !isJulianInRange()))
		{
			return false;
		}
		int jdn;
		int divisor = 1000;
		int ticks;
		// divisor is milliseconds per kept unit: scale 0 keeps no fraction, 1 tenths, 2
		// hundredths, 3 milliseconds.
		switch (scale)
		{
			case 1:
				divisor = 100;
				break;
			case 2:
				divisor = 10;
				break;
			case 3:
				divisor = 1;
				break;
			default:
				break;
		}
		jdn = (int) julianDay;
		// Time of day in milliseconds, rounded to nearest; a fraction of 0.5 gives 43200000.
		int seconds = (int) ((julianDay - jdn) * 24.0 * 60.0 * 60.0 * 1000.0 + 0.5);
		ticks = seconds % 1000;
		seconds -= ticks;
		// scale now holds the rounded fraction in kept units and divisor the units per second; a
		// carry moves a whole second, for example scale 1 with 960 ms gives 10 tenths, so one
		// second is added and 0 kept.
		scale = (ticks + divisor / 2) / divisor;
		if (scale >= (divisor = 1000 / divisor))
		{
			seconds += 1000;
			scale -= divisor;
		}
		// Rounding up to midnight rolls into the next day.
		if (seconds >= 86400000)
		{
			jdn += 1;
			seconds -= 86400000;
		}
		if (date)
		{
			// Day 1 gets weekday 1 and later days cycle through 1 to 7; day 0 gives 7.
			if ((weekday = (short) ((jdn - 1) % 7 + 1)) <= 0)
			{
				weekday = (short) (7 - weekday);
			}
			// value is the century number, 19 for days up to 36525 and from 20 on counted in
			// 146097-day blocks; the lines below remove earlier centuries and then years, counting
			// 1461 days per four years.
			int value = jdn <= 36525 ? 19 : 20 + 4
					* (jdn - 36526) / 146097;
			if (value > 19)
			{
				jdn -= 36525 + 36524 * (value - 20) + (value - 17) / 4;
			}
			int yearOfCentury = (jdn - (value % 4 == 0 || value == 19 ? 1 : 0)) * 4 / 1461;
			year = (short) (100 * value + yearOfCentury);
			if (yearOfCentury > 0)
			{
				jdn -= 365
						+ (value % 4 == 0 || value == 19 ? 1 : 0) + (yearOfCentury - 1)
								* 365 + (yearOfCentury - 1) / 4;
			}
			month = 1;
			int temp = 0;
			short leapYear = (short) ( (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900) ? 1 : 0);
			// Scans month ends, adding a leap day from February on, until jdn fits; 1 March 2000
			// leaves jdn 61, past 31 and 60, so day is 61 - 60 = 1.
			while (true)
			{
				value = cumulativeDays[month];
				if (month >= 2 && leapYear == 1)
				{
					value += 1;
				}
				if (jdn <= value)
				{
					this.day = (short) (jdn - temp);
					break;
				}
				month++;
				temp = value;
			}
		}
		if (time)
		{
			// millisecond holds the rounded fraction in the units chosen by scale, which are
			// milliseconds only for scale 3.
			millisecond = (short) scale;
			hour = (short) (seconds / 3600000);
			hour12 = (short) (hour != 0 ? hour <= 12 ? hour : hour - 12 : 12);
			minute = (short) (seconds / 60000 % 60);
			second = (short) (seconds / 1000 % 60);
		}
		return true;
	}

	public final boolean setJulianAndFormat(double julianDay, int scale)
	{
		this.julianDay = julianDay;
		return formatDate(scale);
	}

	public final boolean formatDate(int scale)
	{
		return formatInternal(true, false, scale);
	}

	public final boolean setJulianAndFormatDateTime(double julianDay, int scale)
	{
		this.julianDay = julianDay;
		return formatDateTime(scale);
	}

	public final boolean formatDateTime(int scale)
	{
		return formatInternal(true, true, scale);
	}

	public final boolean setJulianAndFormatTime(double julianDay, int scale)
	{
		this.julianDay = julianDay;
		return formatTime(scale);
	}

	public final boolean formatTime(int scale)
	{
		return formatInternal(false, true, scale);
	}

	public final void setDate(int month, int day, int year)
	{
		this.month = (short) month;
		this.day = (short) day;
		this.year = (short) year;
	}

	/**
	 * Tries each formatPattern entry in turn from the same start position and returns true for the
	 * first that consumes all the input; if none does, the position is restored and false
	 * returned. Fields are reset per entry, with year at -1 so an entry without a year takes the
	 * current one.
	 */
	public final boolean parse(DateContext context, BaseSpec s, short[] out)
	{
		int spos = s.position;
		int count = 0;
		nextPattern :
		while (count < formatPattern.length)
		{
			int matchpos = count + 2;
			short patternId = (short) formatPattern[count + 1];
			int endpos = count = matchpos + formatPattern[count];
			s.position = spos;
			day = 1;
			month = 1;
			year = -1;
			millisecond = 0;
			hour = hour12 = minute = second = 0;
			boolean dateSeen = false;
			nextField :
			while (true)
			{
				s.skipSpaces();
				char c = s.peek();
				// End of the entry: the remaining text must be empty, seen as a 0 char, and the
				// day must fit the month, allowing 29 February only in a leap year.
				if (matchpos == endpos)
				{
					if (c != 0)
					{
						continue nextPattern;
					}
					if (day > monthLengths[month]
							&& (day != 29
									|| (year & 3) != 0 || (year % 100 == 0
									&& year % 400 != 0 && year != 1900)))
					{
						continue nextPattern;
					}
					// No date field was in the entry, so month, day and year are zeroed, which
					// isValid reads as time-only.
					if (!dateSeen)
					{
						year = day = month = 0;
					}
					if (out != null)
					{
						out[0] = patternId;
					}
					if (year == -1)
					{
						Date date = context.date;
						date.setTime(System.currentTimeMillis());
						year = (short) (date.getYear() + 1900);
					}
					return true;
				}
				switch (formatPattern[matchpos++])
				{
					case 0:
						dateSeen = true;
						if (!s.parseNumber())
						{
							continue nextPattern;
						}
						if ((month = s.number) < 1 || month > 12)
						{
							continue nextPattern;
						}
					break;
					case 1:
					{
						dateSeen = true;
						if (!Character.isLetter(c))
						{
							continue nextPattern;
						}
						FormatDefaults locale = FormatDefaults.getInstance();
						// Accepts a case-insensitive prefix of the full month name at least as
						// long as its abbreviation; if no month matches, the entry fails.
						for ( month = 1; month <= 12; ++month)
						{
							String fullname = locale.getMonthName(month);
							int namelen = locale.getMonthAbbreviation(month).length();
							int baselen = fullname.length();
							int pos = s.position;
							for ( int len = 0;; ++pos, ++len)
							{
								c = s.charAt(pos);
								if (!Character.isLetter(c))
								{
									if (len >= namelen)
									{
										s.position = pos;
										continue nextField;
									}
									break;
								}
								if (len >= baselen
										|| Character.toUpperCase(c) != Character.toUpperCase(fullname.charAt(len)))
								{
									break;
								}
							}
						}
						continue nextPattern;
					}
					case 2:
						dateSeen = true;
						if (!s.parseNumber())
						{
							continue nextPattern;
						}
						if ((day = s.number) < 1 || day > 31)
						{
							continue nextPattern;
						}
					break;
					case 3:
						dateSeen = true;
						if ( !s.parseNumber() || (year = s.number) < 0)
						{
							continue nextPattern;
						}
						// Two-digit years pivot at 30: 30 to 99 become 1930 to 1999 and 0 to 29
						// become 2000 to 2029; longer years must be 1900 to 9999.
						if (year <= 99)
						{
							if (year >= 30)
							{
								year += 1900;
							}
							else
							{
								if (year < 0)
								{
									continue nextPattern;
								}
								year += 2000;
							}
						}
						else if ( year < 1900 || year > 9999)
						{
							continue nextPattern;
						}
					break;
					case 4:
						if ( !s.parseNumber() || (hour = s.number) < 0 || hour > 23)
						{
							continue nextPattern;
						}
						hour12 = (short) (hour != 0 ? hour <= 12 ? hour : hour - 12 : 12);
					break;
					case 5:
						if ( !s.parseNumber() || (minute = s.number) < 0 || minute > 59)
						{
							continue nextPattern;
						}
					break;
					case 6:
						if ( !s.parseNumber() || (second = s.number) < 0 || second > 59)
						{
							continue nextPattern;
						}
						if (!s.skipIf(FormatDefaults.getInstance().decimalSeparator))
						{
							break;
						}
						int fracStart = s.position;
						// The 999 limit is checked before scaling; for example .5 reads 5 over one
						// digit and becomes 500, and .25 becomes 250.
						if ( !s.parseNumber() || (millisecond = s.number) < 0 || s.number > 999)
						{
							continue nextPattern;
						}
						// Scale one or two fractional digits up to milliseconds.
						for ( int digits = s.position - fracStart; digits > 0 && digits < 3; digits++)
						{
							millisecond *= 10;
						}
					break;
					case 7:
						if ((c = Character.toUpperCase(c)) != 'A' && c != 'P')
						{
							continue nextPattern;
						}
						s.position += 1;
						if (Character.toUpperCase(s.peek()) == 'M')
						{
							s.position += 1;
						}
						// The marker needs an hour of 1 to 12 already read; 12 AM becomes 0 and 1
						// PM to 11 PM gain 12.
						if (hour < 1 || hour > 12)
						{
							continue nextPattern;
						}
						hour12 = (short) hour;
						if (c == 'A')
						{
							if (hour == 12)
							{
								hour = 0;
							}
						}
						else if (hour < 12)
						{
							hour += 12;
						}
					break;
					case 8:
						// The separator may be missing at the end of the input.
						if ((c != '-' && c != '/' && c != FormatDefaults.getInstance().dateSeparator)
								&& (c != 0 || matchpos != endpos))
						{
							continue nextPattern;
						}
						s.position += 1;
					break;
					case 9:
						if ( (c != ':' && c != FormatDefaults.getInstance().timeSeparator))
						{
							continue nextPattern;
						}
						s.position += 1;
					break;
					case 10:
						if (c != ',')
						{
							continue nextPattern;
						}
						s.position += 1;
					break;
					default:
						continue nextPattern;
				}
			}
		}
		s.position = spos;
		return false;
	}

	public final boolean updateJulian(boolean timeOnly)
	{
		if (hour >= 0 && minute >= 0 && second >= 0 && millisecond >= 0)
		{
			// Fraction of a day from the time fields, for example 12:00:00.000 gives 43200000 /
			// 86400000 = 0.5; with timeOnly this replaces julianDay, otherwise it is added to it,
			// and an out-of-range result leaves julianDay unchanged.
			double value = (((hour * 60.0 + minute) * 60.0 + second) * 1000.0 + millisecond) / 8.64E07;
			if (!timeOnly)
			{
				value += julianDay;
			}
			if (!(value < 0.0) && !(value >= 2958466.0))
			{
				julianDay = value;
				return true;
			}
			return false;
		}
		return false;
	}
}
