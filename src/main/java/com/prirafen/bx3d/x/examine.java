package com.prirafen.bx3d.x;

import com.prirafen.bx3d.prirafen3d;
import com.prirafen.x3d.Browser;
import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Field;
import com.prirafen.x3d.Node;

import java.applet.Applet;
import java.awt.Event;

/**
  *  Java BX3DX Example: Examine
  */

public class examine extends Applet implements EventObserver {

    private Browser browser; // reference to browser
    private prirafen3d prirafenBrowser; // reference to prirafen browser
    private String extendsName; // tag keyword of prirafen3d object window this applet extends
    private Node rootNode; // the root node
    private Field translationField, rotationField; // fields of root node
    private float rootTranslation[] = new float[3]; // translation value of root node
    private float rootRotation[] = new float[4]; // rotation value of root node in form of axis/angle
    private Node viewpointNode;
    private Field positionField, orientationField; // fields of viewpoint node
    private float viewPosition[] = new float[3]; // position value
    private float viewOrientation[] = new float[3]; // orientation value
    private float newPosition[] = new float[3]; // position value
    private float viewOffset[] = new float[3]; // position relative to root node

    private int lastMouseX, lastMouseY; // values for the last mouse position
    private int dragDx, dragDy, lastDragDx, lastDragDy; // number of pixels the mouse has been dragged
    private float rotationMatrix[] = new float[12]; // the rotation matrix of the root node
    private float viewMatrix[] = new float[12]; // the rotation matrix of the viewpoint node
    private float inverseViewMatrix[] = new float[12]; // the inverse of the rotation matrix of the viewpoint node
    private float dragMatrix[] = new float[12]; // the rotation matrix of the current drag
    private float tempMatrix1[] = new float[12], tempMatrix2[] = new float[12]; // temporary rotation matrices
    private float resultMatrix[] = new float[12]; // the new rotation of the root node

    private boolean twistMode = false; // drag mode: true: twist; false: turn
    private boolean controlDown = false; // whether control key is currently pressed
    private boolean dragging = false; // whether mouse is currently pressed
    private float zoomSpeed = 1f; // zoom speed factor
    private float turnSpeed = 1f; // turn speed factor
    private float minDistance = 4f; // minimum distance of ROOT node from viewer
    private float maxDistance = 10f; // maximum distance of ROOT node from viewer
    private float orbitRadius = 100f; // radius for computing the orbit when turning

    /**
      *  Initializes the applet from its parameters.
      */

    public void init() {
        System.out.println( getAppletInfo() );
        if( getParameter( "turnspeed" ) != null ) {
            turnSpeed = Float.parseFloat( getParameter( "turnspeed" ) );
            // A larger turn speed gives a smaller orbit and so larger turn angles. Turnspeed 10
            // gives radius 100, the default.
            orbitRadius = 1 / turnSpeed * 1000;
        }
        if( getParameter( "zoomspeed" ) != null ) {
            // The parameter is given in percent: "5" becomes 0.05.
            zoomSpeed = Float.parseFloat( getParameter( "zoomspeed" ) ) / 100;
        }
        if( getParameter( "minDistance" ) != null ) {
            minDistance = Float.parseFloat( getParameter( "minDistance" ) );
        }
        if( getParameter( "maxDistance" ) != null ) {
            maxDistance = Float.parseFloat( getParameter( "maxDistance" ) );
        }
        String twistModeString = getParameter( "twistmode" );
        // Only "on", in any case, enables twist mode.
        if( twistModeString != null && twistModeString.toLowerCase().equals( "on" ) ) {
            twistMode = true;
        }
        extendsName = getParameter( "extends" );
    }

    /**
      *  Called if the containing HTML page is entered.
      */

    public void start() {
        if( extendsName == null ) {
            System.out.println( "Parameter 'extends' not defined! Using default." );
            extendsName = "browser";
        }
        // Blocks, polling every 300 ms, until the named browser object exists.
        while( ( browser = prirafen3d.getBrowser( extendsName ) ) == null ) {
            System.out.println( "prirafen3d ('" + extendsName + "') not found!" );
            waitBriefly();
        }
        System.out.println( "Got prirafen3d ('" + extendsName + "')." );
        prirafenBrowser = (prirafen3d)browser; // the prirafen browser ...
        // The order matters because initViewpoint reads the root translation.
        loadRootNode ();
        if( rootNode == null ) {
            return;
        }
        initViewpoint ();

        browser.addAWTObserver( this );
        browser.addBrowserObserver( this );
    }

    /**
      *  Returns information about this applet.
      *  @return Information about this applet.
      */

    public String getAppletInfo() {
        return "x.examine applet extension $Revision: 1.2 $";
    }

    /**
      *  Loads the root node and its fields.
      */

    private void loadRootNode () {
        Node world[ ] = null;
        while( ( world = browser.getWorld() ) == null ) {
            waitBriefly();
        }
        try {
            rootNode = browser.getNode( "ROOT" );
        } catch( Exception ex ) {
            System.out.println( "'ROOT' node not found.\nLooking for alternative root node \n(first Transform node found in scenegraph)." );
            // getNode throws when no node is named ROOT. The search then covers only the top-level
            // nodes of the world.
            for( int i = 0; i < world.length; i ++ ) {
                if( world[ i ].getType().equals( "Transform" ) ) {
                    rootNode = world[ i ];
                    break;
                }
            }
            if( rootNode == null ) {
                System.out.println( "Can't find any root node. Aborting." );
                this.stop();
                return;
            }
        }
        System.out.println( "Got root." );
        translationField = rootNode.getField( "translation" );
        rotationField = rootNode.getField( "rotation" );
        rootTranslation = translationField.getValueFloatArray( 0, -1 );
        rootRotation = rotationField.getValueFloatArray( 0, -1 );
    }

    /**
      *  Loads the viewpoint node and its fields.
      */

    private void initViewpoint () {
        viewpointNode = (Node) browser.getProperty( Browser.PROPERTY_BOUND_VIEWPOINT );
        while( viewpointNode == null ) {
            waitBriefly();
            viewpointNode = (Node) browser.getProperty( Browser.PROPERTY_BOUND_VIEWPOINT );
        }
        positionField = viewpointNode.getField( "position" );
        orientationField = viewpointNode.getField( "orientation" );

        viewPosition = positionField.getValueFloatArray( 0, -1 );
        for( int idx = 0; idx < 3; idx ++ ) {
            // This depends on rootTranslation, so loadRootNode must run before initViewpoint.
            viewOffset[ idx ] = rootTranslation[ idx ] - viewPosition[ idx ];
        }
        viewOrientation = orientationField.getValueFloatArray( 0, -1 );
        // The angle is negated, and the transpose is the inverse because a rotation matrix is
        // orthogonal.
        prirafen3d.rotationMatrix( viewOrientation[ 0 ], viewOrientation[ 1 ], viewOrientation[ 2 ], - viewOrientation[ 3 ], viewMatrix );
        prirafen3d.transposeMatrix( viewMatrix, inverseViewMatrix );
    }

    /**
      *  Handles mouse and key events for dragging the ROOT node.
      *  @param evt The AWT event.
      */

    public boolean onEvent( Event evt ) {
        switch( evt.id ) {
            case Event.KEY_ACTION:
                // Setting dragging here keeps mouse drags from applying directly while a key is
                // held.
                dragging = true;
                switch( evt.key ) {
                    case Event.UP:
                        dragDy = -10;
                        break;
                    case Event.DOWN:
                        dragDy = 10;
                        break;
                    case Event.LEFT:
                        dragDx = 10;
                        break;
                    case Event.RIGHT:
                        dragDx = -10;
                        break;
                }
                applyDrag();
                break;
            case Event.KEY_ACTION_RELEASE:
                dragging = false;
                dragDx = 0;
                dragDy = 0;
                break;
            case Event.MOUSE_DOWN:
                lastMouseX = evt.x; lastMouseY = evt.y;
                break;
            case Event.MOUSE_UP:
                dragDx = 0;
                dragDy = 0;
                dragging = false;
                break;
            case Event.MOUSE_DRAG:
                // Deltas accumulate from the mouse press until release and are not cleared after
                // being applied. The x delta is inverted, so dragging right gives a negative dx,
                // the same as the RIGHT key.
                dragDx += lastMouseX - evt.x;
                dragDy += evt.y - lastMouseY;
                lastMouseX = evt.x; lastMouseY = evt.y;
                // Only the first drag step is applied here. Once dragging is true, browser event END_RENDERING
                // applies the pending deltas.
                if( !dragging ) {
                    dragging = applyDrag();
                }
                break;
            default:
                break;
        }
        // Control state is recorded only after the switch, so an applyDrag call made while
        // handling this event still sees the control key state of the previous event.
        controlDown = evt.controlDown();
        // Returning false lets the browser go on handling the event.
        return false; // the event is not consumed
    }

    /**
      *  Handles browser events; END_RENDERING applies a pending drag to the ROOT node.
      *  @param id The event cause.
      *  @param target The event target.
      *  @param data The event data.
      */

    public boolean onEvent( int id, Object target, Object data ) {
        switch( id ) {
        case END_RENDERING:
            // This repeats the pending drag for as long as a key or mouse button is held.
            applyDrag();
            break;
        default:
            break;
        }
        return false;
    }


    /**
      *  Applies pending drag to the ROOT node.
      */

    private boolean applyDrag() {
        float scale = 0.0f;
        // if bound Viewpoint has changed, update cache
        if( ! viewpointNode.getName().equals( ( (Node) browser.getProperty( Browser.PROPERTY_BOUND_VIEWPOINT ) ).getName() ) ) {
            initViewpoint ();
        }
        if( dragDx == 0 && dragDy == 0 ) {
            return false;
        }
        // start zoom
        if( controlDown || twistMode ) {
            // Each step is measured from viewPosition as cached by initViewpoint. With dragDy = 10
            // and zoomSpeed = 0.05, scale = 0.5 and the viewer moves half of viewOffset away from
            // the root.
            scale = dragDy * zoomSpeed;
            newPosition[ 0 ] = viewPosition[ 0 ] - viewOffset[ 0 ] * scale;
            newPosition[ 1 ] = viewPosition[ 1 ] - viewOffset[ 1 ] * scale;
            newPosition[ 2 ] = viewPosition[ 2 ] - viewOffset[ 2 ] * scale;
            // get distance of ROOT node from the viewer
            float distance = (float)Math.sqrt( ( rootTranslation[ 0 ] - newPosition[ 0 ] ) * ( rootTranslation[ 0 ] - newPosition[ 0 ] ) +
                                ( rootTranslation[ 1 ] - newPosition[ 1 ] ) * ( rootTranslation[ 1 ] - newPosition[ 1 ] ) +
                                ( rootTranslation[ 2 ] - newPosition[ 2 ] ) * ( rootTranslation[ 2 ] - newPosition[ 2 ] ) );
            // A step that would leave the open range (minDistance, maxDistance) is dropped, not
            // clamped.
            if( distance > minDistance && distance < maxDistance ) {
                positionField.setValueFloatArray( 0, -1, newPosition );
            }
            // Vertical drag is used up by the zoom, so in twist mode or with control held only
            // horizontal drag can turn the root.
            dragDy = 0;
        }
        // check, if anything has to be done
        if( dragDx == 0 && dragDy == 0 ) {
            return false;
        }
        // start turn
        // determine the rotation by creating a temporary rotation sytem (T) for the viewpoint (with the y-axis pointing
        // to the mouse position and the (x,z)-plane (two opposite sides of the plane) touching the ROOT node
        // and the old and the new mouse positiosn of the mouse)
        // compute the new position of the root node in the temporary (T) system, the compute the new rotation
        // of the root node in the (T) system
        rootRotation = rotationField.getValueFloatArray( 0, -1 );
        // create the current rotation matrix
        prirafen3d.rotationMatrix( rootRotation[ 0 ], rootRotation[ 1 ], rootRotation[ 2 ], rootRotation[ 3 ], rotationMatrix );
        // compute new drag matrix
        if( ( lastDragDx != dragDx ) || ( lastDragDy != dragDy ) ) {
            computeDragMatrix( dragDx, dragDy, dragMatrix );
        }
        lastDragDx = dragDx; lastDragDy = dragDy;
        // concatenate rotation matrix with the matrix of the viewpoint
        prirafen3d.concatenateMatrix( rotationMatrix, viewMatrix, tempMatrix1 );
        // concatenate drag matrix with previous result
        prirafen3d.concatenateMatrix( tempMatrix1, dragMatrix, tempMatrix2 );
        // concatenate result with the (inverse) matrix of the viewpoint
        prirafen3d.concatenateMatrix( tempMatrix2, inverseViewMatrix, resultMatrix );
        // create the axis/angle rotation notation from the concatenated transformation matrix
        float a = (float)Math.acos( Math.max( -1, Math.min( 1, ( resultMatrix[ 0 ] + resultMatrix[ 4 ] + resultMatrix[ 8 ] - 1 ) / 2 ) ) );
        // a is the rotation angle recovered from the trace (trace = 1 + 2 cos a, the cosine kept
        // within -1 and 1 against rounding); b = 2 sin a scales the antisymmetric part down to a
        // unit axis.
        float b = 2 * (float)Math.sin( a );
        // At an angle of 0 or pi, b is zero and the axis cannot be derived, so the root rotation
        // field keeps its old value.
        if( b != 0.0f ) {
            rootRotation[ 0 ] = ( resultMatrix[ 5 ] - resultMatrix[ 7 ] ) / b;
            rootRotation[ 1 ] = ( resultMatrix[ 6 ] - resultMatrix[ 2 ] ) / b;
            rootRotation[ 2 ] = ( resultMatrix[ 1 ] - resultMatrix[ 3 ] ) / b;
            rootRotation[ 3 ] = a;
            rotationField.setValueFloatArray( 0, -1, rootRotation );
        }
        return true;
    }

    /**
      *  Computes rotation matrix for the current drag x3d needs to be rotated
      *	 with respect to the viewpoint.
      *  @param dx The x drag in pixel.
      *  @param dy The y drag in pixel.
      *  @param res the resulting rotation matrix.
      */

    private void computeDragMatrix( int dx, int dy, float res[] ) {
        // rotation about an axis perpendicular to the drag direction,
        // by the angle atan( rDrag / orbitRadius )

        // length of the drag
        float rDrag = (float)Math.sqrt( dx * dx + dy * dy );
        // distance to the dragged point on the orbit
        float rHyp = (float)Math.sqrt( orbitRadius * orbitRadius + rDrag * rDrag );
        // cosine and sine of the rotation angle
        float cos = orbitRadius / rHyp;
        float sin = rDrag / rHyp;

        // Rotation about the unit axis perpendicular to the drag, built from the cosine and sine
        // of the turn angle. rDrag is never zero here because applyDrag returns early when both
        // deltas are zero. With dx = 10, dy = 0 and orbitRadius = 100: rDrag = 10, rHyp ≈ 100.5,
        // cos ≈ 0.995, sin ≈ 0.0995, so the turn is about 5.7 degrees.
        res[ 0 ] = cos + dy / rDrag * ( dy / rDrag ) * ( 1.0f - cos );
        res[ 1 ] = -1.0f * ( dx / rDrag ) * ( dy / rDrag ) * ( 1.0f - cos );
        res[ 2 ] = dx / rDrag * sin;
        res[ 3 ] = -1.0f * ( dx / rDrag ) * ( dy / rDrag ) * ( 1.0f - cos );
        res[ 4 ] = cos + dx / rDrag * ( dx / rDrag ) * ( 1.0f - cos );
        res[ 5 ] = dy / rDrag * sin;
        res[ 6 ] = -1.0f * ( dx / rDrag ) * sin;
        res[ 7 ] = -1.0f * ( dy / rDrag ) * sin;
        res[ 8 ] = cos;
    }


    /**
      *  Suspends Java applet for 0.3 seconds.
      */

    private void waitBriefly () {
        try {
            Thread.sleep( 300 );
        }
        catch ( InterruptedException ie ) { }
    }
}
