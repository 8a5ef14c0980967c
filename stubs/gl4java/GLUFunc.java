// Plain stand-in for gl4java (which no registry serves) that draws nothing: the GLU call the
// hardware renderer makes is accepted and ignored.
package gl4java;

public class GLUFunc
{
	public void gluPerspective(double fovy, double aspect, double zNear, double zFar)
	{
	}
}
