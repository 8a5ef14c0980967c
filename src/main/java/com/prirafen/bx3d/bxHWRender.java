/*
 * Draws the scene with OpenGL through a gl4java canvas and passes input back to the applet.
 * Textures are registered at any time through filterPixels, which only queues them; applyTextures
 * uploads them later from init or display, where the GL context is current. render copies camera
 * values from the applet and asks for a repaint. display then resets counters, calls prepareFrame,
 * draws the background, the scene and the disk icon, and swaps buffers. During drawing the applet
 * calls loadSettings, then drawTriangle, then endPrimitive for each batch. AWT mouse and key
 * events are copied into one reused old-style Event and passed to applet.handleEvent.
 */
package com.prirafen.bx3d;

import gl4java.awt.GLCanvas;

import java.awt.Component;
import java.awt.Event;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * OpenGL canvas that draws the scene and forwards AWT mouse and keyboard input to the applet as
 * old-style Event objects.
 */
public class bxHWRender extends GLCanvas implements RenderBackend, MouseListener, MouseMotionListener, KeyListener {
	/**
	 * Supplies per-frame and per-shape state, and receives every translated input event.
	 */
	private prirafen3d applet;

	/**
	 * Both values are slot indices into textureIds, not GL texture names; a backgroundTexture of
	 * -1 means no background image.
	 */
	private int diskIconTexture, backgroundTexture = -1;
	private int w,h;
	private boolean visible;

	/**
	 * Each handler reuses this one object and sets only some of its fields, so the others keep
	 * earlier values; for example the modifiers set by mousePressed are still present on later
	 * move and drag events.
	 */
	Event evt = new Event(this,0,0,0,0,0,0);

	public bxHWRender() {
		super(32, 32);
	}

	public void setVisible(boolean b) {
		visible = b;
		if (b) show(); else hide();
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets renderMode to 2 and attaches the listeners. It then scales the 14x14 disk icon to 16x16
	 * by nearest sampling with integer division: target column 15 reads source column 15*14/16 =
	 * 13, and target row 15 reads offset (15*14/16)*14 = 182.
	 */
	public void init(prirafen3d applet, int w, int h, Image diskIcon) {
		this.applet = applet;
		applet.renderMode = 2;
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);

		// Disk icon sizes in display use the applet's view size; the w and h arguments are not used.
		this.w = applet.width;
		this.h = applet.height;

		// scale the 14x14 icon up to a 16x16 texture
		int[] icon = new int[14*14];
		applet.grabPixels(diskIcon, 0,0, 14,14, icon, 0, 14);
		int[] scaled = new int[16*16];
		for (int x=0; x<16; x++) {
			for (int y=0; y<16; y++) {
				scaled[ y*16 + x] = icon[ y*14/16 * 14 + x*14/16];
			}
		}
		// Element 0 of the result is the texture slot; the GL upload happens later in
		// applyTextures.
		diskIconTexture = filterPixels(scaled,16,16,false)[0];
	}
	
	/**
	 * Arrow keys become KEY_ACTION with Event's arrow codes, other keys become KEY_PRESS with the
	 * raw key code, and Shift or Control on its own sends nothing. The modifier switch matches
	 * exact values, so Shift and Control held together give modifiers 0.
	 */
	public void keyPressed(KeyEvent e) {
		evt.id = Event.KEY_ACTION;

		int keyCode = e.getKeyCode();
		switch (keyCode) {
		case KeyEvent.VK_SHIFT:
		case KeyEvent.VK_CONTROL:
			return;
		case KeyEvent.VK_LEFT:  keyCode = Event.LEFT ;  break;
		case KeyEvent.VK_UP:    keyCode = Event.UP   ;  break;
		case KeyEvent.VK_RIGHT: keyCode = Event.RIGHT;  break;
		case KeyEvent.VK_DOWN:  keyCode = Event.DOWN ;  break;
		default:                evt.id = Event.KEY_PRESS; break;
		}

		evt.modifiers = 0;
		switch (e.getModifiers()) {
		case KeyEvent.SHIFT_MASK:   evt.modifiers = Event.SHIFT_MASK;   break;
		case KeyEvent.CTRL_MASK:    evt.modifiers = Event.CTRL_MASK;    break;
		}
		evt.key = keyCode;

		applet.handleEvent(evt);
	}
	
	/**
	 * Sends KEY_ACTION_RELEASE and then KEY_RELEASE, both with the raw key code, so arrow releases
	 * do not carry the Event.LEFT style codes that keyPressed uses.
	 */
	public void keyReleased(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_SHIFT:
		case KeyEvent.VK_CONTROL:
			return;
		default:
			evt.id = Event.KEY_ACTION_RELEASE;
			evt.key = e.getKeyCode();
			applet.handleEvent(evt);
			evt.id = Event.KEY_RELEASE;
			evt.key = e.getKeyCode();
			applet.handleEvent(evt);
		}
	}

	public void keyTyped(KeyEvent e) {
	}
	
	public void mouseMoved(MouseEvent e) {
 		evt.id = Event.MOUSE_MOVE;
		evt.x = e.getX();
		evt.y = e.getY();
		applet.handleEvent(evt);
	}

	public void mouseDragged(MouseEvent e) {
		evt.id = Event.MOUSE_DRAG;
		evt.x = e.getX();
		evt.y = e.getY();
		applet.handleEvent(evt);
	}

	/**
	 * Only this handler copies the AWT modifiers.
	 */
	public void mousePressed(MouseEvent e) {
		evt.id = Event.MOUSE_DOWN;
		evt.x = e.getX();
		evt.y = e.getY();
		evt.modifiers =  e.getModifiers();
		applet.handleEvent(evt);
	}

	public void mouseReleased(MouseEvent e) {
		evt.id = Event.MOUSE_UP;
		evt.x = e.getX();
		evt.y = e.getY();
		applet.handleEvent(evt);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		evt.id = Event.MOUSE_ENTER;
		evt.x = e.getX();
		evt.y = e.getY();
		applet.handleEvent(evt);
	}

	public void mouseExited(MouseEvent e) {
		evt.id = Event.MOUSE_EXIT;
		evt.x = e.getX();
		evt.y = e.getY();
		applet.handleEvent(evt);
	}

	public Component getComponent() {
		return this;
	}
	
	/**
	 * Set by loadSettings and read by drawTriangle for the batch of triangles that follows.
	 */
	private boolean useMaterial, hasTexture, opaque=true;
	private boolean alphaTest=false;
	private int[] textureInfo;
	private float diffuseRed, diffuseGreen, diffuseBlue, emissiveRed, emissiveGreen, emissiveBlue, alpha;
	private int x, y;
	private boolean goingInline;
	private float[] emission = new float[4];

	/**
	 * Must be called before drawTriangle because it opens the GL_TRIANGLES block that endPrimitive
	 * closes. On a non-opaque pass, alpha is 1 minus the top bits of transparencyValue over 255;
	 * for example 0x8000 >>> 8 = 128 gives 1 - 128/255 ≈ 0.498.
	 */
	public void loadSettings()  {
		hasTexture = applet.hasTexCoords;
		useMaterial = applet.shapeLit;
		opaque = applet.drawPass;
		alpha = opaque ? 1 : 1.0f-(applet.transparencyValue>>>8)/255.0f;
		
		diffuseRed = (applet.colorR)/255.0f;
		diffuseGreen = (applet.colorG)/255.0f;
		diffuseBlue = (applet.colorB)/255.0f;
		emissiveRed = (applet.emissiveR)/255.0f;
		emissiveGreen = (applet.emissiveG)/255.0f;
		emissiveBlue = (applet.emissiveB)/255.0f;
		alphaTest = false;

		// textureInfo holds the slot and the alpha AND returned by filterPixels, so alpha testing
		// turns on when any texel is below 255. If the slot is not yet uploaded, its id is still
		// -1 and the texture state stays as it was.
		if (hasTexture) {
			textureInfo = applet.samples;
			alphaTest = textureInfo[1]!=255;
			int texId = textureIds[textureInfo[0]][0];
			if (texId!=-1) {
				gl.glEnable(GL_TEXTURE_2D);
				gl.glBindTexture(GL_TEXTURE_2D, texId);
			}
		} else {
			gl.glDisable(GL_TEXTURE_2D);
		}
		
		// Without lighting, a textured shape is drawn white so the texture colours show unchanged.
		// An untextured shape uses diffuse plus emissive, for example 0.5 + 0.2 = 0.7, with alpha
		// fixed at 1.
		if (!useMaterial) {
			if (hasTexture) {
				gl.glColor4f(1,1,1,1);
			} else {
				gl.glColor4f(emissiveRed + diffuseRed, emissiveGreen + diffuseGreen, emissiveBlue + diffuseBlue, 1);
			}
		} else {
			emission[0] = emissiveRed;
			emission[1] = emissiveGreen;
			emission[2] = emissiveBlue;
			emission[3] = alpha;
			// With lighting on, the emissive colour is set as emission, and per-vertex colour in
			// drawTriangle carries the shade.
			gl.glMaterialfv(GL_FRONT_AND_BACK, GL_EMISSION, emission);
		}
		// GL_GREATER 0 discards only texels whose alpha is exactly 0.
		if (alphaTest) {
			gl.glEnable(GL_ALPHA_TEST);
			gl.glAlphaFunc(GL_GREATER, 0);
		}
		gl.glBegin(GL_TRIANGLES);
	}

	public void endPrimitive() {
		gl.glEnd();
		if (alphaTest) {
			gl.glDisable(GL_ALPHA_TEST);
		}
	}

	/**
	 * Records the size, filter flag and pixels, and marks the GL name as -1 so applyTextures will
	 * upload it. t is the AND of all alpha bytes and stays 255 only when every pixel is opaque;
	 * alphas 255 and 128 give 128. The table has room for 100 slots, and the 101st call overruns
	 * the arrays.
	 */
	public synchronized int[] filterPixels(int[] texdata, int texw, int texh, boolean linear) {
		textureIds[textureCount][0] = -1;
		textureIds[textureCount][1] = texw;
		textureIds[textureCount][2] = texh;
		textureIds[textureCount][3] = linear ? 1 : 0;
		textureData[textureCount] = texdata;
		int t = 255;
		for (int i=texdata.length; --i>=0;) {
			t &= (texdata[i]>>>24)&0xff;
		}
	
		int[] r = new int[2];
		r[0] = textureCount++;
		r[1] = t;
		textureAdded = true;
		return r;
	}
	
	/**
	 * Converts the field of view from radians to degrees using 3.1415; 0.785 gives about 44.98.
	 * repaint then leads to display.
	 */
	public void render(SceneRoot root, boolean refine) {
		this.root = root;
		nearPlane = applet.nearPlane;
		farPlane = applet.farPlane;
		fov = applet.boundViewpoint.fieldOfViewField.floatValue/3.1415f*180.0f;
		focalLength = applet.focalLength;
		showDiskIcon = applet.loadingCount>0;
		repaint();
	}

	/**
	 * The first entry is a packed RGB colour; when the array has exactly two entries, that same
	 * first entry is also used as the background texture slot.
	 */
	public void setSourcePixels(int[] bgcolor) {
		int c = bgcolor[0];
		bgRed = ((c>>>16)&0xff) / 255.0f; 
		bgGreen = ((c>>>8)&0xff) / 255.0f; 
		bgBlue = ((c)&0xff) / 255.0f;

		if (bgcolor.length==2) {
			backgroundTexture = bgcolor[0];
		} else {
			backgroundTexture = -1;
		}
	}

	/**
	 * Must run between loadSettings and endPrimitive. With lighting on, each vertex gets its own
	 * intensity as colour: grey for textured shapes, which the default texture environment
	 * multiplies into the texels, or diffuse times intensity for untextured shapes.
	 */
	public void drawTriangle(Vertex v1, Vertex v2, Vertex v3) {
		if (hasTexture) {
			if (useMaterial) {
				float lum = v1.intensity; gl.glColor4f(lum, lum, lum, alpha);
				gl.glTexCoord2f(v1.u,v1.v);
				gl.glVertex3f(v1.x,v1.y,v1.z);
				lum = v2.intensity; gl.glColor4f(lum, lum, lum, alpha);
				gl.glTexCoord2f(v2.u,v2.v);
				gl.glVertex3f(v2.x,v2.y,v2.z);
				lum = v3.intensity; gl.glColor4f(lum, lum, lum, alpha);
				gl.glTexCoord2f(v3.u,v3.v);
				gl.glVertex3f(v3.x,v3.y,v3.z);				
			} else {
				gl.glTexCoord2f(v1.u,v1.v);
				gl.glVertex3f(v1.x,v1.y,v1.z);
				gl.glTexCoord2f(v2.u,v2.v);
				gl.glVertex3f(v2.x,v2.y,v2.z);
				gl.glTexCoord2f(v3.u,v3.v);
				gl.glVertex3f(v3.x,v3.y,v3.z);				
			}
		} else {
			if (useMaterial) {
				float lum = v1.intensity; gl.glColor4f(diffuseRed*lum, diffuseGreen*lum, diffuseBlue*lum, alpha);
				gl.glVertex3f(v1.x,v1.y,v1.z);
				lum = v2.intensity; gl.glColor4f(diffuseRed*lum, diffuseGreen*lum, diffuseBlue*lum, alpha);
				gl.glVertex3f(v2.x,v2.y,v2.z);
				lum = v3.intensity; gl.glColor4f(diffuseRed*lum, diffuseGreen*lum, diffuseBlue*lum, alpha);
				gl.glVertex3f(v3.x,v3.y,v3.z);				
			} else {
				gl.glVertex3f(v1.x,v1.y,v1.z);
				gl.glVertex3f(v2.x,v2.y,v2.z);
				gl.glVertex3f(v3.x,v3.y,v3.z);				
			}
		}
	}

	public void drawLine(Vertex v1, Vertex v2) {
		// lines are not drawn by the hardware renderer
	}

	public void drawPoint(float x, float y, float z) {
		// points are not drawn by the hardware renderer
	}

	/**
	 * Sets flags the canvas reads when it creates its context: double buffering on, stereo off.
	 */
	public void preInit() {
		doubleBuffer = true;
		stereoView = false;
	}

	/**
	 * Uploads any textures queued before the context existed, such as the disk icon from
	 * init(applet...). It also sets up depth testing with GL_LESS and standard alpha blending.
	 */
	public void init() {
		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		} catch (Exception e) {}
		applyTextures();
			
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glClearDepth(1.0);
		gl.glDepthFunc(GL_LESS);
		gl.glEnable(GL_DEPTH_TEST);

		gl.glShadeModel (GL_SMOOTH);

	    gl.glEnable(GL_BLEND);
        gl.glBlendFunc (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * The aspect ratio is taken from getSize() rather than the w and h arguments.
	 */
	public void reshape(int w, int h) {
		gl.glViewport(0, 0, w,h);
		gl.glMatrixMode(GL_PROJECTION);
		gl.glLoadIdentity();
		glu.gluPerspective(fov,(float)getSize().width/(float)getSize().height,nearPlane,farPlane);
		gl.glMatrixMode(GL_MODELVIEW);
	}
		
	private float nearPlane = 0.1f, farPlane = 1000f;
	private float fov = 48;
	private SceneRoot root;

	
	/**
	 * Columns per slot are [0] the GL name, or -1 until uploaded, [1] width, [2] height and [3] 1
	 * for linear filtering.
	 */
	int[][] textureIds = new int[100][4];
	int[][] textureData = new int[100][];
	int textureCount;
	private boolean textureAdded = false;
	private float focalLength, bgRed, bgGreen, bgBlue;
	private boolean showDiskIcon;
	
	/**
	 * Needs the GL context to be current. For each pending slot it creates a name, converts ARGB
	 * ints to RGBA bytes and drops the source array; for example 0x80FF0000 becomes bytes FF 00 00
	 * 80.
	 */
	private synchronized void applyTextures() {
		if (textureAdded) {
		for (int a=0; a<textureCount; a++) {
			if (textureIds[a][0]==-1) {
				gl.glGenTextures(1, textureIds[a]);
				int[] image = textureData[a];
				textureData[a] = null;
				byte[] buf = new byte[image.length*4];
				int q = 0;
				int t = 255;
				for (int i=0; i<image.length; i++) {
					int pixel = image[i];
					buf[q++] = (byte)(0xFF & (pixel>>>16)); 
					buf[q++] = (byte)(0xFF & (pixel>>>8)); 
					buf[q++] = (byte)(0xFF & (pixel)); 
					int pixelAlpha = 0xFF & (pixel>>>24);
					buf[q++] = (byte)(pixelAlpha); 
					t &= pixelAlpha;
				}
				gl.glBindTexture(GL_TEXTURE_2D, textureIds[a][0]);
				if (textureIds[a][3]==1) {
					gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
					gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
				} else {
					gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
					gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
				}
				gl.glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
				// internal format given as component count: 3 when fully opaque, else 4
				gl.glTexImage2D(GL_TEXTURE_2D, 0, (t==255) ? 3 : 4, textureIds[a][1], textureIds[a][2], 0, GL_RGBA, GL_UNSIGNED_BYTE, buf);
			}
		}
		textureAdded = false;
		}
	}
	
	/**
	 * Draws a frame in a fixed order: reset counters, add the headlight, prepareFrame, upload
	 * textures, set the camera, clear, draw the background, draw the scene, draw the icon, swap
	 * buffers.
	 */
	public void display() {
		if (!glj.gljMakeCurrent()) {
			System.out.println("GL not ready");
			return;
		}

		// reset
		applet.pointCount = 0;
		applet.faceCount = 0;
		applet.normalCount = 0;
		applet.lightTotal = 0;
		applet.renderCount = 0;

		// The headlight is written as the first entry of lightData, pointing along -z in eye
		// space, and counted before prepareFrame runs.
		if (applet.boundNavigation.headlightField.boolValue) {
			float[] cDir = applet.lightData;
			cDir[0] = 0;
			cDir[1] = 0;
			cDir[2] = -1;
			cDir[3] = 1;

			applet.lightTotal++;
		}		
		applet.prepareFrame();
		applyTextures();
		
		// prepare camera
		gl.glMatrixMode(GL_PROJECTION);
		gl.glLoadIdentity();

		glu.gluPerspective(fov,(float)getSize().width/(float)getSize().height,nearPlane,farPlane);
		gl.glMatrixMode(GL_MODELVIEW);
		gl.glLoadIdentity();
	
		gl.glClearColor(bgRed, bgGreen, bgBlue, 0);
		gl.glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT);
		// Depth testing is off while the background quad is drawn, so it cannot hide scene
		// geometry.
		gl.glDisable(GL_DEPTH_TEST);

		if (backgroundTexture!=-1) {
			// The quad sits halfway between the near and far planes and fills the view at that
			// depth: near 0.1, far 1000, width 400 and focalLength 200 give z = 499.95 and |sx| =
			// 499.95.
			float z = (farPlane-nearPlane)/2;
			float sx = -z * this.w/(2f*focalLength);
			float sy = -z * this.h/(2f*focalLength);

			gl.glEnable(GL_TEXTURE_2D);
			gl.glBindTexture(GL_TEXTURE_2D, textureIds[backgroundTexture][0]);
			gl.glBegin(GL_POLYGON);
			gl.glColor3f(1,1,1);
			gl.glTexCoord2f(0,0); gl.glVertex3f(-sx,sy,-z);
			gl.glTexCoord2f(1,0); gl.glVertex3f(sx,sy,-z);
			gl.glTexCoord2f(1,1); gl.glVertex3f(sx,-sy,-z);
			gl.glTexCoord2f(0,1); gl.glVertex3f(-sx,-sy,-z);			
			gl.glEnd();
		}

		gl.glEnable(GL_DEPTH_TEST);
		// The first pass writes depth; the second pass does not, so later transparent surfaces
		// still blend over earlier ones. The depth mask is then turned back on, because glClear
		// leaves the depth buffer unchanged while writes are masked.
		if (root!=null) {
			root.renderNode(applet.viewMatrix, applet.viewMatrix);
			gl.glDepthMask(true);
			applet.renderNodes(true);
			gl.glDepthMask(false);
			applet.renderNodes(false);
			gl.glDepthMask(true);

		}

		// sprite
		gl.glDisable(GL_DEPTH_TEST);
		if (showDiskIcon) {
			float z = (farPlane-nearPlane)/2;
			float sx = -z * this.w/(2f*focalLength);
			float sy = -z * this.h/(2f*focalLength);
			// The disk icon is 14 pixels wide, placed 10 pixels from the left edge and offset by
			// h-23, converted to eye units at depth z.
			float iconY = -sy * (this.h-23)/this.h;

			// mx is the icon's x centre and osx, osy are its half-extents, scaled from sx and sy
			// by the pixel count over the view width or height.
			float mx = -sx  + 2*sx*10.0f/w;
			float osx = sx*14f/w;
			float osy = sy*14f/h;

			gl.glEnable(GL_TEXTURE_2D);
			gl.glBindTexture(GL_TEXTURE_2D, textureIds[diskIconTexture][0]);
			gl.glBegin(GL_POLYGON);
			gl.glColor3f(1,1,1);
			gl.glTexCoord2f(0,0); gl.glVertex3f(-osx+mx,osy+iconY,-z);
			gl.glTexCoord2f(1,0); gl.glVertex3f(osx+mx,osy+iconY,-z);
			gl.glTexCoord2f(1,1); gl.glVertex3f(osx+mx,-osy+iconY,-z);
			gl.glTexCoord2f(0,1); gl.glVertex3f(-osx+mx,-osy+iconY,-z);
			gl.glEnd();

		}
		
		// Shows the back buffer, then releases the context that gljMakeCurrent took.
		glj.gljSwap();
		glj.gljFree();
	}

	public void dispose() {
		cvsDispose();
	}

	/**
	 * Repaints with the camera values already stored, without reading new ones from the applet.
	 */
	public void refresh() {
		repaint();
	}
}
