// The example host of the applets made for a browser page (README: "Applets for a web page"): it
// does the browser's part and no more. The arguments name the page's applets, each class name
// followed by its parameters as Key=value (codebase, documentbase, width and height as in the
// applet tag; names in any case); @file reads more arguments from a file, one a line, # a comment.
// The applets share one frame; each gets init, then start. showDocument and showStatus go to
// stdout. A line on stdin calls a public method as a page script does: <applet> <method> [arguments,
// text or int], the applet by its Name parameter or class name. Closing the frame stops and
// destroys them, as leaving the page does.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("removal")
public class PageHost implements AppletContext
{
	private final List<Applet> m_applets = new ArrayList<>();
	private final Map<Applet, Map<String, String>> m_params = new HashMap<>();
	private final Map<String, InputStream> m_streams = new HashMap<>();
	private final Frame m_frame = new Frame("Page");

	public static void main(String[] args) throws Exception
	{
		PageHost page = new PageHost(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		for (String line; (line = in.readLine()) != null; )
			if (line.trim().length() > 0)
				System.out.println(page.call(line.trim().split("\\s+")));
	}

	public PageHost(String[] args) throws Exception
	{
		Map<String, String> params = null;

		for (String arg : expand(args))
			if (arg.indexOf('=') > 0)
				params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			else
			{
				Applet applet = (Applet)Class.forName(arg).getDeclaredConstructor().newInstance();
				Map<String, String> p = params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

				applet.setStub(new AppletStub()
				{
					public boolean isActive() {return true;}
					public URL getDocumentBase() {return p.containsKey("documentbase") ? url(p.get("documentbase")) : getCodeBase();}
					public URL getCodeBase() {return url(p.getOrDefault("codebase", "http://127.0.0.1/"));}
					public String getParameter(String name) {return p.get(name);}
					public AppletContext getAppletContext() {return PageHost.this;}
					public void appletResize(int width, int height) {}
				});
				m_applets.add(applet);
				m_params.put(applet, p);
			}
		m_frame.setLayout(new FlowLayout());
		for (Applet applet : m_applets)
		{
			Map<String, String> p = m_params.get(applet);

			applet.setPreferredSize(new Dimension(Integer.parseInt(p.getOrDefault("width", "200")), Integer.parseInt(p.getOrDefault("height", "100"))));
			m_frame.add(applet);
		}
		m_frame.addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent e) {close(); System.exit(0);}});
		m_frame.pack();
		m_frame.setVisible(true);
		for (Applet applet : m_applets)
			applet.init();
		for (Applet applet : m_applets)
			applet.start();
	}

	private static List<String> expand(String[] args) throws Exception
	{
		List<String> all = new ArrayList<>();

		for (String arg : args)
			if (!arg.startsWith("@"))
				all.add(arg);
			else
				for (String line : Files.readAllLines(Paths.get(arg.substring(1))))
					if (line.trim().length() > 0 && !line.trim().startsWith("#"))
						all.add(line.trim());
		return all;
	}

	private static URL url(String url)
	{
		try
		{
			return url == null ? null : new URL(url);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/** {applet, method, text arguments...}: the method's result, or what it threw. */
	public String call(String[] words)
	{
		try
		{
			for (Method method : getApplet(words[0]).getClass().getMethods())
				if (method.getName().equals(words[1]) && method.getParameterCount() == words.length - 2)
				{
					Object[] args = Arrays.copyOfRange(words, 2, words.length, Object[].class);

					for (int i = 0; i < args.length; i++)
						if (method.getParameterTypes()[i] == int.class)
							args[i] = Integer.valueOf(words[i + 2]);
					return words[1] + ": " + method.invoke(getApplet(words[0]), args);
				}
			return words[1] + ": no such method";
		}
		catch (Exception e)
		{
			return words[words.length > 1 ? 1 : 0] + ": " + e;
		}
	}

	/** Stops and destroys the applets, as leaving the page does. */
	public void close()
	{
		for (Applet applet : m_applets)
		{
			applet.stop();
			applet.destroy();
		}
		m_frame.dispose();
	}

	public Applet getApplet(String name)
	{
		for (Applet applet : m_applets)
			if (name.equalsIgnoreCase(m_params.get(applet).get("name")) || name.equalsIgnoreCase(applet.getClass().getSimpleName()))
				return applet;
		return null;
	}

	public Enumeration<Applet> getApplets() {return Collections.enumeration(m_applets);}
	public AudioClip getAudioClip(URL url) {return Applet.newAudioClip(url);}
	public Image getImage(URL url) {return Toolkit.getDefaultToolkit().getImage(url);}
	public void showDocument(URL url) {showDocument(url, "_self");}
	public void showDocument(URL url, String target) {System.out.println("showDocument " + target + " " + url);}
	public void showStatus(String status) {System.out.println("showStatus " + status);}
	public void setStream(String key, InputStream stream) {m_streams.put(key, stream);}
	public InputStream getStream(String key) {return m_streams.get(key);}
	public Iterator<String> getStreamKeys() {return m_streams.keySet().iterator();}
}
