package com.prirafen.bx3d;

import com.prirafen.x3d.Node;

import java.applet.AudioClip;

/**
 * Scene node whose fields depend on nodeType; the constructor creates only the Field2 members for
 * that type, so every other field stays null and must not be read by code paths for other types.
 */
class AnimationNode extends SceneNode
{
	protected Field2 frontField;
	protected Field2 backField;
	protected Field2 topField;
	protected Field2 bottomField;
	protected Field2 heightField;
	protected Field2 positionField;
	protected Field2 offsetField;
	protected Field2 targetField;
	protected Field2 rangeField;
	protected Field2 timeField;
	protected Field2 leftField;
	protected Field2 rightField;
	protected Field2 urlField;
	protected Field2 colorField;
	protected Field2 geometryField;
	protected Field2 scaleField;
	protected Field2 rotationField;
	protected Field2 translationField;
	protected Field2 diffuseField;
	protected Field2 specularField;
	protected Field2 transparencyField;
	protected Field2 ambientField;
	protected Field2 emissiveField;
	protected Field2 shininessField;
	protected Field2 modeField;
	protected Field2 alphaField;
	protected Field2 sizeField;
	protected Field2 boundsField;
	protected Field2 activeField;
	protected Field2 directionField;
	protected Field2 orientationField;
	protected Field2 endField;
	protected Field2 stopField;
	protected Field2 hitField;
	protected Field2 pickField;
	protected Field2 durationField;
	protected Field2 startField;
	protected Field2 fractionField;
	protected Field2 cycleField;
	protected Field2 enabledField;
	protected Field2 soundField;
	protected Field2 loopField;
	protected Field2 angleField;
	protected Field2 reverseField;
	protected Field2 flipField;
	protected Field2 ratioField;
	protected Field2 sensorField;
	protected Field2 indexField;
	protected Field2 valueField;
	protected Field2 viewField;

	private boolean hasTimer = false;
	private double loopCount;
	private double startTime;
	private AudioClip audioClip;
	protected int[] textureData;
	private boolean touchActive;
	private boolean pendingState;
	protected String baseUrl = "";
	
	protected AnimationNode (String name, int type, prirafen3d scene)
	{	super (name, type, scene);

		float[] defaultScale = new float[]{0, 0, -1};
		float[] defaultCenter = new float[]{0, 0, 0};
		float[] defaultSize = new float[]{0, 0, 0};
		float[] defaultColor = new float[]{0.8f, 0.8f, 0.8f};
		float[] defaultSpecular = new float[]{0.25f, 1.6f, 0.75f};
		String[] defaultModes = new String[]{"WALK", "ANY"};
		float[] unitZ = new float[]{0, 0, 1, 0};
		float[] defaultRatio = new float[]{0, 0, 10};

		// Types not listed here get no fields and no timer; updateState then returns at once
		// because hasTimer stays false.
		switch (type)
		{
			case 5:
				leftField = new Field2 (this, 13);
				rightField = new Field2 (this, 14);
				break;

			case 6:
			{
				frontField = new Field2 (this, 2);
				positionField = new Field2 (this, 15);
				offsetField = new Field2 (this, 16);
				targetField = new Field2 (this, 17);
				backField = new Field2 (this, 4);

				// Type 6 starts non-looping with no start or stop time; setUrl reads
				// backField.stringArray[0], so an empty array there means no clip is loaded.
				positionField.boolValue = false;
				offsetField.doubleValue = 0;
				targetField.doubleValue = 0;
				backField.stringArray = new String[0];
				hasTimer = true;
			}
			break;

			case 7:
				timeField = new Field2 (this, 82);
				urlField = new Field2 (this, 18);
				colorField = new Field2 (this, 19);
				heightField = new Field2 (this, 20);

				colorField.floatArray = defaultCenter;
				urlField.stringArray = new String[0];
				break;

			case 8:
				geometryField = new Field2 (this, 21);
				geometryField.floatArray = new float[0];
				break;

			case 9:
				scaleField = new Field2 (this, 22);
				rotationField = new Field2 (this, 23);
				translationField = new Field2 (this, 24);

				scaleField.floatArray = defaultScale;
				rotationField.floatValue = 1;
				translationField.boolValue = true;
				break;

			case 10:
				backField = new Field2 (this, 4);
				backField.stringArray = new String[0];
				break;

			case 13:
				diffuseField = new Field2 (this, 27);
				specularField = new Field2 (this, 83);
				transparencyField = new Field2 (this, 80);

				diffuseField.floatArray = defaultColor;
				specularField.floatArray = defaultCenter;
				transparencyField.floatValue = 0;
				break;

			case 14:
				timeField = new Field2 (this, 82);
				ambientField = new Field2 (this, 28);
				emissiveField = new Field2 (this, 29);
				shininessField = new Field2 (this, 30);
				modeField = new Field2 (this, 31);
				alphaField = new Field2 (this, 32);
				heightField = new Field2 (this, 20);

				ambientField.floatArray = defaultSpecular;
				emissiveField.boolValue = true;
				modeField.stringArray = defaultModes;
				shininessField.floatValue = 1;
				alphaField.floatValue = 0;
				break;

			case 15:
				boundsField = new Field2 (this, 8);
				sizeField = new Field2 (this, 33);
				activeField = new Field2 (this, 34);
				rangeField = new Field2 (this, 35);
				directionField = new Field2 (this, 36);
				orientationField = new Field2 (this, 37);
				endField = new Field2 (this, 38);
				stopField = new Field2 (this, 39);

				boundsField.floatArray = defaultCenter;
				sizeField.floatArray = defaultSize;
				activeField.boolValue = true;
				directionField.floatArray = new float[3];
				orientationField.floatArray = new float[4];
				hasTimer = true;
				break;

			case 16:
				hitField = new Field2 (this, 40);
				pickField = new Field2 (this, 41);
				break;

			case 18:
				durationField = new Field2 (this, 44);
				activeField = new Field2 (this, 34);
				positionField = new Field2 (this, 15);
				offsetField = new Field2 (this, 16);
				targetField = new Field2 (this, 17);
				startField = new Field2 (this, 45);
				fractionField = new Field2 (this, 46);
				rangeField = new Field2 (this, 35);
				cycleField = new Field2 (this, 47);

				durationField.doubleValue = 1;
				activeField.boolValue = true;
				positionField.boolValue = false;
				offsetField.doubleValue = 0;
				targetField.doubleValue = 0;
				hasTimer = true;
				break;

			case 19:
				activeField = new Field2 (this, 34);
				enabledField = new Field2 (this, 48);
				rangeField = new Field2 (this, 35);
				soundField = new Field2 (this, 49);
				loopField = new Field2 (this, 50);

				activeField.boolValue = true;
				enabledField.floatArray = defaultCenter;
				hasTimer = true;
				break;

			case 20:
				timeField = new Field2 (this, 82);
				angleField = new Field2 (this, 51);
				reverseField = new Field2 (this, 52);
				flipField = new Field2 (this, 53);
				ratioField = new Field2 (this, 54);
				frontField = new Field2 (this, 2);
				sensorField = new Field2 (this, 55);
				heightField = new Field2 (this, 20);

				// 0.785398 is pi/4, a quarter of a half turn in radians.
				angleField.floatValue = 0.785398f;
				reverseField.boolValue = true;
				flipField.floatArray = unitZ;
				ratioField.floatArray = defaultRatio;
				break;

			case 21:
				boundsField = new Field2 (this, 8);
				sizeField = new Field2 (this, 33);
				activeField = new Field2 (this, 34);
				rangeField = new Field2 (this, 35);
				endField = new Field2 (this, 38);
				stopField = new Field2 (this, 39);

				boundsField.floatArray = defaultCenter;
				sizeField.floatArray = defaultSize;
				activeField.boolValue = true;
				hasTimer = true;
				break;

			case 22:
				indexField = new Field2 (this, 56);
				valueField = new Field2 (this, 57);
				break;

			case 23:
				geometryField = new Field2 (this, 58);
				geometryField.floatArray = new float[0];
				break;

			case 24:
				viewField = new Field2 (this, 81);
				break;
		}
	}

	/**
	 * Called with reset true to re-anchor looping timers to sceneTime, otherwise once per frame to
	 * advance timers and sensors; nodes without a timer ignore both.
	 */
	protected void handleEvents (boolean reset)
	{	if (!hasTimer)
			return;

		if (reset)
		{	switch (nodeType)
			{
				case 18:
					if (positionField.boolValue)
						offsetField.setValueDouble (applet.sceneTime);
					break;
			}
		}
		else
		{	// per-frame sensor update
			// Type 6 has hasTimer set but no activeField, so it must leave before activeField is
			// read.
			if (nodeType == 6)
				return;

			if (!activeField.boolValue)
				return;

			switch (nodeType)
			{
				case 18:
				{
					if (rangeField.boolValue)
					{	// run timer
						// Seconds since the last start; negative means the start lies in the
						// future, so nothing is emitted yet.
						double cycle = applet.frameTime - startTime;
						if (cycle < 0)
							return;

						cycleField.doubleValue = applet.frameTime;
						cycleField.propagate ();

						// Non-looping run past its first duration: emit fraction 1 once and stop.
						// Example: duration 2, cycle 4.5, loopCount 0 gives floor 2 > 0, so it
						// ends.
						if (cycle > durationField.doubleValue && !positionField.boolValue &&
						    Math.floor (cycle / durationField.doubleValue) > loopCount)
						{	// cycle finished, set final fraction
							fractionField.floatValue = 1;
							fractionField.propagate ();

							// stop animation
							rangeField.boolValue = false;
							rangeField.propagate ();
							return;
						}

						// A stop time only counts when it falls after the start and has already
						// been reached.
						if (targetField.doubleValue > startTime && targetField.doubleValue <= applet.frameTime)
						{	// stop animation
							rangeField.boolValue = false;
							rangeField.propagate ();
						}
						else if (positionField.boolValue)
						{	// looping
							// Each whole duration elapsed counts one loop; a new loop re-emits the
							// start time. Example: duration 2, cycle 5.2 gives loop 2 and fraction
							// 0.6.
							double loop = Math.floor (cycle / durationField.doubleValue);
							if (loop > loopCount)
							{	startField.doubleValue = applet.frameTime;
								startField.propagate ();
							}

							loopCount = loop;
							// A zero duration would make these divisions produce NaN or infinity.
							cycle %= durationField.doubleValue;
							fractionField.floatValue = (float)(cycle / durationField.doubleValue);
							fractionField.propagate ();
						}
						else if (Math.floor (cycle / durationField.doubleValue) == loopCount)
						{	// not looping, still within the first cycle
							cycle %= durationField.doubleValue;
							fractionField.floatValue = (float)(cycle / durationField.doubleValue);
							fractionField.propagate ();
						}
					}
				}
				break;

				// Proximity check: project both box corners and treat the viewer as inside when
				// each projected axis changes sign between them.
				case 15:
				{	applet.modelMatrix = ((Renderer)parentNode).transformMatrix;

					// skip while the view matrix is all zero
					if ( applet.modelMatrix[0] == 0 && applet.modelMatrix[1] == 0 && applet.modelMatrix[2] == 0 &&
						applet.modelMatrix[3] == 0 && applet.modelMatrix[4] == 0 && applet.modelMatrix[5] == 0 &&
						applet.modelMatrix[6] == 0 && applet.modelMatrix[7] == 0 && applet.modelMatrix[8] == 0)
						break;

					// Shared renderer scratch arrays; their contents are overwritten by every
					// projectPoint call.
					float[] p1 = applet.tmpPos;
					float[] p2 = applet.tmpDir;
					float dx1;
					float dy1;
					float dz1;
					float dx2;
					float dy2;
					float dz2;

					float cx = boundsField.floatArray[0];
					float cy = boundsField.floatArray[1];
					float cz = boundsField.floatArray[2];


					dx2 = sizeField.floatArray[0] / 2;
					dy2 = sizeField.floatArray[1] /2;
					dz2 = sizeField.floatArray[2] / 2;

					applet.projectPoint (cx - dx2, cy - dy2, cz - dz2, p1, false);
					applet.projectPoint (cx + dx2, cy + dy2, cz + dz2, p2, false);

					dx1 = p1[0];
					dy1 = p1[1];
					dz1 = p1[2];

					dx2 = p2[0];
					dy2 = p2[1];
					dz2 = p2[2];

					// The sign test covers both orders of the corners, since projection can swap
					// min and max per axis.
					if (((dx1 <= 0 && dx2 >= 0) || (dx2 <= 0 && dx1 >= 0)) && ((dy1 <= 0 && dy2 >= 0) || (dy2 <= 0 && dy1 >= 0)) && (((dz1 <= 0 && dz2 >= 0) || (dz2 <= 0 && dz1 >= 0))))
					{	if (!rangeField.boolValue)
						{	rangeField.boolValue = true;
							rangeField.propagate ();
							endField.doubleValue = applet.frameTime;
							endField.propagate ();
						}

						applet.projectPoint (cx, cy, cz, p1, false);
						dx1 = applet.boundViewpoint.scaleOrientField.floatArray[0] - cx;
						dy1 = applet.boundViewpoint.scaleOrientField.floatArray[1] - cy;
						dz1 = applet.boundViewpoint.scaleOrientField.floatArray[2] - cz;

						dx2 = directionField.floatArray[0];
						dy2 = directionField.floatArray[1];
						dz2 = directionField.floatArray[2];
						// Position and orientation are emitted only when they change, to avoid an
						// event every frame.
						if (dx2 != dx1 || dy2 != dy1 || dz2 != dz1)
						{	directionField.floatArray[0] = dx1;
							directionField.floatArray[1] = dy1;
							directionField.floatArray[2] = dz1;
							directionField.propagate ();
						}

						dx2 = orientationField.floatArray[0];
						dy2 = orientationField.floatArray[1];
						dz2 = orientationField.floatArray[2];
						float dd2 = orientationField.floatArray[3];

						dx1 = applet.boundViewpoint.orientationField2.floatArray[0];
						dy1 = applet.boundViewpoint.orientationField2.floatArray[1];
						dz1 = applet.boundViewpoint.orientationField2.floatArray[2];
						float dd1 = applet.boundViewpoint.orientationField2.floatArray[3];

						if (dx2 == dx1 && dy2 == dy1 && dz2 == dz1 && dd2 == dd1)
							break;

						orientationField.floatArray[0] = dx1;
						orientationField.floatArray[1] = dy1;
						orientationField.floatArray[2] = dz1;
						orientationField.floatArray[3] = dd1;
						orientationField.propagate ();
					}
					else
					{	if (rangeField.boolValue)
						{	rangeField.boolValue = false;
							rangeField.propagate ();
							stopField.doubleValue = applet.frameTime;
							stopField.propagate ();
						}
					}
				}
				break;

				case 21:
				{	applet.modelMatrix = ((Renderer)parentNode).transformMatrix;

					// Same enter and exit pattern as type 15, but the test uses the renderer's box
					// intersection instead of projected corners.
					if (!rangeField.boolValue)
					{	if (applet.cullBox (boundsField.floatArray, sizeField.floatArray))
						{	rangeField.boolValue = true;
							rangeField.propagate ();
							endField.doubleValue = applet.frameTime;
							endField.propagate ();
						}
					}
					else
					{	if (!applet.cullBox (boundsField.floatArray, sizeField.floatArray))
						{	rangeField.boolValue = false;
							rangeField.propagate ();
							stopField.doubleValue = applet.frameTime;
							stopField.propagate ();
						}
					}
				}
				break;

				case 19:
				{	touchActive = false;
					scanChildren (((Renderer)parentNode).children.nodeArray);

					// XOR emits only when the touch state changes.
					if (touchActive ^ soundField.boolValue)
					{	soundField.boolValue = touchActive;
						soundField.propagate ();
					}

					if (touchActive && applet.inputFlag)
					{	loopField.doubleValue = applet.frameTime;
						loopField.propagate ();
					}

					// Range turns on only if the pending event rises while touched, and turns off
					// whenever it falls.
					if (pendingState ^ applet.inputDown)
					{	pendingState = applet.inputDown;
						if (pendingState)
						{	if (touchActive)
							{	rangeField.boolValue = true;
								rangeField.propagate ();
							}
						}
						else
						{	if (rangeField.boolValue)
							{	rangeField.boolValue = false;
								rangeField.propagate ();
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles a field change. Ids that break out of the switch mark the scene dirty and re-emit;
	 * ids that return handle emitting themselves or stay silent.
	 */
	protected void handleEvent (Field2 field)
	{	switch (field.fieldIndex)
		{
			case 4:
			case 18:
				new UrlLoader (this, baseUrl);
				break;

			case 13:
			case 14:
			case 19:
			case 22:
			case 23:
			case 24:
			case 25:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 40:
			case 41:
			case 42:
			case 43:
			case 51:
			case 52:
			case 53:
			case 54:
			case 80:
			case 81:
			case 83:
				break;

			case 15:
			case 44:
				field.propagate ();
				return;

			case 16:
			{	if (nodeType == 6)
				{	if (audioClip != null)
					{	if (positionField.boolValue)
							audioClip.loop ();
						else
							audioClip.play ();
						applet.audioClips.addElement (audioClip);
						field.propagate ();
					}
					return;
				}

				// A start arriving while the timer already runs is ignored, so an active cycle is
				// not restarted.
				if (rangeField.boolValue)
					return;

				startTime = field.doubleValue;
				fractionField.floatValue = 0;
				loopCount = 0;
				rangeField.boolValue = true;
				offsetField.propagate ();
				rangeField.propagate ();
				startField.doubleValue = field.doubleValue;
				startField.propagate ();
			}
			return;

			case 17:
			{	if (nodeType == 6)
				{	if (audioClip != null)
					{	audioClip.stop ();
						applet.audioClips.removeElement (audioClip);
						field.propagate ();
					}
					return;
				}

				// A stop time counts only when it lies after the offset time and is not in the
				// future.
				if (field.doubleValue > offsetField.doubleValue && field.doubleValue <= applet.frameTime)
				{	rangeField.boolValue = false;
					field.propagate ();
					rangeField.propagate ();
				}
			}
			return;

			// Reaches the scene member cast to GeometryNode, then falls through so type 58 shares
			// the emit and redraw.
			case 21:
				if (parentNode != null)
				{	((GeometryNode)parentNode).computeBounds ();
					((GeometryNode)parentNode).computeNormals ();
				}
				// fall through
			case 58:
				field.propagate ();
				applet.needsRender = true;
				return;

			case 34:
			{	if (nodeType == 18)
				{	if (!activeField.boolValue)
					{	rangeField.boolValue = false;
						rangeField.propagate ();
					}
					else if (positionField.boolValue)
					{	offsetField.setValueDouble (applet.sceneTime);
					}
					field.propagate ();
				}
			}
			return;

			case 82:
				// Binding emits heightField true, except for type 20; unbinding rebinds that
				// type's renderer default node.
				if (timeField.boolValue)
				{	applet.bindNode (this);

					if (nodeType != 20)
					{	heightField.boolValue = true;
						heightField.propagate ();
					}
				}
				else
				{	switch (nodeType)
					{
						case 7:
							applet.bindNode (applet.defaultBackground);
							break;

						case 14:
							applet.bindNode (applet.defaultNavigation);
							break;

						case 20:
							applet.bindNode (applet.defaultViewpoint);
							break;
					}
					heightField.boolValue = false;
					heightField.propagate ();
				}
				applet.needsRender = true;
				return;

			default:
				return;
		}

		applet.needsRender = true;
		field.propagate ();
	}

	/**
	 * Recursive search for type 16 nodes whose pick target equals Renderer.targetNode; every child
	 * must be a SceneNode or the cast fails.
	 */
	private void scanChildren (Node[] children)
	{	if (applet.hoveredNode == null)
			return;

		int count = children.length;
		for (int i = 0; i < count; i++)
		{	SceneNode node = (SceneNode)children[i];
			if (node == null)
				continue;

			if (node instanceof Renderer)
			{	scanChildren (((Renderer)node).children.nodeArray);
			}
			else if (node.nodeType == 16)
			{	if ((GeometryNode)((AnimationNode)node).pickField.nodeValue == applet.hoveredNode)
				{	applet.activeSensor = 2;
					touchActive = true;
				}
			}
		}
	}

	protected void render (boolean island)
	{	int alpha, red, green, blue;

		switch (nodeType)
		{
			case 13:
				// Transparency 0.25 gives alpha (int)(0.75*255) = 191; colour channels are 0..1
				// values scaled to 0..255 and packed as ARGB.
				alpha = (int)((1 - transparencyField.floatValue) * 255);

				applet.colorR = (int)(255 * diffuseField.floatArray[0]);
				applet.colorG = (int)(255 * diffuseField.floatArray[1]);
				applet.colorB = (int)(255 * diffuseField.floatArray[2]);
				applet.packedColor = (alpha << 24) | (applet.colorR << 16) | (applet.colorG << 8) | applet.colorB;

				red = (int)(255 * specularField.floatArray[0]);
				green = (int)(255 * specularField.floatArray[1]);
				blue = (int)(255 * specularField.floatArray[2]);
				applet.packedEmissive = (alpha << 24) | (red << 16) | (green << 8) | blue;

				applet.emissiveR = red;
				applet.emissiveG = green;
				applet.emissiveB = blue;
				// A partly transparent material switches lighting off and stores alpha and its
				// complement in the high byte of a 16-bit value.
				if (alpha != 255)
				{	applet.transparencyValue = ((int)(transparencyField.floatValue * 255)) << 8;
					applet.transparencyMask = alpha << 8;
					applet.drawPass = false;
				}

				if (applet.colorR != 0 || applet.colorG != 0 || applet.colorB != 0)
					applet.hasColors = true;
				break;

			case 5:
				if (leftField.nodeValue != null)
				{	((AnimationNode)leftField.nodeValue).render (true);
				}

				if (rightField.nodeValue != null)
				{	((AnimationNode)rightField.nodeValue).render (true);

					if (!applet.hasColors && leftField.nodeValue != null)
					{	applet.hasColors = true;
					}
				}
				break;

			case 10:
				if (textureData != null)
				{	applet.samples = textureData;
					applet.hasTexCoords = true;
				}
				break;

			case 16:
			{	applet.hasTexCoords = false;
				applet.drawPass = true;
				applet.hasColors = false;

				applet.packedColor = 0xFFFFFFFF;
				applet.colorR = 255;
				applet.colorG = 255;
				applet.colorB = 255;

				applet.packedEmissive = 0xFF808080;
				applet.emissiveR = 128;
				applet.emissiveG = 128;
				applet.emissiveB = 128;

				applet.transparencyMask = 0xFF00;

				if (hitField.nodeValue != null)
				{	((AnimationNode)hitField.nodeValue).render (true);
				}

				if (pickField.nodeValue != null)
				{	((GeometryNode)pickField.nodeValue).render (island);
				}
			}
			break;
		}
	}

	/**
	 * Loads the resource for this node type relative to url; the url is kept in baseUrl for later
	 * reloads.
	 */
	protected void setUrl (String url)
	{	baseUrl = url;
		switch (nodeType)
		{
			case 6:
			{	try
				{	audioClip = applet.getAudioClip (applet.resolveUrl (url + backField.stringArray[0]));
				}
				catch (Exception e)
				{	audioClip = null;
				}

				if (positionField.boolValue)
				{	offsetField.setValueDouble (applet.sceneTime);
				}
			}
			break;

			case 7:
			{	if (urlField.stringArray.length > 0)
				{	textureData = applet.getTextureData (url + urlField.stringArray[0], false);
				}
				applet.bindNode (this);
				// sceneDirty is set under sceneLock here because loading can run outside the
				// render thread.
				synchronized (applet.updateLock)
				{	applet.needsRender = true;
				}
			}
			break;

			case 10:
			{	if (backField.stringArray.length > 0)
				{	textureData = applet.getTextureData (url + backField.stringArray[0], true);
				}

				synchronized (applet.updateLock)
				{	applet.needsRender = true;
				}
			}
			break;
		}
	}
}
