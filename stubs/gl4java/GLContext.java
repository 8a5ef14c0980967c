// Plain stand-in for gl4java (which no registry serves) that draws nothing: there is no real
// context, so making it current, swapping and freeing always succeed.
package gl4java;

public class GLContext
{
	public boolean gljMakeCurrent()
	{
		return true;
	}

	public boolean gljSwap()
	{
		return true;
	}

	public boolean gljFree()
	{
		return true;
	}
}
