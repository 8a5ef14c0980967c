// Stand-in for the Java plug-in's netscape.javascript.JSObject: there is no web page with a script
// engine here, so a window prints each script it is asked to run, and every member is a window too.
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
	private final String path;

	private JSObject(String path)
	{
		this.path = path;
	}

	public static JSObject getWindow(Applet applet)
	{
		return new JSObject("window");
	}

	public Object getMember(String name)
	{
		return new JSObject(path + "." + name);
	}

	public Object eval(String script)
	{
		System.out.println("JSObject " + path + " eval: " + script);
		return null;
	}
}
