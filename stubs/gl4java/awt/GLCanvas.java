// Plain stand-in for gl4java (which no registry serves) that draws nothing: an AWT canvas that
// runs the GL life cycle (preInit, init, reshape, display) from paint against do-nothing GL calls.
package gl4java.awt;

import gl4java.GLContext;
import gl4java.GLEnum;
import gl4java.GLFunc;
import gl4java.GLUEnum;
import gl4java.GLUFunc;

import java.awt.Canvas;
import java.awt.Graphics;

public class GLCanvas extends Canvas implements GLEnum, GLUEnum
{
	protected GLFunc gl;
	protected GLUFunc glu;
	protected GLContext glj;
	protected boolean doubleBuffer;
	protected boolean stereoView;

	private boolean initialized;
	private int lastWidth, lastHeight;

	public GLCanvas(int width, int height)
	{
		setSize(width, height);
		gl = new GLFunc();
		glu = new GLUFunc();
		glj = new GLContext();
		doubleBuffer = true;
		stereoView = false;
	}

	/** Called once before the context is set up, to choose buffer options. */
	public void preInit()
	{
	}

	/** Called once, on the first paint, after preInit. */
	public void init()
	{
	}

	/** Called after init and whenever the canvas size has changed since the last paint. */
	public void reshape(int width, int height)
	{
	}

	/** Called on every paint. */
	public void display()
	{
	}

	public void cvsDispose()
	{
	}

	public void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();
		if (!initialized)
		{
			initialized = true;
			preInit();
			init();
			reshape(width, height);
		}
		else if (width != lastWidth || height != lastHeight)
		{
			reshape(width, height);
		}
		lastWidth = width;
		lastHeight = height;
		display();
	}

	public void update(Graphics g)
	{
		paint(g);
	}
}
