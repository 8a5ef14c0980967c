// Stand-in for the web page and the Java plug-in that host the applets: reads the applet and param
// tags of an HTML page, puts the applets in one window, and plays the browser's part for them
// (parameters, document base, the page's shared AppletContext, init then start, stop then destroy).
// Like the plug-in, it keeps each applet hidden while it initialises it and shows it when it starts it.
package applethost;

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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"removal", "deprecation"})
public class PageRunner implements AppletContext
{
	// The page is scanned with regular expressions instead of an HTML parser, so only applet and
	// param tags are read, and an applet runs to its end tag or the next applet tag, unlike in a
	// browser.
	private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern APPLET_END = Pattern.compile("</applet\\s*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile(
		"([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private final Frame frame;
	private final List<Applet> applets = new ArrayList<Applet>();
	private final List<Stub> stubs = new ArrayList<Stub>();
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
	private String lastStatus;

	private PageRunner(String title)
	{
		frame = new Frame(title);
		frame.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: java applethost.PageRunner page.html");
			System.exit(2);
		}
		PageRunner page = open(args[0]);
		page.frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				System.exit(0);
			}
		});
	}

	// Opens the page: makes its applets, shows them in one frame, then init() on all, then start() on all.
	public static PageRunner open(String htmlPath) throws IOException
	{
		File file = new File(htmlPath).getAbsoluteFile();
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		URL documentBase = file.toURI().toURL();
		URL codeBase = file.getParentFile().toURI().toURL();
		final PageRunner page = new PageRunner(htmlPath);
		Matcher m = APPLET.matcher(html);
		int from = 0;
		while (m.find(from))
		{
			Map<String, String> attributes = attributes(m.group(1));
			int end = html.length();
			Matcher e = APPLET_END.matcher(html);
			if (e.find(m.end()))
				end = e.start();
			Matcher next = APPLET.matcher(html);
			if (next.find(m.end()) && next.start() < end)
				end = next.start();
			Map<String, String> params = new LinkedHashMap<String, String>();
			Matcher p = PARAM.matcher(html.substring(m.end(), end));
			while (p.find())
			{
				Map<String, String> a = attributes(p.group(1));
				if (a.containsKey("name"))
					params.put(a.get("name").toLowerCase(Locale.ROOT), a.containsKey("value") ? a.get("value") : "");
			}
			from = Math.max(end, m.end());
			page.add(attributes, params, documentBase, codeBase);
		}
		page.frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				page.close();
			}
		});
		// As in a browser, the applets are laid out (so they can make images) and initialised hidden,
		// before the page is shown; each is shown when it is started.
		page.frame.pack();
		for (Applet applet : page.applets)
		{
			applet.setVisible(false);
			call(applet::init);
		}
		page.frame.setVisible(true);
		for (int i = 0; i < page.applets.size(); i++)
		{
			page.stubs.get(i).active = true;
			page.applets.get(i).setVisible(true);
			page.frame.validate();
			call(page.applets.get(i)::start);
		}
		return page;
	}

	// An exception thrown by one applet is printed and does not stop the others.
	private static void call(Runnable method)
	{
		try
		{
			method.run();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	private static Map<String, String> attributes(String text)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find())
		{
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			map.put(m.group(1).toLowerCase(Locale.ROOT), value);
		}
		return map;
	}

	private static int size(String text, int otherwise)
	{
		if (text == null)
			return otherwise;
		Matcher m = Pattern.compile("^\\s*(\\d+)\\s*(px)?\\s*$").matcher(text);
		return m.find() ? Integer.parseInt(m.group(1)) : otherwise;
	}

	private void add(Map<String, String> attributes, Map<String, String> params, URL documentBase, URL codeBase)
	{
		String code = attributes.get("code");
		if (code == null)
		{
			System.err.println("PageRunner: applet tag without code: " + attributes);
			return;
		}
		String className = code.trim();
		if (className.endsWith(".class"))
			className = className.substring(0, className.length() - ".class".length());
		className = className.replace('/', '.');
		Applet applet;
		try
		{
			applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Throwable t)
		{
			System.err.println("PageRunner: cannot make applet " + code);
			t.printStackTrace();
			return;
		}
		Map<String, String> all = new HashMap<String, String>(attributes);
		all.putAll(params);
		Stub stub = new Stub(applet, all, documentBase, codeBase);
		applet.setStub(stub);
		Dimension d = new Dimension(size(attributes.get("width"), 100), size(attributes.get("height"), 100));
		applet.setSize(d);
		applet.setPreferredSize(d);
		applets.add(applet);
		stubs.add(stub);
		frame.add(applet);
	}

	public Applet getApplet(String name)
	{
		if (name == null)
			return null;
		for (int i = 0; i < applets.size(); i++)
		{
			if (name.equalsIgnoreCase(stubs.get(i).getParameter("name")))
				return applets.get(i);
		}
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(new ArrayList<Applet>(applets));
	}

	public Frame getFrame()
	{
		return frame;
	}

	// Leaves the page: stop() on all, then destroy() on all, then the window goes.
	public void close()
	{
		for (int i = 0; i < applets.size(); i++)
		{
			stubs.get(i).active = false;
			call(applets.get(i)::stop);
		}
		for (Applet applet : applets)
			call(applet::destroy);
		frame.dispose();
	}

	public void showDocument(URL url)
	{
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target)
	{
		// Only prints the URL and target, where a browser's AppletContext would load the document
		// into that frame.
		System.out.println("showDocument " + url + " " + target);
	}

	public synchronized void showStatus(String status)
	{
		// Prints to standard output instead of a status bar, and skips a status equal to the
		// previous one.
		if (status != null && status.equals(lastStatus))
			return;
		lastStatus = status;
		System.out.println("status: " + status);
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	public AudioClip getAudioClip(final URL url)
	{
		// These clips never load or play sound; each call only prints its name and URL, unlike a
		// plug-in's AudioClip, which plays the audio.
		return new AudioClip()
		{
			public void play()
			{
				System.out.println("AudioClip play " + url);
			}

			public void loop()
			{
				System.out.println("AudioClip loop " + url);
			}

			public void stop()
			{
				System.out.println("AudioClip stop " + url);
			}
		};
	}

	public synchronized void setStream(String key, InputStream stream) throws IOException
	{
		if (stream == null)
			streams.remove(key);
		else
			streams.put(key, stream);
	}

	public synchronized InputStream getStream(String key)
	{
		return streams.get(key);
	}

	public synchronized Iterator<String> getStreamKeys()
	{
		return new ArrayList<String>(streams.keySet()).iterator();
	}

	private class Stub implements AppletStub
	{
		private final Applet applet;
		private final Map<String, String> parameters;
		private final URL documentBase;
		private final URL codeBase;
		volatile boolean active;

		Stub(Applet applet, Map<String, String> parameters, URL documentBase, URL codeBase)
		{
			this.applet = applet;
			this.parameters = parameters;
			this.documentBase = documentBase;
			this.codeBase = codeBase;
		}

		public boolean isActive()
		{
			return active;
		}

		public URL getDocumentBase()
		{
			return documentBase;
		}

		public URL getCodeBase()
		{
			return codeBase;
		}

		public String getParameter(String name)
		{
			return name == null ? null : parameters.get(name.toLowerCase(Locale.ROOT));
		}

		public AppletContext getAppletContext()
		{
			return PageRunner.this;
		}

		public void appletResize(int width, int height)
		{
			Dimension d = new Dimension(width, height);
			applet.setPreferredSize(d);
			applet.setSize(d);
			frame.pack();
		}
	}
}
