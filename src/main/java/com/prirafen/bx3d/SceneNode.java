package com.prirafen.bx3d;

import com.prirafen.x3d.Field;
import com.prirafen.x3d.Node;
import com.prirafen.x3d.X3DException;

import java.util.Hashtable;

/**
 * Base of every scene node: its applet, its type (an index into nodeNames), its DEF name, its
 * parent and its fields by name. A field change enters through fieldChanged and reaches the
 * subclass in handleEvent; the group traversal calls handleEvents, renderNode, render and setUrl
 * on every child, so they do nothing unless a node class overrides them.
 */
abstract class SceneNode implements Node, X3dConstants
{
	protected prirafen3d applet;
	protected int nodeType;
	protected String nodeName;
	protected SceneNode parentNode;
	protected Hashtable fieldTable = new Hashtable();

	protected SceneNode(String name, int nodeType, prirafen3d applet)
	{
		nodeName = name == null ? "" : name;
		this.nodeType = nodeType;
		this.applet = applet;
	}

	protected void registerField(String name, Field field)
	{
		fieldTable.put(name, field);
	}

	public Field getField(String name) throws X3DException
	{
		Field field = (Field)fieldTable.get(name);
		if (field == null) throw new X3DException("no field " + name + " in " + getType());
		return field;
	}

	public String getType()
	{
		return nodeNames[nodeType];
	}

	public String getName()
	{
		return nodeName;
	}

	protected void fieldChanged(FieldSlot field)
	{
		handleEvent(field);
	}

	protected void fieldChanged(Field2 field)
	{
		handleEvent(field);
	}

	/**
	 * Marks the picture dirty and passes the value on along the field's routes.
	 */
	protected void handleEvent(FieldSlot field)
	{
		applet.needsRender = true;
		field.propagate();
	}

	protected void handleEvent(Field2 field)
	{
		applet.needsRender = true;
		field.propagate();
	}

	/**
	 * Per-frame update; init is true on the first pass after a scene is loaded.
	 */
	protected void handleEvents(boolean init)
	{
	}

	/**
	 * Group traversal with the parent's model matrix and its rotation for normals.
	 */
	protected void renderNode(float[] parentModel, float[] parentInverse)
	{
	}

	/**
	 * Draws a queued shape, or writes the appearance state of the shape being drawn.
	 */
	protected void render(boolean firstPass)
	{
	}

	/**
	 * Receives the base URL that relative urls of this node are resolved against.
	 */
	protected void setUrl(String baseUrl)
	{
	}
}
