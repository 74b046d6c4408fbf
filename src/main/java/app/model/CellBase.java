package app.model;

import app.draw.FontStyle;
import com.mirafen.CellException;
import sheet.format.FormatDefaults;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;

public class CellBase 
{
	static private PrintStream logStream;
	static public final FontStyle defaultFont;
	public static final TextBuffer scratchSource;

	public static int dpiX = 96;
	public static int dpiY = 96;
	// Palette index of the name box fill; 1 is the window colour.
	public static int boxFillColor = 1;
	
	public static final Object[] growArray(Class elementType, Object[] array, int needed, int growBy) 
	{
		int currentSize = array != null ? array.length : 0;
		
		if (needed > currentSize) 
		{
			Object[] newArray = (Object[])Array.newInstance(elementType, currentSize + growBy);
			
			if (currentSize > 0) 
			{
				System.arraycopy(array, 0, newArray, 0, currentSize);
			}
			
			array = newArray;
		}
		
		return array;
	}

	public void reset() 
	{
	}

	public CellBase  evaluate(DateTimeVariant dateTime) throws CellException 
	{
		return null;
	}

	public static final boolean[] cloneBooleans(boolean[] input) 
	{
		if (input == null) 
		{
			return null;
		}
		int size = input.length;
		boolean[] output = new boolean[size];
		System.arraycopy(input, 0, output, 0, size);
		return output;
	}

	public int compareTo(CellBase other) 
	{
		return compareIn(other, null);
	}

	public int compareIn(CellBase other, DateTimeVariant dateTime) 
	{
		return compareTo(other);
	}

	public void copy(CellBase other, DateTimeVariant dateTime) throws CellException
	{
	}

	public static final void deleteFile(String path) 
	{
		File file = new File(path);
		file.delete();
	}

	public boolean isEqual(CellBase other) 
	{
		return compareTo(other) == 0;
	}

	public final boolean isEqualIn(CellBase other, DateTimeVariant dateTime) 
	{
		return compareIn(other, dateTime) == 0;
	}

	public static final boolean arraysEqual(byte[] a, byte[] b) 
	{
		if (a == null) 
		{
			return b == null;
		}
		if (b == null || a.length != b.length) 
		{
			return false;
		}
		int k = a.length;
		while (--k >= 0) 
		{
			if (a[k] != b[k])
			{
				return false;
			}
		}
		
		return true;
	}

	public static final boolean arraysEqual(boolean[] a, boolean[] b)
	{
		if (a == null) 
		{
			return b == null;
		}
		if (b == null || a.length != b.length) 
		{
			return false;
		}
		
		int k = a.length;
		do 
		{
			int prev = k;
			k = prev - 1;
			if (prev <= 0)
			{
				return true;
			}
		} while (a[k] == b[k]);
		return false;
	}

	public static FormatDefaults getConfig()
	{
		return FormatDefaults.getInstance();
	}

	public boolean isVolatile()
	{
		return false;
	}

	public static final boolean isModernJava() 
	{
		int[] versionParts = new int[2];
		int versionIndex = 0;
		String versionString = System.getProperty("java.version");
		StringBuffer digits = new StringBuffer();

		int dotIndex;
		while ((dotIndex = versionString.indexOf('.')) != -1) 
		{
			if (versionIndex >= 2) 
			{
				break;
			}
			String segment = versionString.substring(0, dotIndex);
			for (int i = 0; i < segment.length(); i++) 
			{
				if (Character.isDigit(segment.charAt(i))) 
				{
					digits.append(segment.charAt(i));
				} 
				else if (digits.length() > 0) 
				{
					break;
				}
			}
			try 
			{
				if (digits.length() > 0) 
				{
					versionParts[versionIndex] = Integer.parseInt(new String(digits));
				} 
				else 
				{
					versionParts[versionIndex] = 0;
				}
			} 
			catch (Exception e) 
			{
				versionParts[versionIndex] = 0;
			}
			digits.setLength(0);
			versionIndex++;
			versionString = versionString.substring(dotIndex + 1);
		}

		if (versionIndex < 2 && versionString.length() > 0) 
		{
			for (int i = 0; i < versionString.length(); i++) 
			{
				if (Character.isDigit(versionString.charAt(i)))
				{
					digits.append(versionString.charAt(i));
				} 
				else if (digits.length() > 0) 
				{
					break;
				}
			}
			try 
			{
				if (digits.length() > 0) 
				{
					versionParts[versionIndex] = Integer.parseInt(new String(digits));
				} 
				else
				{
					versionParts[versionIndex] = 0;
				}
			} 
			catch (Exception e) 
			{
				versionParts[versionIndex] = 0;
			}
		}

		return versionParts[0] > 1 || versionParts[1] > 1;
	}

	public static final boolean isDebugMode() 
	{
		return false;
	}

	public static final int min(int a, int b) 
	{
		return a < b ? a : b;
	}

	public static final int[] resizeInts(int[] source, int newSize) 
	{
		int[] result = new int[newSize];
		System.arraycopy(source, 0, result, 0, newSize < source.length ? newSize : source.length);
		return result;
	}

	public void invalidate() 
	{
	}

	public static final boolean matchPattern(BaseSpec pattern, BaseSpec target) 
	{
	
		int savedPatternIdx = pattern.position;
		int savedTargetIdx = target.position;
		do 
		{
			char pChar = Character.toUpperCase(pattern.next());
			char tChar = Character.toUpperCase(target.next());
			
			if (pChar == '?') 
			{
				if (tChar != '\u0000') 
				{
					continue;
				}
			} 
			else if (pChar == '*') 
			{
				if (pattern.peek() == '\u0000')
				{
					return true;
				}
				// '*' may stand for no character, so the one just read is tried again.
				target.position--;
				while (!target.atEnd()) 
				{
					if (matchPattern(pattern, target)) 
					{
						return true;
					}
					target.advance();
				}
			} 
			else if (pChar == tChar) 
			{
				if (pChar == '\u0000')
				{
					return true;
				}
				continue;
			}
			break;
		} while (true);
		
		pattern.position = savedPatternIdx;
		target.position = savedTargetIdx;
		return false;
	}

    static {
    	defaultFont = new FontStyle("SansSerif", 200, false, false);
    	scratchSource = new TextBuffer();
    }

	public static final void log(String message) 
	{
	   	String out;
		try
	    {
	    	out = message + " " + 
	    	      Thread.currentThread().getName() + " " +
	    	      System.currentTimeMillis();
	    }
	    catch (Throwable t)
	    {
	    	out = message + " e=" + t;
	    }
	    
	    if (logStream == null) 
	    {
	    	logStream = System.out;
	    }
	    logStream.println(out);
	}

}
