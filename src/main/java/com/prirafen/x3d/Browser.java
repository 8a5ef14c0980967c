package com.prirafen.x3d;

/**
 * This interface is used to transfer content to and from X3D browser objects.
 * It offers browser properties, methods to access and manipulate the X3D model or browser,
 * and the registration of event observers.
 */

public interface Browser {
	/**
	 * Returns the name of the browser.
	 */
	String PROPERTY_NAME = "Name";
	/**
	 * Returns the version of the browser.
	 */
	String PROPERTY_VERSION = "Version";
	/**
	 * Returns the profile of the browser.
	 */
	String PROPERTY_PROFILE = "Profile";
	/**
	 * Returns the state of the headlight as the String "TRUE" or "FALSE" ("NULL" when no NavigationInfo is bound).
	 */
	String PROPERTY_HEADLIGHT = "Headlight";
	/**
	 * Returns the current bound viewpoint.
	 */
	String PROPERTY_BOUND_VIEWPOINT = "BoundViewpoint";
	/**
	 * Returns the current bound background.
	 */
	String PROPERTY_BOUND_BACKGROUND = "BoundBackground";
	/**
	 * Returns the current bound navigation info.
	 */
	String PROPERTY_BOUND_NAVIGATION_INFO = "BoundNavigationinfo";
	String PROPERTY_BOUNDVIEWPOINT = PROPERTY_BOUND_VIEWPOINT, PROPERTY_BOUNDBACKGROUND = PROPERTY_BOUND_BACKGROUND,
		PROPERTY_BOUNDNAVIGATIONINFO = PROPERTY_BOUND_NAVIGATION_INFO;
	/**
	 * @visible false
	 * Returns the frames per second, as a String.
	 */
	String PROPERTY_FPS = "Fps";

	/**
	 * @display Get the value of the specified browser property, e.g. "Name", "Version" or "BoundViewpoint".
	 *
	 * @param propertyName the name of the property
	 * @return the value, or null for an unknown name
	 */

	public Object getProperty(String propertyName);

    /**
     * @display get the position of the camera
     *
     * @return the position of the camera x, y, z, then its orientation as axis x, y, z and angle
     */

    public float[] getCamera() throws X3DException;


	/**
	 * @display get the url of the current X3D world
	 */

	public String getWorldURL() throws X3DException;

	/**
	 * Replace the current X3D world. The rootNodes nodes specify the nodes at the top of the graph.
	 */

	public void replaceWorld(Node rootNodes[]) throws IllegalArgumentException,X3DException;

	/**
	 * @visible false
	 * Get the current X3D world. The returned nodes are the nodes at the top of the graph; null when no world is loaded.
	 */

	public Node[] getWorld() throws X3DException;

	/**
	 * @display load the given world at the url
	 *
	 * @param worldURL the url to load the world from
	 */

	public void loadURL(String worldURL) throws IllegalArgumentException,X3DException;

	/**
	 * @visible false
	 * Create a new X3D world from the given string.
	 */

	public Node[] createX3DFromString(String x3dSyntax) throws IllegalArgumentException,X3DException;

	/**
	 * @visible false
	 * Create a new X3D world from url asynchronously. The result is delivered to the given observer
	 * together with the token: URL_LOADED with the nodes as target, or URL_ERROR with the url.
	 */

	public void createX3DFromURL(String url,EventObserver observer,Object token) throws IllegalArgumentException,X3DException;

	/**
	 * Add a Route between two nodes. The sourceField sends events to the destinationField when an event is generated.
	 * The source must be an eventOut or exposedField and the destination an eventIn or exposedField, otherwise
	 * IllegalArgumentException is thrown.
	 */

	public void addRoute(Node sourceNode,String sourceField,Node destinationNode,String destinationField) throws IllegalArgumentException;

	/**
	 * Delete a Route between two nodes; the access types are checked as in addRoute.
	 */

	public void deleteRoute(Node sourceNode,String sourceField,Node destinationNode,String destinationField) throws IllegalArgumentException;

	/**
	 * Convenience method for getting a named node. An unknown name throws X3DException, and
	 * IllegalArgumentException is thrown when no world is loaded.
	 */

	public Node getNode(String name) throws IllegalArgumentException,X3DException;

    /**
     * @visible false
     * Set field by fieldname using VRML strings
     */

    public boolean setNodeField(String nodeName,String fieldName,String vrmlValue);

    /**
     * @visible false
     * Get field by fieldname as VRML string
     */

    public String getNodeField(String nodeName,String fieldName);

	/**
	 * Begins a block of updates that is closed by endUpdate.
	 */
	public void beginUpdate() throws X3DException;

	/**
	 * Ends a block of updates started by beginUpdate. Calls do not nest: one endUpdate ends the block however
	 * many beginUpdate calls came before it.
	 */
	public void endUpdate() throws X3DException;

	/**
	* @visible false
	* Returns picking information for a ray given by origin and direction in world coordinates, using the pick modes
	* of PickInfo; null when nothing is hit. Every pick returns the same PickInfo, overwritten by the next pick.
	*/
	public PickInfo pick(int mode,float origin[], float direction[]) throws IllegalArgumentException;

	/**
	 * @visible false
	 * Returns picking information for the given x, y coordinates, using the pick modes of PickInfo; null when the
	 * point is outside the picture or nothing is hit. Needs a drawn frame.
	*/
	public PickInfo pick(int mode,int x, int y) throws IllegalArgumentException;

	/**
	 * @display Adds the specified observer to receive events from the browser.
	 */
  public void addBrowserObserver(EventObserver observer) throws X3DException;

	/**
	 * @visible false
	 * Adds the specified script observer to receive browser events: the page function of that name is called as
	 * name("event id","","") for every event except START_RENDERING and END_RENDERING.
     */
  public void addBrowserScriptObserver(String callback);

	/**
	 * @display Remove the specified observer from receiving browser events.
	 */
  public void removeBrowserObserver(EventObserver observer) throws X3DException;

	/**
	 * @visible false
	 * Remove the specified script observer from receiving browser events.
	 */
  public void removeBrowserScriptObserver(String callback);

	/**
	 * @visible false
	 * Adds the specified script observer to receive events from the field owned by a node: the page function of
	 * that name is called as name("4","nodeName","fieldName"). An unknown node or field is ignored.
	 */
	public void addFieldScriptObserver(String nodeName,String fieldName,String callback);

	/**
	 * @visible false
	 * Remove a script observer from receiving events of a field owned by a node.
	 */
	public void removeFieldScriptObserver(String nodeName,String fieldName,String callback);


	/**
	 * @visible false
	 * Adds the specified observer to receive applet events.
	 */
  public void addAWTObserver(EventObserver observer) throws X3DException;

	/**
	 * @visible false
	 * Remove the specified observer from receiving applet events.
	 */
  public void removeAWTObserver(EventObserver observer) throws X3DException;
}
