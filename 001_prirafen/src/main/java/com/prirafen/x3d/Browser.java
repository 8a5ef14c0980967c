package com.prirafen.x3d;

/**
 * The scripting interface to a prirafen3d browser instance, used by applets to read and change the
 * scene.
 */
public interface Browser {
    /** Browser name property: String */
    public static final String PROPERTY_NAME = "Name";
    /** Browser version property: String */
    public static final String PROPERTY_VERSION = "Version";
    /** Browser profile property: String */
    public static final String PROPERTY_PROFILE = "Profile";
    /** headlight status property: boolean (true or false) */
    public static final String PROPERTY_HEADLIGHT = "Headlight";
    /** bound viewpoint property: Node */
    public static final String PROPERTY_BOUNDVIEWPOINT = "BoundViewpoint";
    /** bound background property: Node */
    public static final String PROPERTY_BOUNDBACKGROUND = "BoundBackground";
    /** bound navigation info property: Node */
    public static final String PROPERTY_BOUNDNAVIGATIONINFO = "BoundNavigationinfo";
    /** frames per second property */
    public static final String PROPERTY_FPS = "Fps";

    public void addAWTObserver(EventObserver observer) throws X3DException;

    public void removeAWTObserver(EventObserver observer) throws X3DException;

    public Node getNode(String name) throws IllegalArgumentException, X3DException;

    public Node[] getWorld() throws X3DException;

    public void replaceWorld(Node[] nodes) throws IllegalArgumentException, X3DException;

    /**
     * Changes between beginUpdate and endUpdate are applied together; every begin must be matched
     * by an end.
     */
    public void beginUpdate() throws X3DException;

    public void endUpdate() throws X3DException;

    public void addBrowserObserver(EventObserver observer) throws X3DException;

    public void removeBrowserObserver(EventObserver observer) throws X3DException;

    public void addRoute(Node fromNode, String eventOutName, Node toNode, String eventInName) throws IllegalArgumentException;

    public void deleteRoute(Node fromNode, String eventOutName, Node toNode, String eventInName) throws IllegalArgumentException;

    /**
     * Returns the root nodes parsed from the string; the walk applet uses element 0.
     */
    public Node[] createX3DFromString(String x3dSyntax) throws IllegalArgumentException, X3DException; 
		
    public void createX3DFromURL(String url, EventObserver observer, Object initData) throws IllegalArgumentException, X3DException;

    public void loadURL(String url) throws IllegalArgumentException, X3DException;

    public String getWorldURL() throws X3DException;

    /**
     * Casts a ray from start in the direction of the third argument, as walk calls it. Returns
     * null when nothing is hit.
     */
    public PickInfo pick(int pickInfoMask, float[] start, float[] end) throws IllegalArgumentException;

    public PickInfo pick(int pickInfoMask, int x, int y) throws IllegalArgumentException;
	
    /**
     * Takes one of the PROPERTY_ names and returns an Object that must be cast to the type listed
     * with it.
     */
    public Object getProperty(String propertyName);

    public float[] getCamera() throws X3DException;

    public boolean setNodeField(String nodeName, String fieldName, String fieldValue);

    public String getNodeField(String nodeName, String fieldName);

    public void addFieldScriptObserver(String nodeName, String eventPath, String eventOutName);

    public void removeFieldScriptObserver(String nodeName, String eventPath, String eventOutName);

    public void addBrowserScriptObserver(String eventPath);

    public void removeBrowserScriptObserver(String eventPath);
}
