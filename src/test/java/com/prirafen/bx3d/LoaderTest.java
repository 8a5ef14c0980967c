/*
 * Most tests load one fixed world through Page.world and compare the nodes, fields, parent links,
 * USE sharing and routes with its text. Others call createX3DFromString or createX3DFromURL, using
 * an Observer that records the last event and lets the test wait for it. The last test opens a
 * page whose scene file is missing and checks the error output and painted screen.
 */
package com.prirafen.bx3d;

import static org.junit.Assert.*;

import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Field;
import com.prirafen.x3d.Node;

import java.awt.Event;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A world read by the browser from a URL or a string: its nodes, DEF names and values, USE, ROUTE,
 * field access by text, and the errors of a broken or missing world.
 */
public class LoaderTest
{
	/**
	 * The text exercises commas between numbers, a hex integer, escaped quotes and a raw newline
	 * inside a string, a USE of a DEF node, and a ROUTE from T to U.
	 */
	static final String WORLD =
		"# a comment\n"
		+ "DEF T Transform { translation 1, 2, 3 rotation 0 1 0 1.5 children [\n"
		+ "  DEF S Shape { appearance Appearance { material DEF M Material { diffuseColor 1 0 0 transparency 0.25 shininess 0.5 } }\n"
		+ "    geometry DEF F IndexedFaceSet { coord DEF C Coordinate { point [ 0 0 0, 1 0 0, 0 1 0 ] }\n"
		+ "      texCoord TextureCoordinate { point [ 0 0, 1 1 ] } coordIndex [ 0 1 2 -1 ] ccw FALSE color Color { color [ 1 0 0 ] } } }\n"
		+ "  Box { size 1 1 1 }\n"
		+ "  DEF S2 Shape { geometry USE F }\n"
		+ "] }\n"
		+ "DEF Clock TimeSensor { cycleInterval 2.5 loop TRUE }\n"
		+ "DEF Sw Switch { whichChoice 0x1 }\n"
		+ "DEF A Anchor { url [ \"a.wrl\" \"b.wrl\" ] description \"say \\\"go\\\"\n now\" }\n"
		+ "DEF Turn OrientationInterpolator { key [ 0 1 ] keyValue [ 0 1 0 0, 0 1 0 1 ] }\n"
		+ "DEF Info WorldInfo { title \"t\" info \"one\" }\n"
		+ "DEF U Transform { }\n"
		+ "ROUTE T.translation_changed TO U.set_translation\n";

	static float[] floats(Node node, String field)
	{
		return node.getField(field).getValueFloatArray(0, -1);
	}

	@Test
	public void worldFromUrlHasTheNodesAndValuesOfTheFile() throws Exception
	{
		try (Page page = Page.world(WORLD))
		{
			prirafen3d b = page.browser;
			Node[] top = b.getWorld();
			// There are seven top-level nodes: T, Clock, Sw, A, Turn, Info and U; the comment and
			// the ROUTE add none.
			assertEquals(7, top.length);
			Node t = b.getNode("T");
			assertEquals("Transform", t.getType());
			assertEquals("T", t.getName());
			assertArrayEquals(new float[] { 1, 2, 3 }, floats(t, "translation"), 0);
			assertArrayEquals(new float[] { 0, 1, 0, 1.5f }, floats(t, "rotation"), 0);
			Node[] children = t.getField("children").getValueNodeArray(0, -1);
			assertEquals("the Box is not a node of this browser", 2, children.length);
			assertEquals("Shape", children[0].getType());
			Node m = children[0].getField("appearance").getValueNode().getField("material").getValueNode();
			assertSame(b.getNode("M"), m);
			assertArrayEquals(new float[] { 1, 0, 0 }, floats(m, "diffuseColor"), 0);
			assertEquals(0.25f, m.getField("transparency").getValueFloat(), 0);
			Node f = b.getNode("F");
			assertEquals("IndexedFaceSet", f.getType());
			assertFalse(f.getField("ccw").getValueBool());
			assertArrayEquals(new int[] { 0, 1, 2, -1 }, f.getField("coordIndex").getValueIntArray(0, -1));
			assertArrayEquals(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 }, floats(b.getNode("C"), "point"), 0);
			assertArrayEquals(new float[] { 0, 0, 1, 1 }, floats(f.getField("texCoord").getValueNode(), "point"), 0);
			assertEquals(2.5, b.getNode("Clock").getField("cycleInterval").getValueDouble(), 0);
			assertTrue(b.getNode("Clock").getField("loop").getValueBool());
			// The hex literal 0x1 reads as 1.
			assertEquals(1, b.getNode("Sw").getField("whichChoice").getValueInt());
			Node a = b.getNode("A");
			assertArrayEquals(new String[] { "a.wrl", "b.wrl" }, a.getField("url").getValueStringArray(0, -1));
			// The escaped quotes become plain quotes, and the line break inside the string is
			// kept.
			assertEquals("say \"go\"\n now", a.getField("description").getValueString());
			assertArrayEquals(new float[] { 0, 1 }, floats(b.getNode("Turn"), "key"), 0);
			assertArrayEquals(new float[] { 0, 1, 0, 0, 0, 1, 0, 1 }, floats(b.getNode("Turn"), "keyValue"), 0);
			assertArrayEquals(new String[] { "one" }, b.getNode("Info").getField("info").getValueStringArray(0, -1));
			// parents: the picking and the view walk up this chain
			assertSame(t, ((SceneNode)children[0]).parentNode);
			assertSame(children[0], ((SceneNode)m).parentNode.parentNode);
			// A top-level node's parent is a root whose own parent is null, which ends the walk up
			// the chain.
			assertNull(((SceneNode)top[0]).parentNode.parentNode);
			// USE shares the node
			assertSame(f, children[1].getField("geometry").getValueNode());
			assertEquals(b.getWorldURL(), new java.io.File(page.dir, "w.wrl").toURI().toURL().toString());
		}
	}

	@Test
	public void routeCopiesAValueAndTextSetsAndReadsAField() throws Exception
	{
		try (Page page = Page.world(WORLD))
		{
			prirafen3d b = page.browser;
			// The ROUTE copies T's new translation to U before setNodeField returns, with no frame
			// needed.
			assertTrue(b.setNodeField("T", "translation", "4 5 6"));
			assertArrayEquals(new float[] { 4, 5, 6 }, floats(b.getNode("U"), "translation"), 0);
			// The text form has a leading space and Java float formatting, one value after
			// another.
			assertEquals(" 4.0 5.0 6.0", b.getNodeField("T", "translation"));
			assertTrue(b.setNodeField("A", "url", "[ \"c.wrl\" ]"));
			assertEquals("[ \"c.wrl\" ]", b.getNodeField("A", "url"));
			assertFalse("not a number", b.setNodeField("T", "translation", "x y z"));
			assertFalse("no such node", b.setNodeField("Nobody", "translation", "1 2 3"));
			assertNull(b.getNodeField("T", "nofield"));
		}
	}

	@Test
	public void stringGivesNodesWithTheirNames() throws Exception
	{
		try (Page page = Page.world(""))
		{
			Node[] nodes = page.browser.createX3DFromString("DEF steadyCam Viewpoint{orientation 0 1 0 0}");
			assertEquals(1, nodes.length);
			assertEquals("Viewpoint", nodes[0].getType());
			assertEquals("steadyCam", nodes[0].getName());
			assertArrayEquals(new float[] { 0, 1, 0, 0 }, floats(nodes[0], "orientation"), 0);
			try
			{
				// A translation with two numbers instead of three makes the string fail to parse.
				page.browser.createX3DFromString("Transform { translation 1 2 }");
				fail("a broken string gives an X3DException");
			}
			catch (com.prirafen.x3d.X3DException e)
			{
			}
		}
	}

	static class Observer implements EventObserver
	{
		/**
		 * -1 means no event yet; each onEvent overwrites the previous event and wakes any waiter.
		 */
		int id = -1;
		Object target, data;

		public synchronized boolean onEvent(int id, Object target, Object data)
		{
			this.id = id;
			this.target = target;
			this.data = data;
			notifyAll();
			return false;
		}

		public boolean onEvent(Event e)
		{
			return false;
		}

		synchronized int await() throws InterruptedException
		{
			// Waits in 100 ms steps for up to 10 s and returns -1 if nothing arrived.
			for (long end = System.currentTimeMillis() + 10000; id == -1 && System.currentTimeMillis() < end; )
				wait(100);
			return id;
		}
	}

	@Test
	public void brokenFileReportsUrlError() throws Exception
	{
		try (Page page = Page.world("DEF Old Group { }"))
		{
			page.file("broken.wrl", "#VRML V2.0 utf8\nTransform { translation 1 2 3\n");
			page.file("good.wrl", "#VRML V2.0 utf8\nDEF G Group { }\n");
			Observer broken = new Observer();
			// The last argument comes back as the event's data, which tells apart the two
			// requests.
			page.browser.createX3DFromURL("broken.wrl", broken, "token");
			assertEquals(EventObserver.URL_ERROR, broken.await());
			assertEquals("token", broken.data);
			Observer good = new Observer();
			page.browser.createX3DFromURL("good.wrl", good, "t2");
			assertEquals(EventObserver.URL_LOADED, good.await());
			// On URL_LOADED the target holds the loaded top-level nodes.
			assertEquals("G", ((Node[])good.target)[0].getName());
			// loading a broken world keeps the old one
			Observer events = new Observer();
			page.browser.addBrowserObserver(events);
			page.browser.loadURL("broken.wrl");
			// id is read without await, so loadURL reports the error before it returns.
			assertEquals(EventObserver.URL_ERROR, events.id);
			assertEquals("Old", page.browser.getWorld()[0].getName());
		}
	}

	@Test
	public void missingSceneShowsTheErrorScreen() throws Exception
	{
		try (Page page = new Page())
		{
			page.open(Page.applet("com.prirafen.bx3d.prirafen3d", "b", 200, 200, "scene", "missing.wrl"));
			// Polls the output every 20 ms for up to 10 s, failing if the error line never
			// appears.
			for (long end = System.currentTimeMillis() + 10000; !page.output().contains("Scene not loaded Error"); Thread.sleep(20))
				assertTrue("no error reported", System.currentTimeMillis() < end);
			BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
			// Paints directly, outside any frame, to sample the colours of the error screen.
			page.browser.paint(image.getGraphics());
			assertEquals("back colour", 0x505050, Page.rgb(image, 5, 5));
			assertEquals("shadow strip", 0x808080, Page.rgb(image, 5, 97));
		}
	}
}
