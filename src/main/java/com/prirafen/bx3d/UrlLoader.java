package com.prirafen.bx3d;

import com.prirafen.x3d.EventObserver;

/**
 * The browser's background jobs, one per constructor: finish a scene load (the urls of its
 * nodes), load a scene for createX3DFromURL, reload one node's url, and run a script call in a
 * page frame. All but the script call start themselves.
 */
class UrlLoader extends Thread
{
	private static final int FINISH = 0, CREATE = 1, SCRIPT = 2, RELOAD = 3;

	private int job;
	private NodeLoader loader;
	private String text;   // scene url, script text or base url, by job
	private String frame;
	private EventObserver observer;
	private Object token;
	private prirafen3d browser;
	private SceneNode node;

	UrlLoader(NodeLoader loader)
	{
		job = FINISH;
		this.loader = loader;
		start();
	}

	UrlLoader(String url, EventObserver observer, Object token, prirafen3d browser)
	{
		job = CREATE;
		text = url;
		this.observer = observer;
		this.token = token;
		this.browser = browser;
		start();
	}

	// the caller starts this one
	UrlLoader(String text, String frame, prirafen3d browser)
	{
		job = SCRIPT;
		this.text = text;
		this.frame = frame;
		this.browser = browser;
	}

	UrlLoader(SceneNode node, String baseUrl)
	{
		job = RELOAD;
		this.node = node;
		text = baseUrl;
		start();
	}

	public void run()
	{
		try
		{
			switch (job)
			{
				case FINISH:
					loader.finishLoading();
					break;

				case CREATE:
					SceneRoot root;
					try
					{
						NodeLoader sceneLoader = new NodeLoader(browser, false);
						root = sceneLoader.loadScene(text);
						sceneLoader.finishLoading();
						root.handleEvents(true);
					}
					catch (Exception e)
					{
						observer.onEvent(EventObserver.URL_ERROR, text, token);
						return;
					}
					observer.onEvent(EventObserver.URL_LOADED, root.children.nodeArray, token);
					break;

				case SCRIPT:
					browser.sendToScript(text, frame);
					break;

				case RELOAD:
					node.setUrl(text);
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println("UrlLoader: " + e);
		}
	}
}
