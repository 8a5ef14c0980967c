package com.prirafen.bx3d;

import com.prirafen.x3d.EventObserver;

class UrlLoader extends Thread
{
	UrlLoader(NodeLoader loader)
	{
	}

	UrlLoader(String url, EventObserver observer, Object token, prirafen3d browser)
	{
	}

	UrlLoader(String text, String frame, prirafen3d browser)
	{
	}

	UrlLoader(SceneNode node, String baseUrl)
	{
	}
}
