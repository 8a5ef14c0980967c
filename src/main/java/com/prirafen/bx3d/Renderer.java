/*
 * Implements the grouping nodes of a scene graph (Transform, Anchor, Billboard, Inline, LOD,
 * Switch and plain Group) as one class whose behaviour branches on nodeType. The constructor
 * creates only the fields of the given type, so members such as url or translation stay null for
 * the other types. handleEvents walks the tree so that an Anchor can detect a click on one of its
 * ax_Shape descendants and follow its URL. renderNode derives this node's 12-float model and
 * normal matrices from the parent's, selects the active child for LOD and Switch, gathers
 * directional lights and hands ax_Shape children to the browser. setUrl must run for an Inline to
 * load its content and for an Anchor to resolve relative links.
 */
package com.prirafen.bx3d;

import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Node;

class Renderer extends SceneNode implements X3dConstants {
   // Fields for specific node types
   protected Field2 children;			// common
   protected Field2 bboxCenter;			// common
   protected Field2 bboxSize;			// common
   protected Field2 description;	 	// Anchor
   protected Field2 parameter;			// Anchor
   protected Field2 url;				// Anchor, Inline
   protected Field2 axisOfRotation;		// Billboard
   protected Field2 center;				// Transform, LOD
   protected Field2 rotation;			// Transform
   protected Field2 scale;				// Transform
   protected Field2 scaleOrientation;	// Transform
   protected Field2 translation;		// Transform
   protected Field2 levelNodes;			// LOD
   protected Field2 levelRanges;		// LOD
   protected Field2 choices;			// Switch
   protected Field2 whichChoice;		// Switch

   /**
    * One-element array that LOD and Switch put in place of children.nodeArray, so traversal sees
    * only the selected child; it is allocated only for those two types.
    */
   private SceneNode[] singleChild;
   /**
    * Switch only: the children array captured at construction, put back when whichChoice is out of
    * range.
    */
   private Node[] savedChildren;

   /**
    * Each matrix holds 12 floats, a 3x3 part in indices 0..8 and a translation in 9..11.
    * localMatrix is this node's own transform, transformMatrix is the parent's combined with it,
    * and inverseMatrix is passed down as the normal matrix and used to turn light directions.
    */
   protected float[] localMatrix = new float[12];
   protected float[] transformMatrix = new float[12];
   protected float[] inverseMatrix = new float[12];
   /**
    * Set by setUrl and prefixed to relative Anchor link URLs.
    */
   private String baseUrl;
   /**
    * Scratch results of collectSensors, read right after it in handleEvents.
    */
   private boolean linkActivated;
   private Object pickedSensor;

   protected Renderer(String name, int type, prirafen3d browser) {
      super(name, type, browser);
      float[] zeroV3  = {0.0f, 0.0f, 0.0f};
      float[] minusV3 = {-1.0f, -1.0f, -1.0f};
      float[] YAxisV3 = {0.0f, 1.0f, 0.0f};
      float[] centerV3 = new float[3];
      float[] defaultRotation  = {0.0f, 0.0f, 1.0f, 0.0f};
      float[] oneV3   = {1.0f, 1.0f, 1.0f};
      float[] defaultScaleOrientation  = {0.0f, 0.0f, 1.0f, 0.0f};
      float[] nullV3  = new float[3];
      children = new Field2(this, bx_children);
      bboxCenter  = new Field2(this, bx_bboxCenter);
      bboxSize  = new Field2(this, bx_bboxSize);
      // Children start as an empty array, so loops over children.nodeArray work before any child
      // is set.
      children.nodeArray = new SceneNode[0];
      bboxCenter.floatArray = zeroV3;
      bboxSize.floatArray = minusV3;

      // Only the fields of this node type are created and the rest stay null, so code that reads
      // them must first check nodeType.
      switch (type) {
         case ax_Transform: // Transform
            center      = new Field2(this, bx_center);
            rotation    = new Field2(this, bx_rotation);
            scale       = new Field2(this, bx_scale);
            scaleOrientation = new Field2(this, bx_scaleOrientation);
            translation = new Field2(this, bx_translation);
            center.floatArray = centerV3;
            rotation.floatArray = defaultRotation;
            scale.floatArray = oneV3;
            scaleOrientation.floatArray = defaultScaleOrientation;
            translation.floatArray = nullV3;
            break;

         case ax_Anchor: // Anchor
            description   = new Field2(this, bx_description);
            parameter     = new Field2(this, bx_parameter);
            url           = new Field2(this, bx_url);
            parameter.stringArray = new String[0];
            description.stringValue = "";
            url.stringArray = new String[0];
            break;

         case ax_Billboard: // Billboard
            axisOfRotation  = new Field2(this, bx_axisOfRotation);
            axisOfRotation.floatArray = YAxisV3;
            break;

         case ax_Inline: // Inline
            url = new Field2(this, bx_url);
            url.stringArray = new String[0];
            break;

         case ax_LOD: // LOD
            levelNodes    = new Field2(this, bx_level);
            center        = new Field2(this, bx_center);
            levelRanges   = new Field2(this, bx_range);
            center.floatArray = zeroV3;
            levelRanges.floatArray = new float[0];
            singleChild = new SceneNode[1];
            break;

         case ax_Switch: // Switch
            choices       = new Field2(this, bx_choice);
            choices.nodeArray = new SceneNode[0];
            whichChoice   = new Field2(this, bx_whichChoice);
            // -1 selects no choice; renderNode then falls back to savedChildren.
            whichChoice.intValue = -1;
            singleChild = new SceneNode[1];
            // Captures the empty array assigned to children above.
            savedChildren = children.nodeArray;
            break;
      }
   }

   protected void handleEvents(boolean first)
   {
      // The Anchor check is skipped on the first pass. A link fires only when one of its shapes is
      // hovered and input was released in the same frame.
      if (!first && nodeType == ax_Anchor)
      {
         // Check if this Anchor contains a TouchSensor
         linkActivated = false;
         collectSensors(children.nodeArray);
         if (linkActivated && applet.inputReleasedThisFrame)
         {
            // activated - send event
            applet.fireEvent (EventObserver.ANCHOR_CLICKED, pickedSensor, null);

            // Now follow the link
            if (url.stringArray.length > 0)
            {
               String theURL = url.stringArray[0];
               if (theURL != null)
               {
                  // Default target when no target parameter is given; links with any other target
                  // skip the .wrl scene switch below.
                  String target = "_self";
                  // URLs starting with # go to the else branch as DEF names. Otherwise the target
                  // is taken from a parameter such as "target=_blank", where substring(7) drops
                  // "target=" to leave "_blank"; the last matching parameter wins.
                  if (!theURL.startsWith("#"))
                  {
                     // Extract the target param if available
                     for (int i=0; i<parameter.stringArray.length; i++)
                        if (parameter.stringArray[i].startsWith("target"))
                           target = parameter.stringArray[i].substring(7);

                     // substring(11) strips the 11 characters of "javascript:" and passes the rest
                     // on as the script.
                     if (theURL.startsWith("javascript:"))
                        applet.startScriptCall (theURL.substring(11), target);
                     else
                     {
                        if (theURL.indexOf(".wrl") != -1)
                        {
                           // yep, VRML: switch current scene
                           if (target.equals("_self"))
                              applet.loadURL (theURL.indexOf(':') == -1 || theURL.indexOf(':') >= theURL.indexOf('/') ? baseUrl + theURL : theURL);
                        }
                        else
                        {
                           // no, it's another document
                           if (theURL.indexOf(':') == -1 || theURL.indexOf(':') >= theURL.indexOf('/'))
                              theURL = baseUrl + theURL;
                           try {
                              // Errors from resolveUrl or showDocument are swallowed, so a bad
                              // link leaves the scene as it is.
                              applet.getAppletContext().showDocument (applet.resolveUrl (theURL), target);
                           }
                           catch (Exception e) {
                              // ignore wrong URLs
                           }
                        }
                     }
                  }
                  else
                  {
                     // this is a DEF name reference - so bind to the node
                     try {
                        // substring(1) drops the #, so "#Cam1" binds the node defined as Cam1;
                        // lookup or bind failures are ignored.
                        applet.bindNode (applet.getNode (theURL.substring(1)));
                     }
                     catch (Exception e) {
                        // ignore unknown names
                     }
                  }
               }
            }
         }
      }
      // Every node type passes the event pass on to its current children; for LOD and Switch that
      // is the child selected by the last renderNode.
      int numChildren = children.nodeArray.length;
      for (int i=0; i<numChildren; i++)
      {
         SceneNode child = (SceneNode)children.nodeArray[i];
         if (child != null)
            child.handleEvents (first);
      }
   }

   // Just a helper method: marks the scene dirty and propagates the field
   protected void handleEvent(Field2 field)
   {
      applet.needsRender = true;
      field.propagate();
   }

   private void collectSensors(Node[] list)
   {
      // search the node list for TouchSensors picked by mouse
      int listLength = list.length;
      // Recurses into nested grouping nodes, so shapes at any depth below the Anchor count,
      // including those under nested Transforms or Anchors.
      for (int i=0; i<listLength; i++)
      {
         SceneNode node = (SceneNode)list[i];
         if (node != null)
            if (node instanceof Renderer)
               collectSensors (((Renderer)node).children.nodeArray);
            else if (node.nodeType == ax_Shape) // TouchSensor
            {
               // An ax_Shape node is matched through the geometry held in its geometry field,
               // compared by identity with the browser's hovered node.
               GeometryNode realTarget = (GeometryNode)((AnimationNode)node).geometryField.nodeValue;
               if ( realTarget == applet.hoveredNode )
               {
                  // Hovering shows cursor 2 and this Anchor's description, even when the shape
                  // sits in a nested group.
                  applet.requestedCursor   = 2;
                  applet.statusMessage = description.stringValue;
                  linkActivated  = true;
                  pickedSensor   = realTarget;
               }
            }
      }
   }

   protected void renderNode(float[] modelview, float[] inverse)
   {
      // run through all nodes, update their transform matrices and render
      // them. "modelview" and "inverse" are the matrices from the parent
      switch (nodeType)
      {
         // updateLocalMatrix fills localMatrix and leaves its translation-and-rotation part,
         // without scale, in inverseMatrix; that part is then combined in place with the parent's
         // inverse.
         case ax_Transform: // Transform
            updateLocalMatrix();
            prirafen3d.concatenateMatrix(localMatrix, modelview, transformMatrix);
            prirafen3d.concatenateMatrix(inverseMatrix, inverse, inverseMatrix);
            break;

         case ax_Group:
         case ax_Anchor: // Anchor
         case ax_Inline: // Inline
            // These types add no transform, so the parent's matrices are copied into this node's
            // own arrays.
            System.arraycopy(modelview, 0, transformMatrix, 0, 12);
            System.arraycopy(inverse, 0, inverseMatrix, 0, 12);
            break;

         case ax_Billboard: // Billboard
            // computeBillboardMatrix sets localMatrix and copies it into inverseMatrix, so both
            // products below use the billboard rotation.
            computeBillboardMatrix(modelview, inverse);
            prirafen3d.concatenateMatrix(localMatrix, modelview, transformMatrix);
            prirafen3d.concatenateMatrix(inverseMatrix, inverse, inverseMatrix);
            break;

         case ax_LOD: // LOD
            System.arraycopy(modelview, 0, transformMatrix, 0, 12);
            System.arraycopy(inverse, 0, inverseMatrix, 0, 12);
            // extract the LOD nodes depending on distance
            float x = applet.modelMatrix[9] + center.floatArray[0];
            float y = applet.modelMatrix[10] + center.floatArray[1];
            float z = applet.modelMatrix[11] + center.floatArray[2];
            // Viewer distance to the LOD center: the translation part of the current
            // applet.modelMatrix plus center.
            float distance = (float)Math.sqrt(x*x + y*y + z*z);
            int numRanges = levelRanges.floatArray.length;
            int idx;
            float min = 0.0f, max = 0.0f;
            // Because min stays 0, this picks the first range whose bound exceeds the distance.
            // Example: ranges {10, 50} with distance 30 fail at 10 and select level 1 at 50.
            for (idx=0; idx<numRanges; idx++)
            {
               max = levelRanges.floatArray[idx];
               if (distance>=min && distance<max)
               {
                  singleChild[0] = (SceneNode)levelNodes.nodeArray[idx];
                  break;
               }
            }
            // Past the last range, the level after it is used, clamped to the array: distance 70
            // with ranges {10, 50} takes index min(2, length-1). With no ranges, distance>=0 holds
            // for any real distance and level 0 is taken.
            if (idx==numRanges && distance>=max)
               singleChild[0] = (SceneNode)levelNodes.nodeArray[Math.min(numRanges, levelNodes.nodeArray.length-1)];
            // The LOD's children array is replaced by the one-element selection, which
            // handleEvents and the loops below then traverse.
            children.nodeArray = singleChild;
            break;

         case ax_Switch: // Switch
            System.arraycopy(modelview, 0, transformMatrix, 0, 12);
            System.arraycopy(inverse, 0, inverseMatrix, 0, 12);
            int childNr = whichChoice.intValue;
            // A valid whichChoice shows exactly that choice; -1 or any out-of-range value restores
            // savedChildren.
            if (childNr >= 0 && childNr < choices.nodeArray.length)
            {
               singleChild[0] = (SceneNode)choices.nodeArray[childNr];
               children.nodeArray = singleChild;
            }
            else
            {
               // the selection replaces the children array, so restore
               // the original one when no choice is valid
               children.nodeArray = savedChildren;
            }
            break;
      }

      // make these matrices the global current values
      applet.modelMatrix = transformMatrix;

      // should this nodes children be traversed at all... ?
      if (applet.cullBox(bboxCenter.floatArray, bboxSize.floatArray))
      {
         // check for lights in this nodes child nodes, so they can be
         // used for illuminating later on
         int numChildren = children.nodeArray.length;
         // Only direct children that are DirectionalLights are gathered, up to 10 in total. Each
         // takes four floats in lightData: the unit direction turned by the 3x3 part of
         // inverseMatrix, then the intensity.
         for (int i=0; i<numChildren; i++)
         {
            SceneNode child = (SceneNode)children.nodeArray[i];
            if (child != null && child.nodeType == ax_DirectionalLight) // DirectionalLight
               if (applet.lightTotal < 10)
               {
                  AnimationNode light = (AnimationNode)child;
                  if (light.onField.boolValue)
                  {
                     // rotate and normalize its direction
                     float lx = light.directionField.floatArray[0];
                     float ly = light.directionField.floatArray[1];
                     float lz = light.directionField.floatArray[2];
                     float length = (float)Math.sqrt(lx*lx + ly*ly + lz*lz);
                     // A zero-length direction is left as (0,0,0) instead of dividing by zero.
                     if (length != 0.0f)
                     {
                        float inv = 1.0f / length;
                        lx *= inv;
                        ly *= inv;
                        lz *= inv;
                     }
                     float ux = lx*inverseMatrix[0] + ly*inverseMatrix[3] + lz*inverseMatrix[6];
                     float uy = lx*inverseMatrix[1] + ly*inverseMatrix[4] + lz*inverseMatrix[7];
                     float uz = lx*inverseMatrix[2] + ly*inverseMatrix[5] + lz*inverseMatrix[8];
                     // Post-increment reserves the slot: with lightTotal 2, this light fills
                     // lightData[8..11] and the count becomes 3.
                     int lightIdx = (applet.lightTotal++)*4;
                     float[] lightData = applet.lightData;
                     lightData[lightIdx] = ux;
                     lightData[lightIdx+1] = uy;
                     lightData[lightIdx+2] = uz;
                     lightData[lightIdx+3] = light.intensityField.floatValue;    // intensity
                  }
               }
         }

         // traverse all children and render them
         int rememberLight = applet.lightTotal;
         // lightTotal is reset for each child to the count after this node's lights, so lights
         // added inside one child's subtree do not reach its siblings. modelMatrix and
         // normalMatrix are reset because a child's renderNode replaces them.
         for (int i=0; i<numChildren; i++)
         {
            applet.modelMatrix = transformMatrix;
            applet.normalMatrix = inverseMatrix;
            applet.lightTotal = rememberLight;
            SceneNode child = (SceneNode)children.nodeArray[i];
            if (child != null)
            {
               // ax_Shape children go to addRenderNode with the applet's matrices and light count
               // set just above; every other child recurses with this node's matrices as its
               // parent matrices.
               if (child.nodeType == ax_Shape)
                  // TouchSensors are handed to the browser
                  applet.addRenderNode((BindableNode)child);
               else
                  // render the node which holds the matrices for childs nodes
               child.renderNode(transformMatrix, inverseMatrix);
            }
         }
      }
   }

   private void computeBillboardMatrix(float[] modelview, float[] inverse)
   {
      // The vector starts as (0,0,-1), the direction projected onto the axis plane below.
      float vx = 0, vy = 0, vz = -1;
      float ax = axisOfRotation.floatArray[0];
      float ay = axisOfRotation.floatArray[1];
      float az = axisOfRotation.floatArray[2];
      // The axis is turned into eye coordinates with the 3x3 part of the parent's inverse; l is
      // its length there.
      float x = ax*inverse[0] + ay*inverse[3] + az*inverse[6];
      float y = ax*inverse[1] + ay*inverse[4] + az*inverse[7];
      float z = ax*inverse[2] + ay*inverse[5] + az*inverse[8];
      float l = (float)Math.sqrt(x*x + y*y + z*z);
      
      // For a near-zero axis (absolute components summing under 0.001), the node takes the
      // transpose of the parent's inverse with the translation cleared.
      if (Math.abs(ax)+Math.abs(ay)+Math.abs(az)<0.001f)  // a zero axis means viewer alignment 
      {
         prirafen3d.transposeMatrix(inverse, localMatrix);
         localMatrix[9] = 0.0f;
         localMatrix[10] = 0.0f;
         localMatrix[11] = 0.0f;
      }
      else
      {
         // Compute the axis vector in eye coords 
         float inv = 1.0f/l;
         x*=inv;  y*=inv;  z*=inv;
         // lx..lz keep the local axis, divided by its eye-space length, for the rotation call
         // below.
         float lx = ax*inv;  float ly = ay*inv;  float lz = az*inv;
         // project (0,0,-1) onto the plane perpendicular to the axis 
         float s = -(vx*x + vy*y + vz*z);
         vx += s*x;  vy += s*y;  vz += s*z;
         l = (float)Math.sqrt(vx*vx + vy*vy + vz*vz);
         if (l>0) { inv = 1.0f/l;  vx*=inv;  vy*=inv;  vz*=inv; }
         
         // The up reference is the negated triple at indices 6..8 of the parent's inverse,
         // normalized when non-zero.
         float upx = -inverse[6];
         float upy = -inverse[7];
         float upz = -inverse[8];
         l = (float)Math.sqrt(upx*upx + upy*upy + upz*upz);
         if (l>0)
         {
            inv = 1.0f/l;
            upx*=inv; 
            upy*=inv; 
            upz*=inv;
         }
         
         float dot = vx*upx + vy*upy + vz*upz;
         // cross-product gives the side of the rotation
         float cx = vy*upz - vz*upy;
         float cy = vz*upx - vx*upz;
         float cz = vx*upy - vy*upx;
         float lup = (float)Math.sqrt(cx*cx + cy*cy + cz*cz);
         // The angle lies between the projected view vector and the up reference, and its sign
         // depends on whether their cross product points along the eye-space axis. Example: axis
         // (0,1,0) with an identity inverse keeps v at (0,0,-1) and up at (0,0,-1); dot 1 gives
         // angle 0 and a zero cross product, so the else branch runs with angle 0.
         float acos = (float)Math.acos(dot);
         l = (float)Math.sqrt(cx*cx + cy*cy + cz*cz);
         if (l>0) { inv = 1.0f/l;  cx*=inv;  cy*=inv;  cz*=inv; }
         if (lup>0 && ( x*cx + y*cy + z*cz )>0)
         {
            prirafen3d.rotationMatrix(lx,ly,lz,-acos,localMatrix);
         } else
            prirafen3d.rotationMatrix(lx,ly,lz,acos,localMatrix);
      }
      // inverseMatrix gets the same rotation, so renderNode's second product and the normal matrix
      // follow the billboard.
      System.arraycopy(localMatrix, 0, inverseMatrix, 0, 12);
   }

   protected void updateLocalMatrix()
   {
      switch (nodeType)
      {
         case ax_Transform: // Transform
            float tx = translation.floatArray[0];
            float ty = translation.floatArray[1];
            float tz = translation.floatArray[2];
            float ax = center.floatArray[0];
            float ay = center.floatArray[1];
            float az = center.floatArray[2];
            float rx = rotation.floatArray[0];
            float ry = rotation.floatArray[1];
            float rz = rotation.floatArray[2];
            float ra = rotation.floatArray[3];
            float sx = scale.floatArray[0];
            float sy = scale.floatArray[1];
            float sz = scale.floatArray[2];
            float sx2 = scaleOrientation.floatArray[0];
            float sy2 = scaleOrientation.floatArray[1];
            float sz2 = scaleOrientation.floatArray[2];
            float sa2 = scaleOrientation.floatArray[3];
            prirafen3d.unitMatrix(localMatrix);
            float[] scratchMatrix = applet.scratchMatrix;

            // translation + center, rotation, scaleOrientation, scale,
            // inverse scaleOrientation, inverse center
            localMatrix[9] = tx+ax;
            localMatrix[10] = ty+ay;
            localMatrix[11] = tz+az;

            prirafen3d.rotationMatrix(rx, ry, rz, ra, localMatrix);
            // Snapshot taken before scaling, so inverseMatrix carries the translation and rotation
            // but no scale or scale orientation.
            System.arraycopy(localMatrix, 0, inverseMatrix, 0, 12);

            // Skipped for the default scaleOrientation (0,0,1,0).
            if (sx2!=0 || sy2!=0 || sz2!=1 || sa2!=0)
            {
               // scale-orientation rotation
               prirafen3d.rotationMatrix(sx2, sy2, sz2, sa2, scratchMatrix);
               // Clearing the translation leaves scratchMatrix a pure rotation before it is
               // concatenated.
               scratchMatrix[9] = 0;
               scratchMatrix[10] = 0;
               scratchMatrix[11] = 0;
               // construct translation + rotation + scale-orientation
               prirafen3d.concatenateMatrix(scratchMatrix, localMatrix, localMatrix);
            }

            // scale (scaling factors)
            localMatrix[0] *= sx;   localMatrix[1] *= sx;   localMatrix[2] *= sx;
            // Each row of the 3x3 part is scaled by its factor: indices 0..2 by sx, 3..5 by sy and
            // 6..8 by sz.
            localMatrix[3] *= sy;   localMatrix[4] *= sy;   localMatrix[5] *= sy;
            localMatrix[6] *= sz;   localMatrix[7] *= sz;   localMatrix[8] *= sz;

            // The inverse of a rotation is its transpose, so scratchMatrix is transposed in place
            // and concatenated again.
            if (sx2!=0 || sy2!=0 || sz2!=1 || sa2!=0)
            {
               // scale-orientation matrix inverse
               prirafen3d.transposeMatrix(scratchMatrix, scratchMatrix);
               // construct translation + scale-orientation + scale +
               // scale-orientation rotation
               prirafen3d.concatenateMatrix(scratchMatrix, localMatrix, localMatrix);
            }


            // center (may move the translation therefore need to update
            // fields 9..11)
            localMatrix[9] -= ax*localMatrix[0] + ay*localMatrix[3] + az*localMatrix[6];
            // Subtracts the 3x3 part applied to center from the translation. Example: center
            // (1,0,0), scale 2, no translation or rotation: the slot holds 1 and becomes 1-2 = -1,
            // so the center point maps to 2·1-1 = 1 and stays fixed.
            localMatrix[10] -= ax*localMatrix[1] + ay*localMatrix[4] + az*localMatrix[7];
            localMatrix[11] -= ax*localMatrix[2] + ay*localMatrix[5] + az*localMatrix[8];
            break;

         // These types get an identity local matrix; LOD, Switch and Inline leave localMatrix
         // untouched.
         case ax_Group:
         case ax_Anchor:
         case ax_Billboard:
            prirafen3d.unitMatrix(localMatrix);
            break;
      }
   }

   protected void setUrl(String baseURL)
   {
      // Stored for every node type; handleEvents uses it to resolve relative Anchor links.
      baseUrl = baseURL;
      // An Inline loads only its first URL, appended directly to baseURL.
      if (nodeType == ax_Inline && url.stringArray.length > 0)
      {
         NodeLoader loader = new NodeLoader(applet, false);
         SceneRoot inlineScene = loader.loadScene(baseURL + url.stringArray[0]);

         // On success the loaded scene is finished, given its first event pass, and its top-level
         // children are handed to children.setValueNodeArray. On failure the children stay as they
         // were.
         if (inlineScene != null)
         {
            loader.finishLoading();
            inlineScene.handleEvents(true);
            children.setValueNodeArray(0, -1, inlineScene.children.nodeArray);
         }
         // Runs whether or not loading succeeded.
         System.gc();
      }
   }
}
