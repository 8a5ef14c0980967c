/*
 * Runs a JavaScript expression through JSObject in the applet's window or in a named frame of its
 * top window; if the frame lookup fails, it runs in the last window reached.
 */
package com.prirafen.bx3d;

import java.applet.Applet;

import netscape.javascript.JSObject;

class JsBridge
{
	protected void evalInFrame(String expr, Applet applet, String frame)
	{
		try
		{
			JSObject window = JSObject.getWindow(applet);
			if (window == null) return;

			try
			{
				if (! frame.equals("_self"))
				{
					window = (JSObject) window.getMember("top");
					window = (JSObject) window.getMember(frame);
				}
			}
			catch (Exception e)
			{
			}
			window.eval(expr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
