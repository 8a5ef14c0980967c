// Plain stand-in for gl4java (which no registry serves) that draws nothing: every OpenGL call is
// accepted and ignored, except that glVertex3f calls are counted and glGenTextures hands out ids.
package gl4java;

public class GLFunc
{
	/** Number of glVertex3f calls made, so a test can see that geometry reached GL. */
	public int vertexCount;

	private int nextTextureId = 1;

	public void glEnable(int cap)
	{
	}

	public void glDisable(int cap)
	{
	}

	public void glBindTexture(int target, int texture)
	{
	}

	public void glColor3f(float red, float green, float blue)
	{
	}

	public void glColor4f(float red, float green, float blue, float alpha)
	{
	}

	public void glMaterialfv(int face, int pname, float[] params)
	{
	}

	public void glAlphaFunc(int func, float ref)
	{
	}

	public void glBegin(int mode)
	{
	}

	public void glEnd()
	{
	}

	public void glTexCoord2f(float s, float t)
	{
	}

	public void glVertex3f(float x, float y, float z)
	{
		vertexCount++;
	}

	/** Fills the first n entries with ids 1, 2, 3, ... counting on across calls. */
	public void glGenTextures(int n, int[] textures)
	{
		for (int i = 0; i < n; i++)
		{
			textures[i] = nextTextureId++;
		}
	}

	public void glTexParameteri(int target, int pname, int param)
	{
	}

	public void glPixelStorei(int pname, int param)
	{
	}

	public void glTexImage2D(int target, int level, int internalFormat, int width, int height,
			int border, int format, int type, byte[] pixels)
	{
	}

	public void glClearColor(float red, float green, float blue, float alpha)
	{
	}

	public void glClearDepth(double depth)
	{
	}

	public void glDepthFunc(int func)
	{
	}

	public void glDepthMask(boolean flag)
	{
	}

	public void glShadeModel(int mode)
	{
	}

	public void glBlendFunc(int sfactor, int dfactor)
	{
	}

	public void glViewport(int x, int y, int width, int height)
	{
	}

	public void glMatrixMode(int mode)
	{
	}

	public void glLoadIdentity()
	{
	}

	public void glClear(int mask)
	{
	}
}
