/*
 * A grid component holding one AWT Image, which paintArea draws when asked. The image is built by
 * the Toolkit from raw bytes, from a stream decoded by StreamImageSource and waited for with a
 * MediaTracker, or from a name tried as a file path and then as a URL. The Toolkit is the
 * enclosing Applet's when the sheet's view container sits inside one, and the default toolkit
 * otherwise.
 */
package com.mirafen;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import javax.swing.JPanel;

import app.control.PluginControl;
import app.grid.SheetComponent;
import app.print.ViewHost;
import image.png.StreamImageSource;

public class ImageLoader extends ClippedGridComponent implements PluginControl 
{
	protected transient Image image;

	private transient boolean loadingLocal;

	private transient boolean loadingUrl;

    public static final long serialVersionUID = 1L;

    public ImageLoader(SheetComponent c)
    
    {
        super(c);
    }

    public final void destroy()
    {
 
    }

 
	/**
	 * g2 must be a Graphics and cellPos an ImageObserver, and the four ints reach drawImage as x,
	 * y, width and height; nothing is drawn until an image exists.
	 */
	public final void paintArea(Object g2, int x, int y, int p_out,
		int rightX, Object cellPos)
	{
		if (image != null)
		{
			((Graphics) g2).drawImage(image, x, y, p_out, rightX,
				(ImageObserver) cellPos);
		}
	}

	private Applet findApplet()
	{
		Container parent = ((ViewHost) sheet.getPeer()).container;
		while (parent != null && !(parent instanceof Applet))
			parent = parent.getParent();

		return (Applet) parent;
	}

	private Toolkit findToolkit()
	{
		Applet container = findApplet();
		if (container == null)
			return Toolkit.getDefaultToolkit();
		else
			return container.getToolkit();
	}

	public final void setData(byte[] data)
	{
		image = null;
		Toolkit toolkit = findToolkit();
		if (toolkit != null)
		{
			image = toolkit.createImage(data);
		}
	}

	/**
	 * Unlike setData, blocks until the MediaTracker finishes; an exception during the wait is
	 * printed and the image is kept as it is.
	 */
	public final void appendData(byte[] data)
	{
		image = null;
		ByteArrayInputStream ins = new ByteArrayInputStream(data);
		StreamImageSource src = new StreamImageSource(ins);

		Toolkit toolkit = findToolkit();
		if (toolkit != null)
		{
			image = toolkit.createImage(src);
			JPanel panel = new JPanel();
			MediaTracker media = new MediaTracker(panel);
			media.addImage(image, 0);
			try
			{
				media.waitForID(0);
			} 
			catch (Exception e)
			{
				System.out.println("error Exception:");
				e.printStackTrace();
			}
		
		}
	}

	// Tries the name as a file; falls back to treating it as a URL.
	public final boolean loadFile(String imgName)
	{
		Toolkit toolkit = findToolkit();
		if (toolkit == null)
		{
			return false;
		}
		// loadFile and loadURL fall back to each other. The loadingLocal and loadingUrl flags limit that
		// to one hop, so a name that fails both ways ends with image null.
		loadingLocal = true;
		image = null;
		try
		{
			// getImage is used only for names of existing regular files; otherwise image stays
			// null and the URL route is tried.
			image = new File(imgName).isFile() ? toolkit.getImage(imgName) : null;
		} catch (Exception e)
		{
			image = null;
		}
		if (image == null && !loadingUrl)
		{
			loadURL(imgName);
		}
		loadingLocal = false;
		return image != null;
	}

	// Tries the name as a URL; falls back to treating it as a file.
	public final boolean loadURL(String imgLoc)
	{
		Toolkit toolkit = findToolkit();
		if (toolkit == null)
		{
			return false;
		}
		loadingUrl = true;
		image = null;
		try
		{
			// A malformed URL throws here and leaves image null, which starts the file fallback
			// unless loadFile began this call.
			image = toolkit.getImage(new URL(imgLoc));
		} catch (Exception e)
		{
			image = null;
		}
		if (image == null && !loadingLocal)
		{
			loadFile(imgLoc);
		}
		loadingUrl = false;
		return image != null;
	}
}
