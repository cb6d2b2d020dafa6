/*
 * Reads applet parameters as strings, booleans, integers and screen positions, falling back to the
 * caller's default when a parameter is absent. Screen values accept keywords, plain numbers or
 * percentages. getScreenRectangle resolves the frame's size and position against each other
 * through getScreenParam.
 */
package dorlatro.utilities;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Rectangle;

public class AppletParameters
{
	/**
	 * Resolves a position or size along one axis, where width is the span already known on that
	 * axis or -1 if not yet known; for example "Indent" with width 400 on a 1024 screen gives 1024
	 * - 500 = 524.
	 */
	public static int getScreenParam(Applet applet, String param, int defaultValue, int width, int screenWidth)
	{
		int ret = defaultValue;
		String val = applet.getParameter(param);
		
		if (val != null)
		{
			if (val.equals("Remainder"))
			{
				// With no known width, "Remainder" returns -1 so the caller can resolve it again
				// once the position is known.
				if (width == -1)
					ret = width;
				else
					ret = screenWidth - width;
			}
			else if (val.equals("Indent"))
				ret = screenWidth - ((width * 5) / 4);
			else if (val.equals("Left") || val.equals("Top"))
				ret = 0;
			else if (val.equals("Right") || val.equals("Bottom"))
				ret = screenWidth - width;
			else
			{
				int index = val.indexOf('%');
		
				// A value such as "50%" on an 800-pixel screen gives 400; text that is not a
				// number throws NumberFormatException.
				if (index == -1)
					ret = new Integer(val).intValue();
				else
					ret = (new Integer(val.substring(0,index))).intValue() * screenWidth / 100;
				// Negative values count back from the far edge: "-100" on 800 gives 700.
				if (ret < 0)
					ret = ret + screenWidth;
			}
		}
		return ret;
	}
	
	public static String getString(Applet applet, String param, String defaultVal)
	{
		String value = defaultVal; 
		String test = applet.getParameter(param);
		
		if (test != null)
			value = test;
		return value;
	}
	
	public static boolean getBoolean(Applet applet, String param, String defaultVal)
	{
		return getBoolean(applet, param, new Boolean(defaultVal).booleanValue());
	}
	
	public static boolean getBoolean(Applet applet, String param, boolean defaultVal)
	{
		boolean value = defaultVal; 
		String test = applet.getParameter(param);
		
		if (test != null)
		{
			test = test.toLowerCase();
			
			if (test.equals("false"))
				value = false;
			else
				value = true;
		}
		return value;
	}
	
	public static int getInteger(Applet applet, String param, String defaultVal)
	{
		return getInteger(applet, param, new Integer(defaultVal).intValue());
	}
	
	public static int getInteger(Applet applet, String param, int defaultVal)
	{
		int value = defaultVal; 
		String test = applet.getParameter(param);
		
		if (test != null)
			value = new Integer(test.trim());
		return value;
	}
	
	public static Rectangle getScreenRectangle(Applet applet, int defaultX, int defaultY, int defaultW, int defaultH)
	{
		Dimension screenSize = (applet.getToolkit()).getScreenSize();
    
		// Sizes are read first with no known width, so a "Remainder" size stays -1 here.
		int w = getScreenParam(applet, "FrameW", defaultW, -1, screenSize.width);
		int h = getScreenParam(applet, "FrameH", defaultH, -1, screenSize.height);
		int x = getScreenParam(applet, "FrameX", defaultX, w, screenSize.width);
		int y = getScreenParam(applet, "FrameY", defaultY, h, screenSize.height);

		// A deferred size is read again against the resolved position: FrameX=100 and
		// FrameW=Remainder on a 1024 screen gives w = 924.
		if (w == -1)
			w = getScreenParam(applet, "FrameW", w, x, screenSize.width);
		if (h == -1)
			h = getScreenParam(applet, "FrameH", h, y, screenSize.height);
		return new Rectangle(x,y,w,h);
	}
}
