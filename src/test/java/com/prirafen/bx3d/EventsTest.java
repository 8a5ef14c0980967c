/*
 * Each test builds a world from VRML text on a Page, then drives it by injecting mouse events, by
 * setting fields between frames, or by waiting frame by frame until a condition holds. It then
 * checks fields, pixels, the Frame's cursor or the page's recorded output. The helpers node, bool,
 * time and floats read fields by DEF name. set, and the synchronized blocks in the tests, hold the
 * browser's updateLock, so a write or a group of reads falls between two frames and sees one
 * consistent state. waitFor polls once per frame for up to 20 seconds and fails with the page
 * output attached.
 */
package com.prirafen.bx3d;

import static org.junit.Assert.*;

import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Node;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * What runs frame by frame: timers and interpolators, touch, proximity and visibility sensors,
 * anchors, bindings, sound, dynamic loading and the page script's notifications. The browser
 * is 200 by 200 with the default view at z 10, so a point (x, y, 0) is near pixel
 * (100 + 24x, 100 - 24y); rows y = 2.5 and -2.5 stay clear of the licence badge.
 */
public class EventsTest
{
	/**
	 * A two-sided 2 by 2 square in the z = 0 plane, so it can be picked from either side.
	 * Translated to (0, 2.5), it spans about pixels 76 to 124 across and 16 to 64 down, around
	 * (100, 40).
	 */
	static final String SQUARE = "Shape { geometry IndexedFaceSet { coord Coordinate { point [ -1 -1 0, 1 -1 0, 1 1 0, -1 1 0 ] }"
		+ " coordIndex [ 0 1 2 3 -1 ] solid FALSE } }";

	static Node node(Page page, String name)
	{
		return page.browser.getNode(name);
	}

	static boolean bool(Page page, String name, String field)
	{
		return node(page, name).getField(field).getValueBool();
	}

	static double time(Page page, String name, String field)
	{
		return node(page, name).getField(field).getValueDouble();
	}

	static float[] floats(Page page, String name, String field)
	{
		return node(page, name).getField(field).getValueFloatArray(0, -1);
	}

	/** Sets a field between frames, as a page script would. */
	static void set(Page page, String name, String field, Object value)
	{
		// Holding the lock keeps the frame loop from running while the field changes, so the write
		// lands between frames.
		synchronized (page.browser.updateLock)
		{
			com.prirafen.x3d.Field f = node(page, name).getField(field);
			// Only Boolean and Double values are handled; any other type fails the cast to Double.
			if (value instanceof Boolean) f.setValueBool((Boolean)value);
			else f.setValueDouble((Double)value);
		}
	}

	static void waitFor(Page page, String what, Callable<Boolean> done) throws Exception
	{
		// Checks done before each frame wait, so a condition that already holds returns at once.
		// The 20-second deadline is wall time, and the failure message carries the page output.
		for (long end = System.currentTimeMillis() + 20000; !done.call(); page.waitFrames(1))
			if (System.currentTimeMillis() > end) throw new AssertionError(what + "\n" + page.output());
	}

	static void waitOutput(Page page, String text) throws Exception
	{
		waitFor(page, "no " + text, () -> page.output().contains(text));
	}

	static void hover(Page page, int x, int y) throws Exception
	{
		// The enter comes before the move so the browser first sees the pointer arrive. The three
		// frames let picking update isOver and the cursor before the caller asserts.
		page.event(Event.MOUSE_ENTER, x, y);
		page.event(Event.MOUSE_MOVE, x, y);
		page.waitFrames(3);
	}

	static void click(Page page, int x, int y) throws Exception
	{
		hover(page, x, y);
		// Press and release at the point just hovered, making a click on whatever is under it.
		page.event(Event.MOUSE_DOWN, x, y);
		page.event(Event.MOUSE_UP, x, y);
		page.waitFrames(3);
	}

	static int cursor(Page page)
	{
		// Climbs the parents to the enclosing Frame and reads the cursor there, not from the
		// browser component; the loop expects the browser to sit inside a Frame.
		java.awt.Component c = page.browser;
		while (!(c instanceof Frame)) c = c.getParent();
		return c.getCursor().getType();
	}

	/** Paints the browser at the end of a frame, while the frame's status text is set. */
	static BufferedImage paintInFrame(Page page) throws Exception
	{
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		EventObserver painter = new EventObserver()
		{
			public boolean onEvent(int id, Object target, Object data)
			{
				// Painting on END_RENDERING catches the frame's status text and tooltip while they
				// are still set.
				if (id == END_RENDERING) page.browser.paint(image.getGraphics());
				return false;
			}

			public boolean onEvent(Event e)
			{
				return false;
			}
		};
		// Two frames ensure at least one full END_RENDERING passes with the painter attached.
		page.browser.addBrowserObserver(painter);
		page.waitFrames(2);
		// Removal happens under the lock so it cannot run while the browser is notifying observers
		// mid-frame.
		synchronized (page.browser.updateLock)
		{
			page.browser.removeBrowserObserver(painter);
		}
		return image;
	}

	/**
	 * Expects two images of the same size and stops at the first differing pixel.
	 */
	static boolean differ(BufferedImage a, BufferedImage b)
	{
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y)) return true;
		return false;
	}

	@Test
	public void loopingTimerDrivesTheFiveInterpolatorsAndThePictureMoves() throws Exception
	{
		// Every interpolator has keys 0 and 1, so each output is a straight blend at the clock's
		// fraction f. For example, f = 0.25 gives colour (0.75, 0, 0.25), translation (0.5, 0, 0),
		// rotation angle 0.5, transparency 0.25 and points scaled by 1.25.
		try (Page page = Page.world("DEF T Transform { children Shape { appearance Appearance { material DEF M Material { } }\n"
			+ "  geometry IndexedFaceSet { coord DEF C Coordinate { point [ 0 0 0, 1 0 0, 0 1 0 ] } coordIndex [ 0 1 2 -1 ] } } }\n"
			+ "DEF Clock TimeSensor { cycleInterval 2 loop TRUE }\n"
			+ "DEF CI ColorInterpolator { key [ 0 1 ] keyValue [ 1 0 0, 0 0 1 ] }\n"
			+ "DEF PI PositionInterpolator { key [ 0 1 ] keyValue [ 0 0 0, 2 0 0 ] }\n"
			+ "DEF OI OrientationInterpolator { key [ 0 1 ] keyValue [ 0 1 0 0, 0 1 0 2 ] }\n"
			+ "DEF SI ScalarInterpolator { key [ 0 1 ] keyValue [ 0 1 ] }\n"
			+ "DEF KI CoordinateInterpolator { key [ 0 1 ] keyValue [ 0 0 0, 1 0 0, 0 1 0, 0 0 0, 2 0 0, 0 2 0 ] }\n"
			+ "ROUTE Clock.fraction_changed TO CI.set_fraction ROUTE Clock.fraction_changed TO PI.set_fraction\n"
			+ "ROUTE Clock.fraction_changed TO OI.set_fraction ROUTE Clock.fraction_changed TO SI.set_fraction\n"
			+ "ROUTE Clock.fraction_changed TO KI.set_fraction ROUTE CI.value_changed TO M.set_diffuseColor\n"
			+ "ROUTE PI.value_changed TO T.set_translation ROUTE OI.value_changed TO T.set_rotation\n"
			+ "ROUTE SI.value_changed TO M.set_transparency ROUTE KI.value_changed TO C.set_point\n"))
		{
			BufferedImage before = page.picture();
			// In 300 ms a 2-second looping clock moves f by about 0.15, enough to change the
			// picture.
			Thread.sleep(300);
			assertTrue("the picture moves", differ(before, page.picture()));
			// Every field read below comes from the same frame, so they all agree on one f.
			synchronized (page.browser.updateLock)
			{
				assertTrue(bool(page, "Clock", "isActive"));
				float f = node(page, "Clock").getField("fraction_changed").getValueFloat();
				double start = time(page, "Clock", "startTime"), now = time(page, "Clock", "time");
				assertEquals(page.browser.sceneTime, start, 0);
				// The fraction is ((now − start) mod 2) / 2; for example, now − start = 2.6 gives
				// 0.3.
				assertEquals((float)((now - start) % 2 / 2), f, 1e-5);
				double cycle = time(page, "Clock", "cycleTime");
				// cycleTime must lie within the current cycle; 2.2 allows 0.2 s of slack past one
				// 2-second interval.
				assertTrue("cycleTime is the start of this cycle", cycle >= start && cycle <= now && now - cycle < 2.2);
				assertArrayEquals(new float[] { 1 - f, 0, f }, floats(page, "M", "diffuseColor"), 1e-5f);
				assertArrayEquals(new float[] { 2 * f, 0, 0 }, floats(page, "T", "translation"), 1e-5f);
				assertArrayEquals(new float[] { 0, 1, 0, 2 * f }, floats(page, "T", "rotation"), 1e-3f);
				assertEquals(f, node(page, "M").getField("transparency").getValueFloat(), 1e-5f);
				// The key points (1,0,0) and (0,1,0) move towards (2,0,0) and (0,2,0), so each
				// coordinate becomes 1 + f.
				assertArrayEquals(new float[] { 0, 0, 0, 1 + f, 0, 0, 0, 1 + f, 0 }, floats(page, "C", "point"), 1e-5f);
			}
		}
	}

	@Test
	public void timerRunsOnceFromStartTimeAndStopsAtStopTimeOrWhenDisabled() throws Exception
	{
		// Once has no loop, so it waits for a startTime; Loop, with default fields, is active from
		// load.
		try (Page page = Page.world("DEF Once TimeSensor { cycleInterval 0.5 } DEF Loop TimeSensor { loop TRUE }"))
		{
			assertFalse(bool(page, "Once", "isActive"));
			double t = page.browser.frameTime;
			set(page, "Once", "startTime", t);
			assertTrue(bool(page, "Once", "isActive"));
			assertEquals(t, time(page, "Once", "cycleTime"), 0);
			waitFor(page, "one cycle ends", () -> !bool(page, "Once", "isActive"));
			// A finished single cycle leaves the last fraction at exactly 1.
			assertEquals(1f, node(page, "Once").getField("fraction_changed").getValueFloat(), 0);
			assertTrue(bool(page, "Loop", "isActive"));
			set(page, "Loop", "stopTime", page.browser.frameTime);
			assertFalse(bool(page, "Loop", "isActive"));
			synchronized (page.browser.updateLock) // the stop time, still due, ends it again on the next frame
			{
				set(page, "Loop", "enabled", true);
				assertTrue("enabling a looping timer starts it again", bool(page, "Loop", "isActive"));
			}
			set(page, "Loop", "enabled", false);
			page.waitFrames(2);
			assertFalse(bool(page, "Loop", "isActive"));
		}
	}

	@Test
	public void touchSensorReportsOverActiveAndTouchTimeUnderTheHandCursor() throws Exception
	{
		// The sensor shares a group with the square at (0, 2.5), which covers pixel (100, 40).
		try (Page page = Page.world("Transform { translation 0 2.5 0 children [ DEF TS TouchSensor { } " + SQUARE + " ] }"))
		{
			hover(page, 100, 40);
			assertTrue(bool(page, "TS", "isOver"));
			assertEquals(Cursor.HAND_CURSOR, cursor(page));
			page.event(Event.MOUSE_DOWN, 100, 40);
			page.waitFrames(2);
			assertTrue(bool(page, "TS", "isActive"));
			// touchTime stays 0 while the button is held; only the release sets it.
			assertEquals(0, time(page, "TS", "touchTime"), 0);
			page.event(Event.MOUSE_UP, 100, 40);
			page.waitFrames(2);
			assertFalse(bool(page, "TS", "isActive"));
			assertTrue(time(page, "TS", "touchTime") > 0);
			// Pixel (100, 160) is point (0, −2.5), where this world has no geometry.
			hover(page, 100, 160);
			assertFalse(bool(page, "TS", "isOver"));
			assertEquals(Cursor.DEFAULT_CURSOR, cursor(page));
		}
	}

	@Test
	public void anchorsCallThePageOpenADocumentBindAViewpointAndLoadAWorld() throws Exception
	{
		// The four squares sit at the corners: (−2.5, 2.5) at pixel (40, 40), (2.5, 2.5) at (160,
		// 40), (−2.5, −2.5) at (40, 160) and (2.5, −2.5) at (160, 160).
		try (Page page = Page.world("Viewpoint { } DEF Far Viewpoint { position 0 0 11 }\n"
			+ "Anchor { url \"javascript:hello(1)\" children Transform { translation -2.5 2.5 0 children " + SQUARE + " } }\n"
			+ "Anchor { url \"doc.html\" parameter \"target=side\" children Transform { translation 2.5 2.5 0 children " + SQUARE + " } }\n"
			+ "Anchor { url \"other.wrl\" children Transform { translation 2.5 -2.5 0 children " + SQUARE + " } }\n"
			+ "Anchor { url \"#Far\" children Transform { translation -2.5 -2.5 0 children " + SQUARE + " } }\n", "showanchor", "on"))
		{
			// other.wrl places its own anchor on the same spot, so the second click at (160, 160)
			// follows a full file URI to third.wrl.
			page.file("other.wrl", "#VRML V2.0 utf8\nDEF Other Group { }\nAnchor { url \"" + new File(page.dir, "third.wrl").toURI()
				+ "\" children Transform { translation 2.5 -2.5 0 children " + SQUARE + " } }\n");
			page.file("third.wrl", "#VRML V2.0 utf8\nDEF Third Group { }\n");
			hover(page, 40, 40);
			assertEquals(Cursor.HAND_CURSOR, cursor(page));
			// Waits until the pixel just left of the pointer takes the tooltip colour, which
			// appears only when painted inside a frame.
			waitFor(page, "tooltip", () -> Page.rgb(paintInFrame(page), 39, 40) == 0x000099);
			waitOutput(page, "status: link");
			click(page, 40, 40);
			// A javascript: URL is handed to the page window's eval.
			waitOutput(page, "JSObject window eval: hello(1)");
			click(page, 160, 40);
			// The relative URL resolves against the page directory, and the target parameter
			// becomes showDocument's target.
			waitOutput(page, "showDocument " + new File(page.dir, "doc.html").toURI().toURL() + " side");
			click(page, 40, 160);
			// A "#" URL binds the named Viewpoint before the click helper returns.
			assertSame(node(page, "Far"), page.browser.boundViewpoint);
			click(page, 160, 160);
			waitFor(page, "other.wrl loaded", () -> page.browser.getWorld()[0].getName().equals("Other"));
			// an anchor to a world at a full address
			click(page, 160, 160);
			waitFor(page, "third.wrl loaded", () -> page.browser.getWorld()[0].getName().equals("Third"));
		}
	}

	@Test
	public void proximityAndVisibilitySensorsFollowTheBoundViewpoint() throws Exception
	{
		// The default view at z 10 lies inside Near (z 7 to 11), 1 unit in front of its centre.
		// Back at z 40 lies inside Away (z 39 to 43), 1 unit behind its centre. Turned 3 radians
		// about y, Back faces roughly +z, so Behind at z 60 comes into view and the origin leaves
		// it.
		try (Page page = Page.world("Viewpoint { } DEF Back Viewpoint { position 0 0 40 orientation 0 1 0 3 }\n"
			+ "DEF Near ProximitySensor { center 0 0 9 size 4 4 4 } DEF Away ProximitySensor { center 0 0 41 size 4 4 4 }\n"
			+ "DEF Ahead VisibilitySensor { size 1 1 1 } DEF Behind VisibilitySensor { center 0 0 60 size 1 1 1 }"))
		{
			assertTrue(bool(page, "Near", "isActive") && time(page, "Near", "enterTime") > 0);
			assertArrayEquals(new float[] { 0, 0, 1 }, floats(page, "Near", "position_changed"), 0);
			assertFalse(bool(page, "Away", "isActive"));
			assertTrue(bool(page, "Ahead", "isActive") && time(page, "Ahead", "enterTime") > 0);
			assertFalse(bool(page, "Behind", "isActive"));
			set(page, "Back", "set_bind", true);
			page.waitFrames(3);
			assertFalse(bool(page, "Near", "isActive"));
			assertTrue(time(page, "Near", "exitTime") > time(page, "Near", "enterTime"));
			assertTrue(bool(page, "Away", "isActive"));
			assertArrayEquals(new float[] { 0, 0, -1 }, floats(page, "Away", "position_changed"), 0);
			assertArrayEquals(new float[] { 0, 1, 0, 3 }, floats(page, "Away", "orientation_changed"), 0);
			assertFalse(bool(page, "Ahead", "isActive"));
			assertTrue(time(page, "Ahead", "exitTime") > 0);
			assertTrue(bool(page, "Behind", "isActive"));
		}
	}

	@Test
	public void bindingMovesToTheNodeAndUnbindingBackToTheDefaults() throws Exception
	{
		// Far has jump FALSE, so binding it animates the camera rather than moving at once.
		try (Page page = Page.world("DEF Front Viewpoint { } DEF Far Viewpoint { position 0 0 20 jump FALSE }\n"
			+ "DEF Nav NavigationInfo { headlight FALSE } DEF Red Background { skyColor 1 0 0 } DEF Green Background { skyColor 0 1 0 }"))
		{
			prirafen3d b = page.browser;
			long start = System.currentTimeMillis();
			set(page, "Far", "set_bind", true);
			page.waitFrames(2);
			assertNotSame("a 2-second move", node(page, "Far"), b.boundViewpoint);
			assertFalse(bool(page, "Front", "isBound"));
			// Two frames into the move, the camera z is between Front's 10 and Far's 20.
			float z = b.getCamera()[2];
			assertTrue("on the way: " + z, z > 10 && z < 20);
			waitFor(page, "Far bound", () -> b.boundViewpoint == node(page, "Far"));
			assertTrue(System.currentTimeMillis() - start > 1500);
			assertTrue(bool(page, "Far", "isBound"));
			assertEquals(20, b.getCamera()[2], 1e-4);
			set(page, "Far", "set_bind", false);
			// Unbinding Far falls back to the browser's default viewpoint, not to Front.
			assertSame(b.defaultViewpoint, b.boundViewpoint);
			b.loadURL("w.wrl#Far");
			page.waitFrames(2);
			assertSame("loadURL binds the named Viewpoint", node(page, "Far"), b.boundViewpoint);

			// Nav is bound from load, so its headlight FALSE applies; unbinding switches to the
			// default navigation, whose headlight is on.
			assertEquals("FALSE", b.getProperty("Headlight"));
			set(page, "Nav", "set_bind", false);
			assertSame(b.defaultNavigation, b.getProperty("BoundNavigationinfo"));
			assertEquals("TRUE", b.getProperty("Headlight"));
			assertFalse(bool(page, "Nav", "isBound"));
			set(page, "Nav", "set_bind", true);
			assertEquals("FALSE", b.getProperty("Headlight"));
			assertTrue(bool(page, "Nav", "isBound"));

			// Red, as the first Background, is bound at load. Unbinding Green later goes to the
			// default background (black), not back to Red.
			assertEquals(0xff0000, Page.rgb(page.picture(), 5, 5));
			set(page, "Green", "set_bind", true);
			assertTrue(bool(page, "Green", "isBound"));
			assertEquals(0x00ff00, Page.rgb(page.picture(), 5, 5));
			set(page, "Green", "set_bind", false);
			assertSame(b.defaultBackground, b.getProperty("BoundBackground"));
			assertFalse(bool(page, "Green", "isBound"));
			assertEquals(0, Page.rgb(page.picture(), 5, 5));
		}
	}

	@Test
	public void soundPlaysLoopsAndStopsThePageClips() throws Exception
	{
		try (Page page = Page.world("Sound { source DEF Ding AudioClip { url \"ding.au\" } }\n"
			+ "Sound { source DEF Music AudioClip { url \"music.au\" loop TRUE } }"))
		{
			String dir = page.dir.toURI().toURL().toString();
			// Each AudioClip action is written to the page output as a line with its absolute URL.
			// A looping clip starts at load; ding waits for its startTime.
			assertTrue(page.output().contains("AudioClip loop " + dir + "music.au"));
			assertFalse(page.output().contains("ding.au"));
			set(page, "Ding", "startTime", page.browser.frameTime);
			assertTrue(page.output().contains("AudioClip play " + dir + "ding.au"));
			set(page, "Ding", "stopTime", page.browser.frameTime);
			assertTrue(page.output().contains("AudioClip stop " + dir + "ding.au"));
			set(page, "Music", "stopTime", page.browser.frameTime);
			assertTrue(page.output().contains("AudioClip stop " + dir + "music.au"));
		}
	}

	@Test(timeout = 60000)
	public void dynamicLoadingFinishesWhileFramesAreDrawnAndANewUrlReloads() throws Exception
	{
		// The timeout guards against a loader stuck on the pipe if the write never comes.
		try (Page page = new Page())
		{
			// a pipe holds the Inline back until the test writes it
			File pipe = new File(page.dir, "slow.wrl");
			// mkfifo makes a named pipe, so reading slow.wrl blocks until the test writes to it.
			assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
			Files.copy(new File("examples/checker.gif").toPath(), new File(page.dir, "a.gif").toPath());
			Files.copy(new File("examples/sky.gif").toPath(), new File(page.dir, "b.gif").toPath());
			page.file("w.wrl", "#VRML V2.0 utf8\nDEF I Inline { url \"slow.wrl\" }\n"
				+ "Shape { appearance Appearance { texture DEF Tex ImageTexture { url \"a.gif\" } } geometry IndexedFaceSet {"
				+ " coord Coordinate { point [ 0 0 0, 1 0 0, 0 1 0 ] } coordIndex [ 0 1 2 -1 ] } }\n");
			page.open(Page.applet("com.prirafen.bx3d.prirafen3d", "b", 200, 200, "scene", "w.wrl", "loading", "dynamic"));
			page.waitWorld();
			page.waitFrames(3);
			// Frames keep being drawn while the loader thread is still blocked on the Inline.
			assertTrue(page.browser.loaderThread instanceof UrlLoader && page.browser.loaderThread.isAlive());
			assertEquals(0, node(page, "I").getField("children").getValueNodeArray(0, -1).length);
			assertNull(((BindableNode)node(page, "Tex")).textureData);
			// Writing the pipe releases the blocked reader; join then waits for the Inline and the
			// texture to finish.
			Files.write(pipe.toPath(), ("#VRML V2.0 utf8\nDEF In " + SQUARE).getBytes());
			page.browser.loaderThread.join();
			assertEquals("In", node(page, "I").getField("children").getValueNodeArray(0, -1)[0].getName());
			int[] a = ((BindableNode)node(page, "Tex")).textureData;
			assertNotNull(a);
			assertTrue(page.browser.setNodeField("Tex", "url", "[ \"b.gif\" ]"));
			// Success is a new array object, compared by identity with the first texture's array.
			waitFor(page, "b.gif loaded", () -> ((BindableNode)node(page, "Tex")).textureData != a);
		}
	}

	@Test
	public void pageScriptHearsBrowserEventsAndFieldActions() throws Exception
	{
		try (Page page = Page.world("DEF Clock TimeSensor { cycleInterval 0.2 }"))
		{
			// The page script gets calls to the named functions with the event id, node name and
			// field name as strings. Browser events pass empty node and field names.
			page.browser.addBrowserScriptObserver("onB");
			page.browser.addFieldScriptObserver("Clock", "isActive", "onF");
			set(page, "Clock", "startTime", page.browser.frameTime);
			waitOutput(page, "JSObject window eval: onF(\"4\",\"Clock\",\"isActive\")");
			page.browser.loadURL("w.wrl");
			waitOutput(page, "JSObject window eval: onB(\"3\",\"\",\"\")");
		}
	}
}
