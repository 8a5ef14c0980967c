package com.prirafen.bx3d;

import java.awt.Component;
import java.awt.Image;

/**
 * A renderer prirafen3d draws through: the software rasterizer or the OpenGL canvas.
 */
interface RenderBackend
{
	void init(prirafen3d applet, int width, int height, Image icon);

	void setVisible(boolean visible);

	boolean isVisible();

	/**
	 * Draws a frame of the scene; refine is true on the one render of an unchanged scene.
	 */
	void render(SceneRoot root, boolean refine);

	void setSourcePixels(int[] pixels);

	/**
	 * Takes the appearance state of the shape about to be drawn from the applet.
	 */
	void loadSettings();

	/**
	 * Called after each triangle set.
	 */
	void endPrimitive();

	void drawTriangle(Vertex a, Vertex b, Vertex c);

	void drawLine(Vertex a, Vertex b);

	void drawPoint(float screenX, float screenY, float invZ);

	int[] filterPixels(int[] pixels, int width, int height, boolean linear);

	/**
	 * Releases the renderer; called from destroy().
	 */
	void dispose();

	Component getComponent();

	void refresh();
}
