/*
 * Opens a page holding one applet with a small world, through Page.world or a bare Page, drives
 * its prirafen3d browser through the com.prirafen.x3d calls, and checks the scene, the camera, the
 * picture and the events that come back. Most tests share the SQUARE world, whose DEF names they
 * look up with getNode. Tests that read and write fields hold b.updateLock around the whole
 * sequence, so every write and the reads that check it are made under one lock. Waits poll with a
 * deadline, either on the page output, on frames drawn or on a bound node.
 */
package com.prirafen.bx3d;

import static org.junit.Assert.*;

import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Field;
import com.prirafen.x3d.Node;
import com.prirafen.x3d.PickInfo;
import com.prirafen.x3d.X3DException;

import java.awt.Color;
import java.awt.Event;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The browser driven from outside: com.prirafen.x3d.Browser and Field, and prirafen3d's own public
 * calls, through the page runner.
 */
public class ApiTest
{
	// a 2 by 2 green square at z 0, turned a quarter round z and moved 0.5 right; seen from 0 0 10, rolled
	static final String SQUARE =
		"DEF T Transform { translation 0.5 0 0 rotation 0 0 1 1.5708 children [ DEF S Shape {\n"
		+ "  appearance Appearance { material Material { diffuseColor 0 1 0 } }\n"
		+ "  geometry DEF F IndexedFaceSet { coord Coordinate { point [ -1 -1 0, 1 -1 0, 1 1 0, -1 1 0 ] } coordIndex [ 0 1 2 3 -1 ] solid FALSE } } ] }\n"
		+ "DEF U Transform { }\n"
		+ "DEF Clock TimeSensor { }\n"
		+ "DEF Move PositionInterpolator { key [ 0 1 ] keyValue [ 0 0 0, 1 1 1 ] }\n"
		+ "DEF Pts CoordinateInterpolator { key [ 0 1 ] keyValue [ 0 0 0, 1 1 1, 2 2 2, 3 3 3 ] }\n"
		+ "DEF Sw Switch { whichChoice 0 }\n"
		+ "DEF A Anchor { url \"x.wrl\" description \"d\" }\n"
		+ "Viewpoint { orientation 0 0 1 0.3 }\n";

	/** Records every event it is sent, browser, field or AWT. */
	static class Events implements EventObserver
	{
		/**
		 * Each entry is { event id, target, data }; for AWT events the target is the Event itself
		 * and data is null.
		 */
		final List<Object[]> got = new ArrayList<>();

		/**
		 * Rendering start and end are left out so the lists hold only the events the tests
		 * compare; returning false tells the sender nothing was consumed.
		 */
		public synchronized boolean onEvent(int id, Object target, Object data)
		{
			if (id != START_RENDERING && id != END_RENDERING) got.add(new Object[] { id, target, data });
			return false;
		}

		/**
		 * Keyed by the AWT event id, so ids() mixes AWT ids with browser ids in one list.
		 */
		public synchronized boolean onEvent(Event e)
		{
			got.add(new Object[] { e.id, e, null });
			return false;
		}

		/**
		 * Copies the ids out under the same lock the onEvent methods take, so a list being filled
		 * by another thread is read whole.
		 */
		synchronized List<Integer> ids()
		{
			List<Integer> ids = new ArrayList<>();
			for (Object[] e : got) ids.add((Integer)e[0]);
			return ids;
		}
	}

	/**
	 * Checks the output, then fails once 10 seconds have passed, then sleeps 20 ms, so a text
	 * printed late is still found and the failure message names the missing text.
	 */
	static void waitFor(Page page, String text) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; !page.output().contains(text); Thread.sleep(20))
			assertTrue("not printed: " + text, System.currentTimeMillis() < end);
	}

	@Test
	public void propertiesAndCameraReportTheBoundNodes() throws Exception
	{
		// The DEF names let getNode fetch the same objects that the bound properties must return,
		// compared with assertSame.
		try (Page page = Page.world("DEF V Viewpoint { position 1 2 3 orientation 0 1 0 0.5 }\n"
				+ "DEF N NavigationInfo { headlight FALSE }\nDEF Bg Background { skyColor 0 0 1 }\n"))
		{
			prirafen3d b = page.browser;
			assertEquals("BS Contact J", b.getProperty(prirafen3d.PROPERTY_NAME));
			assertEquals("BS Contact J v.2.30", b.getProperty(prirafen3d.PROPERTY_VERSION));
			assertEquals("coreX3D", b.getProperty(prirafen3d.PROPERTY_PROFILE));
			assertEquals("FALSE", b.getProperty(prirafen3d.PROPERTY_HEADLIGHT));
			assertSame(b.getNode("V"), b.getProperty(prirafen3d.PROPERTY_BOUND_VIEWPOINT));
			assertSame(b.getNode("N"), b.getProperty(prirafen3d.PROPERTY_BOUND_NAVIGATION_INFO));
			assertSame(b.getNode("Bg"), b.getProperty(prirafen3d.PROPERTY_BOUND_BACKGROUND));
			// FPS comes back as a String; parseInt throws, failing the test, unless it holds a
			// whole number.
			Integer.parseInt((String)b.getProperty(prirafen3d.PROPERTY_FPS));
			assertNull(b.getProperty("Colour"));
			// Position 1 2 3 followed by the orientation axis 0 1 0 and angle 0.5, as declared on
			// V.
			assertArrayEquals(new float[] { 1, 2, 3, 0, 1, 0, 0.5f }, b.getCamera(), 1e-5f);
		}
	}

	@Test
	public void replaceWorldAndLoadUrlSwapTheSceneAndTellTheObservers() throws Exception
	{
		try (Page page = Page.world("DEF Old Group { }"))
		{
			prirafen3d b = page.browser;
			Events events = new Events();
			b.addBrowserObserver(events);
			// nodes[0] is New and nodes[1] is V2, in the order they are written in the string.
			Node[] nodes = b.createX3DFromString("DEF New Group { } DEF V2 Viewpoint { position 0 0 5 }");
			b.replaceWorld(nodes);
			assertArrayEquals(nodes, b.getWorld());
			assertSame(nodes[1], b.getProperty("BoundViewpoint"));
			assertEquals(List.of(EventObserver.SHUTDOWN, EventObserver.INITIALIZED), events.ids());
			page.waitFrames(2);
			// The camera is read only after two frames have been drawn; z is 5, from V2's
			// position.
			assertEquals(5, b.getCamera()[2], 1e-5f);
			// a fragment names the Viewpoint to bind instead of the first one
			page.file("two.wrl", "#VRML V2.0 utf8\nDEF One Viewpoint { } DEF Two Viewpoint { position 0 0 7 }\n");
			b.loadURL("two.wrl#Two");
			assertSame(b.getNode("Two"), b.getProperty("BoundViewpoint"));
			assertTrue(b.getWorldURL().endsWith("/two.wrl"));
			// The load adds three more ids after the first two: SHUTDOWN, an event with id 3, then
			// INITIALIZED.
			assertEquals(List.of(1, 0, 1, 3, 0), events.ids());
			assertSame(b.getWorld()[0], b.getNode("One"));
			b.removeBrowserObserver(events);
			b.loadURL("two.wrl");
			// After removal the second load adds nothing, so the count stays at 5; without a
			// fragment the first Viewpoint, One, is bound.
			assertEquals(5, events.got.size());
			assertSame(b.getNode("One"), b.getProperty("BoundViewpoint"));
		}
	}

	@Test
	public void routesJoinOutputsToInputsOnly() throws Exception
	{
		try (Page page = Page.world(SQUARE))
		{
			prirafen3d b = page.browser;
			synchronized (b.updateLock)
			{
				Node t = b.getNode("T"), u = b.getNode("U"), clock = b.getNode("Clock"), move = b.getNode("Move");
				// translation is an exposedField on both ends, so it can be both source and
				// destination.
				b.addRoute(t, "translation", u, "translation");
				t.getField("translation").setValueFloatArray(0, -1, new float[] { 1, 2, 3 });
				assertArrayEquals(new float[] { 1, 2, 3 }, u.getField("translation").getValueFloatArray(0, -1), 0);
				// After the delete, 4 5 6 stays on T only and U keeps the 1 2 3 it got while the
				// route stood.
				b.deleteRoute(t, "translation", u, "translation");
				t.getField("translation").setValueFloatArray(0, -1, new float[] { 4, 5, 6 });
				assertArrayEquals(new float[] { 1, 2, 3 }, u.getField("translation").getValueFloatArray(0, -1), 0);
				// an eventOut may send, an eventIn may receive, an exposedField may do both
				b.addRoute(clock, "fraction_changed", move, "set_fraction");
				b.addRoute(move, "value_changed", u, "translation");
				// Move has key [0 1] with values 0 0 0 and 1 1 1, so fraction 1 gives 1 1 1, which
				// the route copies into U.
				move.getField("set_fraction").setValueFloat(1);
				assertArrayEquals(new float[] { 1, 1, 1 }, u.getField("translation").getValueFloatArray(0, -1), 0);
				// an array value takes the source's length, here shorter than the target's
				Node points = b.createNode("Coordinate", "C"), pts = b.getNode("Pts");
				points.getField("point").setValueFloatArray(0, -1, new float[12]);
				b.addRoute(pts, "value_changed", points, "point");
				pts.getField("set_fraction").setValueFloat(1);
				assertArrayEquals(new float[] { 2, 2, 2, 3, 3, 3 }, points.getField("point").getValueFloatArray(0, -1), 0);
				// set_fraction is an eventIn and cannot send; isActive is an eventOut and cannot
				// receive. Each pair must be refused by addRoute and by deleteRoute alike.
				String[][] wrong = { { "Move", "set_fraction", "U", "translation" }, { "U", "translation", "Clock", "isActive" } };
				for (String[] w : wrong)
				{
					try
					{
						b.addRoute(b.getNode(w[0]), w[1], b.getNode(w[2]), w[3]);
						fail("route " + String.join(" ", w));
					}
					catch (IllegalArgumentException e)
					{
					}
					try
					{
						b.deleteRoute(b.getNode(w[0]), w[1], b.getNode(w[2]), w[3]);
						fail("delete route " + String.join(" ", w));
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}
	}

	@Test
	public void unknownNodeNameIsRefused() throws Exception
	{
		try (Page page = Page.world(SQUARE))
		{
			// Shows that a known name works, so the failure below comes from the unknown name
			// alone.
			assertEquals("Shape", page.browser.getNode("S").getType());
			try
			{
				page.browser.getNode("Nobody");
				fail("an unknown name gives an X3DException");
			}
			catch (X3DException e)
			{
			}
		}
	}

	@Test
	public void beginUpdateHoldsTheFramesUntilEndUpdate() throws Exception
	{
		try (Page page = Page.world(SQUARE))
		{
			prirafen3d b = page.browser;
			// A one-element array so the anonymous observer can count END_RENDERING, which Events
			// itself leaves out.
			int[] frames = new int[1];
			EventObserver counter = new Events()
			{
				public synchronized boolean onEvent(int id, Object target, Object data)
				{
					if (id == END_RENDERING) frames[0]++;
					return false;
				}
			};
			b.beginUpdate();
			// Two begins but only one end below: calls do not nest, so that single endUpdate must
			// release the frames.
			b.beginUpdate();
			b.addBrowserObserver(counter);
			synchronized (b.updateLock)
			{
				b.getNode("T").getField("translation").setValueFloatArray(0, -1, new float[] { 3, 0, 0 });
			}
			// 400 ms with the change pending and no END_RENDERING seen shows that nothing is drawn
			// inside the block.
			Thread.sleep(400);
			assertEquals(0, frames[0]);
			b.endUpdate();
			page.waitFrames(1);
			assertTrue(frames[0] > 0);
		}
	}

	@Test
	public void pickAlongARayAndAtAScreenPoint() throws Exception
	{
		try (Page page = Page.world(SQUARE))
		{
			prirafen3d b = page.browser;
			Node f = b.getNode("F"), s = b.getNode("S"), t = b.getNode("T");
			// The ray from 1 0.5 10 going down z meets the square at 1 0.5 0, inside the world x
			// range -0.5 to 1.5.
			PickInfo hit = b.pick(PickInfo.PICK_MODE_1 | PickInfo.PICK_MODE_16, new float[] { 1, 0.5f, 10 }, new float[] { 0, 0, -1 });
			assertNotNull(hit);
			// Modes 1 and 16 give 0x11; a ray pick ORs in 256 (0x100), giving 0x111.
			assertEquals(0x111, hit.hitIndex);
			assertArrayEquals(new float[] { 1, 0.5f, 0 }, hit.hitPoint, 1e-4f);
			// hitNormal is the hit in the square's own coordinates
			assertArrayEquals(new float[] { 0.5f, -0.5f, 0 }, hit.hitNormal, 1e-4f);
			assertArrayEquals(new Node[] { f }, hit.hitNodes);
			// A quarter turn round z sends the local x axis to 0 1 0 in row 0 and the y axis to -1
			// 0 0 in row 1; row 3 is the 0.5 translation.
			assertArrayEquals(new float[] { 0, 1, 0, 0 }, hit.hitMatrix[0], 1e-4f);
			assertArrayEquals(new float[] { -1, 0, 0, 0 }, hit.hitMatrix[1], 1e-4f);
			assertArrayEquals(new float[] { 0.5f, 0, 0, 0 }, hit.hitMatrix[3], 0);
			// the middle of the picture looks at the world's origin, 0.5 left of the square's centre
			hit = b.pick(PickInfo.PICK_MODE_2, 100, 100);
			// Mode 2 ORed with 512 for a screen-point pick gives 0x202; the path runs from the
			// geometry F through Shape S up to Transform T.
			assertEquals(0x202, hit.hitIndex);
			assertArrayEquals(new float[] { 0, 0, 0 }, hit.hitPoint, 2e-2f);
			assertEquals(f, hit.hitNodes[0]);
			assertEquals(s, hit.hitNodes[1]);
			assertEquals(t, hit.hitNodes[2]);
			// misses
			assertNull(b.pick(1, new float[] { 5, 0, 10 }, new float[] { 0, 0, -1 }));
			assertNull(b.pick(1, new float[] { 1, 0, 10 }, new float[] { 0, 0, 1 }));
			// A point near the corner sees nothing, and x -1 lies outside the picture; both return
			// null.
			assertNull(b.pick(1, 5, 5));
			assertNull(b.pick(1, -1, 100));
		}
	}

	@Test
	public void observersGetAwtAndScriptEvents() throws Exception
	{
		try (Page page = Page.world(SQUARE))
		{
			prirafen3d b = page.browser;
			Events awt = new Events();
			b.addAWTObserver(awt);
			// Only the event sent while the observer is added is recorded; the MOUSE_UP after
			// removal is not.
			page.event(Event.MOUSE_DOWN, 20, 30);
			b.removeAWTObserver(awt);
			page.event(Event.MOUSE_UP, 20, 30);
			assertEquals(List.of(Event.MOUSE_DOWN), awt.ids());
			assertEquals(20, ((Event)awt.got.get(0)[1]).x);
			// page scripts: the browser calls onB(event,"",""), a field calls onF("4",node,field)
			b.addBrowserScriptObserver("onB");
			b.addFieldScriptObserver("T", "translation", "onF");
			b.setNodeField("T", "translation", "1 1 1");
			// The page logs each script call as a JSObject window eval line, so waitFor watches
			// the output for it.
			waitFor(page, "JSObject window eval: onF(\"4\",\"T\",\"translation\")");
			// Loading a file that does not exist makes the browser call onB with event 2 and also
			// with event 1.
			b.loadURL("missing.wrl");
			waitFor(page, "JSObject window eval: onB(\"2\",\"\",\"\")");
			assertTrue(page.output().contains("JSObject window eval: onB(\"1\",\"\",\"\")"));
			b.removeBrowserScriptObserver("onB");
			b.removeFieldScriptObserver("T", "translation", "onF");
			b.setNodeField("T", "translation", "2 2 2");
			b.loadURL("missing.wrl");
			// Gives any late call time to show; a single occurrence each of onF( and onB("2"
			// proves that the removed observers heard nothing more.
			Thread.sleep(300);
			String out = page.output();
			assertEquals(out.indexOf("onF("), out.lastIndexOf("onF("));
			assertEquals(out.indexOf("onB(\"2\""), out.lastIndexOf("onB(\"2\""));
		}
	}

	@Test
	public void bindNodeBindsBindablesOnly() throws Exception
	{
		try (Page page = Page.world("DEF V1 Viewpoint { } DEF V2 Viewpoint { position 0 0 4 } DEF N2 NavigationInfo { headlight TRUE }"
				+ " DEF V3 Viewpoint { position 0 0 6 jump FALSE } DEF G Group { }"))
		{
			prirafen3d b = page.browser;
			// Binding a NavigationInfo with headlight TRUE is what turns the Headlight property
			// from "NULL" or "FALSE" into "TRUE".
			b.bindNode(b.getNode("V2"));
			b.bindNode(b.getNode("N2"));
			assertSame(b.getNode("V2"), b.getProperty("BoundViewpoint"));
			assertEquals("TRUE", b.getProperty("Headlight"));
			page.waitFrames(2);
			assertEquals(4, b.getCamera()[2], 1e-5f);
			// without jump the view flies there in 2 seconds
			b.bindNode(b.getNode("V3"));
			assertNotSame(b.getNode("V3"), b.getProperty("BoundViewpoint"));
			Thread.sleep(1000);
			page.waitFrames(1);
			float z = b.getCamera()[2];
			assertTrue("halfway " + z, z > 4.2f && z < 5.8f);
			// Polls frame by frame for up to 5 seconds until V3 becomes the bound viewpoint.
			for (long end = System.currentTimeMillis() + 5000; b.getProperty("BoundViewpoint") != b.getNode("V3"); page.waitFrames(1))
				assertTrue("not bound", System.currentTimeMillis() < end);
			page.waitFrames(2);
			assertEquals(6, b.getCamera()[2], 1e-5f);
			try
			{
				b.bindNode(b.getNode("G"));
				fail("a Group cannot be bound");
			}
			catch (IllegalArgumentException e)
			{
			}
		}
	}

	@Test
	public void layersAreDrawnOverThePicture() throws Exception
	{
		try (Page page = Page.world(""))
		{
			prirafen3d b = page.browser;
			BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = red.getGraphics();
			g.setColor(Color.red);
			g.fillRect(0, 0, 10, 10);
			// The background colour at 5 5 before any layer, compared later to show a layer has
			// gone.
			int back = Page.rgb(page.picture(), 5, 5);
			// A new layer is drawn at 0 0, so pixel 5 5 turns red at once.
			int id = b.create2DLayer(red);
			assertEquals(0xff0000, Page.rgb(page.picture(), 5, 5));
			// Moving to 50 20 puts the 10 by 10 image over 50..59 and 20..29, so 55 25 is red and
			// 5 5 is background again.
			b.move2DLayer(id, 50, 20);
			BufferedImage p = page.picture();
			assertEquals(back, Page.rgb(p, 5, 5));
			assertEquals(0xff0000, Page.rgb(p, 55, 25));
			b.activate2DLayer(id, false);
			assertEquals(back, Page.rgb(page.picture(), 55, 25));
			b.activate2DLayer(id, true);
			assertEquals(0xff0000, Page.rgb(page.picture(), 55, 25));
			int id2 = b.create2DLayer(red);
			assertNotEquals(id, id2);
			b.delete2DLayer(id);
			assertEquals(back, Page.rgb(page.picture(), 55, 25));
			// The second layer still sits at 0 0, so deleting the first leaves 5 5 red.
			assertEquals(0xff0000, Page.rgb(page.picture(), 5, 5));
			// With the first layer deleted, its id is free, so the next create returns that same
			// id.
			assertEquals("a free slot is used again", id, b.create2DLayer(red));
		}
	}

	@Test
	public void cloneCreateAndFindTheBrowser() throws Exception
	{
		try (Page page = Page.world(SQUARE))
		{
			prirafen3d b = page.browser;
			// The browser is found by the name its applet is given on the page, "b" here.
			assertSame(b, prirafen3d.getBrowser("b"));
			assertNull(prirafen3d.getBrowser("nobody"));
			Node t = b.getNode("T");
			// The prefix "c" goes in front of every DEF name in the copy: T, S and F become cT, cS
			// and cF.
			Node copy = b.cloneHierarchy(t, "c");
			assertEquals("cT", copy.getName());
			assertEquals("Transform", copy.getType());
			float[] tr = copy.getField("translation").getValueFloatArray(0, -1);
			assertArrayEquals(new float[] { 0.5f, 0, 0 }, tr, 0);
			// getValueFloatArray(0, -1) returns the field's own array, so writing into it changes
			// the copy only if the copy has an array of its own; the original must still read 0.5.
			tr[0] = 9;
			assertEquals(0.5f, t.getField("translation").getValueFloatArray(0, 1)[0], 0);
			Node s = copy.getField("children").getValueNodeArray(0, -1)[0];
			assertEquals("cS", s.getName());
			assertSame(copy, ((SceneNode)s).parentNode);
			Node f = s.getField("geometry").getValueNode();
			assertEquals("cF", f.getName());
			assertNotSame(b.getNode("F"), f);
			assertArrayEquals(new int[] { 0, 1, 2, 3, -1 }, f.getField("coordIndex").getValueIntArray(0, -1));
			Node made = b.createNode("Viewpoint", "made");
			assertEquals("Viewpoint", made.getType());
			assertEquals("made", made.getName());
			assertNull(b.createNode("Sphere", "x"));
		}
		// a browser with no name on its page still starts and draws
		try (Page page = new Page())
		{
			page.file("w.wrl", "#VRML V2.0 utf8\n" + SQUARE);
			page.open(Page.applet("com.prirafen.bx3d.prirafen3d", "b", 50, 50, "scene", "w.wrl"),
				"<applet code=\"com.prirafen.bx3d.prirafen3d\" width=\"50\" height=\"50\"><param name=\"scene\" value=\"w.wrl\"></applet>\n");
			// The runner's second applet is the one added without a name; polling faceCount for up
			// to 20 seconds shows it still loads and draws the scene.
			prirafen3d unnamed = (prirafen3d)java.util.Collections.list(page.runner.getApplets()).get(1);
			for (long end = System.currentTimeMillis() + 20000; unnamed.faceCount == 0; Thread.sleep(20))
				assertTrue("nothing drawn\n" + page.output(), System.currentTimeMillis() < end);
		}
	}

	@Test
	public void fieldsGetAndSetTheirOwnTypeOnly() throws Exception
	{
		try (Page page = Page.world(SQUARE))
		{
			prirafen3d b = page.browser;
			synchronized (b.updateLock)
			{
				Field tr = b.getNode("T").getField("translation");
				assertEquals(Field.SFVec3f, tr.getType());
				assertEquals(Field.EXPOSEDFIELD, tr.getAccessType());
				assertEquals("translation", tr.getName());
				Field active = b.getNode("Clock").getField("isActive");
				assertEquals(Field.SFBool, active.getType());
				assertEquals(Field.EVENTOUT, active.getAccessType());
				Field fraction = b.getNode("Move").getField("set_fraction");
				assertEquals(Field.SFFloat, fraction.getType());
				assertEquals(Field.EVENTIN, fraction.getAccessType());
				// value_changed on a CoordinateInterpolator is the multi-value MFVec3f.
				assertEquals(Field.MFVec3f, b.getNode("Pts").getField("value_changed").getType());
				// each type by its own getter and setter
				Field loop = b.getNode("Clock").getField("loop"), cycle = b.getNode("Clock").getField("cycleInterval");
				Field which = b.getNode("Sw").getField("whichChoice"), desc = b.getNode("A").getField("description");
				Field geometry = b.getNode("S").getField("geometry"), url = b.getNode("A").getField("url");
				loop.setValueBool(true);
				cycle.setValueDouble(4.5);
				which.setValueInt(-1);
				desc.setValueString("e");
				fraction.setValueFloat(0.5f);
				assertTrue(loop.getValueBool());
				assertEquals(4.5, cycle.getValueDouble(), 0);
				assertEquals(-1, which.getValueInt());
				assertEquals("e", desc.getValueString());
				assertEquals(0.5f, fraction.getValueFloat(), 0);
				// Fraction 0.5 between 0 0 0 and 1 1 1 gives 0.5 0.5 0.5 on Move's output.
				assertArrayEquals(new float[] { 0.5f, 0.5f, 0.5f }, b.getNode("Move").getField("value_changed").getValueFloatArray(0, -1), 0);
				Node f = geometry.getValueNode();
				geometry.setValueNode(null);
				assertNull(geometry.getValueNode());
				// Putting the geometry back makes S its parent again.
				geometry.setValueNode(f);
				assertSame(b.getNode("S"), ((SceneNode)f).parentNode);
				// the wrong type is refused
				Runnable[] wrong = { () -> tr.getValueBool(), () -> tr.getValueInt(), () -> loop.getValueDouble(),
					() -> tr.getValueFloat(), () -> tr.getValueString(), () -> tr.getValueNode(), () -> tr.getValueIntArray(0, -1),
					() -> tr.getValueStringArray(0, -1), () -> loop.getValueFloatArray(0, -1), () -> tr.getValueNodeArray(0, -1),
					() -> tr.setValueBool(true), () -> tr.setValueDouble(1), () -> tr.setValueInt(1), () -> tr.setValueFloat(1),
					() -> tr.setValueString("x"), () -> tr.setValueNode(null), () -> tr.setValueIntArray(0, -1, new int[0]),
					() -> tr.setValueStringArray(0, -1, new String[0]), () -> loop.setValueFloatArray(0, -1, new float[0]),
					() -> tr.setValueNodeArray(0, -1, new Node[0]) };
				// Every one of the 20 calls uses an accessor that does not match its field's type;
				// the index in the failure message says which one got through.
				for (int i = 0; i < wrong.length; i++)
				{
					try
					{
						wrong[i].run();
						fail("wrong type " + i);
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}
	}

	@Test
	public void arraysByOffsetAndLength() throws Exception
	{
		try (Page page = Page.world(SQUARE))
		{
			prirafen3d b = page.browser;
			synchronized (b.updateLock)
			{
				Field key = b.getNode("Move").getField("key");
				assertEquals(2, key.getLength());
				// Writes 2 of the 3 values at offset 3 of the 2-long key, growing it to 5: 0 1, a
				// zero at index 2, then 7 8; the 9 is not used.
				key.setValueFloatArray(3, 2, new float[] { 7, 8, 9 });
				assertArrayEquals(new float[] { 0, 1, 0, 7, 8 }, key.getValueFloatArray(0, -1), 0);
				assertArrayEquals(new float[] { 1, 0, 7 }, key.getValueFloatArray(1, 3), 0);
				// Length -1 at offset 0 makes the field hold exactly this value, so it is 2 long
				// again.
				key.setValueFloatArray(0, -1, new float[] { 0, 0.5f });
				assertEquals(2, key.getLength());
				Field index = b.getNode("F").getField("coordIndex");
				// Replaces indices 1 and 2 of 0 1 2 3 -1 in place, giving 0 3 2 3 -1.
				index.setValueIntArray(1, 2, new int[] { 3, 2 });
				assertArrayEquals(new int[] { 3, 2 }, index.getValueIntArray(1, 2));
				assertArrayEquals(new int[] { 0, 3, 2, 3, -1 }, index.getValueIntArray(0, -1));
				Field url = b.getNode("A").getField("url");
				url.setValueStringArray(1, 1, new String[] { "y.wrl" });
				assertArrayEquals(new String[] { "x.wrl", "y.wrl" }, url.getValueStringArray(0, 2));
				Field children = b.getNode("T").getField("children");
				Node g = b.createNode("Group", "G");
				// Writing past the end of the one-child list grows it, and the new child is given
				// T as its parent.
				children.setValueNodeArray(1, 1, new Node[] { g });
				assertArrayEquals(new Node[] { b.getNode("S"), g }, children.getValueNodeArray(0, 2));
				assertSame(b.getNode("T"), ((SceneNode)g).parentNode);
				try
				{
					// key is 2 long now, and offset 1 plus length 5 runs past the end.
					key.getValueFloatArray(1, 5);
					fail("past the end");
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
				}
			}
		}
	}

	@Test
	public void fieldObserversGetTheirToken() throws Exception
	{
		try (Page page = Page.world(SQUARE))
		{
			prirafen3d b = page.browser;
			synchronized (b.updateLock)
			{
				Field tr = b.getNode("T").getField("translation");
				Events one = new Events(), two = new Events();
				tr.addObserver(one, "a");
				// The same observer and token added twice still gets a single event per change.
				tr.addObserver(one, "a");
				tr.addObserver(two, "b");
				tr.setValueFloatArray(0, -1, new float[] { 1, 0, 0 });
				assertEquals(1, one.got.size());
				assertArrayEquals(new Object[] { EventObserver.FIELD_CHANGED, tr, "a" }, one.got.get(0));
				assertArrayEquals(new Object[] { EventObserver.FIELD_CHANGED, tr, "b" }, two.got.get(0));
				tr.removeObserver(one, "a");
				// The token must match; "other" removes nothing, so two gets the second change and
				// reaches 2.
				tr.removeObserver(two, "other");
				b.setNodeField("T", "translation", "2 0 0");
				assertEquals(1, one.got.size());
				assertEquals(2, two.got.size());
				// an observer that leaves while it is told does not make the next one miss the event
				Events three = new Events()
				{
					public synchronized boolean onEvent(int id, Object target, Object data)
					{
						tr.removeObserver(this, "c");
						return super.onEvent(id, target, data);
					}
				};
				// Re-adding two puts it after three, so it is told after three removes itself; two
				// still receives the change, reaching 3.
				tr.removeObserver(two, "b");
				tr.addObserver(three, "c");
				tr.addObserver(two, "b");
				b.setNodeField("T", "translation", "3 0 0");
				assertEquals(1, three.got.size());
				assertEquals(3, two.got.size());
			}
		}
	}
}
