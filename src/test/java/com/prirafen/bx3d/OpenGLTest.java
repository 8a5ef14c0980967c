package com.prirafen.bx3d;

import static org.junit.Assert.*;

import gl4java.GLFunc;
import gl4java.awt.GLCanvas;

import org.junit.Test;

/**
 * With forcesw off the browser draws through bxHWRender, whose triangles reach the GL stand-in in
 * display.
 */
public class OpenGLTest
{
	@Test
	public void trianglesOfTheWorldReachGl() throws Exception
	{
		try (Page page = Page.world("Shape { appearance Appearance { material Material { diffuseColor 1 0 0 } }\n"
				+ "  geometry IndexedFaceSet { coord Coordinate { point [ -1 -1 0, 1 -1 0, 1 1 0, -1 1 0 ] } coordIndex [ 0 1 2 3 -1 ] } }",
				"forcesw", "off"))
		{
			assertEquals(2, page.browser.renderMode);
			assertTrue(page.output().contains("opengl driver"));
			bxHWRender canvas = (bxHWRender)page.browser.getComponent(0);
			java.lang.reflect.Field gl = GLCanvas.class.getDeclaredField("gl");
			gl.setAccessible(true);
			GLFunc func = (GLFunc)gl.get(canvas);
			int before;
			synchronized (page.browser.updateLock)
			{
				before = func.vertexCount;
				canvas.paint(canvas.getGraphics());
			}
			// two triangles of three vertices for the square
			assertEquals(6, func.vertexCount - before);
			assertEquals(2, page.faces());
		}
	}
}
