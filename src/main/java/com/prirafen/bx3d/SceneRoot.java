/*
 * Implements the grouping nodes (Group, Anchor, Billboard, Transform, LOD, Switch, Inline) in one
 * class, and the node type passed to the constructor decides which field slots exist. During
 * rendering, renderNode builds this node's model matrix, and a second matrix without Transform
 * scale that serves as the normal matrix, from the parent's pair. For LOD and Switch it picks the
 * active child by swapping children.nodeArray, then gathers the directional lights among its
 * direct children and queues shapes or recurses into child groups. handleEvents walks the same
 * children; for an Anchor it turns a release over one of its shapes into a node bind, a script
 * call, a scene load or a browser page. setUrl stores the base URL and, for an Inline, loads the
 * referenced scene and adopts its children.
 */
package com.prirafen.bx3d;

import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Node;

// Raw node classes for grouping in the VRML hierarchy
class SceneRoot extends SceneNode
{
	// field slots
	protected FieldSlot children;
	protected FieldSlot bboxCenter;
	protected FieldSlot bboxSize;
	// Anchor specific field slots (url is shared with Inline)
	protected FieldSlot description;
	protected FieldSlot parameters;
	protected FieldSlot url;
	// Billboard specific field slots
	protected FieldSlot axis;
	// Transform specific field slots (center is shared with LOD)
	protected FieldSlot center;
	protected FieldSlot rotation;
	protected FieldSlot scale;
	protected FieldSlot scaleOrientation;
	protected FieldSlot translation;
	// LOD specific field slots
	protected FieldSlot levels;
	protected FieldSlot ranges;
	// Switch specific field slots
	protected FieldSlot choices;
	protected FieldSlot whichChoice;

	/**
	 * One-element array reused on every frame; renderNode stores the chosen level or choice in it
	 * and points children.nodeArray at it, so the traversal sees only that child.
	 */
	private SceneNode[] selectedChild; // used for LOD and Switch
	/**
	 * Holds the array that children had at construction; renderNode puts it back into children
	 * when whichChoice is out of range.
	 */
	private Node[] allChildren; // used for Switch

	// constructors
	protected SceneRoot(String name, int type, prirafen3d applet)
	{
		super(name, type, applet);

		float vector[] =
		{
			0, 0, 0
		};
		// Default bounding box size passed to cullBox when none is given.
		float size[] =
		{
			-1, -1, -1
		};
		float billboardAxis[] =
		{
			0, 1, 0
		};
		float centerZero[] =
		{
			0, 0, 0
		};
		float rotationAxis[] =
		{
			0, 0, 1, 0
		};
		float unity[] =
		{
			1, 1, 1
		};
		// (0,0,1,0) is the value updateMatrix tests for to skip both scale-orientation passes.
		float scaleAxis[] =
		{
			0, 0, 1, 0
		};
		float zero[] =
		{
			0, 0, 0
		};

		children = new FieldSlot(this, bx_children);
		bboxCenter = new FieldSlot(this, bx_bboxCenter);
		bboxSize = new FieldSlot(this, bx_bboxSize);

		children.nodeArray = new SceneNode[0];
		bboxCenter.floatArray = vector;
		bboxSize.floatArray = size;

		switch (type)
		{
			case ax_Transform:
				center = new FieldSlot(this, bx_center);
				rotation = new FieldSlot(this, bx_rotation);
				scale = new FieldSlot(this, bx_scale);
				scaleOrientation = new FieldSlot(this, bx_scaleOrientation);
				translation = new FieldSlot(this, bx_translation);

				center.floatArray = centerZero;
				rotation.floatArray = rotationAxis;
				scale.floatArray = unity;
				scaleOrientation.floatArray = scaleAxis;
				translation.floatArray = zero;

				break;

			case ax_Anchor:
				description = new FieldSlot(this, bx_description);
				parameters = new FieldSlot(this, bx_parameter);
				url = new FieldSlot(this, bx_url);

				parameters.stringArray = new String[0];
				description.stringValue = "";
				url.stringArray = new String[0];

				break;

			case ax_LOD:
				levels = new FieldSlot(this, bx_level);
				center = new FieldSlot(this, bx_center);
				ranges = new FieldSlot(this, bx_range);

				// LOD center gets the same array object as bboxCenter, so both slots read the same
				// three floats.
				center.floatArray = vector;
				ranges.floatArray = new float[0];
				selectedChild = new SceneNode[1];

				break;

			case ax_Billboard:
				axis = new FieldSlot(this, bx_axisOfRotation);

				axis.floatArray = billboardAxis;

				break;

			case ax_Switch:
				choices = new FieldSlot(this, bx_choice);
				choices.nodeArray = new SceneNode[0];
				whichChoice = new FieldSlot(this, bx_whichChoice);
				// -1 is out of range for any choices array, so a new Switch renders allChildren.
				whichChoice.intValue = -1;

				selectedChild = new SceneNode[1];
				allChildren = children.nodeArray;

				break;

			case ax_Inline:
				url = new FieldSlot(this, bx_url);
				url.stringArray = new String[0];

				break;
		}
	}

	protected float localMatrix[] = new float[12];
	protected float combinedMatrix[] = new float[12];
	protected float inverseMatrix[] = new float[12];

	/**
	 * Only Group, Anchor, Billboard and Transform are handled; other types leave localMatrix as it
	 * was. Entries 9 to 11 hold the translation and 0 to 8 the 3x3 part.
	 */
	protected void updateMatrix()
	{
		switch (nodeType)
		{
			case ax_Group:
			case ax_Anchor:
			case ax_Billboard:
				{
					prirafen3d.unitMatrix(localMatrix);

					break;
				}

			case ax_Transform:
				{
					// get translation and center components
					float t1 = translation.floatArray[0];
					float t2 = translation.floatArray[1];
					float t3 = translation.floatArray[2];
					float c1 = center.floatArray[0];
					float c2 = center.floatArray[1];
					float c3 = center.floatArray[2];
					float rot1 = rotation.floatArray[0];
					float rot2 = rotation.floatArray[1];
					float rot3 = rotation.floatArray[2];
					float rot4 = rotation.floatArray[3];
					float scale1 = scale.floatArray[0];
					float scale2 = scale.floatArray[1];
					float scale3 = scale.floatArray[2];
					float scaleOrientation1 = scaleOrientation.floatArray[0];
					float scaleOrientation2 = scaleOrientation.floatArray[1];
					float scaleOrientation3 = scaleOrientation.floatArray[2];
					float scaleOrientation4 = scaleOrientation.floatArray[3];

					float[] m = localMatrix;
					prirafen3d.unitMatrix(m);
					float[] m2 = applet.scratchMatrix;

					// compute transformation matrix
					m[9] = t1 + c1;
					m[10] = t2 + c2;
					m[11] = t3 + c3;

					prirafen3d.rotationMatrix(rot1, rot2, rot3, rot4, m);

					// store forward transformation
					System.arraycopy(m, 0, inverseMatrix, 0, 12);

					// scale
					if ((scaleOrientation1 != 0) || (scaleOrientation2 != 0) || (scaleOrientation3 != 1) || (scaleOrientation4 != 0))
					{
						prirafen3d.rotationMatrix(scaleOrientation1, scaleOrientation2, scaleOrientation3, scaleOrientation4, m2);
						// Only the rotation of m2 is wanted, so its translation is cleared before
						// it is combined with m.
						m2[9] = 0;
						m2[10] = 0;
						m2[11] = 0;
						prirafen3d.concatenateMatrix(m2, m, m);
					}

					// This runs after the copy into inverseMatrix, so that matrix carries rotation
					// and translation but no scale. Each triple m[0..2], m[3..5], m[6..8] is
					// scaled by one axis factor.
					m[0] *= scale1;
					m[1] *= scale1;
					m[2] *= scale1;

					m[3] *= scale2;
					m[4] *= scale2;
					m[5] *= scale2;

					m[6] *= scale3;
					m[7] *= scale3;
					m[8] *= scale3;

					if ((scaleOrientation1 != 0) || (scaleOrientation2 != 0) || (scaleOrientation3 != 1) || (scaleOrientation4 != 0))
					{
						// A rotation's transpose is its inverse, so this undoes the scale
						// orientation applied before scaling. m2 is the applet's shared scratch
						// matrix.
						prirafen3d.transposeMatrix(m2, m2);
						prirafen3d.concatenateMatrix(m2, m, m);
					}

					// Moves the center back through the scaled and rotated 3x3, so the center
					// stays fixed. Example: scale 2, center (1,0,0), no rotation or translation
					// gives m[9] = 1 - 2 = -1, and x = 1 maps to 2 - 1 = 1.
					m[9] -= (c1 * m[0] + c2 * m[3] + c3 * m[6]);
					m[10] -= (c1 * m[1] + c2 * m[4] + c3 * m[7]);
					m[11] -= (c1 * m[2] + c2 * m[5] + c3 * m[8]);

					break;
				}
		}
	}

	// compute the billboard rotation that turns the children towards the viewer
	private void computeBillboard(float[] matrixP, float[] matrixI)
	{
		float ax = 0.0F;
		float ay = 0.0F;
		float az = -1.0F; // user dir

		float x = axis.floatArray[0];
		float y = axis.floatArray[1];
		float z = axis.floatArray[2];

		float tx = x * matrixI[0] + y * matrixI[3] + z * matrixI[6];
		float ty = x * matrixI[1] + y * matrixI[4] + z * matrixI[7];
		float tz = x * matrixI[2] + y * matrixI[5] + z * matrixI[8];
		float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);

		// degenerate axis: only undo the parent rotation
		if (Math.abs(x) + Math.abs(y) + Math.abs(z) < 0.001f)
		{
			// With an axis of almost zero length, the local matrix becomes the transpose of the
			// parent's rotation, which cancels it, so the children keep a fixed orientation to the
			// viewer.
			prirafen3d.transposeMatrix(matrixI, localMatrix);
			localMatrix[9] = 0.0F;
			localMatrix[10] = 0.0F;
			localMatrix[11] = 0.0F;
		}
		else
		{
			// One factor, 1/|t|, normalizes the transformed axis t and also scales the local axis
			// that the rotation is built around.
			length = 1.0f / length;
			tx *= length;
			ty *= length;
			tz *= length;

			x *= length;
			y *= length;
			z *= length;

			float s = ax * tx + ay * ty + az * tz;

			// project the user direction onto the plane perpendicular to the axis
			float ux = ax - s * tx;
			float uy = ay - s * ty;
			float uz = az - s * tz;

			length = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);

			if (length > 0)
			{
				length = 1.0f / length;
				ux *= length;
				uy *= length;
				uz *= length;
			}

			// parent up vector
			ax = -matrixI[6];
			ay = -matrixI[7];
			az = -matrixI[8];

			length = (float) Math.sqrt(ax * ax + ay * ay + az * az);

			if (length > 0)
			{
				length = 1.0f / length;
				ax *= length;
				ay *= length;
				az *= length;
			}

			// compute rotation
			s = ux * ax + uy * ay + uz * az;
			float n1 = uy * az - uz * ay;
			float n2 = uz * ax - ux * az;
			float n3 = ux * ay - uy * ax;

			// The angle lies between the projected view direction u and the negated third triple
			// of matrixI. The cross product n = u x a only decides the turning direction below.
			float angle = (float) Math.acos(s);

			length = (float) Math.sqrt(n1 * n1 + n2 * n2 + n3 * n3);

			if (length > 0)
			{
				length = 1.0f / length;
				n1 *= length;
				n2 *= length;
				n3 *= length;
			}

			// The sign of n along the axis picks -angle or +angle. If n has zero length, +angle is
			// used.
			if ((length > 0) && ((tx * n1 + ty * n2 + tz * n3) > 0))
			{
				prirafen3d.rotationMatrix(x, y, z, -angle, localMatrix);
			}
			else
			{
				prirafen3d.rotationMatrix(x, y, z, angle, localMatrix);

			}
		}

		// store forward transformation
		System.arraycopy(localMatrix, 0, inverseMatrix, 0, 12);
	}

	// Anchor and Inline state
	private String baseUrl;
	private boolean touched;
	private Object clickedGeometry;

	/**
	 * Every node type stores the base URL, but only an Inline with at least one url loads
	 * anything, and only from url[0].
	 */
	protected void setUrl(String url)
	{
		baseUrl = url;

		if ((nodeType == ax_Inline) && (this.url.stringArray.length > 0))
		{
			NodeLoader loader = new NodeLoader(applet, false);

			SceneRoot node = loader
					.loadScene(baseUrl + this.url.stringArray[0]);

			if (node != null)
			{
				// The loaded tree is finished and given its init event pass before its root's
				// children become this node's children.
				loader.finishLoading();

				// call handleEvents on tree
				node.handleEvents(true);

				// set children field
				children.setValueNodeArray(0, -1, node.children.nodeArray);
			}

			// Runs whether or not the load returned a scene.
			System.gc();
		}
	}

	/**
	 * Anchor clicks are checked only when init is false. The recursion below covers every current
	 * child in both passes.
	 */
	protected void handleEvents(boolean init)
	{
		if (!init)
		{
			switch (nodeType)
			{
				case ax_Anchor:
					touched = false;

					findHoveredShape(children.nodeArray);

					// A click is a release in the same frame as one of this Anchor's shapes being
					// hovered.
					if (touched && applet.inputReleasedThisFrame)
					{
						applet.fireEvent(EventObserver.ANCHOR_CLICKED, clickedGeometry, null);

						if (url.stringArray.length > 0)
						{
							String u;

							if ((u = url.stringArray[0]) != null)
							{
								// A url starting with "#" names a node to bind; any exception from
								// the lookup or bind is ignored.
								if (u.startsWith("#"))
								{
									u = u.substring(1);

									try
									{
										applet.bindNode(applet.getNode(u));
									}
									catch (Exception e)
									{
									}
								}
								else
								{
									String target = "_self";

									// Each parameter starting with "target" sets the target from
									// its eighth character on, e.g. "target=_blank" gives
									// "_blank"; the last match wins.
									for (int i = 0; i < parameters.stringArray.length; i++)
									{
										if (parameters.stringArray[i].startsWith("target"))
										{
											target = parameters.stringArray[i].substring(7);
										}
									}

									// The 11-character "javascript:" prefix is removed before the
									// script call.
									if (u.startsWith("javascript:"))
									{
										applet.startScriptCall(u.substring(11), target);
									}
									else
									{
										// if this is a .wrl, then we call loadURL()
										if (u.indexOf(".wrl") != -1)
										{
											// A .wrl url is loaded only for target "_self"; any
											// other target does nothing for .wrl.
											if (target.equals("_self"))
											{
												applet.loadURL((u.indexOf(':') == -1) || (u.indexOf(':') >= u.indexOf('/')) ? baseUrl + u : u);
											}
										}
										else
										{
											// try browser
											if ((u.indexOf(':') == -1) || (u.indexOf(':') >= u.indexOf('/')))
											{
												u = baseUrl + u;
											}

											try
											{
												applet.getAppletContext().showDocument(applet.resolveUrl(u), target);
											}
											catch (Exception e)
											{
											}
										}
									}
								}
							}
						}
					}
			}
		}

		// For LOD and Switch, children.nodeArray holds the selection from the last renderNode, so
		// only that child gets events.
		int count = children.nodeArray.length;

		for (int i = 0; i < count; i++)
		{
			SceneNode node = (SceneNode) children.nodeArray[i];

			if (node != null)
			{
				node.handleEvents(init);
			}
		}

	}

	/**
	 * Searches nested groups depth-first for a Shape whose geometry is the applet's hovered node,
	 * and sets the cursor and status text on a hit. If several match, the last one found becomes
	 * clickedGeometry.
	 */
	private void findHoveredShape(Node[] subNodes)
	{
		SceneNode node;
		int count = subNodes.length;

		for (int k = 0; k < count; k++)
		{
			node = (SceneNode) subNodes[k];

			if (node != null)
			{
				if (node instanceof SceneRoot)
				{
					findHoveredShape(((SceneRoot) node).children.nodeArray);
				}
				else if (node.nodeType == ax_Shape)
				{
					ShapeNode geometry = (ShapeNode) (((BindableNode) node).geometryField.nodeValue);

					if (geometry == applet.hoveredNode)
					{
						applet.requestedCursor = 2;
						applet.statusMessage = NodeLoader.anchorStatusText;

						touched = true;
						clickedGeometry = geometry;
					}
				}
			}
		}
	}

	/**
	 * Mark dirty flag in scene and propagate the field change
	 */
	protected void handleEvent(FieldSlot slot)
	{
		applet.needsRender = true;

		slot.propagate();
	}

	// update matrices, handle LOD, Billboard and Switch, then render the children
	protected void renderNode(float[] parentMatrixP, float[] parentMatrixI)
	{
		// Matrices are computed first because the LOD and light steps read them.
		// applet.modelMatrix still holds the parent's matrix when the LOD case runs.
		switch (nodeType)
		{
			case ax_Group:
			case ax_Anchor:
			case ax_Inline:
				{
					System.arraycopy(parentMatrixP, 0, combinedMatrix, 0, 12);
					System.arraycopy(parentMatrixI, 0, inverseMatrix, 0, 12);

					break;
				}

			case ax_Transform:
				{
					updateMatrix();

					// update matrix
					prirafen3d.concatenateMatrix(localMatrix, parentMatrixP, combinedMatrix);
					// The normal chain combines this node's rotation-only matrix with the
					// parent's, mirroring the model chain above.
					prirafen3d.concatenateMatrix(inverseMatrix, parentMatrixI, inverseMatrix);

					break;
				}

			case ax_Billboard:
				{
					// update matrix
					computeBillboard(parentMatrixP, parentMatrixI);
					prirafen3d.concatenateMatrix(localMatrix, parentMatrixP, combinedMatrix);
					prirafen3d.concatenateMatrix(inverseMatrix, parentMatrixI, inverseMatrix);

					break;
				}

			case ax_Switch:
				{
					System.arraycopy(parentMatrixP, 0, combinedMatrix, 0, 12);
					System.arraycopy(parentMatrixI, 0, inverseMatrix, 0, 12);

					// Any value outside 0 to choices.length - 1, such as the default -1, shows
					// allChildren instead of a single choice.
					int choice = whichChoice.intValue;

					if ((choice >= 0) && (choice < choices.nodeArray.length))
					{
						selectedChild[0] = (SceneNode) choices.nodeArray[choice];
						children.nodeArray = selectedChild;
					}
					else
					{
						children.nodeArray = allChildren;
					}
					break;
				}

			case ax_LOD:
				{
					System.arraycopy(parentMatrixP, 0, combinedMatrix, 0, 12);
					System.arraycopy(parentMatrixI, 0, inverseMatrix, 0, 12);

					// compute viewer distance
					float dx = applet.modelMatrix[9] + center.floatArray[0];
					float dy = applet.modelMatrix[10] + center.floatArray[1];
					float dz = applet.modelMatrix[11] + center.floatArray[2];
					float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

					// check ranges
					int i;
					// The first range greater than the distance picks its level. Example: ranges
					// {10, 50} and distance 30 pick levels[1].
					float range = 0;
					int m = ranges.floatArray.length;

					for (i = 0; i < m; i++)
					{
						range = ranges.floatArray[i];

						if ((length >= 0) && (length < range))
						{
							selectedChild[0] = (SceneNode) levels.nodeArray[i];

							break;
						}
					}

					// Past the last range the level index is clamped to the last level, e.g.
					// distance 70 with three levels picks levels[2]. Empty ranges pick levels[0].
					if ((i == m) && (length >= range))
					{
						selectedChild[0] = (SceneNode) levels.nodeArray[Math.min(m, levels.nodeArray.length - 1)];
					}

					children.nodeArray = selectedChild;

					break;
				}

		}

		// The applet keeps a reference to this node's array, not a copy.
		applet.modelMatrix = combinedMatrix;

		// test visibility
		if (applet.cullBox(bboxCenter.floatArray, bboxSize.floatArray))
		{
			int childCount = children.nodeArray.length;

			// update local light list
			for (int i = 0; i < childCount; i++)
			{
				SceneNode child = (SceneNode) children.nodeArray[i];

				// At most 10 lights in total are recorded, counting the headlight and lights from
				// enclosing groups. Lights that are off or beyond the limit are skipped.
				if ((child != null) && (child.nodeType == ax_DirectionalLight) && (applet.lightTotal < 10))
				{
					BindableNode node = (BindableNode) child;

					if (node.onField.boolValue)
					{
						float srcX = node.directionField.floatArray[0];
						float srcY = node.directionField.floatArray[1];
						float srcZ = node.directionField.floatArray[2];
						float lengthS = (float) Math.sqrt(srcX * srcX + srcY * srcY + srcZ * srcZ);

						if (lengthS != 0)
						{
							lengthS = 1.0F / lengthS;
							srcX *= lengthS;
							srcY *= lengthS;
							srcZ *= lengthS;
						}

						// The unit direction is turned by this node's normal matrix, so lights
						// follow the group's rotation but not its scale.
						float dirX = srcX * inverseMatrix[0] + srcY * inverseMatrix[3] + srcZ * inverseMatrix[6];
						float dirY = srcX * inverseMatrix[1] + srcY * inverseMatrix[4] + srcZ * inverseMatrix[7];
						float dirZ = srcX * inverseMatrix[2] + srcY * inverseMatrix[5] + srcZ * inverseMatrix[8];

						// Each light takes four floats; with lightTotal 2 the slot starts at 8.
						int k = (applet.lightTotal++) << 2;
						float[] zz = applet.lightData;
						zz[k] = dirX;
						zz[k + 1] = dirY;
						zz[k + 2] = dirZ;
						zz[k + 3] = node.intensityField.floatValue;
					}
				}
			}

			// Lights listed anywhere among the children apply to all of them, since they are
			// gathered before any child is visited.
			int m = applet.lightTotal;

			for (int i = 0; i < childCount; i++)
			{
				// reset global data
				applet.modelMatrix = combinedMatrix;
				applet.normalMatrix = inverseMatrix;
				// The globals are reset before every child, so lights and matrices set inside one
				// child do not reach its siblings.
				applet.lightTotal = m;

				SceneNode child = (SceneNode) children.nodeArray[i];

				if (child != null)
				{
					if (child.nodeType == ax_Shape)
					{
						// Shapes are queued for the later renderNodes passes rather than drawn
						// during this traversal.
						applet.addRenderNode((BindableNode) child);
					}
					else
					{
						child.renderNode(combinedMatrix, inverseMatrix);
					}
				}
			}
		}
	}
}
