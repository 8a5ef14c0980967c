package com.prirafen.x3d;

/**
 * This class encapsulates an X3D node as returned by the browser. Depending on the type of node, specific fields
 * can be retrieved.
 *
 */

public interface Node {
	/**
	 * @display Returns the type of the node.
	 */
	public String getType() throws X3DException;

	/**
	 * Returns the name of the node: its DEF name; walk compares it to find its own camera.
	 */
	public String getName() throws X3DException;

	/**
	 * @display Returns the field specified by name.
	 */
	public Field getField(String name) throws X3DException;

}
