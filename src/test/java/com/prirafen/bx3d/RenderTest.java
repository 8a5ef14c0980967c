/*
 * Checks what the browser paints by opening small VRML worlds through Page, with the browser
 * applet "b" at 200 by 200, and reading pixels of page.picture() or the face count of the last
 * render. With lighting off, the tests expect each face in its exact diffuse colour; lit scenes
 * are checked against channel thresholds instead. Pixel positions follow from the default
 * viewpoint at z 10, where one unit at z 0 covers about 24.1 pixels.
 */
package com.prirafen.bx3d;

import static org.junit.Assert.*;

import com.prirafen.x3d.Node;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * What the browser draws: pixels of small worlds painted as the page paints them (away from the
 * licence badge across the middle), and the counters of the statistics panel.
 */
public class RenderTest
{
	/**
	 * A 10 by 10 square centred on the origin in the z=0 plane; solid FALSE keeps it drawn from
	 * either side, and the face-count checks expect it to count as two faces.
	 */
	static final String QUAD = "geometry IndexedFaceSet { coord Coordinate { point [ -5 -5 0, 5 -5 0, 5 5 0, -5 5 0 ] } coordIndex [ 0 1 2 3 -1 ] solid FALSE }";

	static String shape(String material)
	{
		return "Shape { appearance Appearance { material Material { " + material + " } } " + QUAD + " }\n";
	}

	@Test
	public void redFaceOverTheBackgroundAndTheBadge() throws Exception
	{
		// Scaled by 0.2, the square is 2 units wide at y 3, so it covers about rows 4 to 52 and
		// columns 76 to 124, which includes pixel (100, 30).
		String world = "Background { skyColor 0 0 1 }\nTransform { translation 0 3 0 scale 0.2 0.2 1 children " + shape("diffuseColor 1 0 0") + "}";
		try (Page page = Page.world(world, "lighting", "off"))
		{
			BufferedImage image = page.picture();
			assertEquals("face", 0xff0000, Page.rgb(image, 100, 30));
			assertEquals("background", 0x0000ff, Page.rgb(image, 100, 170));
			assertEquals("unlicensed badge", 0xffffff, Page.rgb(image, 5, 100));
			assertEquals(2, page.faces());
		}
	}

	@Test
	public void halfResolutionWithZoomIsScaledUp() throws Exception
	{
		// A yellow line is added from x -20 to 2 at y -2.5. Its start lies far beyond the visible
		// half-width of about 4.1 units.
		try (Page page = Page.world("Background { skyColor 0 0 1 }\nTransform { translation 0 3 0 scale 0.2 0.2 1 children " + shape("diffuseColor 1 0 0") + "}"
				+ "Shape { appearance Appearance { material Material { diffuseColor 1 1 0 } }\n"
				+ "  geometry IndexedLineSet { coord Coordinate { point [ -20 -2.5 0, 2 -2.5 0 ] } coordIndex [ 0 1 -1 ] } }\n",
				"lighting", "off", "zoom", "on"))
		{
			BufferedImage image = page.picture();
			assertEquals(0xff0000, Page.rgb(image, 100, 30));
			assertEquals(0x0000ff, Page.rgb(image, 100, 170));
			assertEquals(0x0000ff, Page.rgb(image, 190, 190));
			// a line that leaves the picture is drawn up to its end inside it
			boolean line = false;
			// The line lies near row 160 (100 + 2.5 × 24.1), and column 140 is at x of about 1.66,
			// inside its end; seven rows leave room for rounding at half resolution.
			for (int y = 157; y <= 163; y++)
				line |= Page.rgb(image, 140, y) == 0xffff00;
			assertTrue("line", line);
		}
	}

	@Test
	public void textureSwitchAndInline() throws Exception
	{
		try (Page page = new Page())
		{
			BufferedImage texture = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 32; y++)
				for (int x = 0; x < 32; x++)
					texture.setRGB(x, y, x < 16 ? 0x00ff00 : 0xff00ff);
			ImageIO.write(texture, "png", new File(page.dir, "t.png"));
			page.file("in.wrl", "#VRML V2.0 utf8\nTransform { translation 0 -3 0 scale 0.2 0.2 1 children " + shape("diffuseColor 1 1 0") + "}");
			// The textured quad is scaled 0.4 wide, to x -2 to 2 or columns 52 to 148, so columns
			// 70 and 130 fall in its green left half and magenta right half.
			page.file("w.wrl", "#VRML V2.0 utf8\nBackground { skyColor 0 0 0 }\n"
					+ "Transform { translation 0 3 0 scale 0.4 0.2 1 children Shape { appearance Appearance { texture ImageTexture { url \"t.png\" } }\n"
					+ "  geometry IndexedFaceSet { coord Coordinate { point [ -5 -5 0, 5 -5 0, 5 5 0, -5 5 0 ] }\n"
					+ "  texCoord TextureCoordinate { point [ 0 0, 1 0, 1 1, 0 1 ] } coordIndex [ 0 1 2 3 -1 ] } } }\n"
					+ "DEF Sw Switch { whichChoice 1 choice [\n"
					+ "  Transform { translation -3 -3 0 scale 0.1 0.1 1 children " + shape("diffuseColor 1 0 0") + "}\n"
					+ "  Transform { translation 3 -3 0 scale 0.1 0.1 1 children " + shape("diffuseColor 0 0 1") + "} ] }\n"
					+ "Inline { url \"in.wrl\" }\n");
			// The page is opened by hand rather than with Page.world so the texture and the
			// inlined file exist first; picture() then waits two frames before painting.
			page.open(Page.applet("com.prirafen.bx3d.prirafen3d", "b", 200, 200, "scene", "w.wrl", "lighting", "off"));
			page.waitWorld();
			BufferedImage image = page.picture();
			assertEquals("left of the texture", 0x00ff00, Page.rgb(image, 70, 30));
			assertEquals("right of the texture", 0xff00ff, Page.rgb(image, 130, 30));
			assertEquals("the chosen child", 0x0000ff, Page.rgb(image, 172, 172));
			assertEquals("the other child is hidden", 0, Page.rgb(image, 28, 172));
			assertEquals("inlined world", 0xffff00, Page.rgb(image, 100, 172));
			assertTrue(page.browser.setNodeField("Sw", "whichChoice", "0"));
			image = page.picture();
			assertEquals(0xff0000, Page.rgb(image, 28, 172));
			assertEquals(0, Page.rgb(image, 172, 172));
		}
	}

	@Test
	public void lightsShadeAndTransparencyBlends() throws Exception
	{
		String glass = "Transform { translation 0 -3 0.5 scale 0.2 0.2 1 children " + shape("diffuseColor 1 0 0 transparency 0.5") + "}";
		String lit = "Transform { translation 0 3 0 scale 0.2 0.2 1 children " + shape("diffuseColor 1 1 1") + "}\n";
		String behind = "Transform { translation 0 -3 0 scale 0.4 0.2 1 children " + shape("diffuseColor 0 0 1") + "}\n";
		try (Page dark = Page.world("NavigationInfo { headlight FALSE }\n" + lit + behind + glass);
			Page light = Page.world("NavigationInfo { headlight FALSE }\nDirectionalLight { direction 0 0 -1 }\n" + lit + behind + glass);
			Page head = Page.world(lit))
		{
			// The headlight is off and there are no lights, and the default Material has no
			// emissive colour, so the white face comes out black.
			assertEquals("no light, no emissive colour", 0, Page.rgb(dark.picture(), 100, 30));
			// The light shines along -z, straight onto faces that point at the viewer, so the
			// white face's blue channel must exceed 0xc0.
			int shaded = Page.rgb(light.picture(), 100, 30) & 0xff;
			assertTrue("the scene's light counts: " + shaded, shaded > 0xc0);
			assertTrue("the headlight", (Page.rgb(head.picture(), 100, 30) & 0xff) > 0xc0);
			int mixed = Page.rgb(light.picture(), 100, 172);
			assertTrue("red over blue: " + Integer.toHexString(mixed), (mixed >> 16) > 0x40 && (mixed & 0xff) > 0x40);
		}
		// a smooth, transparent ridge: the headlight shades it brighter toward its crest
		try (Page ridge = Page.world("Background { skyColor 0 0 0 }\nTransform { translation 0 2.5 0 children Shape {"
			+ " appearance Appearance { material Material { diffuseColor 1 0 0 transparency 0.5 } }"
			+ " geometry IndexedFaceSet { coord Coordinate { point [ -2 -1 0, 0 -1 2, 0 1 2, -2 1 0, 2 -1 0, 2 1 0 ] }"
			+ " coordIndex [ 0 1 2 3 -1, 1 4 5 2 -1 ] creaseAngle 1.6 solid FALSE } } }"))
		{
			BufferedImage image = ridge.picture();
			// Each face turns 45 degrees, so their normals differ by about 1.571 radians, under
			// creaseAngle 1.6; the test expects smooth shading, with column 94 near the crest
			// redder than column 58 near the outer edge by more than 0x10.
			assertTrue("shaded across the face", (Page.rgb(image, 94, 40) >> 16) > (Page.rgb(image, 58, 40) >> 16) + 0x10);
		}
	}

	@Test
	public void levelOfDetailAndBillboard() throws Exception
	{
		String small = "scale 0.1 0.1 1 children ";
		String world = "LOD { range [ 5 ] level [ Transform { translation -2.5 2.5 0 " + small + shape("diffuseColor 1 0 0") + "}\n"
			+ "  Transform { translation -2.5 2.5 0 " + small + shape("diffuseColor 0 0 1") + "} ] }\n"
			+ "LOD { level Transform { translation 2.5 2.5 0 " + small + shape("diffuseColor 0 1 0") + "} }\n"
			+ "Transform { translation 0 -2.5 0 rotation 1 0 0 1.2 children Billboard { axisOfRotation 0 -1 0 children Transform { scale 0.2 0.2 1 children " + shape("diffuseColor 1 1 0") + "} } }\n";
		try (Page page = Page.world(world, "lighting", "off"))
		{
			BufferedImage image = page.picture();
			// The viewer, at distance 10, is beyond the single range 5, so the last level (blue)
			// is expected; both levels sit at (-2.5, 2.5), about pixel (40, 40).
			assertEquals("beyond the last range, the last level", 0x0000ff, Page.rgb(image, 40, 40));
			assertEquals("no range, the first level", 0x00ff00, Page.rgb(image, 160, 40));
			// turned only about its axis, the billboard stays tilted with its parent
			assertEquals(0xffff00, Page.rgb(image, 100, 160));
			// The 2-unit square at row 160 is tilted 1.2 radians about x, which shrinks its height
			// by cos 1.2 (about 0.36) to roughly rows 151 to 169. Upright, it would reach row 136,
			// so row 145 must be background.
			assertEquals(0, Page.rgb(image, 100, 145));
		}
	}

	@Test
	public void indexEventsChangeTheFaces() throws Exception
	{
		String world = "Background { skyColor 0 0 0 }\nShape { appearance Appearance { material Material { diffuseColor 1 1 1 } }\n"
			+ "  geometry DEF F IndexedFaceSet { coord Coordinate { point [ -3.5 1.5 0, -1.5 1.5 0, -1.5 3.5 0, -3.5 3.5 0,"
			+ " 1.5 1.5 0, 3.5 1.5 0, 3.5 3.5 0, 1.5 3.5 0 ] } coordIndex [ 0 1 2 3 -1 ] solid FALSE } }\n";
		try (Page page = Page.world(world))
		{
			BufferedImage image = page.picture();
			// At first only the left square is indexed, at about columns 16 to 64. The default
			// headlight makes it bright, and the right square's place stays black.
			assertTrue((Page.rgb(image, 40, 40) & 0xff) > 0xc0);
			assertEquals(0, Page.rgb(image, 160, 40));
			// Both index fields change under updateLock, so no frame is drawn between the two
			// changes.
			synchronized (page.browser.updateLock)
			{
				Node f = page.browser.getNode("F");
				f.getField("set_coordIndex").setValueIntArray(0, -1, new int[] { 0, 1, 2, 3, -1, 4, 5, 6, 7, -1 });
				f.getField("set_texCoordIndex").setValueIntArray(0, -1, new int[] { 0, 1, 2, 3, -1 });
			}
			image = page.picture();
			assertTrue((Page.rgb(image, 40, 40) & 0xff) > 0xc0);
			assertTrue("the new face, lit", (Page.rgb(image, 160, 40) & 0xff) > 0xc0);
		}
	}

	@Test
	public void linesPointsAndCulling() throws Exception
	{
		String world = "Background { skyColor 0 0 0 }\n"
				+ "Shape { appearance Appearance { material Material { diffuseColor 1 1 0 } }\n"
				+ "  geometry IndexedLineSet { coord Coordinate { point [ -2 3 0, 2 3 0 ] } coordIndex [ 0 1 -1 ] } }\n"
				+ "Shape { appearance Appearance { material Material { diffuseColor 0 1 0 } }\n"
				+ "  geometry PointSet { coord Coordinate { point [ 1 -3 0 ] } } }\n"
				+ "DEF Far Transform { translation 100 0 0 children " + shape("diffuseColor 1 0 0") + "}";
		try (Page page = Page.world(world, "lighting", "off"))
		{
			BufferedImage image = page.picture();
			// 241.4 is 100 / tan(π/8), the focal length in pixels for the default 0.785 field of
			// view over 200 pixels. Divided by the distance 10, it gives 24.14 pixels per unit, so
			// y 3 maps to row 100 - 72 = 28, checked with one row either side.
			int y = 100 - (int)(3 * 241.4f / 10);
			assertEquals("line", 0xffff00, Page.rgb(image, 100, y - 1) | Page.rgb(image, 100, y) | Page.rgb(image, 100, y + 1));
			int x = 100 + Math.round(241.4f / 10);
			boolean point = false;
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++)
					point |= Page.rgb(image, x + dx, 200 - y + dy) == 0x00ff00;
			assertTrue("point", point);
			// The red quad 100 units to the right is outside the view, and the line and point are
			// expected to add no faces.
			assertEquals("the face outside the view is culled", 0, page.faces());
			assertTrue(page.browser.setNodeField("Far", "translation", "0 0 0"));
			page.waitFrames(2);
			assertEquals(2, page.faces());
		}
	}
}
