/*
 * Runs an X3D browser inside an applet: init reads the applet parameters, checks the regcode
 * license, builds the off-screen buffer and chooses a software or hardware Renderer, and start
 * launches the main thread. run() loads the scene given by the "scene" parameter on the first
 * start, then loops: it waits for the clock to advance, lets the scene handle its events, renders
 * when needsRender is set, and updates the status text and the cursor. Public Browser methods such
 * as loadURL, replaceWorld, bindNode, setNodeField and pick may be called from other threads; they
 * take updateLock, which the loop also holds while it updates and renders, so scene changes never
 * overlap a frame. During a frame, addRenderNode records each shape with copies of the current
 * matrices and lights, and renderNodes replays that list in two passes, the second sorted by
 * depth. Picking reuses the list recorded for the last frame, and it shares the vertex pool with
 * rendering.
 */
package com.prirafen.bx3d;

import com.prirafen.x3d.Browser;
import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Field;
import com.prirafen.x3d.Node;
import com.prirafen.x3d.PickInfo;
import com.prirafen.x3d.X3DException;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**************************************************************************/
/* Applet implementing the X3D Browser interface: it loads, renders and   */
/* picks a scene.                                                         */
/**************************************************************************/

public class prirafen3d extends Applet implements Runnable, ImageObserver, Browser, X3dConstants {
	/**
	 * True when a valid license for this host or scene has been found.
	 */
	private boolean licensed = false;
	/**
	 * Host of the document base, set by checkLicense, or empty when reading it is not allowed; it
	 * is compared with the decoded license names and shown on the statistics panel.
	 */
	private String documentHost;
	/**
	 * Alphabet used to decode the license code.
	 */
	private static final String alphabet = "poiuytrewqlkjhgfdsamnbvcxz1029384756QWERTYUIOPASDFGHJKLZXCVBNM!-";
	/**
	 * The top level frame holding the applet. Its cursor is changed
	 * to display the mouse cursor.
	 */
	Frame frame;
	/**
	 * An array holding different cursor types currently described
	 * by predefined Java constants.
	 */
	int[] cursorTypes;
	/**
	 * Set while the first Viewpoint of a new scene is still to be
	 * bound.
	 */
	private boolean needViewBind;
	/**
	 * Set while the first NavigationInfo of a new scene is still to
	 * be bound.
	 */
	private boolean needNavBind;
	/**
	 * Set while the first Background of a new scene is still to be
	 * bound.
	 */
	private boolean needBackBind;
	/**
	 * The node found by the last search of getNode().
	 */
	Node foundNode;
	/**
	 * Guards the node search of getNode().
	 */
	Object nodeSearchLock = new Object();
	
	/*
	 * === Pick Test related ===
	 */
	/**
	 * Holds the result of a pick test; it is reused for each pick.
	 */
	private PickInfo pickInfo = new PickInfo();
	/* Corners of the bounding box of the shape being tested. */
	private float[] hitP0 = new float[3];
	private float[] hitP1 = new float[3];
	private float[] hitP2 = new float[3];
	private float[] hitP3 = new float[3];
	private float[] hitP4 = new float[3];
	private float[] hitP5 = new float[3];
	private float[] hitP6 = new float[3];
	private float[] hitP7 = new float[3];
	/**
	 * The start of the internal picking vector.
	 */
	float pickOriginX;
	/**
	 * The start of the internal picking vector.
	 */
	float pickOriginY;
	/**
	 * The start of the internal picking vector.
	 */
	float pickOriginZ;
	/**
	 * The direction of the internal picking vector.
	 */
	float pickDirX;
	/**
	 * The direction of the internal picking vector.
	 */
	float pickDirY;
	/**
	 * The direction of the internal picking vector.
	 */
	float pickDirZ;
	/**
	 * The current hit position.
	 */
	float intersectX;
	/**
	 * The current hit position.
	 */
	float intersectY;
	/**
	 * The current hit position.
	 */
	float intersectZ;
	/**
	 * The hit position with the lowest distance.
	 */
	float pickHitX;
	/**
	 * The hit position with the lowest distance.
	 */
	float pickHitY;
	/**
	 * The hit position with the lowest distance.
	 */
	float pickHitZ;
	/**
	 * The Shape which has been hit so far.
	 */
	SceneNode pickedHit;
	/**
	 * The current minimum distance to the origin.
	 */
	float pickDistance;
	float[] boxMinCorner = new float[3];
	float[] boxMaxCorner = new float[3];

	/*
	 * === Downloading related ===
	 */
	/**
	 * The number of bytes loaded so far.
	 */
	private int bytesRead;
	/**
	 * The file size reported by the server.
	 */
	private int contentLength;
	/**
	 * Holds the pixels of all converted images by their URL, so that
	 * the same image can be reused without being loaded again.
	 */
	private Hashtable imageCache = new Hashtable();
	/**
	 * When true, the next load of a scene will be considered to be
	 * the first.
	 */
	private boolean firstLoad = true;

	/*
	 * === Rendering related ===
	 */
	protected Object updateLock = new Object();
	/**
	 * When true, the current scene is updated and rendered. When
	 * false, it may be modified without risking rendering errors but
	 * also will not be rendered to screen. Used to batch multiple
	 * node modifications.
	 */
	private boolean updatesEnabled = true;
	/**
	 * Set by every change that alters the picture; the run loop renders only while it is true and
	 * clears it after each render. In OpenGL mode, update() also sets it so that any repaint
	 * request triggers a new frame.
	 */
	protected boolean needsRender = true;
	/**
	 * Stays true from a scene change until the run loop has reset the scene clock and called
	 * handleEvents(true) on the new scene; bindNode reads it to bind Viewpoints without an
	 * animation while a scene is being set up.
	 */
	private boolean sceneStarting = true;
	/**
	 * The width of the applet screen in pixels.
	 */
	protected int width;
	/**
	 * The height of the applet screen in pixels.
	 */
	protected int height;
	/**
	 * The number of pixels in the buffer.
	 */
	protected int pixelCount;
	/**
	 * Fraction from 0 to 1, clamped by setLoadProgress; the loading bar painted by paint() is 185
	 * times this value in pixels wide.
	 */
	protected float loadProgress;
	/**
	 * While true, the load progress is displayed.
	 */
	protected boolean loading = false;
	/**
	 * A reference to the original AWT toolkit used to create new AWT
	 * objects.
	 */
	private Toolkit toolkit;
	/**
	 * The graphics context of the applet screen.
	 */
	private Graphics appletGraphics;
	/**
	 * The off-screen image that is painted and then copied onto the
	 * screen.
	 */
	private Image offscreenImage;
	/**
	 * The graphics context of the off-screen image.
	 */
	protected Graphics offscreenGraphics;
	/**
	 * Used for the text display, such as the progress bar or the
	 * statistics display.
	 */
	private Font font = new Font("Monospaced", Font.PLAIN, 12);
	/**
	 * Text, background, shadow and anchor tooltip colors; init reads each from a hex RGB applet
	 * parameter and falls back to built-in defaults when the parameter is missing or malformed.
	 */
	private Color textColor;
	private Color backColor;
	private Color shadowColor;
	private Color anchorTextColor;
	private Color anchorBackColor;
	/**
	 * The image behind the loading scene display.
	 */
	private Image backImage;
	/**
	 * An image painted upon the loading progress bar.
	 */
	protected Image iconImage;
	/**
	 * An image displayed while downloads are in progress.
	 */
	protected Image diskImage;
	private int fpsLimit = 144;
	/**
	 * When true, the backImage is displayed during the loading. It is
	 * cleared after the first rendered frame.
	 */
	private boolean showBackImage = true;
	/**
	 * Set by start() and cleared by stop(); the run loop keeps going only while it is non-null, so
	 * clearing it ends the loop after the current frame.
	 */
	private Thread mainThread;
	/**
	 * Holds the UrlLoader that loadURL creates in dynamic loading mode; stop() stops it when it is
	 * still alive.
	 */
	protected Thread loaderThread;
	/**
	 * Frames per second, recomputed by run() from the time taken by each block of 10 frames.
	 */
	private int fps;
	/**
	 * Start time of the current 10-frame block; it is reset when a new scene starts and after each
	 * fps update.
	 */
	private long fpsStartMillis;
	/**
	 * Frames counted in the current block; run() recomputes fps when it reaches 10.
	 */
	private long fpsFrames;
	/**
	 * Counts the frames actually rendered, excluding idle iterations; it is shown as "frm-" in the
	 * statistics.
	 */
	private int frameCount;
	/**
	 * When no <Viewpoint> is included in the downloaded scene, a
	 * default is used.
	 */
	protected BindableNode defaultViewpoint = new BindableNode("defView", ax_Viewpoint, this);
	/**
	 * When no <Background> is included in the downloaded scene, a
	 * default is used.
	 */
	protected BindableNode defaultBackground = new BindableNode("defBack", ax_Background, this);
	/**
	 * When no <NavigationInfo> is included in the downloaded scene, a
	 * default is used.
	 */
	protected BindableNode defaultNavigation = new BindableNode("defNav", ax_NavigationInfo, this);

	/**
	 * The currently active <Viewpoint> node.
	 */
	protected BindableNode boundViewpoint;
	/**
	 * The currently active <Background> node.
	 */
	private BindableNode boundBackground;
	/**
	 * The currently active <NavigationInfo> node.
	 */
	protected BindableNode boundNavigation;
	/**
	 * Root of the current scene graph.
	 */
	private SceneRoot scene;
	/**
	 * The loader of the current scene.
	 */
	protected NodeLoader loader;
	/**
	 * Observers of browser events.
	 */
	private Vector browserObservers = new Vector();
	/**
	 * Script callbacks notified of browser events.
	 */
	private Vector scriptObservers = new Vector();
	/**
	 * Any AWT related Events are sent to these observers.
	 */
	private Vector awtObservers = new Vector();
	/**
	 * Audio clips currently playing; stopAudioClips stops and forgets all of them on stop() and
	 * before every scene change.
	 */
	protected Vector audioClips = new Vector();
	protected String lastStatus = "";
	/**
	 * True between MOUSE_ENTER and MOUSE_EXIT; a hover pick runs only while it holds.
	 */
	private boolean pointerInside;
	/**
	 * Last mouse position inside the applet bounds; paint() places the anchor tooltip relative to
	 * it.
	 */
	private int mouseX;
	private int mouseY;
	/**
	 * Node hit by the last hover pick, or null; paint() names it on the statistics panel.
	 */
	protected SceneNode hoveredNode;
	/**
	 * Copy of inputReleased that is valid only while scene.handleEvents(false) runs; run() clears
	 * it right afterwards, so a single button release is seen by exactly one scene update.
	 */
	protected boolean inputReleasedThisFrame;
	/**
	 * The mouse button has been released once and needs to be
	 * processed in the next scene update phase.
	 */
	private boolean inputReleased;
	/**
	 * True while the mouse button is down.
	 */
	protected boolean inputDown;
	/**
	 * The status message to be displayed for the current frame.
	 */
	protected String statusMessage;
	/**
	 * The string last passed to showStatus; run() compares it by reference so that it only calls
	 * showStatus again when a different string object is produced.
	 */
	protected String lastStatusMessage;
	/**
	 * The view matrix used to transform points into camera space.
	 */
	protected float[] viewMatrix = new float[12];
	protected float[] scratchMatrix = new float[12];
	/**
	 * The focal length used for the perspective projection.
	 */
	protected float focalLength = 1;
	/**
	 * The near plane as specified in the NavigationInfo.
	 */
	protected float nearPlane = 1;
	/**
	 * The far plane as specified in the NavigationInfo.
	 */
	protected float farPlane = 32767;
	/**
	 * During rendering traversal of the scene graph, represents the
	 * total model transformation.
	 */
	protected float[] modelMatrix;
	/**
	 * Rotation part applied to normals in computeNormalLight; addRenderNode snapshots it for each
	 * render entry together with modelMatrix.
	 */
	protected float[] normalMatrix;
	/**
	 * center of 2D viewport
	 */
	protected float centerX, centerY;
	/**
	 * Set when a Shape has texture coordinates.
	 */
	protected boolean hasTexCoords;
	/**
	 * Set when lighting is computed for the current Shape.
	 */
	protected boolean shapeLit;
	/**
	 * renderTriangleSet draws a shape only when this flag equals the pass flag it receives, so it
	 * chooses whether triangle sets are drawn in the unsorted or the sorted pass.
	 */
	protected boolean drawPass;
	protected int transparencyValue, transparencyMask;
	protected int colorMode;
	protected int packedColor;
	protected int packedEmissive;
	protected int colorR, colorG, colorB;
	protected int[] samples;
	protected int emissiveR, emissiveG, emissiveB;
	/**
	 * Transformed vertices of the current shape.
	 */
	private Vertex[] vertexPool;
	/**
	 * Face normal rows of the shape being drawn; computeNormalLight writes the light intensity
	 * into element 3 of each row, and drawTriangles copies that value into the vertex alpha.
	 */
	private float[][] activeNormals;
	/**
	 * Taken from the ccw field of the current shape.
	 */
	private boolean cullBackFace;
	/**
	 * Display both sides?
	 */
	private boolean twoSided;
	/**
	 * Number of points transformed.
	 */
	protected int pointCount;
	/**
	 * Number of faces drawn.
	 */
	protected int faceCount;
	/**
	 * Number of normals lit.
	 */
	protected int normalCount;
	/**
	 * The system time in seconds at which the scene was started.
	 */
	protected double sceneTime;
	/**
	 * The time of the current frame in seconds.
	 */
	protected double frameTime;
	/**
	 * Time of the previous frame; run() sleeps until currentTimeMillis/1000 differs from it, so
	 * two frames never share a time stamp.
	 */
	protected double lastFrameTime;
	/**
	 * The cursor type requested for the current frame.
	 */
	protected int requestedCursor;

	/*
	 * === Fields always used while recording a Viewpoint Animation ===
	 */
	/**
	 * Updates the <Viewpoint>'s position
	 */
	private AnimatedField viewPosField = new AnimatedField("viewpos",
			ax_PositionInterpolator, this);
	/**
	 * Updates the <Viewpoint>'s orientation
	 */
	private AnimatedField viewRotField = new AnimatedField("viewrot",
			ax_OrientationInterpolator, this);
	/**
	 * Updates the <Viewpoint>'s fieldOfView
	 */
	private AnimatedField viewFovField = new AnimatedField("viewfov",
			ax_ScalarInterpolator, this);
	/**
	 * Retrieves the <Viewpoint>'s values so that they might be animated.
	 */
	private BindableNode viewViewpoint = new BindableNode("viewView",
			ax_Viewpoint, this);
	/**
	 * Controls the interpolator speed.
	 */
	private BindableNode viewTimeNode = new BindableNode("viewtime",
			ax_TimeSensor, this);
	/**
	 * The viewpoint that has last been bound. When the TimeSensor is
	 * no longer active, this node is bound next.
	 */
	private BindableNode pendingViewpoint;

	protected static final int RENDER_PRIORITY = 10;

	/**
	 * Active lights packed four floats each (three direction values and an intensity); each
	 * renderLights row has 40 floats, which is room for 10 lights per snapshot.
	 */
	protected float[] lightData;
	private float[] frameLights = new float[40];
	protected int lightTotal;
	/**
	 * Shared capacity of the five parallel render arrays; addRenderNode doubles all of them
	 * together so that one index addresses the same entry in each.
	 */
	private int nodeCapacity = 100;
	private BindableNode[] renderNodes = new BindableNode[nodeCapacity];
	private float[][] renderLights = new float[nodeCapacity][40];
	private int[] renderLightCounts = new int[nodeCapacity];
	private float[][] renderModelMatrices = new float[nodeCapacity][4*3];
	private float[][] renderNormalMatrices = new float[nodeCapacity][4*3];
	/**
	 * Scratch array that receives the eye coordinates of a shape's bounds center in
	 * sortRenderNodes; element 2 becomes the sort key.
	 */
	private float[] sortDepth = new float[3];
	/**
	 * Number of entries recorded by addRenderNode; picking tests only these entries.
	 */
	protected int renderCount;
	/**
	 * Entry currently being replayed; the render methods write -1 into renderLightCounts at this
	 * index to mark the entry as drawn.
	 */
	protected int renderIndex;
	/* Sort stuff */
	private int[] sortOrder = new int[nodeCapacity];
	private float[] sortKeys = new float[nodeCapacity];
	/**
	 * Number of valid entries in sortOrder after the last sortRenderNodes call.
	 */
	private int sortedCount;
	/**
	 * Changed only while unlicensed: true while the pointer is inside the badge area drawn by
	 * paint(); it forces the hand cursor, and a button release then opens a page in a new window.
	 */
	private boolean navButtonHover = false;
	/**
	 * Once non-null, paint() draws only this message, and run() either repaints forever or ends
	 * its loop.
	 */
	private String errorMessage;

	/**
	 * Guards the counter of downloads in progress.
	 */
	private Object loadingCountLock = new Object();
	/**
	 * The number of downloads currently in progress.
	 */
	protected int loadingCount;
	/*
	 * ============================== Constants ==============================
	 */
	/**
	 * The current version of this implementation of the X3D language
	 * classes.
	 */
	private final static int VERSION_MAJOR = 2, VERSION_MINOR = 30;
	/**
	 * Passes calls on to the page's script; null when unavailable.
	 */
	private JsBridge scriptBridge;
	/**
	 * Source of MediaTracker ids; it is read only through the synchronized nextId so that
	 * concurrent loads get distinct ids.
	 */
	private int idCounter;
	/**
	 * When true, statistics are shown below the scene.
	 */
	protected boolean showStatistics;
	/**
	 * When true, the scene is loaded in a parallel thread. When
	 * false, the loading is finished before the scene is shown.
	 */
	protected boolean dynamicLoading;
	/**
	 * Keeps the mode of bilinear image filtering.
	 */
	protected int bilinearMode;
	/**
	 * Keeps the mode of edge antialiasing filtering.
	 */
	protected int antialiasMode;
	/**
	 * When true, the rendered image may be scaled to the applet size.
	 */
	protected boolean zoomEnabled;
	/**
	 * When set to `true', no rendering hardware is used, even if
	 * available.
	 */
	private boolean forceSoftware;
	/**
	 * When false, no lighting is computed.
	 */
	private boolean lightingEnabled;
	/**
	 * The number of frames after which garbage collection is forced.
	 */
	private int gcInterval;
	/* Indicates whether or not the url to which an anchor points is shown next to the mouse */
	private boolean showAnchor;

	/**
	 * Set once by initRenderer, either the software renderer or a class loaded by reflection;
	 * paint, run and the image code call it without checking for null.
	 */
	private RenderBackend renderer;
	/* 0: no drivers, 1: software, 2: OpenGL */
	protected int renderMode;
	/* Shown in the statistics panel */
	String renderModeName;
	/**
	 * The scene parameter of the applet.
	 */
	public String sceneUrlParam;

	/**
	 * The backbuffer overlay to hold 2D effect images.
	 */
	protected Object[] layers = new Object[0];
	/**
	 * layers, layerOffsets and layerVisible are parallel arrays indexed by the id that
	 * create2DLayer returns; offsets are {x, y} in applet pixels.
	 */
	protected int[][] layerOffsets = new int[0][2];
	protected boolean[] layerVisible = new boolean[0];

	/**
	 * Value of the "name" parameter; it is the key of this applet in the static instances table
	 * that getBrowser reads and destroy() clears.
	 */
	private String instanceName;
	private static Hashtable instances = new Hashtable();
	
	/**decode key, used by checkLicense */
	private final static byte[] decodeKey(String key) {
		// Maps each character to its 6-bit index in alphabet and packs four characters into three
		// bytes, base64-style. For indices 1, 2, 3, 4 the bytes are 1<<2|0 = 4,
		// (2&15)<<4|(3&0x3c)>>2 = 32, and (3&3)<<6|4 = 196. When a group runs past the end of the
		// key, the exception ends the loop and only the bytes already written are returned.
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		int i = 0;
		char[] base = key.toCharArray();
		try {
			while (i < base.length) {
				enc.write((alphabet.indexOf(base[i++]) << 2) +
						((alphabet.indexOf(base[i]) & 0x30) >>> 4));
				enc.write(((alphabet.indexOf(base[i++]) & 0xf) << 4) +
						((alphabet.indexOf(base[i]) & 0x3c) >>> 2));
				enc.write(((alphabet.indexOf(base[i++]) & 3) << 6) +
						alphabet.indexOf(base[i++]));
			}
		} catch (Exception e) {};
		return enc.toByteArray();
	}
	/**
	 * Maps a 6-bit symbol to text: 0 to 9 become digits, 10 to 35 become 'a' to 'z', 36 to 42
	 * become punctuation or a space, and other values are used as character codes unchanged.
	 */
	private final static String indexToChar(int i) {
		if (i >= 0 && i < 10) i += '0';
		else if (i >= 10 && i < 36) i += 'a' - 10;
		else if (i == 36) i = '-';
		else if (i == 37) i = '.';
		else if (i == 38) i = ' ';
		else if (i == 39) i = '~';
		else if (i == 40) i = '_';
		else if (i == 41) i = '/';
		else if (i == 42) i = ':';
		else if (i == 43) i = '+';
		// 43 is turned into '+', whose code is 43 again, so this test makes the symbol 43 produce
		// an empty string and add nothing to the decoded name.
		return (i == 43) ? "" : new Character((char)i).toString();
	}
	/**
	 * Tests whether a valid license is available for this applet.
	 * The regcode parameter holds one or more encoded licenses,
	 * separated by ';', each naming a host or scene path and an
	 * expiration date.
	 */
	private final void checkLicense() {
		// Each part of the document base is read separately so that a SecurityException on one
		// part falls back to "file" or an empty string without losing the others.
		String se = null, protocol, file = null;
		try {
			protocol = getDocumentBase().getProtocol();
		} catch (SecurityException e) {
			protocol = "file";
		}
		try {
			documentHost = getDocumentBase().getHost();
		} catch (SecurityException e) {
			documentHost = "";
		}
		try {
			file = getDocumentBase().getFile();
		} catch (SecurityException e) {
			file = "";
		}
		try {
			String regCode = getParameter("regcode");
			if (regCode != null) {
				// The count is one key plus one more for each ';' that is not the last character,
				// so "a;b;" gives 2 keys and a trailing separator does not create an empty key.
				int tries = 1;
				for (int i = 0; i < regCode.length(); i++) {
					if (regCode.charAt(i) == ';' && i < regCode.length() - 1) tries++;
				}
				String[] keys = new String[tries];
				int l = 0;
				// Each key runs from l up to the next ';', or to the end of the string for the
				// last key; l moves past each separator.
				for (int i = 0; i < tries; i++) {
					for (int k = l; k < regCode.length(); k++) {
						if (regCode.charAt(k) == ';') {
							keys[i] = regCode.substring(l, k);
							l = k + 1;
							break;
						}
						if (k == regCode.length() - 1) keys[i] = regCode.substring(l);
					}					
				}
				for (int i = 0; i < tries; i++) {
					// Each key is decoded on its own, and licensed is combined with |=, so any one
					// valid key is enough.
					byte[] base = decodeKey(keys[i]);
					byte[] dst = new byte[base.length];
					int k0 = 0, k1 = base.length - 1, k9 = 1;
					// Reorders the bytes by taking them alternately from the end and from the
					// start: for b0..b4 this gives b4, b0, b3, b1, b2.
					for (int k = 0; k < base.length; k++, k9 ^= 1) dst[k] = base[k9 != 0 ? k1-- : k0++];
					ByteArrayInputStream bi = new ByteArrayInputStream(dst);
					DataInputStream reader = new DataInputStream(bi);
					// The first short and int hold the expiry: the int is shifted above the
					// short's 16 bits, and the whole value is shifted left 16 more, so it is
					// compared with currentTimeMillis as a millisecond time whose lowest 16 bits
					// are zero.
					long date = (long)(((long)(reader.readShort()) & 0xffff) | ((long)reader.readInt() & 0xffffffff) << 16) << 16;
					String host = "";
					try {
						// The rest of the data is a name: each int yields five 6-bit symbols, read
						// from the low bits and prepended, so the lowest six bits become the last
						// character. The loop only ends when readInt hits the end of data, so the
						// catch block below is the normal path where the name is checked.
						for (;;) {
							String tmp = "";
							int ch = reader.readInt(); 
							for (int k = 0; k < 5; k++, ch >>= 6) tmp = indexToChar(ch & 0x3f) + tmp;
							host += tmp;
						}
					} catch (Exception e) {
						// The decoded name and the expiry are always printed, whether or not this
						// key matches.
						System.out.println("license for: " + host);
						System.out.println("expiration date: " + new Date(date));
						// For pages not loaded from a file and with a known host, the key is valid
						// when its name equals the document host exactly and the expiry has not
						// passed.
						if (!protocol.equalsIgnoreCase("file") && documentHost.length() != 0)
							licensed |= documentHost.equals(host)
							& System.currentTimeMillis() < date;
						// Otherwise the scene path is tried: the page's directory plus the "scene"
						// parameter. With file "/dir/page.html" and scene "w.x3d", path becomes
						// "/dir/w.x3d".
						if (!licensed) {
							se = getParameter("scene");
							String path = null;
							int ln = file.lastIndexOf("/");
							if (ln != -1) path = file.substring(0, ln + 1) + se;
							if (path != null) {
								String h = null;
								// Over http, the name must equal host plus path ignoring case, for
								// example "h/dir/w.x3d" for host "h".
								if (protocol.equalsIgnoreCase("http") && documentHost.length() != 0) {
									h = documentHost + path;
									licensed |= h.equalsIgnoreCase(host)
									& System.currentTimeMillis() < date;
								}
								// For local files, the path is cut at the second '/' of the
								// document file, so "/dir/page.html" turns path "/dir/w.x3d" into
								// "/w.x3d".
								if (protocol.equalsIgnoreCase("file") && documentHost.length() == 0) {
									ln = file.indexOf("/", 1);
									if (ln != -1) h = path.substring(ln);
									licensed |= h.equalsIgnoreCase(host)
									& System.currentTimeMillis() < date;
								}
							}
						}
					}
				}
			} else {
				// Without a regcode parameter the applet stays unlicensed; paint() then overlays
				// the badge on every frame.
				try {
					licensed = false;
				} catch (Throwable e) {};
			}
		} catch (Exception e) {};
	}

	/**
	 * Initializes the applet: registers it by its name, reads the
	 * applet parameters, checks the license and sets up the renderer.
	 */
	@Override
	public void init() {
		// The static registry lets getBrowser find this applet by the "name" parameter, if it has
		// one.
		instanceName = getParameter("name");
		if (instanceName != null) instances.put(instanceName, this);
		System.out.println(getProperty("Version"));
		setLayout(null);
		// When the script bridge cannot be created, scriptBridge stays null and sendToScript does
		// nothing.
		try {
			scriptBridge = new JsBridge();
		} catch (Exception e) {
			scriptBridge = null;
		}
		toolkit = getToolkit();
		// The size is read once; pixelCount sizes the background fill in bindNode, and the center
		// is half the size, rounded down by the shift (for example a width of 401 gives 200).
		Dimension dimension = size();
		zoomEnabled = getBoolParam("zoom", false);
		width = dimension.width;
		height = dimension.height;
		pixelCount = width * height;
		centerX = width >> 1;
		centerY = height >> 1;
		textColor = getColorParam("textcolor", 251, 203, 4);
		shadowColor = getColorParam("shadowcolor", 128, 128, 128);
		backColor = getColorParam("backcolor", 80, 80, 80);
		setBackground(backColor);
		// On a JVM whose version starts with "1.0", init returns before the renderer exists; run()
		// then only repaints the error message, which is the one paint path that does not use the
		// renderer.
		String version = null;
		try {
			version = System.getProperty("java.version");
		} catch (SecurityException se) {
			version = "unk";
		}
		if (version.startsWith("1.0")) {
			System.out.println("you need jvm 1.1");
			errorMessage = "you need jvm 1.1";
			repaint();
			return;
		}
		// The license is checked before rendering starts; when it fails, init only prints a notice
		// and the applet keeps running with the badge overlay.
		checkLicense();
		if (!licensed) System.out.println("Your license has expired, please contact info@vendor.example");
		// Index 0 is the default cursor, 1 the wait cursor and 2 the hand cursor; requestedCursor and
		// setCursorType use these indices.
		cursorTypes = new int[3];
		cursorTypes[0] = Frame.DEFAULT_CURSOR;
		cursorTypes[1] = Frame.WAIT_CURSOR;
		cursorTypes[2] = Frame.HAND_CURSOR;
		// Cursors are set on the enclosing Frame, so the container chain is climbed until one is
		// found.
		Container parent = getParent();
		while (!(parent instanceof Frame)) parent = parent.getParent();
		frame = (Frame)parent;
		// The wait cursor is shown until the first frame sets a cursor from requestedCursor.
		setCursorType(1);

		// Room for 10 lights of four floats; the 500 preallocated vertices are replaced by a
		// larger pool when transformVertices meets a bigger shape.
		lightData = new float[40];
		vertexPool = new Vertex[500];
		for (int i = vertexPool.length; --i >= 0;) vertexPool[i] = new Vertex();
		try {
			// Only the exact value "dynamic" enables background loading; any other value, or no
			// value, loads the scene fully before it is shown.
			String value = getParameter("loading");
			dynamicLoading = value != null && value.equals("dynamic");
		} catch (Exception e) {}
		showStatistics = getBoolParam("statistics", false);
		lightingEnabled = getBoolParam("lighting", true);
		gcInterval = getIntParam("forcegc", 10000);
		// The default is true, so hardware rendering is only tried when "forcesw" is given with a
		// value other than "on" or "true".
		forceSoftware = getBoolParam("forcesw", true);
		// parseFilterMode returns 1 for "on", 2 for "oneshot" and 0 for other values; a missing
		// parameter makes toLowerCase throw, which also yields 2.
		bilinearMode = parseFilterMode("bilinear");
		antialiasMode = parseFilterMode("antialiasing");
		anchorTextColor = getColorParam("anchortextcolor", 0, 0, 0);
		anchorBackColor = getColorParam("anchorbackcolor", 0, 0, 153);
		showAnchor = getBoolParam("showanchor", false);
		initRenderer();
	}

	/**
	 * Creates the off-screen buffer, loads the loading display images
	 * and chooses the renderer.
	 */
	private void initRenderer() {
		try {
			// If the buffer cannot be created, the error screen is requested but setup continues.
			offscreenImage = createImage(width, height);
			offscreenGraphics = offscreenImage.getGraphics();
		} catch (Exception e) {
			System.out.println("error while initializing screen");
			errorMessage =  "error while initializing screen";
			repaint();
		}

		MediaTracker tracker = new MediaTracker(this);
		try {
			// The second argument is the exact number of bytes loadResource reads; the images come
			// from the class path or the code base.
			iconImage = getToolkit().createImage(loadResource("bxIcon.gif", 0x11bb));
			prepareImage(iconImage, this);
			diskImage = getToolkit().createImage(loadResource("bxDisk.gif", 0x67));
			prepareImage(diskImage, this);
			// Both images share one tracker id, so waitForID returns only when both have finished
			// loading.
			int id = nextId();
			tracker.addImage(iconImage, id);
			tracker.addImage(diskImage, id);
			tracker.waitForID(id);
			String value = getParameter("backimage");
			if (value != null) backImage  = getImage(resolveUrl(value));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The hardware renderer is loaded by name, so a missing class or any Throwable, linkage
		// errors included, falls back to the software renderer.
		if (forceSoftware) renderer = new SoftwareRenderer();
		else try {
			renderer = (RenderBackend)Class.forName("com.prirafen.bx3d.bxHWRender").newInstance();
		} catch (Throwable e) {
			/* No hardware renderer available, fall back to software. */
			renderer = new SoftwareRenderer();
		}
		// renderMode is read right after init, so its value must be in place by the time this call
		// returns.
		renderer.init(this, width, height, diskImage);
		switch (renderMode) {
	    case 0:	renderModeName = "no drivers";break;
	    case 1:	renderModeName = "software driver";break;
	    case 2:	renderModeName = "opengl driver";break;
		}
		System.out.println(renderModeName);
		// In OpenGL mode the renderer is an AWT component inside the applet; it is 50 pixels
		// shorter when the statistics panel is shown, so it does not cover the panel.
		if (renderMode == 2) {
			add((Component)renderer);
			((Component)renderer).resize(width, showStatistics ? height - 50 : height);
		}
		// While the renderer is hidden, paint() shows the loading display; run() makes it visible
		// after the first load.
		renderer.setVisible(false);
	}

	/**
	 * Prints an error message and displays it on the screen.
	 */
	private void setErrorMessage(String errorMessage) {
		System.out.println(errorMessage);
		this.errorMessage = errorMessage;
		repaint();
	}

	/**
	 * A missing parameter throws on toLowerCase and yields 2, so leaving a mode out has the same
	 * effect as "oneshot".
	 */
	private int parseFilterMode(String name) {
		int result;
		try {
			String value = getParameter(name).toLowerCase();
			if (value.equals("on")) result = 1;
			else if (value.equals("oneshot")) result = 2;
			else result = 0;
		} catch (Exception e) {
			result = 2;
		}
		return result;
	}

	/**
	 * Attempts to retrieve the boolean parameter value supplied for
	 * the given key. If retrieval fails the supplied default value
	 * will be assumed.
	 */
	private boolean getBoolParam(String name, boolean defaultValue) {
		boolean value;
		try {
			// Only "on" and "true", in any case, give true; any other value gives false. A missing
			// parameter makes toLowerCase throw, which selects the default.
			String param = getParameter(name).toLowerCase();
			value = param.equals("on") | param.equals("true");
		} catch (Exception e) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Attempts to retrieve the integer parameter value supplied for
	 * the given key. If retrieval fails the supplied default value
	 * will be assumed.
	 */
	private int getIntParam(String name, int defaultValue) {
		int value;
		try {
			value = Integer.parseInt(getParameter(name));
		} catch (Exception e) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Will retrieve a color from the html source.
	 */
	private Color getColorParam(String name, int defaultRed, int defaultGreen, int defaultBlue) {
		try {
			// The parameter is parsed as hex RGB: "ff8000" gives red 255, green 128, blue 0. A
			// missing or malformed value falls back to the given default.
			int c = Integer.parseInt(getParameter(name), 16);
			return new Color((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
		} catch (Exception e) {
			return new Color(defaultRed, defaultGreen, defaultBlue);
		}
	}

	/**
	 * Sets the mouse cursor to another one. The type is for example
	 * defined by {@link prirafen3d#requestedCursor}.
	 */
	protected void setCursorType(int type) {
		// Before init has found the Frame, this call does nothing.
		if (frame != null) frame.setCursor(cursorTypes[type]);
	}

	/**
	 * Draws the loading display, the rendered image with its overlays,
	 * or the error message.
	 */
	@Override
	public void paint(Graphics graphics) {
		// Three displays: the error message; the loading display while the renderer is hidden;
		// otherwise the rendered frame with its overlays.
		if (errorMessage == null) {
			if (!renderer.isVisible()) {
				if (graphics == null || offscreenGraphics == null) return;
				offscreenGraphics.setFont(font);
				// showBackImage is cleared after the first rendered frame, so the back image,
				// stretched to the applet size, appears only during the first load.
				if (showBackImage) {
					offscreenGraphics.setColor(backColor);
					if (backImage != null)
						offscreenGraphics.drawImage(backImage, 0, 0, width, height, null);
				}
				offscreenGraphics.setColor(Color.white);
				// Loading panel geometry: a 195 by 55 white box and a 185 pixel bar around the
				// center. With a 400 by 300 applet the box starts at (103, 109), and at progress
				// 0.5 the bar spans x 108 to 200.
				offscreenGraphics.fillRect(width / 2 - 97, height / 2 - 41, 195, 55);
				if (iconImage != null) 
					offscreenGraphics.drawImage(iconImage, width / 2 - 97, height / 2 - 40, null);
				offscreenGraphics.setColor(Color.darkGray);
				offscreenGraphics.fillRect(width / 2 - 92, height / 2 + 6, 185, 6);
				offscreenGraphics.setColor(textColor);
				offscreenGraphics.fillRect(width / 2 - 92, height / 2 + 6, (int)(185 * loadProgress), 6);
			} else {
				// Only the software renderer's image is composited here; in OpenGL mode the
				// renderer component paints itself.
				if (renderMode == 1) {
					SoftwareRenderer softRenderer = (SoftwareRenderer)renderer;
					if (softRenderer.offscreenImage != null) {
						// The image is copied 1:1 when supersampling is on or zoom is off;
						// otherwise it is scaled from the renderer's size to the applet size.
						if (softRenderer.supersampling | !zoomEnabled) offscreenGraphics.drawImage(softRenderer.offscreenImage, 0, 0, null);
						else offscreenGraphics.drawImage(softRenderer.offscreenImage, 0, 0, width, height, 0, 0, 
								softRenderer.width, softRenderer.height, null);
					}
					// Layers are drawn in index order, so higher ids appear on top; deleted and
					// hidden layers are skipped.
					for (int i = 0; i < layers.length; i++) {
						Image layer = (Image)layers[i];
						if (layer != null && layerVisible[i]) {
							int[] offset = layerOffsets[i];
							offscreenGraphics.drawImage(layer, offset[0], offset[1], null);
						}
					}
					// The tooltip box starts 2 pixels left of the pointer and font size plus 2
					// pixels above it. Light top and left edges and dark bottom and right edges
					// give it a raised look.
					String tip = statusMessage;
					if (showAnchor && tip != null) {
						offscreenGraphics.setFont(font);
						int w = toolkit.getFontMetrics(font).charsWidth(tip.toCharArray(), 
								0, tip.length());
						int h = font.getSize();
						int boxX = mouseX - 2;
						int boxY = mouseY - h - 2;
						int boxWidth = w + 4;
						int boxHeight = h + 4;
						offscreenGraphics.setColor(anchorBackColor);
						offscreenGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
						offscreenGraphics.setColor(Color.lightGray);
						offscreenGraphics.drawLine(boxX, boxY, boxX + boxWidth, boxY);
						offscreenGraphics.drawLine(boxX, boxY + boxHeight, boxX, boxY);
						offscreenGraphics.setColor(Color.black);
						offscreenGraphics.drawLine(boxX, boxY + boxHeight, boxX + boxWidth, boxY + boxHeight);
						offscreenGraphics.drawLine(boxX + boxWidth, boxY + boxHeight, boxX + boxWidth, boxY);
						offscreenGraphics.setColor(anchorTextColor);
						offscreenGraphics.drawString(tip, mouseX, mouseY - 2);
					}
					// loadingCount is raised by beginLoading and lowered by endLoading; the disk
					// icon stays while any download is open.
					if (loadingCount > 0 && diskImage != null) offscreenGraphics.drawImage(diskImage, 10, height - 23, null);
					// The badge is a gray outline around a white strip with rounded ends at 97
					// pixels either side of the center; handleEvent tests the same plus or minus
					// 97 by plus or minus 19 rectangle for navButtonHover.
					if (!licensed) {
						offscreenGraphics.setColor(Color.gray);
						offscreenGraphics.fillRect(0, height / 2 - 6, width, 12);
						offscreenGraphics.fillArc(width / 2 + 97 - 20, height / 2 - 20, 41, 41, -90, 180);
						offscreenGraphics.fillArc(width / 2 - 97 - 20, height / 2 - 20, 41, 41, -90, -180);
						offscreenGraphics.fillRect(width / 2 - 98, height / 2 - 20, 197, 41);
						offscreenGraphics.setColor(Color.white);
						offscreenGraphics.fillRect(1, height / 2 - 5, width - 2, 10);
						offscreenGraphics.fillArc(width / 2 + 97 - 19, height / 2 - 19, 39, 39, -90, 180);
						offscreenGraphics.fillArc(width / 2 - 97 - 19, height / 2 - 19, 39, 39, -90, -180);
						if (iconImage != null) 
							offscreenGraphics.drawImage(iconImage, width / 2 - 97, height / 2 - 19, null);
					}
				}
			}
			// The statistics panel covers the bottom 50 pixels, with columns at x 0, 80, 160 and
			// 240 and rows 10 pixels apart.
			if (showStatistics) {
				offscreenGraphics.setColor(backColor);
				offscreenGraphics.fillRect(0, height - 50, width, 50);
				int yp = height - 45;
				offscreenGraphics.setColor(textColor);
				offscreenGraphics.drawString("fps-" + fps, 0, yp + 10);
				offscreenGraphics.drawString("pnts-" + pointCount, 80, yp + 10);
				offscreenGraphics.drawString("faces-" + faceCount, 160, yp + 10);
				offscreenGraphics.drawString("norms-" + normalCount, 240, yp + 10);
				offscreenGraphics.drawString("frm-" + frameCount, 0, yp + 20);
				offscreenGraphics.drawString("domain-" + documentHost, 80, yp + 20);
				offscreenGraphics.drawString(getProperty("Version") 
						+ " " + renderModeName, 0, yp + 40);
				if (hoveredNode != null)
					offscreenGraphics.drawString("node selected-" 
							+ hoveredNode.getName(), 0, yp + 30);
				graphics.drawImage(offscreenImage, 0, 0, null);
			}
			graphics.drawImage(offscreenImage, 0, 0, null);
		} else {
			// Error screen: a shadow strip across the middle, with the message centered
			// horizontally from its measured width.
			graphics.setColor(backColor);
			graphics.fillRect(0, 0, width, height);
			graphics.setFont(font);
			int yh = font.getSize();
			graphics.setColor(shadowColor);
			graphics.fillRect(0, height / 2 - yh + 1, width, yh + 2);
			graphics.setColor(textColor);
			int w = toolkit.getFontMetrics(font).charsWidth(errorMessage.toCharArray(), 0, errorMessage.length());
			graphics.drawString(errorMessage, width / 2 - w / 2,
					height / 2);
		}
	}

	/**
	 * Same handler as used for paint().
	 */
	@Override
	public void update(Graphics graphics) {
		// Calling paint directly skips the background clear that AWT's default update does first,
		// so the off-screen copy does not flicker.
		paint(graphics);
		// In OpenGL mode any repaint request, for example after the window was covered, also
		// forces a fresh render on the next loop.
		if (renderMode == 2) needsRender = true;
	}

	@Override
	public synchronized void start() {
		// Only one main thread is created; because stop() clears mainThread, a later start()
		// creates a new one, and run() skips the scene load on later starts since firstLoad is
		// false.
		if (mainThread == null) {
			System.gc();
			mainThread = new Thread(this,
			"prirafen3D Main Thread");
			mainThread.start();
		}
	}

	@Override
	public synchronized void stop() {
		// Audio is stopped first; mainThread is then cleared so start() can create a new thread
		// and a still-running loop ends its while condition. The loop is not killed: a thread
		// stopped inside AWT would leave AWT's lock held for good.
		stopAudioClips();
		try {
			if (loaderThread != null && loaderThread.isAlive()) loaderThread.stop();
			mainThread = null;
		} catch (Exception e) {}
		System.gc();
	}

	private void yieldFrame() {
		// Yielding and then sleeping 10 ms each loop keeps the maximum priority thread from
		// starving AWT and loader threads.
		Thread.yield();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The main loop: loads the scene on the first start, then
	 * processes the scene events and renders frames until the thread
	 * is stopped.
	 */
	@Override
	public void run() {
		// The render loop runs at the highest thread priority; yieldFrame and the idle sleeps give
		// time to other threads.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// If init already failed, the thread only repaints the error message once a second and
		// never loads a scene.
		if (errorMessage != null)
			do {
				repaint();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
			}
			while (true);
		try {
			// The first scene is loaded on this thread with loading set, so setLoadProgress moves
			// the bar; in dynamic mode, loading continues in loaderThread while frames render.
			if (firstLoad) {
				loading = true;
				try {
					sceneUrlParam = getParameter("scene");
				} catch (Exception e) {}
				if (sceneUrlParam != null) loadURL(sceneUrlParam);
				loading = false;
				firstLoad = false;
			}
			setLoadProgress(1F);
			// From here on, paint() composites rendered frames instead of the loading display.
			renderer.setVisible(true);
			appletGraphics = getGraphics();
			repaint();
			int loopCount = 0;
			int idleFrames = 0;
			while (mainThread != null) {
				// Without a scene, for example when there is no "scene" parameter or loadURL
				// failed, the error screen is shown and the thread ends.
				if (scene == null) {System.out.println("Scene not loaded Error");
				errorMessage = "Scene not loaded Error";
				repaint();
				return;}
				// After each scene change, the scene clock, the fps counters and the previous
				// frame time are reset, and the scene's first event pass runs with true;
				// sceneStarting is then cleared so that later Viewpoint binds may animate. This runs
				// under updateLock, so it waits for loadURL to finish binding the new scene's nodes.
				synchronized (updateLock) {
					if (sceneStarting) {
						fpsStartMillis = System.currentTimeMillis();
						sceneTime = fpsStartMillis / 1000.0;
						fpsFrames = 0;
						frameTime = sceneTime;
						lastFrameTime = 0.0;
						scene.handleEvents(true);
						sceneStarting = false;
					}
				}
				// The cursor and status request are cleared every frame, so nodes must request
				// them again during each update.
				requestedCursor = 0;
				statusMessage = null;
				// fps is the frame count over the elapsed milliseconds: 10 frames in 500 ms gives
				// 10 × 1000 / 500 = 20.
				if (fpsFrames == 10) {
					long date = System.currentTimeMillis();
					long diff = date - fpsStartMillis;
					if (diff != 0) fps = (int)(fpsFrames * 1000 / diff);
					fpsFrames = 0;
					fpsStartMillis = date;
				}
				fpsFrames++;
				// Waits in 8 ms steps until the millisecond clock has moved, so the scene always
				// sees a new frameTime.
				do {
					frameTime = System.currentTimeMillis() / 1000.0;
					if (frameTime != lastFrameTime) break;
					try {
						Thread.sleep(8);
					} catch (InterruptedException e) {}
				} while (true);
				lastFrameTime = frameTime;
				// Events and rendering run under updateLock, so Browser calls from other threads
				// wait for the frame to finish; between beginUpdate and endUpdate the whole block
				// is skipped.
				synchronized (updateLock) {
					if (updatesEnabled) {
						// A release recorded by handleEvent is handed to this frame only, then
						// cleared.
						inputReleasedThisFrame = inputReleased;
						inputReleased = false;
						// While the 2-second Viewpoint animation set up by bindNode runs,
						// viewTimeNode stays active. Once it stops, the pending target is bound
						// for real and its isBoundField is set and propagated; without an animation
						// this happens on the next frame.
						viewTimeNode.handleEvents(false);
						if (!viewTimeNode.isActiveField.boolValue
								&& pendingViewpoint != null) {
							boundViewpoint = pendingViewpoint;
							pendingViewpoint = null;
							boundViewpoint.isBoundField.boolValue = true;
							boundViewpoint.isBoundField.propagate();
						}
						scene.handleEvents(false);
						inputReleasedThisFrame = false;
						// After a change, START_RENDERING goes out before rendering and END_RENDERING after it;
						// the built-in render is skipped when any observer returns true for START_RENDERING.
						// When nothing changed, only the first idle iteration renders again,
						// passing true, and later idle iterations sleep 100 ms; idleFrames
						// returns to 0 on the next needed render.
						if (needsRender) {
							idleFrames = 0;
							frameCount++;
							// fireEvent calls every observer even after one has returned true.
							if (!fireEvent(EventObserver.START_RENDERING, null, null)) renderer.render(scene, false);
							needsRender = false;
							fireEvent(EventObserver.END_RENDERING, null, null);
							// From the first rendered frame on, the back image no longer appears
							// behind the loading display.
							showBackImage = false;
							if (showStatistics) repaint();
						} else {
							/* render once more even if nothing has changed */
							if (++idleFrames == 1) renderer.render(scene, true);
							else {
								/* save CPU */
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {}
							}
							repaint();
						}
					}
				}
				try {
					// The status text is compared by reference, so showStatus is called only when
					// a different string object is produced; a null status is sent as an empty
					// string on every loop.
					if (statusMessage != lastStatusMessage) {
						showStatus(statusMessage);
						lastStatusMessage = statusMessage;
					}
					if (statusMessage == null) showStatus("");
				} catch (Exception se) {}
				// Over the unlicensed badge the hand cursor wins; otherwise requestedCursor, set by
				// the scene during this frame, picks the cursor.
				if (navButtonHover) setCursorType(2);
				else setCursorType(requestedCursor);
				yieldFrame();
				// An explicit System.gc runs every gcInterval loops, from the "forcegc" parameter
				// with a default of 10000.
				if (++loopCount > gcInterval) {
					System.gc();
					loopCount = 0;
				}
			}
		} catch (OutOfMemoryError e) {
			// Out of memory and any other exception both end the loop and leave an error screen;
			// the thread does not restart by itself.
			System.out.println("Out of Memory error");
			errorMessage = "Out of Memory error";
			repaint();
		} catch (Exception e) {
			System.out.println("Scene error");
			errorMessage = "Scene error";
			repaint();
			e.printStackTrace();
		}
	}

	/**
	 * A helper function to convert a path relative to the document
	 * into an absolute URL. When the string contains "http:" more than
	 * once, only the part from the last occurrence on is used.
	 */
	protected URL resolveUrl(String relativeUrl) throws Exception {
		// Only the text from the last "http:" on is kept. A string counts as absolute when its
		// first ':' comes before its first '/': "file:/a/b" becomes an absolute URL, while
		// "tex/a.png" and "a/b:c" are resolved against the document base.
		int pt = relativeUrl.lastIndexOf("http:");
		if (pt != -1) relativeUrl = relativeUrl.substring(pt);
		URL result;
		if (relativeUrl.indexOf(':') != -1
				&& relativeUrl.indexOf(':') < relativeUrl.indexOf('/'))
			result = new URL(relativeUrl);
		else result = new URL(getDocumentBase(), relativeUrl);
		return result;
	}

	/**
	 * Informs the applet a new download is started, so that a busy
	 * symbol can be displayed.
	 */
	protected void beginLoading() {
		synchronized (loadingCountLock) {
			// The counter is guarded by its own lock because loader threads and the main thread
			// change it concurrently; the repaint then shows or hides the disk icon.
			loadingCount++;
		}
		repaint();
	}

	/**
	 * Informs the applet a download is finished and the busy symbol
	 * may be removed from display.
	 */
	protected void endLoading() {
		synchronized (loadingCountLock) {
			loadingCount--;
		}
		repaint();
	}

	/**
	 * For loading special image files used for painting the loading
	 * display onto the screen. If the resource is missing, the
	 * calling thread is blocked for good.
	 */
	private byte[] loadResource(String name, int size) {
		byte[] data;
		try {
			data = new byte[size];
			// Resources are looked up beside this class first, then under the code base.
			InputStream in = getClass().getResourceAsStream(name);
			// readFully needs exactly size bytes; a short or missing resource throws and ends in
			// the endless sleep below.
			if (in == null) in = new URL(getCodeBase(), "prirafen/"+name).openStream();
			DataInputStream dat = new DataInputStream(in);
			dat.readFully(data);
			dat.close();
		} catch (Exception e) {
			System.out.println("Don't remove or change " + name);
			// The calling thread, which is the applet's init thread, sleeps here for good, so init
			// never completes.
			for (;;) {
				try {
					Thread.currentThread();
					Thread.sleep(10000);
				} catch (Exception e1) {}
			}
		}
		return data;
	}

	/**
	 * Is called to update the percentage loaded so far. For each
	 * value between zero and one, the progress bar will be
	 * accordantly painted.
	 */
	protected void setLoadProgress(float value) {
		// Progress is only recorded while the first scene loads; at other times the value is
		// ignored.
		if (loading) {
			if (value < 0) value = 0;
			else if (value > 1) value = 1;
			loadProgress = value;
			repaint();
		}
	}

	/**
	 * Passes an event sent to the browser to all its observers.
	 */
	protected boolean fireEvent(int eventType, Object arg0, Object arg1) {
		boolean result = false;
		int length = browserObservers.size();
		// Every observer is called; the result is true as soon as any one of them returns true,
		// without stopping the loop.
		for (int i = 0; i < length; i++) {
			EventObserver observer = (EventObserver)browserObservers.elementAt(i);
			if (observer.onEvent(eventType, arg0, arg1)) result = true;
		}
		// Script callbacks get every event except the per-frame START_RENDERING and
		// END_RENDERING. For event 3 and callback "onB", the loaded call text is onB("3","","").
		if (eventType != EventObserver.START_RENDERING && eventType != EventObserver.END_RENDERING) {
			length = scriptObservers.size();
			for (int i = 0; i < length; i++)
				startScriptCall(scriptObservers.elementAt(i)
						+ "(\"" + eventType + "\",\"\",\"\")", "_self");
		}
		return result;
	}

	@Override
	public Object getProperty(String property) {
		Object result;
		// "Version" combines the name, "v.", the major, a dot and the minor, so 2 and 30 give
		// "2.30"; the conditional adds an empty string either way.
		if (property.equals("Name")) result = "BS Contact J";
		else if (property.equals("Version")) result = "BS Contact J v." + VERSION_MAJOR + "."
		+ (VERSION_MINOR / 10<1?"":"") + VERSION_MINOR;
		else if (property.equals("Profile")) result = "coreX3D";
		else if (property.equals("Headlight")) {
			// Reports the bound NavigationInfo's headlightField as "TRUE" or "FALSE", or "NULL"
			// when none is bound.
			if (boundNavigation != null) result = boundNavigation.headlightField.boolValue ? "TRUE" : "FALSE";
			else result = "NULL";
		} else if (property.equals("BoundBackground")) result = boundBackground;
		else if (property.equals("BoundNavigationinfo")) result = boundNavigation;
		else if (property.equals("BoundViewpoint")) result = boundViewpoint;
		else if (property.equals("Fps")) result = String.valueOf(fps);
		else result = null;
		return result;
	}

	public float[] getCamera() throws X3DException {
		float[] view = new float[7];
		// viewMatrix stores its rotation rows in indices 0 to 8 and its translation in 9 to 11.
		// The camera position is the negated rotation applied to that translation. The result
		// holds x, y, z, then an axis and an angle.
		float[] m = viewMatrix;
		float tlx = m[9], tly = m[10], tlz = m[11];
		float tx = m[0] * tlx + m[1] * tly + m[2] * tlz;
		float ty = m[3] * tlx + m[4] * tly + m[5] * tlz;
		float tz = m[6] * tlx + m[7] * tly + m[8] * tlz;
		view[0] = -tx;
		view[1] = -ty;
		view[2] = -tz;
		// The axis comes from the antisymmetric part of the rotation and the angle is atan2(l/2,
		// (trace − 1)/2). For the identity matrix l is 0, so the angle is atan2(0, 1) = 0 and the
		// fallback axis (0, 0, 1) is used.
		float rx = m[7] - m[5], ry = m[2] - m[6], rz = m[3] - m[1];
		double l = Math.sqrt(rx * rx + ry * ry + rz * rz);
		view[6] = (float)Math.atan2(0.5 * l, 0.5
				* (m[0] + m[4] + m[8] - 1d));
		if (l != 0d) {
			l = 1d / l;
			view[3] = (float)(rx * l);
			view[4] = (float)(ry * l);
			view[5] = (float)(rz * l);
		} else {
			view[3] = 0f;
			view[4] = 0f;
			view[5] = 1f;
		}
		return view;
	}

	/**
	 * The URL that was last loaded.
	 */
	public String getWorldURL() throws X3DException {
		if (loader != null) {
			try {
				// The stored loader URL is resolved against the document base; without a loader,
				// or when resolution fails, the result is null.
				return new URL(getDocumentBase(), loader.url).toString();
			} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Replaces the current scene by a new one holding the given
	 * nodes and binds its first Viewpoint, NavigationInfo and
	 * Background.
	 */
	public void replaceWorld(Node[] nodes) throws IllegalArgumentException, X3DException {
		synchronized (updateLock) {
			// Audio is stopped, observers get event 1 and cached images are dropped under
			// updateLock, so the run loop never renders the old and new scene half swapped.
			stopAudioClips();
			fireEvent(EventObserver.SHUTDOWN, null, null);
			imageCache.clear();
			// The type code 2 is passed as the new root's node type; the given nodes become its
			// children.
			scene = new SceneRoot("SCENEGRAPH", ax_Group, this);
			scene.children.setValueNodeArray(0, -1, nodes);
			sceneStarting = true;
			needsRender = true;
			// sceneStarting is already true here, so these binds happen without an animation. The
			// defaults are bound first so that every kind has a bound node even when the nodes
			// contain none; bindSceneNodes then overrides each default with the first node of its
			// kind.
			bindNode(defaultViewpoint);
			bindNode(defaultNavigation);
			bindNode(defaultBackground);
			needViewBind = true;
			needNavBind = true;
			needBackBind = true;
			// Event 0 is fired only after all bindings, so observers see the new Viewpoint,
			// NavigationInfo and Background.
			bindSceneNodes(scene.children.nodeArray);
			fireEvent(EventObserver.INITIALIZED, null, null);
		}
		System.gc();
	}

	/**
	 * Returns the root nodes of the current scene, or null when no
	 * scene is loaded.
	 */
	public Node[] getWorld() throws X3DException {
		Node[] result;
		if (scene != null) result = scene.children.nodeArray;
		else result = null;
		return result;
	}

	/**
	 * Loads a new scene from the given URL. A part after '#' names the
	 * Viewpoint to be bound.
	 */
	public void loadURL(String url) throws IllegalArgumentException, X3DException {
		String anchor = null;
		// A fragment names the Viewpoint to bind: "w.x3d#Top" loads "w.x3d" and later binds "Top".
		int pt = url.lastIndexOf("#");
		if (pt != -1) {
			anchor = url.substring(pt + 1);
			url = url.substring(0, pt);
		}
		// Only the preparation is locked: parsing below runs outside updateLock, so the old scene
		// keeps rendering until the swap.
		synchronized (updateLock) {
			stopAudioClips();
			fireEvent(EventObserver.SHUTDOWN, null, null);
			imageCache.clear();
		}
		// firstLoad is passed on so the loader can treat the applet's first scene differently from
		// later loads.
		NodeLoader nodeLoader = new NodeLoader(this, firstLoad);
		SceneRoot newScene;
		try {
			// On a load failure, observers get event 2 with the URL, and the previous scene stays
			// current.
			newScene = nodeLoader.loadScene(url);
		} catch (Exception e) {
			synchronized (updateLock) {
				fireEvent(EventObserver.URL_ERROR, url, null);
			}
			return;
		}
		// In dynamic mode, the rest of the loading is handed to a UrlLoader kept in loaderThread
		// and the scene is shown while incomplete; otherwise finishLoading runs here before the
		// swap.
		if (dynamicLoading) loaderThread = new UrlLoader(nodeLoader);
		else nodeLoader.finishLoading();
		// scene is assigned before getNode runs, so the fragment is looked up in the new scene.
		synchronized (updateLock) {
			scene = newScene;
			loader = nodeLoader;
			fireEvent(EventObserver.URL_LOADED, newScene, null);
			sceneStarting = true;
			needsRender = true;
			bindNode(defaultViewpoint);
			bindNode(defaultNavigation);
			bindNode(defaultBackground);
			try {
				// The fragment's node is bound through its set_bind field; an unknown name or any
				// other failure is ignored and the default Viewpoint stays.
				if (anchor != null) getNode(anchor).getField("set_bind").setValueBool(true);
			} catch (Exception e) {}
			// With a fragment, the scene's first Viewpoint must not replace it, so the Viewpoint
			// search is turned off even if binding the fragment failed.
			needViewBind = anchor == null;
			needNavBind = true;
			needBackBind = true;
			bindSceneNodes(newScene.children.nodeArray);
			fireEvent(EventObserver.INITIALIZED, null, null);
			System.gc();
		}
	}

	/**
	 * Recursively traverses the scene graph, binding the first
	 * occurring node of each bindable type that still needs binding.
	 */
	private void bindSceneNodes(Node[] array) {
		SceneNode node;
		int length = array.length;
		for (int i = 0; i < length; i++) {
			node = (SceneNode)array[i];
			if (node == null) continue;
			// The search is depth-first in array order and only descends into SceneRoot children.
			// The Viewpoint, NavigationInfo and Background types match those handled by bindNode
			// and given to the default bindables. Null entries are skipped.
			if (node instanceof SceneRoot)
				bindSceneNodes(((SceneRoot)node).children.nodeArray);
			else if (node.nodeType == ax_Viewpoint && needViewBind) {
				bindNode(node);
				needViewBind = false;
			} else if (node.nodeType == ax_NavigationInfo && needNavBind) {
				bindNode(node);
				needNavBind = false;
			} else if (node.nodeType == ax_Background && needBackBind) {
				bindNode(node);
				needBackBind = false;
			}
		}
	}

	/**
	 * Creates a scene graph from an X3D string received. Returns the
	 * root nodes of the resulting scene.
	 */
	public Node[] createX3DFromString(String string) throws IllegalArgumentException, X3DException {
		try {
			NodeLoader nodeLoader = new NodeLoader(this, false);
			// The string is converted to bytes with the platform's default charset. The parsed
			// nodes are not attached to the current scene; the caller must insert them.
			SceneRoot scene = nodeLoader.loadScene(string.getBytes());
			if (scene != null) {
				nodeLoader.finishLoading();
				scene.handleEvents(true);
			}
			System.gc();
			// A null scene or any parsing failure ends here as an X3DException with no detail.
			return scene.children.nodeArray;
		} catch (Exception e) {
			throw new X3DException();
		}
	}

	/**
	 * Loads the given URL in a background thread and reports the
	 * created nodes to the observer.
	 */
	public void createX3DFromURL(String url, EventObserver eventObserver, Object eventObject)
	throws IllegalArgumentException, X3DException {
		// Creating the UrlLoader is all this method does; the nodes reach the observer later, so
		// this call returns before anything is loaded.
		new UrlLoader(url, eventObserver, eventObject, this);
	}

	/**
	 * Adds a route from an output field to an input field.
	 */
	public void addRoute(Node fromNode, String fromEventOut, Node toNode,
			String toEventIn) throws IllegalArgumentException {
		FieldSlot sourceField = (FieldSlot)((SceneNode)fromNode).getField(fromEventOut);
		FieldSlot targetField = (FieldSlot)((SceneNode)toNode).getField(toEventIn);
		// The source must have access type EVENTOUT or EXPOSEDFIELD and the target EVENTIN or
		// EXPOSEDFIELD; any other pair is refused with IllegalArgumentException.
		if (sourceField.accessType != Field.EVENTOUT
				&& sourceField.accessType != Field.EXPOSEDFIELD) throw new IllegalArgumentException();
		if (targetField.accessType != Field.EVENTIN
				&& targetField.accessType != Field.EXPOSEDFIELD) throw new IllegalArgumentException();
		// Adding a route that already exists does nothing. When routes is full it grows by exactly
		// one slot: a full array of 2 becomes 3, the copy keeps the order, and the new target goes
		// at routeCount.
		synchronized (sourceField) {
			int length = sourceField.routeCount;
			for (int i = 0; i < length; i++)
				if (sourceField.routes[i] == targetField) return;
			if (length == sourceField.routes.length) {
				FieldSlot[] newRoutes = new FieldSlot[length + 1];
				System.arraycopy(sourceField.routes, 0, newRoutes, 0, length);
				sourceField.routes = newRoutes;
			}
			sourceField.routes[length] = targetField;
			sourceField.routeCount++;
		}
	}

	/**
	 * Removes a route from an output field to an input field.
	 */
	public void deleteRoute(Node fromNode, String fromEventOut, Node toNode,
			String toEventIn) throws IllegalArgumentException {
		FieldSlot sourceField = (FieldSlot)((SceneNode)fromNode).getField(fromEventOut);
		FieldSlot targetField = (FieldSlot)((SceneNode)toNode).getField(toEventIn);
		if (sourceField.accessType != Field.EVENTOUT
				&& sourceField.accessType != Field.EXPOSEDFIELD) throw new IllegalArgumentException();
		if (targetField.accessType != Field.EVENTIN
				&& targetField.accessType != Field.EXPOSEDFIELD) throw new IllegalArgumentException();
		synchronized (sourceField) {
			// The search runs from the end. A match that is not last is removed by shifting the
			// entries after it left: removing A from [A, B, C] leaves [B, C, C] with routeCount 2,
			// so the leftover slot past routeCount is ignored. addRoute refuses duplicates, so at
			// most one match is expected.
			int count = sourceField.routeCount;
			boolean found = false;
			for (int i = count; --i >= 0;) {
				if (sourceField.routes[i] == targetField) {
					if (i != count - 1)
						System.arraycopy(sourceField.routes, i + 1, sourceField.routes, i,
								sourceField.routeCount - i - 1);
					found = true;
				}
			}
			// routeCount drops by one only when a match was found; an unknown route leaves the
			// field unchanged.
			if (found) sourceField.routeCount--;
		}
	}

	/**
	 *Tries to get a reference to a node within the scene graph.
	 */
	public Node getNode(String nodeName) throws IllegalArgumentException, X3DException {
		// The result travels through the shared foundNode field, so the search is serialized on
		// nodeSearchLock. Callers that also hold updateLock, such as setNodeField, always take
		// updateLock first.
		synchronized (nodeSearchLock) {
			foundNode = null;
			if (scene == null) throw new IllegalArgumentException();
			findNodeRecursive(scene.children.nodeArray, nodeName);
			// No scene gives IllegalArgumentException; an unknown name gives X3DException.
			if (foundNode == null) throw new X3DException();
			return foundNode;
		}
	}

	private void findNodeRecursive(Node[] array, String nodeName) {
		if (array == null) return;
		// Once a node is found, deeper searches return at once, but the arrays already being
		// scanned keep comparing names, so a later sibling with the same name replaces the earlier
		// match.
		if (foundNode != null) return;
		int length = array.length;
		for (int i = 0; i < length; i++) {
			SceneNode node = (SceneNode)array[i];
			if (node == null) continue;
			// A matching node is taken without searching inside it.
			if (node.nodeName.equals(nodeName)) {
				foundNode = node;
				continue;
			}
			// Ordinary nodes are searched through their node-valued fields, SFNode for a single
			// node and MFNode for an array. fieldTable is a Hashtable, so the order in which fields
			// are visited is not defined.
			if (!(node instanceof SceneRoot)) {
				for (Enumeration e = node.fieldTable.elements(); e.hasMoreElements();) {
					FieldSlot field = (FieldSlot)e.nextElement();
					// Fields of other types hold no nodes and are skipped.
					switch (field.type) {
					case Field.SFNode:
						findNodeRecursive(new Node[] {field.nodeValue}, nodeName);
						break;
					case Field.MFNode:
						findNodeRecursive(field.nodeArray, nodeName);
						break;
					}
				}
			} else if (node.nodeType == ax_Switch)
				findNodeRecursive(((SceneRoot)node).choices.nodeArray, nodeName);
			else findNodeRecursive(((SceneRoot)node).children.nodeArray, nodeName);
		}
	}

	/**
	 * Tests whether this kind of node may be bound, and if so, binds
	 * it. A newly bound Viewpoint is reached by an animation from the
	 * current one, unless the scene is just being loaded.
	 */
	public void bindNode(Node node) throws IllegalArgumentException, X3DException {
		// The node type selects the kind; any type other than 7, 14 or 20 throws
		// IllegalArgumentException.
		switch (((SceneNode)node).nodeType) {
		case ax_Background:
			boundBackground = (BindableNode)node;
			if (boundBackground.textureData != null) renderer.setSourcePixels(boundBackground.textureData);
			else {
				// Without texture pixels, the first three skyColorField values are read as RGB from
				// 0 to 1 and packed into one int: 0.2, 0.4, 1.0 give 51, 102, 255, that is
				// 0x3366FF. Every pixel of a new applet-sized array is filled with that value.
				int color = ((int)(boundBackground.skyColorField.floatArray[0] * 255) << 16)
				| ((int)(boundBackground.skyColorField.floatArray[1] * 255) << 8)
				| (int)(boundBackground.skyColorField.floatArray[2] * 255);
				int[] data = new int[pixelCount];
				for (int i = pixelCount; --i >= 0;)
					data[i] = color;
				renderer.setSourcePixels(data);
			}
			break;
		case ax_NavigationInfo:
			// Rebinding the same NavigationInfo returns early and does not set needsRender.
			if (boundNavigation == node) return;
			boundNavigation = (BindableNode)node;
			break;
		case ax_Viewpoint:
			if (boundViewpoint == node) return;
			// The previous Viewpoint's isBoundField is cleared and propagated before anything else
			// changes.
			if (boundViewpoint != null) {
				boundViewpoint.isBoundField.boolValue = false;
				boundViewpoint.isBoundField.propagate();
			}
			// An animated transition is used only outside scene setup and when the target's
			// jumpField is false; in every other case the target is bound at once.
			if (!sceneStarting && !((BindableNode)node).jumpField.boolValue) {
				// The internal route arrays are allocated on first use only; afterwards their
				// fixed slots are rewritten for each transition.
				if (viewPosField.valueOutput.routes.length == 0) {
					viewPosField.valueOutput.routes = new FieldSlot[1];
					viewRotField.valueOutput.routes = new FieldSlot[1];
					viewFovField.valueOutput.routes = new FieldSlot[1];
					viewTimeNode.fractionChangedField.routes = new FieldSlot[3];
				}
				// The interpolator outputs drive viewViewpoint's position, orientation and
				// fieldOfViewField, and the time node drives all three fractions; the counts are set
				// so that only these slots are active.
				viewPosField.valueOutput.routes[0] = viewViewpoint.positionField;
				viewPosField.valueOutput.routeCount = 1;
				viewRotField.valueOutput.routes[0] = viewViewpoint.orientationField;
				viewRotField.valueOutput.routeCount = 1;
				viewFovField.valueOutput.routes[0] = viewViewpoint.fieldOfViewField;
				viewFovField.valueOutput.routeCount = 1;
				viewTimeNode.fractionChangedField.routes[0] = viewPosField.fractionInput;
				viewTimeNode.fractionChangedField.routes[1] = viewRotField.fractionInput;
				viewTimeNode.fractionChangedField.routes[2] = viewFovField.fractionInput;
				viewTimeNode.fractionChangedField.routeCount = 3;
				// Keys 0 and 1: each interpolator runs from the old value at fraction 0 to the new
				// value at fraction 1.
				float[] timeValues = new float[] {0, 1};
				viewFovField.keyInput.floatArray = viewRotField.keyInput.floatArray
				= viewPosField.keyInput.floatArray = timeValues;
				viewFovField.keyValueInput.floatArray = new float[] {
						boundViewpoint.fieldOfViewField.floatValue,
						((BindableNode)node).fieldOfViewField.floatValue};
				// The start camera is read from the current matrix; the target's camera is found
				// by binding it for a moment and rebuilding the matrix.
				float[] old = getCamera();
				boundViewpoint = (BindableNode)node;
				updateViewMatrix();
				float[] camera = getCamera();
				viewPosField.keyValueInput.floatArray = new float[] {old[0], old[1],
						old[2], camera[0], camera[1], camera[2]};
				viewRotField.keyValueInput.floatArray = new float[] {
						old[3], old[4], old[5], old[6],
						camera[3], camera[4], camera[5], camera[6]};
				// The transition starts at the current frame time and lasts 2 seconds.
				viewTimeNode.cycleIntervalField.doubleValue = 2;
				viewTimeNode.startTimeField.setValueDouble(frameTime);
				viewTimeNode.handleEvents(false);
				// The animated viewViewpoint is then bound, so the view follows the interpolators
				// until run() binds pendingViewpoint.
				boundViewpoint = viewViewpoint; 
				updateViewMatrix();
			} else boundViewpoint = (BindableNode)node;
			// In both cases the target becomes pending; run() binds it and sets its isBoundField
			// once viewTimeNode is inactive.
			pendingViewpoint = (BindableNode)node;
			break;
		default:
			throw new IllegalArgumentException();
		}
		// Reached for a new Background or NavigationInfo and for every Viewpoint change.
		needsRender = true;
	}

	/**
	 * Parses the given value into a field of the named node.
	 */
	public boolean setNodeField(String nodeName, String fieldName, String fieldValue) {
		synchronized (updateLock) {
			// A render is requested even when the node or the field turns out not to exist.
			needsRender = true;
			SceneNode node;
			try {
				node = (SceneNode)getNode(nodeName);
			} catch (Exception e) {
				System.out.println("node: " + nodeName + " not found");
				return false;
			}
			try {
				FieldSlot field = (FieldSlot)node.getField(fieldName);
				// A fresh NodeLoader parses the text into the field; fieldChanged then lets the node
				// react to the change on the next update.
				new NodeLoader().parseFieldValue(field, fieldValue);
				node.fieldChanged(field);
				return true;
			} catch (Exception e) {
				System.out.println("error while parsing field: " + fieldName + " " + e);
				return false;
			}
		}
	}

	/**
	 * Returns the value of a field of the named node as a string, or
	 * null.
	 */
	public String getNodeField(String nodeName, String field) {
		synchronized (updateLock) {
			String result;
			try {
				// The field's toString is returned; any failure, unknown names included, gives
				// null.
				result = ((FieldSlot)((SceneNode)getNode(nodeName)).getField(field)).toString();
			} catch (Exception e) {result = null;}
			return result;
		}
	}

	/**
	 * Attaches a script callback name to the field; an unknown node or field is silently ignored.
	 */
	public void addFieldScriptObserver(String nodeName, String field, String callback) {
		synchronized (updateLock) {
			try {
				((FieldSlot)((SceneNode)getNode(nodeName)).getField(field)).addAction(callback);
			} catch (Exception e) {}
		}
	}

	/**
	 * Detaches a callback added by addFieldScriptObserver; unknown nodes, fields or callbacks are
	 * ignored.
	 */
	public void removeFieldScriptObserver(String nodeName, String field, String callback) {
		synchronized (updateLock) {
			try {
				((FieldSlot)((SceneNode)getNode(nodeName)).getField(field)).removeAction(callback);
			} catch (Exception e) {}
		}
	}

	/**
	 * Suspends scene updates and rendering until endUpdate() is
	 * called.
	 */
	public void beginUpdate() throws X3DException {
		synchronized (updateLock) {
			// Calls do not nest: a single endUpdate resumes rendering however many beginUpdate
			// calls came before it.
			updatesEnabled = false;
		}
	}

	/**
	 * Resumes a rendering of the scene that has been suspended by
	 * invoking beginUpdate().
	 */
	public void endUpdate() throws X3DException {
		synchronized (updateLock) {
			// needsRender makes sure the changes made while suspended are shown right away.
			updatesEnabled = true;
			needsRender = true;
		}
	}

	/**
	 * just a wrapper for pickInternal, sets the PICK_RAY flag
	 * 
	 * @see #pickInternal
	 */
	public PickInfo pick(int pickFlags, float[] pickPoint, float[] pickDirection) throws IllegalArgumentException {
		// pickInternal stores the flags in hitIndex; bit PICK_RAY marks a ray given in viewer
		// coordinates, and the screen variant uses PICK_MOUSE.
		PickInfo pickResult = pickInternal(pickFlags, pickPoint, pickDirection, true);
		if (pickResult != null) pickResult.hitIndex |= PickInfo.PICK_RAY;
		return pickResult;
	}

	/**
	 * Casts a ray into the scene and fills the shared PickInfo with
	 * the closest hit, or returns null when nothing is hit. With
	 * viewCoords, the ray is given in viewer coordinates.
	 */
	private PickInfo pickInternal(int pickFlags, float[] pickPoint, float[] pickDirection,
			boolean viewCoords) throws IllegalArgumentException {
		synchronized (updateLock) {
			float px = 0, py = 0, pz = 0, dx = 0, dy = 0, dz = 0;
			float[] transform = viewMatrix;
			// The point and the normalized direction are transformed by viewMatrix in the same
			// row-vector way transformVertices uses, so the ray ends up in eye space like the
			// picked vertices. A zero-length direction returns null before any pick state changes.
			if (viewCoords) {
				float sx = pickPoint[0], sy = pickPoint[1], sz = pickPoint[2];
				px = sx * transform[0] + sy * transform[3] + sz * transform[6] + transform[9];
				py = sx * transform[1] + sy * transform[4] + sz * transform[7] + transform[10];
				pz = sx * transform[2] + sy * transform[5] + sz * transform[8] + transform[11];
				sx = pickDirection[0]; sy= pickDirection[1]; sz = pickDirection[2];
				float l = (float)Math.sqrt(sx * sx + sy * sy + sz * sz);
				if (l == 0) return null;
				l = 1f / l;
				sx *= l; sy *= l; sz *= l;
				dx = sx * transform[0] + sy * transform[3] + sz * transform[6];
				dy = sx * transform[1] + sy * transform[4] + sz * transform[7];
				dz = sx * transform[2] + sy * transform[5] + sz * transform[8];
			} else { 
				px = pickPoint[0]; py= pickPoint[1]; pz = pickPoint[2];
				dx = pickDirection[0]; dy= pickDirection[1]; dz = pickDirection[2];
			}
			pickedHit = null;
			pickDistance = Float.MAX_VALUE;
			pickOriginX = px; pickOriginY = py; pickOriginZ = pz;
			pickDirX = dx; pickDirY = dy; pickDirZ = dz;
			// The direction is normalized again for both paths; a zero direction coming from the
			// screen path stays zero.
			float l = (float)Math.sqrt(pickDirX * pickDirX + pickDirY * pickDirY + pickDirZ * pickDirZ);
			if (l != 0d) {
				l = 1 / l;
				pickDirX *= l; pickDirY *= l; pickDirZ *= l;
			}
			// pickRenderNodes walks the render list recorded during the last frame; the node array
			// passed in is not read.
			if (scene != null) pickRenderNodes(scene.children.nodeArray);
			if (pickedHit != null) {
				// The same PickInfo instance is returned by every call and overwritten by the next
				// pick, so callers must copy what they keep.
				PickInfo result = pickInfo;
				result.hitIndex = pickFlags;
				// PICK_NODE returns only the hit shape; PICK_PATH returns the shape followed by all of
				// its ancestors up to the root, and replaces the array set by PICK_NODE.
				if ((pickFlags & PickInfo.PICK_NODE) != 0) {
					result.hitNodes = new Node[1];
					result.hitNodes[0] = pickedHit;
				}
				if ((pickFlags & PickInfo.PICK_PATH) != 0) {
					int count = 1;
					SceneNode node = pickedHit;
					while ((node=node.parentNode) != null) count++;
					result.hitNodes = new Node[count];
					result.hitNodes[0] = pickedHit;
					count = 1;
					node = pickedHit;
					while ((node=node.parentNode) != null) result.hitNodes[count++] = node;
				}
				// The shape's grandparent is used as the group whose matrices describe the hit.
				SceneRoot group = (SceneRoot)pickedHit.parentNode.parentNode;
				// PICK_MATRIX copies that group's 12-value localMatrix into the 4 by 3 hitMatrix,
				// one row of three per index.
				if ((pickFlags & PickInfo.PICK_MATRIX) != 0) {
					result.hitMatrix[0][0] = group.localMatrix[0];
					result.hitMatrix[0][1] = group.localMatrix[1];
					result.hitMatrix[0][2] = group.localMatrix[2];
					result.hitMatrix[1][0] = group.localMatrix[3];
					result.hitMatrix[1][1] = group.localMatrix[4];
					result.hitMatrix[1][2] = group.localMatrix[5];
					result.hitMatrix[2][0] = group.localMatrix[6];
					result.hitMatrix[2][1] = group.localMatrix[7];
					result.hitMatrix[2][2] = group.localMatrix[8];
					result.hitMatrix[3][0] = group.localMatrix[9];
					result.hitMatrix[3][1] = group.localMatrix[10];
					result.hitMatrix[3][2] = group.localMatrix[11];
				}
				// Subtracting the translation and then applying the transposed rotation turns the
				// eye-space hit back through viewMatrix.
				transform = viewMatrix;
				px = pickHitX - transform[9];
				py = pickHitY - transform[10];
				pz = pickHitZ - transform[11];
				dx = px * transform[0] + py * transform[1] + pz * transform[2];
				dy = px * transform[3] + py * transform[4] + pz * transform[5];
				dz = px * transform[6] + py * transform[7] + pz * transform[8];
				result.hitPoint[0] = dx;
				result.hitPoint[1] = dy;
				result.hitPoint[2] = dz;
				// The same inverse step with the group's combinedMatrix produces the value stored
				// in hitNormal.
				transform = group.combinedMatrix;
				px = pickHitX - transform[9];
				py = pickHitY - transform[10];
				pz = pickHitZ - transform[11];
				dx = px * transform[0] + py * transform[1] + pz * transform[2];
				dy = px * transform[3] + py * transform[4] + pz * transform[5];
				dz = px * transform[6] + py * transform[7] + pz * transform[8];
				result.hitNormal[0] = dx;
				result.hitNormal[1] = dy;
				result.hitNormal[2] = dz;
				return result;
			} else return null;
		}
	}

	/**
	 * Traverses the render node list and checks against all faces
	 * included in it as to whether the currently selected ray hits
	 * them. The bounding box of each shape is tested first.
	 */
	private void pickRenderNodes(Node[] array) {
		Vertex v0;
		for (int i = 0; i < renderCount; i++) {
			// Only entries whose child is an IndexedFaceSet are tested; entries without
			// coordinate indices or coordinates are skipped as well.
			ShapeNode mesh = (ShapeNode)renderNodes[i].geometryField.nodeValue;
			if (mesh == null || mesh.nodeType != ax_IndexedFaceSet) continue;
			int[] indices = mesh.coordIndex.intArray;
			Vertex[] vertices = vertexPool;
			// The coordinates come from the pointField of the Coordinate node
			// in coord.
			if (indices == null || ((BindableNode)mesh.coord.nodeValue).pointField.floatArray == null) continue;
			modelMatrix = renderModelMatrices[i];
			float cx = mesh.boundsCenter[0], cy = mesh.boundsCenter[1], cz = mesh.boundsCenter[2];
			float sx = mesh.boundsSize[0], sy = mesh.boundsSize[1], sz = mesh.boundsSize[2];
			// A shape with an unknown size, -1 on any axis, cannot be picked.
			if (sx == -1 || sy == -1 || sz == -1) continue;
			float hx = (float)(sx * 0.5), hy = (float)(sy * 0.5), hz = (float)(sz * 0.5);
			float x0 = cx - hx, x1 = cx + hx;
			float y0 = cy - hy, y1 = cy + hy;
			float z0 = cz - hz, z1 = cz + hz;
			// The eight corners of the bounds are taken to eye space; projectPoint without
			// projection negates y, so the following lines negate it back.
			projectPoint(x0, y0, z0, hitP0, false);
			projectPoint(x0, y0, z1, hitP1, false);
			projectPoint(x0, y1, z0, hitP2, false);
			projectPoint(x0, y1, z1, hitP3, false);
			projectPoint(x1, y0, z0, hitP4, false);
			projectPoint(x1, y0, z1, hitP5, false);
			projectPoint(x1, y1, z0, hitP6, false);
			projectPoint(x1, y1, z1, hitP7, false);
			hitP0[1] = -hitP0[1]; hitP1[1] = -hitP1[1]; hitP2[1] = -hitP2[1]; hitP3[1] = -hitP3[1];
			hitP4[1] = -hitP4[1]; hitP5[1] = -hitP5[1]; hitP6[1] = -hitP6[1]; hitP7[1] = -hitP7[1];
			// Twelve triangles spanned by the corners are tested first; when the ray hits none of
			// them, the shape is skipped without testing its faces.
			boolean a8 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ,
					hitP0[0], hitP0[1], hitP0[2],
					hitP1[0], hitP1[1], hitP1[2],
					hitP2[0], hitP2[1], hitP2[2]);
			boolean a9 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP3[0], hitP3[1], hitP3[2],
					hitP1[0], hitP1[1], hitP1[2],
					hitP2[0], hitP2[1], hitP2[2]);
			boolean a10 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP0[0], hitP0[1], hitP0[2],
					hitP1[0], hitP1[1], hitP1[2],
					hitP5[0], hitP5[1], hitP5[2]);
			boolean a11 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP0[0], hitP0[1], hitP0[2],
					hitP4[0], hitP4[1], hitP4[2],
					hitP5[0], hitP5[1], hitP5[2]);
			boolean a12 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP0[0], hitP0[1], hitP0[2],
					hitP2[0], hitP2[1], hitP2[2],
					hitP6[0], hitP6[1], hitP6[2]);
			boolean a13 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP0[0], hitP0[1], hitP0[2],
					hitP4[0], hitP4[1], hitP4[2],
					hitP6[0], hitP6[1], hitP6[2]);
			boolean a14 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP3[0], hitP3[1], hitP3[2],
					hitP1[0], hitP1[1], hitP1[2],
					hitP7[0], hitP7[1], hitP7[2]);
			boolean a15 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP5[0], hitP5[1], hitP5[2],
					hitP1[0], hitP1[1], hitP1[2],
					hitP7[0], hitP7[1], hitP7[2]);
			boolean a16 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP2[0], hitP2[1], hitP2[2],
					hitP3[0], hitP3[1], hitP3[2],
					hitP6[0], hitP6[1], hitP6[2]);
			boolean a17 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP3[0], hitP3[1], hitP3[2],
					hitP7[0], hitP7[1], hitP7[2],
					hitP6[0], hitP6[1], hitP6[2]);
			boolean a18 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP5[0], hitP5[1], hitP5[2],
					hitP6[0], hitP6[1], hitP6[2],
					hitP7[0], hitP7[1], hitP7[2]);
			boolean a19 = intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, 
					pickDirX, pickDirY, pickDirZ, 
					hitP4[0], hitP4[1], hitP4[2],
					hitP5[0], hitP5[1], hitP5[2],
					hitP6[0], hitP6[1], hitP6[2]);
			if (!a8 & !a9 & !a10 & !a11 & !a12 & !a13 & !a14 & !a15 & !a16 & !a17 & !a18 & !a19) continue;
			// The shape's vertices are transformed into the shared vertexPool, the same pool
			// rendering uses.
			transformVertices(((BindableNode)mesh.coord.nodeValue).pointField.floatArray);
			vertices = vertexPool;
			int indexCount = indices.length;
			if (indexCount == 0) continue;
			int count = 0;
			// Faces are fans separated by -1: for indices 0, 1, 2, 3, -1, 4, 5, 6, -1 the
			// triangles tested are (0, 1, 2), (0, 2, 3) and (4, 5, 6).
			v0 = vertices[indices[count++]];
			Vertex v1 = vertices[indices[count++]];
			Vertex v2 = vertices[indices[count++]];
			while (count < indexCount) {
				float hitDistance;
				if (intersectTriangle(pickOriginX, pickOriginY, pickOriginZ, pickDirX, pickDirY, pickDirZ,
						v0.x, v0.y, v0.z,
						v1.x, v1.y, v1.z,
						v2.x, v2.y, v2.z)) {
					// The ranking key is the square root of the hit position's dot product with
					// the ray direction. Hits behind the eye give a negative dot whose root is
					// NaN, and the >= 0 test rejects them; otherwise the smallest key wins.
					hitDistance = (float)Math.sqrt(intersectX * pickDirX + intersectY * pickDirY + intersectZ * pickDirZ);
					if (hitDistance >= 0 && hitDistance < pickDistance) {
						pickedHit = mesh;
						pickDistance = hitDistance;
						pickHitX = intersectX;
						pickHitY = intersectY;
						pickHitZ = intersectZ;
					}
				}
				// A -1 ends the face; the first three vertices of the next face are loaded when
				// any indices are left.
				if (indices[count] == -1) {
					/* start of the next face */
					if (++count < indexCount) {
						v0 = vertices[indices[count++]];
						v1 = vertices[indices[count++]];
						v2 = vertices[indices[count++]];
					}
					continue;
				}
				// Within a face, the fan advances: the last vertex becomes the middle one and the
				// next index becomes the new last.
				if (count < indexCount) {
					v1 = v2;
					v2 = vertices[indices[count++]];
				}
			}
		}
	}

	/**
	 * Tests whether the ray starting at p in direction d hits the
	 * triangle c0, c1, c2. On a hit in front of the origin, the hit
	 * position is stored in intersectX, intersectY and intersectZ.
	 */
	private boolean intersectTriangle(float px, float py, float pz,
			float dx, float dy, float dz,
			float c0x, float c0y, float c0z,
			float c1x, float c1y, float c1z,
			float c2x, float c2y, float c2z) {
		// Both edges start at c0; no winding is checked, so the ray hits a triangle from either
		// side.
		float un = c1x - c0x;
		float vn = c1y - c0y;
		float wn = c1z - c0z;
		float um = c2x - c0x;
		float vm = c2y - c0y;
		float wm = c2z - c0z;
		// (u2, v2, w2) is the cross product of the two edges, the plane normal, and det is the ray
		// direction projected onto it.
		float u2 = vn * wm - wn * vm, v2 = wn * um - un * wm, w2 = un * vm - vn * um;
		float det = dx * u2 + dy * v2 + dz * w2;
		// A ray parallel to the plane never hits it.
		if (det == 0f) return false;
		float t = ((c0x - px) * u2 + (c0y - py) * v2 + (c0z - pz) * w2) / det;
		// t is the ray parameter of the plane hit; a negative t lies behind the origin and is
		// rejected.
		if (t < 0f) return false;
		// The hit position is stored before the inside test, so intersectX, Y and Z also change
		// for rays that miss the triangle.
		intersectX = px + dx * t;
		intersectY = py + dy * t;
		intersectZ = pz + dz * t;
		float u, v, u3, v3;
		// u is the weight of the c0-to-c2 edge, solved in the xy projection, falling back to xz
		// and then yz when a projection is degenerate. Example: c0 (0, 0, −1), c1 (1, 0, −1), c2
		// (0, 1, −1) and a ray from the origin along (0.25, 0.25, −1) give t = 1, u = 0.25 and v =
		// 0.25, a hit.
		u3 = vm * un - um * vn;
		if (u3 != 0)
			u = ((intersectY - c0y) * un - (intersectX - c0x) * vn) / u3;
		else {
			v3 = wm * un - um * wn;
			if (v3 != 0)
				u = ((intersectZ - c0z) * un - (intersectX - c0x) * wn) / v3;
			else
				u = ((intersectZ - c0z) * vn - (intersectY - c0y) * wn) / (wm * vn - vm * wn);
		}
		// u and v are the barycentric weights of the two edges; the point is inside when both lie
		// in 0 to 1 and their sum is at most 1.
		if (u < 0f || u > 1f) return false;
		if (un != 0) v = (intersectX - c0x - u * um) / un;
		else if (vn != 0) v = (intersectY - c0y - u * vm) / vn;
		else v = (intersectZ - c0z - u * wm) / wn;
		if (v < 0f || v > 1f) return false;
		if (u + v > 1f) return false;
		return true;
	}

	/**
	 * Picks the scene at the given screen position. Returns null when
	 * the position is outside the applet or nothing is hit.
	 */
	public PickInfo pick(int pickFlags, int screenX, int screenY) throws IllegalArgumentException {
		// Positions outside the applet return null without a pick.
		if (screenX < 0 || screenX >= width || screenY < 0 || screenY >= height) return null;
		float sx = screenX - centerX;
		float sy = screenY - centerY;
		// focalLength is negative, so dividing by minus the near distance maps the pixel offset
		// onto the near plane. For 400 by 300 with a field of view of π/2, focalLength is -150,
		// and with near 0.5 pixel x = 350 gives x = 0.5 at z = -0.5. With far 100 the same pixel
		// gives x = 100 at z = -100.
		float scale = focalLength / -nearPlane;
		float nearX = sx / scale;
		float nearY = -sy / scale;
		scale = focalLength / -farPlane;
		float farX = sx / scale;
		float farY = -sy / scale;
		// The ray runs from the near-plane point to the far-plane point and is already in eye
		// space, so no view transform is applied.
		PickInfo pickResult = pickInternal(pickFlags, new float[] {nearX, nearY,
				-nearPlane}, new float[] {farX - nearX, farY - nearY,
				-farPlane + nearPlane}, false);
		if (pickResult != null) pickResult.hitIndex |= PickInfo.PICK_MOUSE;
		return pickResult;
	}

	/**
	 * Registers an observer of browser events.
	 */
	public void addBrowserObserver(EventObserver observer)
	throws X3DException {
		// An observer already in the list, as judged by equals, is not added again.
		if (!browserObservers.contains(observer)) browserObservers.addElement(observer);
	}
	public void addBrowserScriptObserver(String callback) {
		// Callback names are stored as strings; fireEvent builds a call text from each one.
		if (!scriptObservers.contains(callback)) scriptObservers.addElement(callback);
	}

	/**
	 * The same as addBrowserObserver(), but an inverted operator.
	 */
	public void removeBrowserObserver(EventObserver observer)
	throws X3DException {
		browserObservers.removeElement(observer);
	}
	public void removeBrowserScriptObserver(String callback) {
		scriptObservers.removeElement(callback);
	}

	/**
	 * All AWT events received by the applet are passed on to these
	 * observers.
	 */
	public void addAWTObserver(EventObserver observer)
	throws X3DException {
		if (!awtObservers.contains(observer)) awtObservers.addElement(observer);
	}

	/**
	 * The same as addAWTObserver(), but an inverted operator.
	 */
	public void removeAWTObserver(EventObserver observer)
	throws X3DException {
		awtObservers.removeElement(observer);
	}

	/**
	 * Stops all audio clips that are playing and forgets them.
	 */
	private void stopAudioClips() {
		int length = audioClips.size();
		for (int i = 0; i < length; i++) {
			// Each clip is stopped separately, so one failing clip does not keep the others
			// playing.
			try {
				((AudioClip)audioClips.elementAt(i)).stop();
			} catch (Exception e) {}
		}
		audioClips.removeAllElements();
	}
	/**
	 * Notifies the Applet of new AWT events. The rendering loop just
	 * picks them up, avoiding synchronized calls and consequential
	 * lock situations.
	 */
	@Override
	public boolean handleEvent(Event event) {
		switch (event.id) {
		// Moves outside the applet bounds are ignored, but the event still reaches the AWT
		// observers below.
		case Event.MOUSE_MOVE:
			int x = event.x;
			int y = event.y;
			if (x < 0 || x >= width || y < 0 || y >= height) break;
			mouseX = x;
			mouseY = y;
			// The hover pick runs on the AWT thread and takes updateLock through pickInternal, so
			// it waits while a frame is being updated or rendered.
			if (pointerInside) {
				PickInfo pickInfo = pick(PickInfo.PICK_NODE, mouseX, mouseY);
				if (pickInfo != null) hoveredNode = (SceneNode)pickInfo.hitNodes[0];
				else hoveredNode = null;
			} else hoveredNode = null;
			// Uses the same rectangle paint() draws the unlicensed badge in: plus or minus 97
			// pixels horizontally and plus or minus 19 vertically around the center.
			if (!licensed) {
				navButtonHover = x >= width / 2 - 97
				&& x <= width / 2 + 97
				&& y >= height / 2 - 19
				&& y <= height / 2 + 19;
			}
			break;
		case Event.MOUSE_ENTER: pointerInside = true; break;
		case Event.MOUSE_EXIT: pointerInside = false;
		navButtonHover = false; break;
		case Event.MOUSE_DOWN: inputDown = true; break;
		// A release is recorded for the next frame; inputDown follows the button state at once.
		case Event.MOUSE_UP: inputReleased = true; inputDown = false;
		// A release over the unlicensed badge opens a page in a new browser window; failures are
		// ignored.
		if (navButtonHover) {
			try {
				URL url = new URL("http://www.vendor.example");
				getAppletContext().showDocument(url, "_blank");
			} catch (Exception e) {};
		}
		break;
		}
		// Every event goes to the AWT observers, including those the switch ignored; returning
		// true always marks the event as handled.
		for (int i = 0; i < awtObservers.size(); i++)
			((EventObserver)awtObservers.elementAt(i)).onEvent(event);
		return true;
	}

	/**
	 * Runs the given script in the given page frame from a separate
	 * thread.
	 */
	protected void startScriptCall(String script, String frame) {
		// The UrlLoader thread makes the call, so a script call never blocks the caller.
		new UrlLoader(script, frame, this).start();
	}

	protected void sendToScript(String script, String frame) {
		// Without a script bridge, calls are silently dropped.
		if (scriptBridge != null)
			scriptBridge.evalInFrame(script, this, frame);
	}

	/**
	 * Computes the clipping planes, the focal length and the view
	 * matrix from the bound NavigationInfo and Viewpoint.
	 */
	protected final void updateViewMatrix() {
		// A far distance of 0 means 6000; a near distance of 0 becomes 1e-5 so the projection
		// tests always have a positive near plane.
		float far = boundNavigation.visibilityLimitField.floatValue;
		if (far == 0) farPlane = 6000;
		else farPlane = far;
		// The near plane is half of the first size value: a size of 0.25 gives 0.125.
		nearPlane = boundNavigation.avatarSizeField.floatArray[0] * .5f;
		if (nearPlane == 0) nearPlane = 1e-5f;
		BindableNode v = boundViewpoint;
		// focalLength is negative so that eye z, which is negative for visible points, gives a
		// positive scale. For 400 by 300 and a field of view of 0.785, tan(0.3927) ≈ 0.414 and
		// focalLength ≈ -150 / 0.414 ≈ -362.
		focalLength = -Math.min(width >> 1, height >> 1)
		/ (float)Math.tan(v.fieldOfViewField.floatValue / 2f);
		float px, py, pz;
		px = v.positionField.floatArray[0];
		py = v.positionField.floatArray[1];
		pz = v.positionField.floatArray[2];
		float rx = v.orientationField.floatArray[0];
		float ry = v.orientationField.floatArray[1];
		float rz = v.orientationField.floatArray[2];
		float ph = v.orientationField.floatArray[3];
		float[] m = viewMatrix;
		// The orientation angle is passed negated; the translation then moves the Viewpoint's
		// position to the origin through the new rotation.
		rotationMatrix(rx, ry, rz, -ph, m);
		// Translation is minus the position run through the rotation columns, so the Viewpoint's
		// own position lands at the eye origin.
		m[9] = -px * m[0] - py * m[3] - pz * m[6];
		m[10] = -px * m[1] - py * m[4] - pz * m[7];
		m[11] = -px * m[2] - py * m[5] - pz * m[8];
		// For each ancestor group up to the root, updateMatrix rebuilds its localMatrix, which is
		// then transposed, written back into the same array, and applied before the view built so
		// far.
		SceneRoot group = (SceneRoot)boundViewpoint.parentNode;
		while (group != null) {
			group.updateMatrix();
			transposeMatrix(group.localMatrix, group.localMatrix);
			concatenateMatrix(group.localMatrix, m, m);
			group = (SceneRoot)group.parentNode;
		}
	}

	/**
	 * Called by the renderer before it traverses the scene, once it has reset the counters and
	 * written the headlight: builds the view matrix, clipping planes and focal length from the
	 * bound nodes, and gives lightData back its own array, which renderNodes left pointing at a
	 * recorded entry, keeping the lights already written.
	 */
	protected void prepareFrame() {
		updateViewMatrix();
		if (lightData != frameLights) {
			System.arraycopy(lightData, 0, frameLights, 0, lightTotal << 2);
			lightData = frameLights;
		}
	}

	protected final void renderTriangleSet(ShapeNode mesh, boolean firstPass) {
		// Per-shape settings are taken from the mesh fields: ccw selects the winding, and
		// a false solid makes the shape two-sided.
		activeNormals = mesh.faceNormals;
		cullBackFace = mesh.ccwField.boolValue;
		twoSided = !mesh.solidField.boolValue;
		// shapeLit, set before this call, is kept only when lighting is enabled and the shape has
		// face normals.
		shapeLit &= lightingEnabled;
		shapeLit &= activeNormals != null;
		// Drawing happens only in the pass matching drawPass; in the other pass the entry stays
		// pending.
		if (drawPass == firstPass) {
			// The entry is marked drawn before any early return, so later passes and
			// sortRenderNodes skip it even when it was fully clipped.
			renderLightCounts[renderIndex] = -1;
			// A shape whose vertices all lie outside one plane is dropped without drawing.
			if (transformVertices(((BindableNode)mesh.coord.nodeValue).pointField.floatArray)) return;
			if (shapeLit) computeNormalLight();
			float[] texCoords = null;
			BindableNode node = (BindableNode)mesh.texCoord.nodeValue;
			// Texture coordinates come from the pointField of the node held in texCoord,
			// when there is one.
			if (node != null) texCoords = node.pointField.floatArray;
			// drawTriangles receives mesh.texCoordIndex for texture lookups and mesh.normalIndex for
			// the light intensity lookups.
			drawTriangles(mesh.coordIndex.intArray, texCoords, mesh.texCoordIndex.intArray, mesh.normalIndex);
		}
	}

	protected final void renderIndexedLine(ShapeNode mesh, boolean firstPass) {
		// Lines are drawn only in the pass called with true.
		if (firstPass) {
			renderLightCounts[renderIndex] = -1;
			if (transformVertices(((BindableNode)mesh.coord.nodeValue).pointField.floatArray)) return;
			drawLines(mesh.coordIndex.intArray);
		}
	}

	protected final void renderPoints(ShapeNode mesh, boolean firstPass) {
		if (firstPass) {
			renderLightCounts[renderIndex] = -1;
			if (transformVertices(((BindableNode)mesh.coord.nodeValue).pointField.floatArray)) return;
			// Every three coordinates make one point; only points with no clip flag are drawn.
			int length = ((BindableNode)mesh.coord.nodeValue).pointField.floatArray.length / 3;
			renderer.loadSettings();
			for (int i = 0; i < length; i++) {
				// clip == 0 means the point is inside all planes, so screenX, screenY and invW are
				// current.
				if (vertexPool[i].clipFlags == 0)
					renderer.drawPoint(vertexPool[i].screenX,
							vertexPool[i].screenY,
							vertexPool[i].invZ);
			}
		}
	}

	private final void drawTriangles(int[] polygons, float[] texCoords, int[] texIndices,
			int[] normalIndices) {
		// An empty texture index list means the texture coordinates follow the coordinate indices.
		if (texIndices.length == 0) texIndices = polygons;
		if (texCoords == null) hasTexCoords = false;
		else if (texCoords != null && texCoords.length == 0)
			hasTexCoords = false;
		int length = polygons.length, count = 0, texOffset0, texOffset1, texOffset2;
		int i0;
		Vertex v0, v1, v2;
		renderer.loadSettings();
		// Faces are fans ending in -1; every face, including the last, must be terminated, because
		// the loop reads the index after each vertex.
		while (count < length) {
			v0 = vertexPool[polygons[count++]];
			v1 = vertexPool[polygons[count++]];
			v2 = vertexPool[polygons[count++]];
			// V is flipped to 1 − v; for example a texture coordinate of (0.25, 0.1) becomes texU
			// 0.25 and texV 0.9.
			if (hasTexCoords) {
				texOffset0 = texIndices[count - 3] << 1;
				v0.u = texCoords[texOffset0];
				v0.v = 1 - texCoords[texOffset0 + 1];
				texOffset1 = texIndices[count - 2] << 1;
				v1.u = texCoords[texOffset1];
				v1.v = 1 - texCoords[texOffset1 + 1];
				texOffset2 = texIndices[count - 1] << 1;
				v2.u = texCoords[texOffset2];
				v2.v = 1 - texCoords[texOffset2 + 1];
			}
			// Alpha takes the light intensity that computeNormalLight wrote into element 3 of the
			// indexed normal row.
			if (shapeLit) {
				v0.intensity = activeNormals[normalIndices[count - 3]][3];
				v1.intensity = activeNormals[normalIndices[count - 2]][3];
				v2.intensity = activeNormals[normalIndices[count - 1]][3];
			}
			do {
				float x0 = v0.x, y0 = v0.y, z0 = v0.z;
				float x1 = v1.x - x0, y1 = v1.y - y0, z1 = v1.z - z0;
				float x2 = v2.x - x0, y2 = v2.y - y0, z2 = v2.z - z0;
				// test is v0 dotted with the cross product of the two edges, all in eye space; its
				// sign tells which side of the triangle faces the eye at the origin.
				float test = x0 * (y1 * z2 - z1 * y2) + y0 * (z1 * x2 - x1 * z2) + z0 * (x1 * y2 - y1 * x2);
				// One-sided faces are drawn when the sign and ccw differ, with the vertex order
				// swapped when ccw is false; two-sided faces are always drawn, in the order given
				// by the sign, so the renderer receives a consistent winding.
				if ((test > 0f) ^ cullBackFace || twoSided) {
					if (!twoSided) {
						if (cullBackFace) renderer.drawTriangle(v0, v1, v2);
						else renderer.drawTriangle(v0, v2, v1);
					} else if (test > 0f) renderer.drawTriangle(v0, v2, v1);
					else renderer.drawTriangle(v0, v1, v2);
					faceCount++;
				}
				v1 = v2;
				// A -1 closes the fan and moves count past it; otherwise the next vertex extends
				// the fan.
				if ((i0 = polygons[count]) == -1) {
					count++; 
					break;
				}
				v2 = vertexPool[i0];
				if (hasTexCoords) {
					texOffset0 = texIndices[count] << 1;
					v2.u = texCoords[texOffset0];
					v2.v = 1 - texCoords[texOffset0 + 1];
				}
				if (shapeLit) v2.intensity = activeNormals[normalIndices[count]][3];
				count++;
			} while (true);
		}
		// The renderer is told after each triangle set.
		renderer.endPrimitive();
	}

	private final void drawLines(int[] polygons) {
		int length = polygons.length, count = 0;
		Vertex v0, v1;
		renderer.loadSettings();
		// Polylines are separated by -1; the loop's count++ steps over each separator.
		for (; count < length; count++) {
			v0 = vertexPool[polygons[count++]];
			while (polygons[count] != -1) {
				v1 = vertexPool[polygons[count++]];
				// A segment is skipped when both ends share a clip bit: left-left gives 1 & 1 = 1,
				// while left and right give 1 & 2 = 0 and the segment is drawn.
				if ((v0.clipFlags & v1.clipFlags) == 0)
					renderer.drawLine(v0, v1);
				v0 = v1;
			}
		}
	}

	/**
	 * Transforms all vertices with the model matrix and projects them
	 * onto the screen, storing their clip flags. Returns true when all
	 * vertices are clipped by the same plane, so that nothing needs to
	 * be drawn.
	 */
	private final boolean transformVertices(float[] coords) {
		float srcPos0 = modelMatrix[0], srcPos1 = modelMatrix[1], srcPos2 = modelMatrix[2],
		srcPos3 = modelMatrix[3], srcPos4 = modelMatrix[4], srcPos5 = modelMatrix[5],
		srcPos6 = modelMatrix[6], srcPos7 = modelMatrix[7], srcPos8 = modelMatrix[8],
		srcPos9 = modelMatrix[9], srcPos10 = modelMatrix[10], srcPos11 = modelMatrix[11];
		int clipFlag;
		// The pool grows to exactly the vertex count when it is too small and never shrinks.
		if (coords.length > vertexPool.length * 3) {
			vertexPool = new Vertex[coords.length / 3];
			for (int i = vertexPool.length; --i >= 0;)
				vertexPool[i] = new Vertex();
		}
		int length = coords.length;
		int src = 0;
		int dst = 0;
		// clipAll starts with all bits set and is ANDed with each vertex's flags, so it stays
		// non-zero only when one bit is common to every vertex.
		int clipAll = -1;
		int iWidth = width;
		int iHeight = height;
		float near = -nearPlane;
		float far = -farPlane;
		while (src < length) {
			float vertX = coords[src++];
			float vertY = coords[src++];
			float vertZ = coords[src++];
			Vertex t = vertexPool[dst];
			float transfX = t.x = vertX * srcPos0 + vertY * srcPos3 + vertZ * srcPos6 + srcPos9;
			float transfY = t.y = vertX * srcPos1 + vertY * srcPos4 + vertZ * srcPos7 + srcPos10;
			float transfZ = t.z = vertX * srcPos2 + vertY * srcPos5 + vertZ * srcPos8 + srcPos11;
			float invW, screenX, screenY;
			// Points at or beyond the near plane (z ≤ −near) are projected: screen x = x × focal /
			// z + centerX, with y flipped. Points in front of the near plane get only flag 16, and
			// their screen values are left unchanged.
			if (transfZ <= near) {
				t.invZ = invW = focalLength / transfZ;
				t.screenX = screenX = transfX * invW + centerX;
				t.screenY = screenY = -transfY * invW + centerY;
				clipFlag = 0;
				if (screenX < 0) clipFlag |= 1;
				else if (screenX > iWidth) clipFlag |= 2;
				if (screenY < 0) clipFlag |= 4;
				else if (screenY > iHeight) clipFlag |= 8;
				if (transfZ < far) 
					clipFlag |= 32;
			} else clipFlag = 16;
			t.clipFlags = clipFlag;
			// Flags 1 and 5 give 1, so the shape is dropped; flags 1 and 2 give 0, so it is drawn.
			clipAll &= clipFlag;
			dst++;
		}
		pointCount += dst;
		// pointCount is raised in both cases, so the statistics count culled shapes as well.
		return clipAll != 0;
	}

	/**
	 * Computes a light intensity for each normal of the current shape
	 * from the active lights and stores it in the fourth element of
	 * the normal. Two-sided shapes are lit from both sides.
	 */
	private final void computeNormalLight() {
		float rm0 = normalMatrix[0];
		float rm1 = normalMatrix[1];
		float rm2 = normalMatrix[2];
		float rm3 = normalMatrix[3];
		float rm4 = normalMatrix[4];
		float rm5 = normalMatrix[5];
		float rm6 = normalMatrix[6];
		float rm7 = normalMatrix[7];
		float rm8 = normalMatrix[8];
		int t = activeNormals.length, norm = 0;
		float[] lights = lightData;
		while (norm < t) {
			float[] normal = activeNormals[norm++];
			float n0 = normal[0];
			float n1 = normal[1];
			float n2 = normal[2];
			// The normal is rotated with normalMatrix in the row-vector layout before it is
			// compared with the lights.
			float nx = n0 * rm0 + n1 * rm3 + n2 * rm6;
			float ny = n0 * rm1 + n1 * rm4 + n2 * rm7;
			float nz = n0 * rm2 + n1 * rm5 + n2 * rm8;
			float contribution;
			float intensity = 0f;
			// Each light adds its intensity times the dot product with the rotated normal.
			// One-sided shapes add only positive values; two-sided shapes add the absolute value,
			// so a back face is lit too. Normal (0, 0, 1) and light (0, 0, −1, 0.8) give 0
			// one-sided and 0.8 two-sided.
			if (twoSided)
				for (int light = 0; light < lightTotal; light++) {
					int lightOff = light << 2;
					contribution = nx * lights[lightOff] + ny * lights[lightOff
				                                                         + 1] + nz * lights[lightOff + 2];
					// Element 3 of each light scales the dot product.
					contribution *= lights[lightOff + 3];
					intensity += contribution > 0 ? contribution : -contribution;
				} else for (int light = 0; light < lightTotal; light++) {
					int lightOff = light << 2;
					contribution = nx * lights[lightOff] + ny * lights[lightOff
				                                                         + 1] + nz * lights[lightOff + 2];
					contribution *= lights[lightOff + 3];
					intensity += contribution > 0 ? contribution : 0;
				}
			// The sum is not clamped and can exceed 1 when several lights shine on one normal.
			normal[3] = intensity;
		}
		normalCount += norm;
	}

	/**
	 * Transforms a point with the model matrix. With projection, the
	 * point is projected onto the screen and its clip flags are
	 * returned: 1 left, 2 right, 4 top, 8 bottom, 16 before the near
	 * plane, 32 beyond the far plane. Otherwise the eye coordinates,
	 * with y negated, are stored in result and 0 is returned.
	 */
	protected int projectPoint(float x, float y, float z,
			float[] result, boolean projection) {
		float rm0 = modelMatrix[0];
		float rm1 = modelMatrix[1];
		float rm2 = modelMatrix[2];
		float rm3 = modelMatrix[3];
		float rm4 = modelMatrix[4];
		float rm5 = modelMatrix[5];
		float rm6 = modelMatrix[6];
		float rm7 = modelMatrix[7];
		float rm8 = modelMatrix[8];
		float rx9 = modelMatrix[9];
		float rx10 = modelMatrix[10];
		float rx11 = modelMatrix[11];
		float transfX = x * rm0 + y * rm3 + z * rm6 + rx9;
		float transfY = x * rm1 + y * rm4 + z * rm7 + rx10;
		float transfZ = x * rm2 + y * rm5 + z * rm8 + rx11;
		if (projection) {
			// This test and the flags match transformVertices, so a single corner can be
			// classified the same way the whole shape is.
			if (transfZ <= -nearPlane) {
				int clipFlag = 0;
				float scale = focalLength / transfZ;
				float screenX = transfX * scale + centerX;
				float screenY = -transfY * scale + centerY;
				if (screenX < 0) clipFlag |= 1;
				else if (screenX > width) clipFlag |= 2;
				if (screenY < 0) clipFlag |= 4;
				else if (screenY > height) clipFlag |= 8;
				if (transfZ < -farPlane)
					clipFlag |= 32;
				return clipFlag;
			} else return 16;
		} else {
			result[0] = transfX;
			result[1] = -transfY;
			result[2] = transfZ;
			return 0;
		}
	}

	/**
	 * This method tests a box against the viewing frustum, including
	 * the near and far clipping planes. It returns true when any part
	 * of the box may be visible or the box size is unknown, and false
	 * otherwise.
	 */
	protected boolean cullBox(float[] center, float[] size) {
		// Only a size of -1 on all three axes means unknown; a partial -1 is used as a real size.
		if (size[0] == -1 && size [1] == -1 && size[2] == -1) return true;
		float cx = center[0], cy = center[1], cz = center[2];
		float sx = size[0] / 2f, sy = size[1] / 2f, sz = size[2] / 2f;
		float x0 = cx - sx, x1 = cx + sx;
		float y0 = cy - sy, y1 = cy + sy;
		float z0 = cz - sz, z1 = cz + sz;
		// Returns as soon as one corner has no flags. Otherwise the ANDed flags tell whether all
		// corners are outside one common plane; corners flagged left and right give 0, so such a
		// box is kept.
		int test = projectPoint(x0, y0, z0, null, true);
		if (test == 0) return true;
		test &= projectPoint(x0, y0, z1, null, true);
		if (test == 0) return true;
		test &= projectPoint(x0, y1, z0, null, true);
		if (test == 0) return true;
		test &= projectPoint(x0, y1, z1, null, true);
		if (test == 0) return true;
		test &= projectPoint(x1, y0, z0, null, true);
		if (test == 0) return true;
		test &= projectPoint(x1, y0, z1, null, true);
		if (test == 0) return true;
		test &= projectPoint(x1, y1, z0, null, true);
		if (test == 0) return true;
		// After the last corner the result is false only if one flag bit is shared by all eight
		// corners.
		test &= projectPoint(x1, y1, z1, null, true);
		return test == 0;
	}

	/**
	 * Resets the byte counter and queries the content length of the
	 * given URL for the progress display.
	 */
	protected void probeContentLength(URL url) {
		bytesRead = 0;
		try {
			contentLength = url.openConnection().getContentLength();
			// An unknown length (-1), or any failure to connect, becomes Integer.MAX_VALUE, so the
			// progress bar stays near zero instead of dividing by an unknown size.
			if (contentLength == -1) contentLength = Integer.MAX_VALUE;
		} catch (Exception e) {
			contentLength = Integer.MAX_VALUE;
		}
	}

	/**
	 * Reads the whole content of the given URL, updating the progress
	 * display. Returns null when the URL cannot be read.
	 */
	protected byte[] downloadUrl(URL url) {
		// A size below 1 becomes Float.MAX_VALUE, so progress stays near zero.
		float total = contentLength < 1 ? Float.MAX_VALUE : contentLength;
	    float loaded = 0;
	    try (InputStream in = url.openStream()) {
	        ByteArrayOutputStream out = new ByteArrayOutputStream(0x800);
	        byte[] buffer = new byte[0x800];
	        for (;;) {
		        int count = in.read(buffer);
	            if (count == -1) break;
	            out.write(buffer, 0, count);
	            out.flush();
	            loaded += count;
	            // Progress is the byte count so far over the size: 4096 of 8192 bytes gives 0.5.
	            setLoadProgress(loaded / total);
	        }
	        in.close();
	        out.close();
	        // The stream is read in 2048-byte chunks until read returns -1, then returned whole.
	        return out.toByteArray();
	    } catch (Exception e) {
	    	// Any failure, even after part of the data has arrived, returns null.
	    	System.out.println("File not found: " + url);
	        return null;
	    }
	}

	/**
	 * Reads the array fully from the stream in blocks of at most
	 * 10000 bytes, updating the progress display.
	 */
	protected void readFully(byte[] buffer, InputStream body) throws
	IOException {
		int bytesToRead = buffer.length;
		int offset = 0;
		int count;
		float currentTotal = contentLength;
		// A size below 1 means an unknown size, so the total becomes Float.MAX_VALUE.
		if (currentTotal < 1) currentTotal = Float.MAX_VALUE;
		while (offset < bytesToRead) {
			count = body.read(buffer, offset, Math.min(bytesToRead - offset,
					10000));
			if (count < 0) throw new EOFException();
			// Progress is reported before count is added, so it lags one block behind; the call
			// after the loop reports the final value. bytesRead adds up across calls until
			// probeContentLength resets it, so 25000 bytes are read as blocks of 10000, 10000 and
			// 5000.
			setLoadProgress(bytesRead / currentTotal);
			offset += count;
			bytesRead += count;
		}
		setLoadProgress(bytesRead / currentTotal);
	}

	private Image loadImage(String url) {
		Image image = null;
		try {
			URL file = resolveUrl(url);
			image = getToolkit().getImage(file);
			MediaTracker tracker= new MediaTracker(this);
			int id = nextId();
			tracker.addImage(image, id);
			tracker.waitForID(id);
			// The tracker wait blocks until the image is done; a negative width or height means
			// loading failed, and null is returned.
			if (image.getWidth(this) >= 0 && image.getHeight(this) >= 0) return image;
			throw new Exception();
		} catch (Exception e) {
			System.out.println("image <" + url + "> not fetched correctly");
		}
		return null;
	}

	/**
	 * Copies the pixels of a part of the image into the array.
	 */
	protected void grabPixels(Image image,
			int x,
			int y,
			int width, int height, int[] pixels, int offset,
			int scanLength) {
		try {
			PixelGrabber grabber = new PixelGrabber(image, x, y, width, height,
					pixels, offset, scanLength);
			// An interrupt is ignored, so the array may hold only part of the pixels.
			grabber.grabPixels();
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Creates an image from the given bytes and caches its pixels
	 * under the URL, unless the URL is cached already.
	 */
	protected void cacheImageBytes(String url, boolean stretch, byte[] imdata) {
		// The URL is the cache key; an entry already present is kept and the new bytes are
		// ignored.
		if (imageCache.get(url) != null) return;
		Image image = getToolkit().createImage(imdata);
		try {
			MediaTracker tracker = new MediaTracker(this);
			int id = nextId();
			tracker.addImage(image, id);
			tracker.waitForID(id);
			if (image.getWidth(this) < 0 || image.getHeight(this) < 0) throw new Exception();
			convertImage(url, image, stretch);
		} catch (Exception e) {
			System.out.println("image not fetched correctly");
			e.printStackTrace();
		}
	}

	protected int[] getTextureData(String url, boolean stretch) {
		// A cache hit returns the same array every time, so callers share it and must not change
		// it.
		int[] value = (int[])imageCache.get(url);
		if (value != null) return value;
		// A miss loads and converts synchronously with the disk icon shown; a failed load returns
		// null and is not cached, so the next request tries again.
		beginLoading();
		Image image = loadImage(url);
		if (image != null)
			value = convertImage(url, image, stretch);
		endLoading();
		return value;
	}

	private int[] convertImage(String name, Image image, boolean stretch) {
	    try {
	        int width = this.width;
	        int height = this.height;
	        int maxSize = 512;
	        // OpenGL mode always stretches, and caps the size at 256 instead of 512.
	        if (renderMode == 2) {
	            stretch = true;
	            maxSize = 256;
	        }
			int w = image.getWidth(null);
			int h = image.getHeight(null);
	        // Without stretch the target size is the applet size. With stretch, the larger side
	        // picks a power-of-two square: a largest side of 100 gives 128 by 128, 200 gives 256,
	        // and over 256 gives maxSize.
	        if (stretch) {
	            int val = Math.max(w, h);
	            if (val > 256) {
	                height = maxSize;
	                width = maxSize;
	            } else if (val > 128) {
	                height = 256;
	                width = 256;
	            } else if (val > 64) {
	                height = 128;
	                width = 128;
	            } else if (val > 32) {
	                height = 64;
	                width = 64;
	            } else {
	                height = 32;
	                width = 32;
	            }
	        }
	        int[] result = new int[width * height];
	        // Resizing uses nearest-neighbour sampling with 16.16 fixed-point steps: for a width
	        // of 100 going to 128, xr = (100 << 16) / 128 = 51200, about 0.78 source pixels per
	        // target pixel.
	        if (w != width || h != height) {
	            int[] temp = new int[w * h];
	            grabPixels(image, 0, 0, w, h, temp, 0, w);
	            // yr steps through the source rows the same way, and (yi >> 16) × w is the start
	            // of the row being sampled.
	            int xr = (w << 16) / width;
	            int yr = (h << 16) / height;
	            int x, rb;
	            for (int yi = 0, ri = 0, i = height; --i >= 0; yi += yr) {
	                x = 0;
	                rb = (yi >> 16) * w;
	                for (int k = width; --k >= 0; x += xr, ri++)
	                    result[ri] = temp[(x >> 16) + rb];
	            }
	        } else grabPixels(image, 0, 0, width, height, result, 0, width);
	        // The renderer filters the pixels, with bilinear filtering when bilinearMode is above
	        // 0, and the filtered array is what gets cached.
	        result = renderer.filterPixels(result, width, height, bilinearMode > 0);
	        imageCache.put(name, result);
	        return result;
	    } catch (Exception e) {
	    	System.out.println("Error in image: " + name);
	        e.printStackTrace();
	    }
	    return null;
	}

	/**
	 * Unregisters this browser and releases the cached images and the
	 * renderer.
	 */
	@Override
	public void destroy() {
		// After this the applet can no longer be found by getBrowser, and every cached texture is
		// dropped.
		if (instanceName != null) instances.remove(instanceName);
		imageCache.clear();
	    // dispose is the only renderer call made on destroy.
	    renderer.dispose();
	}

	/*
	 * ================================================================ 
	 * Node rendering
	 * ================================================================ 
	 */

	/**
	 * Adds a node to the render list together with the current model
	 * and normal matrices and lights.
	 */
	protected final void addRenderNode(BindableNode node) {
		/* Grow the arrays when they are full */
		if (renderCount == nodeCapacity) {
			// All five arrays double together so that one index keeps addressing the same entry:
			// the 101st entry grows capacity from 100 to 200, and existing entries are copied.
			BindableNode[] newNodes = new BindableNode[nodeCapacity << 1];
			System.arraycopy(renderNodes, 0, newNodes, 0, nodeCapacity);
			renderNodes = newNodes;
			float[][] newLights = new float[nodeCapacity << 1][40];
			System.arraycopy(renderLights, 0, newLights, 0, nodeCapacity);
			renderLights = newLights;
			float[][] newModelMatrices = new float[nodeCapacity << 1][4*3];
			System.arraycopy(renderModelMatrices, 0, newModelMatrices, 0, nodeCapacity);
			renderModelMatrices = newModelMatrices;
			float[][] newNormalMatrices = new float[nodeCapacity << 1][4*3];
			System.arraycopy(renderNormalMatrices, 0, newNormalMatrices, 0, nodeCapacity);
			renderNormalMatrices = newNormalMatrices;
			int[] newLightCounts = new int[nodeCapacity << 1];
			System.arraycopy(renderLightCounts, 0, newLightCounts, 0, nodeCapacity);
			renderLightCounts = newLightCounts;
			nodeCapacity <<= 1;
		}
		// The current 12-value model and normal matrices are copied, since the globals change
		// while the graph is traversed.
		renderNodes[renderCount] = node;
		System.arraycopy(modelMatrix, 0, renderModelMatrices[renderCount],
				0, 12);
		System.arraycopy(normalMatrix, 0, renderNormalMatrices[renderCount],
				0, 12);
		/* Now we set the lightCount and duplicate the current lights */
		renderLightCounts[renderCount] = lightTotal;
		// The light count also serves as the pending mark: the render methods overwrite it with -1
		// once an entry is drawn. Up to lightTotal × 4 light floats are copied.
		if (lightTotal != 0) System.arraycopy(lightData, 0, renderLights[renderCount],
				0, lightTotal << 2);
		renderCount++;
	}

	protected final void renderNodes(boolean firstPass) {
		// In the first pass, entries are replayed in recording order with their saved matrices and
		// lights restored; the entries still pending afterwards are sorted for the second pass.
		if (firstPass) {
			for (renderIndex = 0; renderIndex < renderCount; renderIndex++) {
				// Entries already marked -1 are skipped.
				if (renderLightCounts[renderIndex] != -1) {
					modelMatrix = renderModelMatrices[renderIndex];
					normalMatrix = renderNormalMatrices[renderIndex];
					lightData = renderLights[renderIndex];
					lightTotal = renderLightCounts[renderIndex];
					renderNodes[renderIndex].render(firstPass);
				}
			}
			// Sorting happens after the first pass, so only entries that pass left pending are
			// ordered.
			sortRenderNodes();
		} else {
			// The second pass replays only the sorted entries, in depth order.
			for (int i = 0; i < sortedCount; i++) {
				renderIndex = sortOrder[i];
				if (renderLightCounts[renderIndex] != -1) {
					modelMatrix = renderModelMatrices[renderIndex];
					normalMatrix = renderNormalMatrices[renderIndex];
					lightData = renderLights[renderIndex];
					lightTotal = renderLightCounts[renderIndex];
					renderNodes[renderIndex].render(firstPass);
				}
			}
		}
	}

	/**
	 * Collects the render nodes still to be drawn and sorts them by
	 * the depth of their bounding box center.
	 */
	protected final void sortRenderNodes() {
		// The sort arrays catch up when addRenderNode has raised the capacity.
		if (sortOrder.length < nodeCapacity) {
			sortOrder = new int[nodeCapacity];
			sortKeys = new float[nodeCapacity];
		}
		sortedCount = 0;
		// Drawn entries (-1) and entries without a child are left out.
		for (int i = 0; i < renderCount; i++) {
			if (renderLightCounts[i] == -1) continue;
			ShapeNode shape = (ShapeNode)renderNodes[i].geometryField.nodeValue;
			if (shape != null) {
				// The key is the eye-space z of the bounds center; projectPoint without projection
				// negates only y, so z keeps its sign.
				modelMatrix = renderModelMatrices[i];
				projectPoint(shape.boundsCenter[0], 
						shape.boundsCenter[1], shape.boundsCenter[2],
						sortDepth, false);
				sortOrder[sortedCount] = i;
				sortKeys[sortedCount++] = sortDepth[2];
			}
		}
		/* Shell sort */
		for (int offset = sortedCount >> 1; offset > 0; offset >>= 1) {
			// Shell sort with gaps n/2, n/4, down to 1, ascending by z. More negative z lies
			// farther from the eye, so keys -10, -2, -5 are ordered -10, -5, -2: the farthest
			// entry comes first.
			for (int a = offset; a < sortedCount; a++) {
				// Keys and indices are swapped together so that sortOrder stays aligned with
				// sortKeys.
				for (int i = a - offset; i >= 0 && !(sortKeys[i] <= sortKeys[i + offset]); i -= offset) {
					float swapPair = sortKeys[i];
					sortKeys[i] = sortKeys[i + offset];
					sortKeys[i + offset] = swapPair;
					int temp = sortOrder[i];
					sortOrder[i] = sortOrder[i + offset];
					sortOrder[i + offset] = temp;
				}
			}
		}
	}

	/* ================================================================ */

	private synchronized int nextId() {
		// Synchronized because image loads call it from several threads, and MediaTracker ids must
		// not collide.
		return idCounter++;
	}

	/**
	 * Sets the matrix to identity.
	 */
	public static final void unitMatrix(float[] matrix) {
		// Layout used by every matrix here: 0 to 8 hold the 3 by 3 rotation, one row per three
		// values, and 9 to 11 hold the translation, applied to row vectors as in
		// transformVertices.
		matrix[0] = 1f; matrix[1] = 0f; matrix[2] = 0f;
		matrix[3] = 0f; matrix[4] = 1f; matrix[5] = 0f;
		matrix[6] = 0f; matrix[7] = 0f; matrix[8] = 1f;
		matrix[9] = 0f; matrix[10] = 0f; matrix[11] = 0f;
	}

	/**
	 * Multiplies the two matrices a and b, putting the result into c.
	 * Because c may be the same array as a or b, all values are read
	 * before the result is written.
	 */
	public static final void concatenateMatrix(float[] a, float[] b, float[] c) {
		float a0 = a[0], a1 = a[1], a2 = a[2],
		a3 = a[3], a4 = a[4], a5 = a[5],
		a6 = a[6], a7 = a[7], a8 = a[8],
		a9 = a[9], a10 = a[10], a11 = a[11];
		float b0 = b[0], b1 = b[1], b2 = b[2],
		b3 = b[3], b4 = b[4], b5 = b[5],
		b6 = b[6], b7 = b[7], b8 = b[8],
		b9 = b[9], b10 = b[10], b11 = b[11];
		// The result applies a first and then b: a's translation is run through b's rotation and
		// b's translation is added.
		float r00 = a0 * b0 + a1 * b3 + a2 * b6,
		r01 = a0 * b1 + a1 * b4 + a2 * b7,
		r02 = a0 * b2 + a1 * b5 + a2 * b8,
		r10 = a3 * b0 + a4 * b3 + a5 * b6,
		r11 = a3 * b1 + a4 * b4 + a5 * b7,
		r12 = a3 * b2 + a4 * b5 + a5 * b8,
		r20 = a6 * b0 + a7 * b3 + a8 * b6,
		r21 = a6 * b1 + a7 * b4 + a8 * b7,
		r22 = a6 * b2 + a7 * b5 + a8 * b8,
		r30 = a9 * b0 + a10 * b3 + a11 * b6 + b9,
		r31 = a9 * b1 + a10 * b4 + a11 * b7 + b10,
		r32 = a9 * b2 + a10 * b5 + a11 * b8 + b11;
		c[0] = r00;
		c[1] = r01;
		c[2] = r02;
		c[3] = r10;
		c[4] = r11;
		c[5] = r12;
		c[6] = r20;
		c[7] = r21;
		c[8] = r22;
		// Since every input is read before any output is written, calls like concatenateMatrix(l,
		// m, m) in updateViewMatrix are allowed.
		c[9] = r30;
		c[10] = r31;
		c[11] = r32;
	}

	/**
	 * Transposes the rotation part of the matrix and negates its
	 * translation. The target may be the same array as the source.
	 */
	public static final void transposeMatrix(float[] a, float[] tra) {
		float a0 = a[0], a1 = a[1], a2 = a[2],
		a3 = a[3], a4 = a[4], a5 = a[5],
		a6 = a[6], a7 = a[7], a8 = a[8],
		a9 = a[9], a10 = a[10], a11 = a[11];
		tra[0] = a0;
		tra[1] = a3;
		tra[2] = a6;
		tra[3] = a1;
		tra[4] = a4;
		tra[5] = a7;
		tra[6] = a2;
		tra[7] = a5;
		tra[8] = a8;
		// The translation is only negated, not rotated; the result inverts the matrix fully only
		// when the translation is zero.
		tra[9] = -a9;
		tra[10] = -a10;
		tra[11] = -a11;
	}

	/**
	 * Fills the rotation part of the matrix with a rotation by the
	 * negated angle around the given axis. For a zero length axis,
	 * the identity is used.
	 */
	public static final void rotationMatrix(float x, float y, float z, float angle,
			float[] transform) {
		float invSrtTmp = (float)Math.sqrt(x * x + y * y + z * z);
		// An axis shorter than 1e-8 leaves an identity rotation; the translation values 9 to 11
		// are never touched.
		if (invSrtTmp < 0.00000001) {
			transform[0] = 1f;
			transform[1] = 0f;
			transform[2] = 0f;
			transform[3] = 0f;
			transform[4] = 1f;
			transform[5] = 0f;
			transform[6] = 0f;
			transform[7] = 0f;
			transform[8] = 1f;
			return;
		}
		invSrtTmp = 1 / invSrtTmp;
		float x2, y2, z2;
		x2 = x * invSrtTmp;
		y2 = y * invSrtTmp;
		z2 = z * invSrtTmp;
		// The axis is normalized first. With axis (0, 0, 1) and angle π/2, sc is -1 and c is 0, so
		// m[1] = 1 and m[3] = -1, and row-vector use maps the point (1, 0, 0) to (0, 1, 0).
		float sc = (float)Math.sin(-angle);
		float c = (float)Math.cos(-angle);
		float t = 1f - c;
		float xz = x2 * z2;
		float xy = x2 * y2;
		float yz = y2 * z2;
		// Axis-angle rotation built from t = 1 − cos: the diagonal is t × axis² + cos, and the
		// off-diagonal terms combine t × the axis products with ± sin × the remaining component.
		transform[0] = t * x2 * x2 + c;
		transform[1] = t * xy - sc * z2;
		transform[2] = t * xz + sc * y2;
		transform[3] = t * xy + sc * z2;
		transform[4] = t * y2 * y2 + c;
		transform[5] = t * yz - sc * x2;
		transform[6] = t * xz - sc * y2;
		transform[7] = t * yz + sc * x2;
		transform[8] = t * z2 * z2 + c;
	}

	/**
	 * Adds an image as a visible 2D overlay layer and returns its
	 * index. A free slot is reused.
	 */
	public int create2DLayer(Image image) {
		int result = -1;
		// The first free slot is reused: for [A, null, C] a new layer gets id 1.
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] == null) {
				result = i;
				break;
			}
		}
		// Without a free slot, all three arrays grow by one, so existing ids stay valid.
		if (result == -1) {
			int length = layers.length;
			Object[] newLayers = new Object[length + 1];
			System.arraycopy(layers, 0, newLayers, 0, length);
			layers = newLayers;
			int[][] newOffsets = new int[length + 1][2];
			System.arraycopy(layerOffsets, 0, newOffsets, 0, length);
			layerOffsets = newOffsets;
			boolean[] newVisible = new boolean[length + 1];
			System.arraycopy(layerVisible, 0, newVisible, 0, length);
			layerVisible = newVisible;
			result = length;
		}
		// A new layer starts visible at (0, 0).
		layers[result] = image;
		layerOffsets[result][0] = 0;
		layerOffsets[result][1] = 0;
		layerVisible[result] = true;
		return result;
	}

	public void move2DLayer(int layerId, int x, int y) {
		// The values are stored as the absolute layer position, not added to the old one.
		layerOffsets[layerId][0] = x;
		layerOffsets[layerId][1] = y;
	}

	public void activate2DLayer(int layerId, boolean enabled) {
		// A hidden layer keeps its image and offset; paint() just skips it.
		layerVisible[layerId] = enabled;
	}

	public void delete2DLayer(int layerId) {
		// Only the image is cleared; create2DLayer reuses the slot and resets its offset and
		// visibility.
		layers[layerId] = null;
	}

	/**
	 * Creates a deep copy of the node and its child nodes. The prefix
	 * is prepended to the name of each copied node.
	 */
	public Node cloneHierarchy(Node srcNode, String nodeNamePrefix) throws Exception {
		SceneNode node = (SceneNode)srcNode;
		// The copy is created by type name with the prefix put before the source name; it must
		// accept every field name of the source, since getField is called for each one.
		SceneNode copy = (SceneNode)createNode(node.getType(),
				nodeNamePrefix+node.getName());
		for (Enumeration e = node.fieldTable.elements(); e.hasMoreElements();) {
			FieldSlot field = (FieldSlot)e.nextElement();
			FieldSlot copyField = (FieldSlot)copy.getField(field.name);
			// Values are copied by field type code. Route lists are not copied, and codes not
			// listed here keep the copy's own default values.
			switch (field.type) {
			// Scalar values are copied directly.
			case Field.SFBool:
				copyField.boolValue = field.boolValue;
				break;
			case Field.SFTime:
				copyField.doubleValue = field.doubleValue;
				break;
			// Float-array types get a new array, so changing the copy's values leaves the source
			// alone.
			case Field.SFColor:
			case Field.MFColor:
			case Field.MFFloat:
			case Field.SFRotation:
			case Field.MFRotation:
			case Field.SFVec2f:
			case Field.MFVec2f:
			case Field.SFVec3f:
			case Field.MFVec3f:
				if (field.floatArray != null) {
					copyField.floatArray = new float[field.floatArray.length];
					System.arraycopy(field.floatArray, 0, copyField.floatArray, 0,
							field.floatArray.length);
				}
				break;
			case Field.SFFloat:
				copyField.floatValue = field.floatValue;
				break;
			case Field.SFInt32:
				copyField.intValue = field.intValue;
				break;
			// Int arrays are copied into a new array as well.
			case Field.MFInt32:
				if (field.intArray != null) {
					copyField.intArray = new int[field.intArray.length];
					System.arraycopy(field.intArray, 0, copyField.intArray, 0,
							field.intArray.length);
				}
				break;
			// Node fields are cloned recursively with the same prefix, and each cloned child's
			// parentNode points at the copy.
			case Field.SFNode:
				if (field.nodeValue != null) {
					copyField.nodeValue = cloneHierarchy(field.nodeValue,
							nodeNamePrefix);
					((SceneNode)copyField.nodeValue).parentNode = copy;
				}
				break;
			case Field.MFNode:
				if (field.nodeArray != null) {
					int count = field.nodeArray.length;
					Node[] nodeArray = new Node[count];
					for (int i = 0; i < count; i++) {
						if (field.nodeArray[i] == null) continue;
						nodeArray[i] = cloneHierarchy(field.nodeArray[i], nodeNamePrefix);
						((SceneNode)nodeArray[i]).parentNode = copy;
					}
					copyField.nodeArray = nodeArray;
				}		
				break;
			// Strings are shared, which is safe to do because Java strings cannot change.
			case Field.SFString:
				copyField.stringValue = field.stringValue;
				break;
			case Field.MFString:
				if (field.stringArray != null) {
					copyField.stringArray = new String[field.stringArray.length];
					System.arraycopy(field.stringArray, 0, copyField.stringArray,
							0, field.stringArray.length);
				}
				break;
			}
		}
		// For bindable nodes, the source URL is passed on through setUrl.
		if (node instanceof BindableNode) 
			copy.setUrl(((BindableNode)node).baseUrl);
		return copy;
	}

	/**
	 * Creates a node of the given type with the given name.
	 * 
	 * @param typeName the type of the new node
	 * @return the newly created node, or null for an unknown type
	 */
	public Node createNode(String typeName, String instName) {
		// nodeNames and nodeCategories are parallel tables; the first entry whose name matches decides
		// the class. The table index i is passed in the same constructor position as the types
		// Viewpoint, Background and NavigationInfo given to the default bindables.
		for (int i = 0; i < nodeNames.length; i++) {
			if (!nodeNames[i].equals(typeName)) continue;
			// Categories 0 to 3 select the node class; a matching name with any other category
			// ends the search and yields null, as does an unknown name.
			switch (nodeCategories[i]) {
			case 0:
				return new SceneRoot(instName, i, this);
			case 1:
				return new BindableNode(instName, i, this);
			case 2:
				return new AnimatedField(instName, i, this);
			case 3:
				return new ShapeNode(instName, i, this);
			}
			break;
		}
		return null;
	}

	public static prirafen3d getBrowser(String name) {
		// Returns the applet registered under that "name" parameter, or null when none is
		// registered.
		return (prirafen3d)instances.get(name);
	}
}
