package com.prirafen.x3d;

/**
 * A scene node; fields are looked up by name.
 */
public interface Node {
    public Field getField(String name) throws X3DException;
	
    public String getType() throws X3DException;
	
    /**
     * The DEF name; walk compares it to find its own camera.
     */
    public String getName() throws X3DException;
}
