package com.prirafen.bx3d.x;

import com.prirafen.bx3d.prirafen3d;
import com.prirafen.x3d.Browser;
import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Field;
import com.prirafen.x3d.Node;
import com.prirafen.x3d.PickInfo;

import java.applet.Applet;
import java.awt.Event;

/**
 * Applet that walks a dedicated Viewpoint through the scene on mouse drags and arrow keys, keeping
 * it above the floor and short of obstacles.
 */
public class walk extends Applet implements EventObserver {
    private Browser browser = null;
    private prirafen3d prirafenBrowser = null;
    private String browsername = null;
    
    private Node cam = null;
    private Field campos = null, camrot = null;
    private final String CAM_NAME = "steadyCam";

    /**
     * Axis-angle of the walking camera: x, y, z, then the angle in radians.
     */
    private float[] camrotValue = new float[4];
    private float[] camposValue = new float[3];

    /**
     * 3x4 matrix filled by prirafen3d.rotationMatrix; nine rotation entries, then a translation row
     * read by transformVector.
     */
    private float[] camMat = new float[12];

    private int pressX = 0, pressY = 0;
    /**
     * speeddelta is the step length per navigate call, with negative meaning backward; turndelta
     * is the angle added per call.
     */
    private float speeddelta = 0f, speedfac = 0f, turndelta = 0f;
    private boolean move = false;

    private boolean initialized = false;
    
    private float[] backDir = new float[] {0, 0, 1}, 
	zaxis = new float[] {0, 0, 1},             // backward, opposite to the viewing direction
	down = new float[] {0, -1, 0};
	
    private final static int FORWARD = 1,
	BACKWARD = 2,
	LEFT = 3, 
	RIGHT = 4;

    private boolean collisionDetection = true;
    private float minDistance = 0.5f;    // distance from scene

    /**
     * Transformed by the camera rotation into viewDir, the direction opposite to backDir.
     */
    private float[] pickaxis = new float[] {0f, 0f, -1f};

    private PickInfo pickInf = new PickInfo();

    private float[] tmprot = new float[3], 
	viewDir = new float[3],
	hitpos = new float[3];

    private Node navInfo = null;
    private float[] avatarSize = new float[] {.25f, 1.6f, .75f};
    /**
     * Largest vertical gap that still snaps the camera to the floor; start() sets it to ten times
     * the avatar height.
     */
    private float maxFloorDrop = 16f;

    /**
     * @return distance between pointA and pointB
     */
    private float getDistance(float[] pointA, float[] pointB) {
	return (float) Math.sqrt((pointA[0]-pointB[0])*(pointA[0]-pointB[0])+
			    (pointA[1]-pointB[1])*(pointA[1]-pointB[1])+
			    (pointA[2]-pointB[2])*(pointA[2]-pointB[2]));
    }

    /**
     * Applies one step of turning and moving inside a single browser update. Returns false and
     * touches nothing when both deltas are zero, so callers can tell whether motion began.
     */
    private boolean navigate() {
	if (speeddelta == 0 && turndelta == 0) return false;
	
	browser.beginUpdate();

	if (turndelta != 0) {
	    camrotValue[3] = camrotValue[3] + turndelta;
	    camrot.setValueFloatArray(0, -1, camrotValue);
	    prirafen3d.rotationMatrix(camrotValue[0], 
					 camrotValue[1], 
					 camrotValue[2], 
					 camrotValue[3],
					 camMat);
	    // backDir and viewDir must be recomputed after every turn, because checkPos steps and picks
	    // along them.
	    backDir = transformVector(zaxis, camMat);    
	    viewDir = transformVector(pickaxis, camMat);
	}
	
	if (speeddelta != 0) {
	    camposValue = calcNewPos (camposValue);	
				
	    // floor check
	    pickInf = browser.pick(PickInfo.PICK_NODE, camposValue, down);
	    // Hits further than maxFloorDrop below are ignored, so the camera keeps its height over holes
	    // rather than dropping far down. The square root of a square is just the absolute height
	    // difference.
	    if (pickInf != null && Math.sqrt((pickInf.hitPoint[1] - camposValue[1])*
					    (pickInf.hitPoint[1] - camposValue[1])) < maxFloorDrop) 
		camposValue[1] = pickInf.hitPoint[1]+avatarSize[1];
	}

	// Written even when only turning, which resends the unchanged position.
	campos.setValueFloatArray(0, -1, camposValue);
	browser.endUpdate();
	
	return true;
    }

    private void hesitate() {
	try {
	    Thread.sleep(300);
	} catch (InterruptedException ex) {
	}
    }
    
    public walk() {}

    /**
      @param pos position vector
      @return checked and corrected position vector
    */ 
    private float[] calcNewPos (float[] pos) {
	float[] kneePos = new float[3];
	float[] eyeResult = new float[3], 
	    kneeResult = new float[3];
	
	System.arraycopy (pos, 0, kneePos, 0, 3);
	kneePos[1] = pos[1] - avatarSize[1] + avatarSize[2];

	eyeResult = checkPos(pos);
	kneeResult = checkPos(kneePos);

	return getDistance(pos, eyeResult) <= getDistance(kneePos, kneeResult) ? 
	    eyeResult : kneeResult;
    }

        
    private void updateDirections(Node activeView) {	
	Field viewPos = activeView.getField("position");
	camrotValue = activeView.getField("orientation").getValueFloatArray(0, -1);
	    
	camposValue = viewPos.getValueFloatArray(0, -1);

	// An axis of (0, -1, 0) is rewritten as (0, 1, 0) with angle 6.28 minus the angle, which is
	// nearly the same rotation about the positive y axis. Only the y component is tested.
	if (camrotValue[1] == -1) {
	    camrotValue[1] = 1;
	    camrotValue[3] = 6.28f - camrotValue[3];
	}
	     
	// Calculate movement direction
	prirafen3d.rotationMatrix(camrotValue[0], 
				     camrotValue[1],    
				     camrotValue[2], 
				     camrotValue[3], 
				     camMat);
	backDir = transformVector(zaxis, camMat);
	viewDir = transformVector(pickaxis, camMat);
		    
	// Copies the bound viewpoint's pose and field of view into the walking camera and then binds
	// it, so taking over the view causes no jump.
	campos.setValueFloatArray(0, -1, camposValue);
	camrot.setValueFloatArray(0, -1, camrotValue);
	
	cam.getField("fieldOfView").setValueFloat(activeView.getField("fieldOfView").getValueFloat());

	cam.getField("set_bind").setValueBool(true);	
    }
  
    /**
     * Browser events: END_RENDERING advances the motion once more, and FIELD_CHANGED comes from the isBound
     * observer added in start(). Always returns false.
     */
    public boolean onEvent(int event, Object target, Object data) {
	switch (event) {
	case END_RENDERING:
	    navigate();			// smooth the motion
	    break;
	case FIELD_CHANGED:				// isBound observer of the camera
	    if (data instanceof Node && 
		((Node) data).getName().equals(CAM_NAME)) updateDirections((Node) browser.getProperty("BoundViewpoint"));
	}
	
	return false;
    }

    
    /**
      Eventhandler for awt events.
    */
    public boolean onEvent(Event event) {
	switch(event.id) {
	case Event.MOUSE_DOWN:
	    // Each press takes the current view again, so a walk starts from where the user is
	    // looking.
	    updateDirections((Node) browser.getProperty("BoundViewpoint"));
	    pressX = event.x;
	    pressY = event.y;
	    break;
	case Event.MOUSE_DRAG:
	    if (event.shiftDown()) {
		// Shift doubles the drag speed and quintuples the turn speed: a 50 pixel drag gives
		// speeddelta = speedfac, or speedfac/2 without shift.
		speeddelta = (pressY - event.y) * speedfac / 50;
		turndelta = (pressX - event.x) / 1000f;
	    } else {
		speeddelta = (pressY - event.y) * speedfac / 100;
		turndelta = (pressX - event.x) / 5000f;
	    }
	    // Only the first drag event steps directly; after that move stays true and steps follow
	    // through browser event END_RENDERING.
	    if (!move) move = navigate();
	    break;
	case Event.MOUSE_UP:
	    move = false;
	    speeddelta = turndelta = 0f;
	    break;
	case Event.KEY_ACTION:
	    switch(event.key) {
	    case Event.UP:
		if (event.shiftDown()) speeddelta = speedfac * 2;
		else                   speeddelta = speedfac;
		break;
	    case Event.DOWN:
		if (event.shiftDown()) speeddelta = -2 * speedfac;
		else                   speeddelta = -speedfac;
		break;
	    case Event.LEFT:
		turndelta = 0.07f;
		break;
	    case Event.RIGHT:
		turndelta = -0.07f;
		break;
	    }
	    if (!move) {
		navigate();
		move = true;
	    }
	    break;
	case Event.KEY_ACTION_RELEASE:
	    move = false;
	    speeddelta = turndelta = 0f;
	}
	return true;
    }
    
  // Returns the position after one step, stopped short of an obstacle
    private float[] checkPos(float[] pos) {
    float[] varcamPos = new float[3], 
	hit = new float[3], 
	stopPos = new float[3], 	
	stepPos   = new float[3];
	
    // Motion runs against backDir in the horizontal plane only; height is left to the floor check in
    // navigate.
    stepPos[0] = pos[0] - backDir[0] * speeddelta;
    stepPos[1] = pos[1];
    stepPos[2] = pos[2] - backDir[2] * speeddelta;

    /* pick the nearest hit point along the direction of motion */
    
    float[] pickDir, backOff;

    // The obstacle ray points the way the camera is going, and backOff points back toward the
    // camera to set the stop point.
    if (speeddelta < 0) {
	pickDir = backDir;
	backOff = viewDir;
    } else {
	pickDir = viewDir;
	backOff = backDir;
    }
    
    PickInfo info = browser.pick(PickInfo.PICK_NODE, pos, pickDir);
	
    if (collisionDetection && info != null) {
	hit = info.hitPoint;
	    
	// The stop point lies minDistance (the mindistance parameter, 0.5 by default) short of the hit.
	stopPos[0] = hit[0] + minDistance * backOff[0]; 
	stopPos[1] = hit[1];
	stopPos[2] = hit[2] + minDistance * backOff[2]; 

	// Keeps the nearer of the free step and the stop point, so the camera never passes a hit point
	// and may even move back to the stop point.
	return (getDistance(pos, stepPos) > getDistance(pos, stopPos) ? 
		stopPos : stepPos); 
    } else {
	return stepPos;
    }
}
		 
  public void start() {
      if (browsername == null) {
          System.out.println ("Parameter 'extends' not defined! Using default.");
          browsername = "browser";
      }

      // Polls every 300 ms and blocks start() until the named browser exists; there is no limit on
      // retries.
      while ((browser = prirafen3d.getBrowser(browsername)) == null) {
	  System.out.println("Looking for "+browsername+"...");
	  hesitate();
      }
      System.out.println("Got prirafen3d ('"+browsername+"').");
    
      prirafenBrowser = (prirafen3d) browser;
    
      browser.addAWTObserver(this);
      browser.addBrowserObserver(this);

      Node[] world, newworld;

      while ((world = browser.getWorld()) == null) hesitate();
      
      browser.beginUpdate();

      // The walking camera is appended to the existing root nodes, and the world is replaced so
      // the browser takes it up.
      cam = browser.createX3DFromString("DEF "+CAM_NAME+" Viewpoint{orientation 0 1 0 0}")[0];
      campos = cam.getField ("position");
      camrot = cam.getField ("orientation");
      
      newworld = new Node[world.length + 1];
      System.arraycopy(world, 0, newworld, 0, world.length);
      newworld[newworld.length - 1] = cam;

      browser.replaceWorld(newworld);

      Node actVP = (Node) browser.getProperty("BoundViewpoint");

      // put cam on actual view
      if (actVP.getName().equals("defView") && camrotValue[0] == 0 && 
	  camrotValue[1] == 0 && camrotValue[2] == 1)
	  updateDirections(cam);
      else
	  updateDirections(actVP);

      cam.getField("isBound").addObserver(this, cam);
      
      navInfo = (Node) browser.getProperty(Browser.PROPERTY_BOUNDNAVIGATIONINFO);
      avatarSize = navInfo.getField("avatarSize").getValueFloatArray(0, -1); 

      speedfac   = navInfo.getField("speed").getValueFloat();
      // avatarSize must be read before maxFloorDrop is derived from it; it holds radius, height and
      // step height.
      maxFloorDrop    = avatarSize[1] * 10.0f;

      System.out.println("Got nodes.");
      browser.endUpdate();
  }
    
  /**
    @return The Application Information string.
    */
    public String getAppletInfo() {
	// Return the application information string.
	return "prirafen3d walk applet extension $Revision: 1.5 $\nAuthor: Jan Novak, Example Interactive, \nhttp://www.vendor.example";  
    }
    
    /**
      Tells the applet to move the camera to specified direction (FORWARD, BACKWARD, LEFT, RIGHT). 
      Applet switches to MOVE -> camera moves continuously.

     */
    public void moveTo(int direction) {

	move = true;
	
	switch (direction) {
	case FORWARD:	    
	    speeddelta = speedfac;		
	    turndelta  = 0;
	    break;
	case BACKWARD:
	    speeddelta = -speedfac;		
	    turndelta  = 0;
	    break;
	case LEFT:
	    speeddelta = 0;
	    turndelta  = 0.07f;
	    break;
	case RIGHT:
	    speeddelta = 0;
	    turndelta  = -0.07f;
	    break;
	default:
	    move = false;
	    speeddelta = turndelta = 0;
	}
	
	navigate();    // first step
    }
  
  /**
    Applet initialization.
    */
  public void init() {
    String collision, distance;
    System.out.println (getAppletInfo());

    collision = getParameter("collision");
    // Only "off" in all lower or all upper case turns collision detection off.
    if (collision != null && (collision.equals("off") || collision.equals("OFF")))
	collisionDetection = false;
    
    distance = getParameter("mindistance");
    // A value that is not a number leaves the default.
    try {
	if (distance != null) minDistance = Float.parseFloat(distance);
    } catch (NumberFormatException e) {
    }

    browsername = getParameter ("extends");
}

    // Algebra - Helper Functions ==============================
    
    /**
     * transforms a vector by a 3x4 matrix (rotation rows followed by translation)
     */
    private float[] transformVector(float[] vec, float[] mat) {

    float[] res = new float[3];

    res[0] = vec[0] * mat[0] + vec[1] * mat[3] + vec[2] * mat[6] + mat[9];
    res[1] = vec[0] * mat[1] + vec[1] * mat[4] + vec[2] * mat[7] + mat[10];
    res[2] = vec[0] * mat[2] + vec[1] * mat[5] + vec[2] * mat[8] + mat[11];
    
    return res;
}
}
