package com.prirafen.bx3d;

import static org.junit.Assert.*;

import com.prirafen.x3d.Node;

import java.awt.Event;

import org.junit.Test;

/**
 * The walk and examine applets on a page with the browser "b", driven by the AWT events the
 * browser passes on to them.
 */
public class NavigationTest
{
	static final String CUBE = "IndexedFaceSet { coord Coordinate { point [ -1 -1 1, 1 -1 1, 1 1 1, -1 1 1, "
		+ "-1 -1 -1, 1 -1 -1, 1 1 -1, -1 1 -1 ] } coordIndex [ 0 1 2 3 -1, 5 4 7 6 -1, 1 5 6 2 -1, "
		+ "4 0 3 7 -1, 3 2 6 7 -1, 4 5 1 0 -1 ] }";

	/** A page with the browser "b" showing the world and the applet code driving it. */
	static Page page(String code, String wrl, String... params) throws Exception
	{
		Page page = new Page();
		page.file("w.wrl", "#VRML V2.0 utf8\n" + wrl);
		page.open(Page.applet("com.prirafen.bx3d.prirafen3d", "b", 200, 200, "scene", "w.wrl"),
			Page.applet(code, "x", 1, 1, Page.concat(params, "extends", "b")));
		page.waitWorld();
		page.waitFrames(3);
		return page;
	}

	/** Sends the events as one input, between two frames. */
	static void send(Page page, int[]... events) throws Exception
	{
		synchronized (page.browser.updateLock)
		{
			for (int[] e : events)
				page.browser.handleEvent(new Event(page.browser, System.currentTimeMillis(), e[0], e[1], e[2], e[3], 0));
		}
		page.waitFrames(2);
	}

	/** One walk step (arrow key up) of the given length over a floor at height 0 toward the obstacle. */
	static float[] stepForward(float speed, String obstacle, String... params) throws Exception
	{
		try (Page page = page("com.prirafen.bx3d.x.walk", "NavigationInfo { speed " + speed + " }\n"
			+ "Viewpoint { position 0 1.6 0 orientation 0 1 0 0 }\n"
			+ "Shape { geometry IndexedFaceSet { coord Coordinate { point [ -10 0 10, 10 0 10, 10 0 -10, -10 0 -10 ] }"
			+ " coordIndex [ 0 1 2 3 -1 ] solid FALSE } }\n" + obstacle, params))
		{
			assertEquals("steadyCam", ((Node)page.browser.getProperty("BoundViewpoint")).getName());
			send(page, new int[] { Event.KEY_ACTION, 0, 0, Event.UP }, new int[] { Event.KEY_ACTION_RELEASE, 0, 0, Event.UP });
			return page.browser.getCamera();
		}
	}

	@Test
	public void walkStepForwardStopsShortOfAWall() throws Exception
	{
		// the wall is 1.5 ahead, the step 2 long: the camera stops mindistance (0.5 by default) short of it
		String wall = "Shape { geometry IndexedFaceSet { coord Coordinate { point [ -5 0 -1.5, 5 0 -1.5, "
			+ "5 3 -1.5, -5 3 -1.5 ] } coordIndex [ 0 1 2 3 -1 ] solid FALSE } }\n";
		assertArrayEquals(new float[] { 0, 1.6f, -1 }, java.util.Arrays.copyOf(stepForward(2, wall), 3), 1e-3f);
		assertArrayEquals(new float[] { 0, 1.6f, -0.5f }, java.util.Arrays.copyOf(stepForward(2, wall, "mindistance", "1"), 3), 1e-3f);
		assertArrayEquals("through the wall", new float[] { 0, 1.6f, -2 },
			java.util.Arrays.copyOf(stepForward(2, wall, "collision", "off"), 3), 1e-3f);
	}

	@Test
	public void walkStopsAtABoxHigherThanTheStepHeight() throws Exception
	{
		// a box 1 high, under the eye but above the step height 0.75, 0.6 ahead: the knee-height pick
		// stops a 0.7 step 0.5 short of it (it used to step onto the box and stand at height 2.6)
		float[] camera = stepForward(0.7f, "Transform { translation 0 0.5 -1.6 scale 1 0.5 1 children Shape { geometry " + CUBE + " } }\n");
		assertArrayEquals(new float[] { 0, 1.6f, -0.1f }, java.util.Arrays.copyOf(camera, 3), 1e-3f);
	}

	@Test
	public void examineDragTurnsRootAboutTheView() throws Exception
	{
		try (Page page = page("com.prirafen.bx3d.x.examine", "Viewpoint { position 0 0 8 }\n"
			+ "DEF ROOT Transform { children Shape { geometry " + CUBE + " } }\n"))
		{
			// 20 pixels to the right, below the badge: a turn by atan(20 / 100) about the view's y axis
			send(page, new int[] { Event.MOUSE_DOWN, 100, 160, 0 }, new int[] { Event.MOUSE_DRAG, 120, 160, 0 },
				new int[] { Event.MOUSE_UP, 120, 160, 0 });
			float[] rotation = page.browser.getNode("ROOT").getField("rotation").getValueFloatArray(0, -1);
			assertArrayEquals(new float[] { 0, 1, 0, (float)Math.atan(0.2) }, rotation, 1e-4f);
		}
	}
}
