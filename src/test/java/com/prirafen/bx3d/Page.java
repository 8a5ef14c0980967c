package com.prirafen.bx3d;

import applethost.PageRunner;
import com.prirafen.x3d.EventObserver;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Test helper: writes a page and its files into a temporary folder, opens it through the page
 * runner as a browser would, and waits for the browser applet "b" to load its world and draw.
 */
class Page implements AutoCloseable, EventObserver
{
	final File dir;
	PageRunner runner;
	prirafen3d browser;
	private int frames;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	Page() throws Exception
	{
		dir = Files.createTempDirectory("page").toFile();
	}

	/** A page with the browser applet "b" (200 by 200) showing world w.wrl, with extra params. */
	static Page world(String wrl, String... params) throws Exception
	{
		Page page = new Page();
		page.file("w.wrl", "#VRML V2.0 utf8\n" + wrl);
		page.open(applet("com.prirafen.bx3d.prirafen3d", "b", 200, 200, concat(params, "scene", "w.wrl")));
		page.waitWorld();
		page.waitFrames(2);
		return page;
	}

	static String[] concat(String[] a, String... b)
	{
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String applet(String code, String name, int width, int height, String... params)
	{
		StringBuilder s = new StringBuilder("<applet code=\"" + code + "\" name=\"" + name + "\" width=\"" + width
				+ "\" height=\"" + height + "\">\n");
		for (int i = 0; i + 1 < params.length; i += 2)
			s.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
		return s + "</applet>\n";
	}

	void file(String name, String text) throws Exception
	{
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	/** Opens a page made of the given applet tags; "b" is the browser. */
	void open(String... applets) throws Exception
	{
		file("page.html", "<html><body>\n" + String.join("", applets) + "</body></html>\n");
		stdout = System.out;
		System.setOut(new PrintStream(new Tee(), true));
		runner = PageRunner.open(new File(dir, "page.html").getPath());
		browser = (prirafen3d)runner.getApplet("b");
		browser.addBrowserObserver(this);
	}

	void waitWorld() throws Exception
	{
		for (long end = System.currentTimeMillis() + 20000; browser.getWorld() == null; Thread.sleep(20))
			if (System.currentTimeMillis() > end) throw new AssertionError("no world loaded\n" + output());
	}

	/** Waits until the browser has drawn n more frames (a changed scene is drawn again). */
	void waitFrames(int n) throws Exception
	{
		int until;
		synchronized (this)
		{
			until = frames + n;
		}
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10))
		{
			synchronized (browser.updateLock)
			{
				browser.needsRender = true;
			}
			synchronized (this)
			{
				if (frames >= until) return;
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("no frame drawn\n" + output());
		}
	}

	/** What the browser shows now, painted as the page would paint it. */
	BufferedImage picture() throws Exception
	{
		waitFrames(2);
		BufferedImage image = new BufferedImage(browser.width, browser.height, BufferedImage.TYPE_INT_RGB);
		synchronized (browser.updateLock)
		{
			browser.paint(image.getGraphics());
		}
		return image;
	}

	/** The faces counted by the last whole render (the run loop resets the count as it starts one). */
	int faces()
	{
		synchronized (browser.updateLock)
		{
			return browser.faceCount;
		}
	}

	static int rgb(BufferedImage image, int x, int y)
	{
		return image.getRGB(x, y) & 0xffffff;
	}

	/** Sends an AWT event to the browser as the page would. */
	void event(int id, int x, int y) throws Exception
	{
		browser.handleEvent(new Event(browser, System.currentTimeMillis(), id, x, y, 0, 0));
	}

	/** Everything printed since the page was opened. */
	String output()
	{
		synchronized (out)
		{
			return out.toString();
		}
	}

	public synchronized boolean onEvent(int id, Object target, Object data)
	{
		if (id == END_RENDERING) frames++;
		return false;
	}

	public boolean onEvent(Event event)
	{
		return false;
	}

	public void close()
	{
		if (runner != null) runner.close();
		if (stdout != null) System.setOut(stdout);
	}

	// keeps what is printed and passes it on
	private class Tee extends java.io.OutputStream
	{
		public void write(int b)
		{
			synchronized (out)
			{
				out.write(b);
			}
			stdout.write(b);
		}
	}
}
