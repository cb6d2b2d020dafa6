/*
 * Static helpers for an AWT client, in four groups. Container housekeeping hides components and
 * removes them, then later re-shows them, and validates containers or their enclosing Frame. Text
 * layout picks a font size and a justified rectangle for a string. Input helpers read a local path
 * or an "http:" URL into a String, bytes or a buffered stream, and copy a URL to a file with
 * optional proxy credentials. Failures in the I/O and property helpers go to the one-argument
 * exceptionHandler, so callers get null or 0 rather than an exception.
 */
package dorlatro.utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import dorlatro.PrivilegeManager;

public class Utilities {
	
	/**
	 * Returns message prepended with string
 	 * @param text String to print
 	 * @param prefix String placed before the text
	 *
	 * @see		Utilities#print(String)
	 */
	public static String println(String text, String prefix) {
		// Builds the line without writing it anywhere, so the caller decides where the text goes.
		return(prefix+text+"\n");
	}
	/**
	 * Prints message with newline (currently produces no output)
 	 * @param text String to print
	 */
	public static void println(String text) {
	}
	/**
	 * L&F hint 
	 * @param component Component to be validated
	 */
	public static void validateTopContainer(Component component) {
		// The Frame is found by walking up the parent chain, which includes the component itself
		// if it is a Frame.
		Container topContainer = getParentFrame(component);
		Component component2 = component.getParent();

		// Validation goes to the widest target available: the enclosing Frame first, then the
		// direct parent, and only the component itself when it has neither.
		if (topContainer != null) 		topContainer.validate();
		else if (component2 != null) 	component2.validate();
		else 							component.validate();
	}
	/**
	 * Removes all components from specified container
 	 * @param container Container to process
	 * @return Array of removed components
	 */
	public static Component[] removeAll(Container container) {
		// The returned array pairs with restoreAll, which only sets the components visible again
		// and does not add them back to any container.
		Component components[] = container.getComponents();
		if (components != null)
			for (int i = 0; i < components.length; i++)
				components[i].setVisible(false);
		// Components are hidden before removal, so they are already invisible if a caller re-adds
		// them before calling restoreAll.
		container.removeAll();
		return components;
	}
	/**
	 * dump the buffer (byte array) to a string (currently disabled)
 	 * @param buff byte array
	 * @param startIndex offset into array
	 * @param dumpLen number of bytes
	 * @param header label
	 * @param all show byte count
 	 * @param ascii also show ascii
	 * @return always null
	 */
	public static String dumpBuffer(byte[] buff, int startIndex, int dumpLen, String header, boolean all, boolean ascii) {
		return null;
	}
	/**
	 * dump the buffer (byte array) to the screen
 	 * @param buff byte array
	 * @param header label
	 */
	public static void DumpBuffer(byte[] buff, String header) {
		// This forwards a dump length of 0, no TextArea, and both label and ascii set to true.
		DumpBuffer(null, buff, 0, 0, header, null, true, true);
	}
	/**
	 * dump the buffer (byte array) to the screen
 	 * @param buff byte array
	 * @param dumpLen number of bytes
	 * @param message label
	 * @param textArea for output or null
	 * @param ascii also show ascii
	 * @see		#DumpBuffer(String, byte[], int, int, String, TextArea, boolean, boolean)
	 */

	public static void DumpBuffer(byte[] buff, int dumpLen, String message, TextArea textArea, boolean ascii) {
		// The offset defaults to 0 and the label flag to true; the id is left null.
		DumpBuffer(null, buff, 0, dumpLen, message, textArea, true, ascii);
	}
	/**
	 * dump the buffer (byte array) to the screen
 	 * @param buff byte array
	 * @param startIndex offset into array
	 * @param dumpLen number of bytes
	 * @param message label
	 * @param textArea for output or null
	 * @param ascii also show ascii
	 * @see		#DumpBuffer(String, byte[], int, int, String, TextArea, boolean, boolean)
	 */
	public static void DumpBuffer(byte[] buff, int startIndex, int dumpLen, String message, TextArea textArea, boolean ascii) {
		// Same as the overload above, but the caller chooses the start offset.
		DumpBuffer(null, buff, startIndex, dumpLen, message, textArea, true, ascii);
	}
	/**
	 * dump the buffer (byte array) to the screen (currently produces no output)
	 * @param id id to prepend output string
 	 * @param buff byte array
	 * @param startIndex offset into array
	 * @param dumpLen number of bytes
	 * @param message label
	 * @param textArea for output or null
	 * @param label also label
	 * @param ascii also show ascii
	 */
	public static void DumpBuffer(String id, byte[] buff, int startIndex, int dumpLen, String message, TextArea textArea, boolean label, boolean ascii) {
		byte[] data = buff;
	}

	/**
	 * set a system property
	 * @param property name of property
	 * @param value new value of property
	 * @return old value of previous property (may be null)
	 * @see	PrivilegeManager
	 */
	public static String setProperty(String property, String value) {
		// old stays null when the property was not set before, or when the removal itself throws.
		String old = null;
		try {
			// Only when PrivilegeManager reports that the code runs in that browser is the named
			// privilege requested before the system properties are touched.
			if (PrivilegeManager.netscapeBrowser())
				netscape.security.PrivilegeManager.enablePrivilege("30Capabilities");
			Properties properties = System.getProperties();
			// remove returns the previous value, which is cast to String; a non-String value
			// throws, and the handler below catches it.
			old = (String)properties.remove(property);
			properties.put(property, value);
			System.setProperties(properties);
		}
		catch(Exception e) {
			// Whatever reached old before the failure is still returned.
			exceptionHandler(e);
		}
		return old;
	}
	/**
	 * get the largest font possible within clip rectangle using passed-in text
	 * @param g Graphics instance
	 * @param text Text to be displayed in font
	 * @param clip clipping Region
	 * @param setIt set the font if true
	 */
	public static Font getLargestFont(Graphics g, String text, Rectangle clip, boolean setIt) {
		// Both the height and the string width must fit the clip; either one can end a search.
		int maxHeight = clip.height;
		Font originalFont = g.getFont();
		// The search starts two points above the current size and grows by 3; the loop after it
		// then steps down by 1. For a 12pt font it tries 14, 17 and 20, and if 20 is too big it
		// checks 19, 18 and so on until one fits.
		int fontSize = originalFont.getSize() + 2;
		String fontName = originalFont.getName();
		int fontAttributes = originalFont.getStyle();
		Font font = originalFont;

		// fontSize is always positive here, so the first loop runs at least once.
		while (fontSize > 0) {
			font = new Font(fontName, fontAttributes, fontSize);
			FontMetrics metrics = g.getFontMetrics(font);
			if (metrics.getHeight() > maxHeight || metrics.stringWidth(text) > clip.width)
				break;
			fontSize += 3;
		}
		// climb down
		fontSize--;
		// If no size down to 1 fits, the loop stops at 0 and the font of size 1 is returned
		// anyway.
		while (fontSize > 0) {
			font = new Font(fontName, fontAttributes, fontSize);
			FontMetrics metrics = g.getFontMetrics(font);
			if (metrics.getHeight() <= maxHeight && metrics.stringWidth(text) <= clip.width)
				break;
			fontSize--;
		}

		// The Graphics font changes only when setIt is true; otherwise the caller just gets the
		// computed Font back.
		if (setIt) g.setFont(font);
		return(font);
	}
	/**
	 * make all passed-in components visible again
 	 * @param components Components to be made visible
	 */
	public static void restoreAll(Component components[]) {
		// A null array is accepted, so the result of removeAll can be passed straight in.
		if (components == null) return;
		for (int i = 0; i < components.length; i++)
			components[i].setVisible(true);
	}
	/**
	 * @see		#readUrl(String, boolean)
	 */
	public static String readUrl(String url) {
		// With getBinary false the result is a String, or null on failure, so the cast cannot
		// fail.
		return ((String)readUrl(url, false));
	}
	/**
	 * read from URL or disk
	 * @param url url or file name
	 * @param getBinary return a byte array instead of a String
	 * @return the response (String or byte[]) or null
	 */
	public static Object readUrl(String url, boolean getBinary) {
		Object urlString = null;
        try {
			InputStream inputStream = null;
			BufferedInputStream stream = null;
            // Only an "http:" prefix counts as a URL; any other string, including other schemes,
            // is opened as a local file.
            boolean http = needUrl(url);

			if (!http)
				inputStream = new FileInputStream(url);
			else {
				URL testUrl = new URL(url);
				// The connection is opened and discarded; openStream below opens the stream it
				// actually reads from.
				testUrl.openConnection();
				inputStream = testUrl.openStream();
			}
            stream = new BufferedInputStream(inputStream, 4096);
			OutputStream o = new ByteArrayOutputStream();
			int totalRead = 0;
			byte[] buff = new byte[4096];

			// A full chunk is read while more than one byte is reported available; otherwise
			// single bytes are read until -1 marks the end of the stream.
			for (;;) {
				int bytesRead = 0;
				if (stream.available() > 1) {
					bytesRead = stream.read(buff);
					o.write(buff, 0, bytesRead);
				} else {
					int i = stream.read();
					if (i == -1) break;
					bytesRead = 1;
					o.write(i);
					
				}
				totalRead += bytesRead;
			}
			inputStream.close();
			// getBinary picks the raw bytes; otherwise toString decodes them with the platform
			// default charset.
			if (getBinary) 		urlString = ((ByteArrayOutputStream)o).toByteArray();
			else 				urlString = o.toString();
			o.close();
		} catch(Exception e) {
			exceptionHandler(e);
		}
		return(urlString);
	}
	/**
	 * validate the container and repaint its showing children if requested
	 * 
	 * @param container container to be validated
	 * @param validateChildren also repaint children
	 */
	public static void validate(Container container, boolean validateChildren) {
		container.validate();
		if (validateChildren) {
			Component[] components = container.getComponents();
			for (int i = 0; i < components.length; i++) {
				// Only components that are currently showing are repainted, so hidden children
				// cost nothing.
				if (components[i].isShowing()) components[i].repaint();
			}
		}
	}
	/**
	 * local exception Handler (currently ignores the exception)
	 * @param e Exception to be handled
	 */
	public static void exceptionHandler(Exception e) {
	}
	/**
	 * local exception Handler (just write stack trace for now)
	 * @param e Exception to be handled
	 * @param msgIn prepended to the returned log line
	 * @see		Throwable#printStackTrace()
	 */
	public static String exceptionHandler(Exception e, String msgIn) {
		// Reports on standard output and the error stream, and returns the same text prefixed by
		// msgIn for the caller to log.
		System.out.println("caught:"+e);
		e.printStackTrace();
		return(msgIn+"caught:"+e+"\n");
	}
	/**
	 * copy from the source url to the destination file
	 * @param urlIn source url
	 * @param fileOut target file
	 * @param verbose display message in log
	 * @return int number of bytes copied
	 */
	public static int copyURL(String urlIn, String fileOut, boolean verbose) {
		// This calls the full overload with no proxy credentials, so no Proxy-Authorization header
		// is sent.
		return(copyURL(urlIn, fileOut, null, null, verbose));
	}
	/**
	 * Justify the text to fit in rectangle
	 * @param g graphics instance
	 * @param alignment "Right", "Left" or "Center"
	 * @param text text to be displayed
	 * @param r Rectangle in which to justify text
	 */
	public static Rectangle getJustification(Graphics g, String alignment, String text, Rectangle r) {
		// dest is a copy of r, so the caller's rectangle is never modified.
		Rectangle dest = new Rectangle(r.x, r.y, r.width, r.height);
		int width = g.getFontMetrics().stringWidth(text);
		// Text as wide as r or wider, or an alignment other than the three names, leaves dest
		// equal to r. When the text is narrower, alignment must be non-null. Example: r.width 100,
		// text 60 gives diff 40: "Center" moves x by 20 and makes the width 80, "Right" moves x by
		// 40 and makes the width 60, "Left" keeps x and makes the width 60.
		if (width < r.width) {
			int diff = r.width - width;
			if (alignment.equals("Center")) {
				dest.x += diff/2;
				dest.width -= (diff/2);
			}
			else if (alignment.equals("Right")) {
				dest.x += diff;
				dest.width -= diff;
			}
			else if (alignment.equals("Left")) {
				dest.width -= diff;
			}
		}
		return(dest);
	}
	/**
	 * return parent frame of passed-in component or null
	 * @param component Component instance
	 * @return Frame parent frame
	 */
	public static Frame getParentFrame(Component component) {
		while (component != null) {
			if (component instanceof Frame) return((Frame)component);
			component = component.getParent();
		}
		return(null);
	}
	/**
	 * copy from the source url to the destination file, optionally with proxy credentials
	 * @param urlIn source url
	 * @param fileOut target file
	 * @param username proxy user name or null
	 * @param password proxy password or null
	 * @param verbose display message in log
	 * @return int number of bytes copied
	 */
	public static int copyURL(String urlIn, String fileOut, String username, String password, boolean verbose) {
		BufferedInputStream stream = null;
		FileOutputStream outputStream = null;
		InputStream  inputStream = null;
		URLConnection urlConnection = null;
		int totalRead = 0;
		try {
			// File and connect privileges are requested only under that browser, before the URL is
			// opened or the file is created.
			if (PrivilegeManager.netscapeBrowser()) {
	    		netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    		netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
			}
			URL url = new URL(urlIn);
			urlConnection = url.openConnection();
			// The header is added only when both values are non-null; it carries "Basic " plus the
			// Base64 of "username:password".
			if (username != null && password != null) {
				String userPass = username+":"+password; 
				urlConnection.setRequestProperty("Proxy-Authorization", "Basic "+BufferConversion.stringToBase64(userPass));
			}

            inputStream = urlConnection.getInputStream();
            stream = new BufferedInputStream(inputStream, 4096);
			outputStream = new FileOutputStream(new File(fileOut));
			
			// Same chunk-or-byte loop as readUrl, but each piece is written straight to the file.
			for (;;) {
				int bytesRead = 0;
				byte[] buff = new byte[4096];
				if (stream.available() > 1) {
					bytesRead = stream.read(buff);
					outputStream.write(buff, 0, bytesRead);
				} else {
					int i = stream.read();
					if (i == -1) break;
					bytesRead = 1;
					outputStream.write(i);
					
				}
				totalRead += bytesRead;
			}
			inputStream.close();
			outputStream.close();
			if (verbose) println(totalRead+" byte(s) copied");
		} catch(Exception e) {
			exceptionHandler(e);
			// Any failure returns 0, even if some bytes were already written to fileOut.
			totalRead = 0;
		}
		return(totalRead);
	}
	/**
	 * output a string (currently produces no output)
	 * @param s String to be printed
	 */
	public static void print(String s) {
	}
    /**
     * check URL
     * @param urlIn URL to check
     * @return true if the string is an http url
     */
	public static boolean needUrl(String urlIn) {
		if (urlIn == null) return(false);
 		// The match ignores case, so "HTTP:" also counts as a URL.
 		return(urlIn.toLowerCase().startsWith("http:"));
	}
    /**
     * open URL
     * @param urlIn URL to be opened
     * @return InputStream for url (may fail)
     */
    public static InputStream openUrl(String urlIn) {
        InputStream  inputStream = null;
			try {
				InputStream  inStream = null;
				URL url;
				// The same local-or-http choice as readUrl applies, but the stream is returned
				// unread. The caller owns it and must close it; null means opening failed.
				if (!needUrl(urlIn)) 
					inStream = new FileInputStream(urlIn);
				else {
					url = new URL(urlIn);
					url.openConnection();
					inStream = url.openStream();
				}
				inputStream = new BufferedInputStream(inStream, 4096);
			} catch(Exception e) {
				exceptionHandler(e);
			}
			return(inputStream);
    }
	/**
	 * @param s String to trace
	 */
	public static void trace(String s) {
		// A null argument is replaced by the literal "trace".
		if (s == null) s = "trace";
	}
}
