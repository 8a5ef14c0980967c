package com.prirafen.bx3d;

class NodeLoader
{
	static String linkCursor = "link";
	String url;

	NodeLoader()
	{
	}

	NodeLoader(prirafen3d browser, boolean firstLoad)
	{
	}

	SceneRoot loadScene(String url)
	{
		throw new RuntimeException("todo");
	}

	SceneRoot loadScene(byte[] data)
	{
		throw new RuntimeException("todo");
	}

	void finishLoading()
	{
	}

	void parseFieldValue(FieldSlot field, String text) throws java.io.IOException
	{
	}
}
