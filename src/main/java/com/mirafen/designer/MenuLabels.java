package com.mirafen.designer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The designer's menu captions and Ctrl shortcut keys, read from MenuLabels.properties beside this
 * class and handed out one after another: getLabel gives label.1, label.2 ... and getKeyCode the
 * letter of key.1, key.2 ... as its key code.
 */
class MenuLabels
{
	private Properties labels;
	private int nextLabel;
	private int nextKey;

	final void load()
	{
		labels = new Properties();
		try
		{
			InputStream in = MenuLabels.class.getResourceAsStream("MenuLabels.properties");
			try
			{
				labels.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Starts both sequences again from the first caption and the first key.
	 */
	final void refresh()
	{
		nextLabel = 0;
		nextKey = 0;
	}

	final String getLabel()
	{
		return labels.getProperty("label." + (++nextLabel));
	}

	/**
	 * The key code of a letter or digit is its upper-case character (VK_A is 'A').
	 */
	final int getKeyCode()
	{
		return labels.getProperty("key." + (++nextKey)).charAt(0);
	}
}
