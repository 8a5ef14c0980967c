package com.prirafen.bx3d;

import com.prirafen.x3d.Node;

import java.applet.AudioClip;

/**
 * Scene node whose fields depend on nodeType; the constructor creates only the Field2 members for
 * that type, so every other field stays null and must not be read by code paths for other types.
 */
class AnimationNode extends SceneNode
{
	protected Field2 descriptionField;
	protected Field2 urlField;
	protected Field2 topField;
	protected Field2 bottomField;
	protected Field2 isBoundField;
	protected Field2 loopField;
	protected Field2 startTimeField;
	protected Field2 stopTimeField;
	protected Field2 isActiveField;
	protected Field2 setBindField;
	protected Field2 materialField;
	protected Field2 textureField;
	protected Field2 backUrlField;
	protected Field2 skyColorField;
	protected Field2 pointField;
	protected Field2 directionField;
	protected Field2 intensityField;
	protected Field2 onField;
	protected Field2 diffuseField;
	protected Field2 emissiveField;
	protected Field2 transparencyField;
	protected Field2 avatarSizeField;
	protected Field2 headlightField;
	protected Field2 speedField;
	protected Field2 modeField;
	protected Field2 visibilityLimitField;
	protected Field2 sizeField;
	protected Field2 boxCenterField;
	protected Field2 enabledField;
	protected Field2 positionChangedField;
	protected Field2 orientationChangedField;
	protected Field2 enterTimeField;
	protected Field2 exitTimeField;
	protected Field2 appearanceField;
	protected Field2 geometryField;
	protected Field2 cycleIntervalField;
	protected Field2 cycleTimeField;
	protected Field2 fractionChangedField;
	protected Field2 timeField;
	protected Field2 hitPointChangedField;
	protected Field2 isOverField;
	protected Field2 touchTimeField;
	protected Field2 fieldOfViewField;
	protected Field2 jumpField;
	protected Field2 orientationField;
	protected Field2 positionField;
	protected Field2 bindTimeField;
	protected Field2 infoField;
	protected Field2 titleField;
	protected Field2 sourceField;

	private boolean updatesEachFrame = false;
	private double loopCount;
	private double startTime;
	private AudioClip audioClip;
	protected int[] textureData;
	private boolean touchActive;
	private boolean wasInputDown;
	protected String baseUrl = "";
	
	protected AnimationNode (String name, int type, prirafen3d applet)
	{	super (name, type, applet);

		float[] defaultScale = new float[]{0, 0, -1};
		float[] defaultCenter = new float[]{0, 0, 0};
		float[] defaultSize = new float[]{0, 0, 0};
		float[] defaultColor = new float[]{0.8f, 0.8f, 0.8f};
		float[] defaultSpecular = new float[]{0.25f, 1.6f, 0.75f};
		String[] defaultModes = new String[]{"WALK", "ANY"};
		float[] unitZ = new float[]{0, 0, 1, 0};
		float[] defaultRatio = new float[]{0, 0, 10};

		// Types not listed here get no fields and no per-frame update; handleEvents then returns at once
		// because updatesEachFrame stays false.
		switch (type)
		{
			case 5:
				materialField = new Field2 (this, 13);
				textureField = new Field2 (this, 14);
				break;

			case 6:
			{
				descriptionField = new Field2 (this, 2);
				loopField = new Field2 (this, 15);
				startTimeField = new Field2 (this, 16);
				stopTimeField = new Field2 (this, 17);
				urlField = new Field2 (this, 4);

				// Type 6 starts non-looping with no start or stop time; setUrl reads
				// urlField.stringArray[0], so an empty array there means no clip is loaded.
				loopField.boolValue = false;
				startTimeField.doubleValue = 0;
				stopTimeField.doubleValue = 0;
				urlField.stringArray = new String[0];
				updatesEachFrame = true;
			}
			break;

			case 7:
				setBindField = new Field2 (this, 82);
				backUrlField = new Field2 (this, 18);
				skyColorField = new Field2 (this, 19);
				isBoundField = new Field2 (this, 20);

				skyColorField.floatArray = defaultCenter;
				backUrlField.stringArray = new String[0];
				break;

			case 8:
				pointField = new Field2 (this, 21);
				pointField.floatArray = new float[0];
				break;

			case 9:
				directionField = new Field2 (this, 22);
				intensityField = new Field2 (this, 23);
				onField = new Field2 (this, 24);

				directionField.floatArray = defaultScale;
				intensityField.floatValue = 1;
				onField.boolValue = true;
				break;

			case 10:
				urlField = new Field2 (this, 4);
				urlField.stringArray = new String[0];
				break;

			case 13:
				diffuseField = new Field2 (this, 27);
				emissiveField = new Field2 (this, 83);
				transparencyField = new Field2 (this, 80);

				diffuseField.floatArray = defaultColor;
				emissiveField.floatArray = defaultCenter;
				transparencyField.floatValue = 0;
				break;

			case 14:
				setBindField = new Field2 (this, 82);
				avatarSizeField = new Field2 (this, 28);
				headlightField = new Field2 (this, 29);
				speedField = new Field2 (this, 30);
				modeField = new Field2 (this, 31);
				visibilityLimitField = new Field2 (this, 32);
				isBoundField = new Field2 (this, 20);

				avatarSizeField.floatArray = defaultSpecular;
				headlightField.boolValue = true;
				modeField.stringArray = defaultModes;
				speedField.floatValue = 1;
				visibilityLimitField.floatValue = 0;
				break;

			case 15:
				boxCenterField = new Field2 (this, 8);
				sizeField = new Field2 (this, 33);
				enabledField = new Field2 (this, 34);
				isActiveField = new Field2 (this, 35);
				positionChangedField = new Field2 (this, 36);
				orientationChangedField = new Field2 (this, 37);
				enterTimeField = new Field2 (this, 38);
				exitTimeField = new Field2 (this, 39);

				boxCenterField.floatArray = defaultCenter;
				sizeField.floatArray = defaultSize;
				enabledField.boolValue = true;
				positionChangedField.floatArray = new float[3];
				orientationChangedField.floatArray = new float[4];
				updatesEachFrame = true;
				break;

			case 16:
				appearanceField = new Field2 (this, 40);
				geometryField = new Field2 (this, 41);
				break;

			case 18:
				cycleIntervalField = new Field2 (this, 44);
				enabledField = new Field2 (this, 34);
				loopField = new Field2 (this, 15);
				startTimeField = new Field2 (this, 16);
				stopTimeField = new Field2 (this, 17);
				cycleTimeField = new Field2 (this, 45);
				fractionChangedField = new Field2 (this, 46);
				isActiveField = new Field2 (this, 35);
				timeField = new Field2 (this, 47);

				cycleIntervalField.doubleValue = 1;
				enabledField.boolValue = true;
				loopField.boolValue = false;
				startTimeField.doubleValue = 0;
				stopTimeField.doubleValue = 0;
				updatesEachFrame = true;
				break;

			case 19:
				enabledField = new Field2 (this, 34);
				hitPointChangedField = new Field2 (this, 48);
				isActiveField = new Field2 (this, 35);
				isOverField = new Field2 (this, 49);
				touchTimeField = new Field2 (this, 50);

				enabledField.boolValue = true;
				hitPointChangedField.floatArray = defaultCenter;
				updatesEachFrame = true;
				break;

			case 20:
				setBindField = new Field2 (this, 82);
				fieldOfViewField = new Field2 (this, 51);
				jumpField = new Field2 (this, 52);
				orientationField = new Field2 (this, 53);
				positionField = new Field2 (this, 54);
				descriptionField = new Field2 (this, 2);
				bindTimeField = new Field2 (this, 55);
				isBoundField = new Field2 (this, 20);

				// 0.785398 is pi/4, a quarter of a half turn in radians.
				fieldOfViewField.floatValue = 0.785398f;
				jumpField.boolValue = true;
				orientationField.floatArray = unitZ;
				positionField.floatArray = defaultRatio;
				break;

			case 21:
				boxCenterField = new Field2 (this, 8);
				sizeField = new Field2 (this, 33);
				enabledField = new Field2 (this, 34);
				isActiveField = new Field2 (this, 35);
				enterTimeField = new Field2 (this, 38);
				exitTimeField = new Field2 (this, 39);

				boxCenterField.floatArray = defaultCenter;
				sizeField.floatArray = defaultSize;
				enabledField.boolValue = true;
				updatesEachFrame = true;
				break;

			case 22:
				infoField = new Field2 (this, 56);
				titleField = new Field2 (this, 57);
				break;

			case 23:
				pointField = new Field2 (this, 58);
				pointField.floatArray = new float[0];
				break;

			case 24:
				sourceField = new Field2 (this, 81);
				break;
		}
	}

	/**
	 * Called with reset true to re-anchor looping timers to sceneTime, otherwise once per frame to
	 * advance timers and sensors; nodes without a timer ignore both.
	 */
	protected void handleEvents (boolean reset)
	{	if (!updatesEachFrame)
			return;

		if (reset)
		{	switch (nodeType)
			{
				case 18:
					if (loopField.boolValue)
						startTimeField.setValueDouble (applet.sceneTime);
					break;
			}
		}
		else
		{	// per-frame sensor update
			// Type 6 has updatesEachFrame set but no enabledField, so it must leave before enabledField is
			// read.
			if (nodeType == 6)
				return;

			if (!enabledField.boolValue)
				return;

			switch (nodeType)
			{
				case 18:
				{
					if (isActiveField.boolValue)
					{	// run timer
						// Seconds since the last start; negative means the start lies in the
						// future, so nothing is emitted yet.
						double cycle = applet.frameTime - startTime;
						if (cycle < 0)
							return;

						timeField.doubleValue = applet.frameTime;
						timeField.propagate ();

						// Non-looping run past its first duration: emit fraction 1 once and stop.
						// Example: duration 2, cycle 4.5, loopCount 0 gives floor 2 > 0, so it
						// ends.
						if (cycle > cycleIntervalField.doubleValue && !loopField.boolValue &&
						    Math.floor (cycle / cycleIntervalField.doubleValue) > loopCount)
						{	// cycle finished, set final fraction
							fractionChangedField.floatValue = 1;
							fractionChangedField.propagate ();

							// stop animation
							isActiveField.boolValue = false;
							isActiveField.propagate ();
							return;
						}

						// A stop time only counts when it falls after the start and has already
						// been reached.
						if (stopTimeField.doubleValue > startTime && stopTimeField.doubleValue <= applet.frameTime)
						{	// stop animation
							isActiveField.boolValue = false;
							isActiveField.propagate ();
						}
						else if (loopField.boolValue)
						{	// looping
							// Each whole duration elapsed counts one loop; a new loop re-emits the
							// start time. Example: duration 2, cycle 5.2 gives loop 2 and fraction
							// 0.6.
							double loop = Math.floor (cycle / cycleIntervalField.doubleValue);
							if (loop > loopCount)
							{	cycleTimeField.doubleValue = applet.frameTime;
								cycleTimeField.propagate ();
							}

							loopCount = loop;
							// A zero duration would make these divisions produce NaN or infinity.
							cycle %= cycleIntervalField.doubleValue;
							fractionChangedField.floatValue = (float)(cycle / cycleIntervalField.doubleValue);
							fractionChangedField.propagate ();
						}
						else if (Math.floor (cycle / cycleIntervalField.doubleValue) == loopCount)
						{	// not looping, still within the first cycle
							cycle %= cycleIntervalField.doubleValue;
							fractionChangedField.floatValue = (float)(cycle / cycleIntervalField.doubleValue);
							fractionChangedField.propagate ();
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
					float[] p1 = applet.boxMinCorner;
					float[] p2 = applet.boxMaxCorner;
					float dx1;
					float dy1;
					float dz1;
					float dx2;
					float dy2;
					float dz2;

					float cx = boxCenterField.floatArray[0];
					float cy = boxCenterField.floatArray[1];
					float cz = boxCenterField.floatArray[2];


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
					{	if (!isActiveField.boolValue)
						{	isActiveField.boolValue = true;
							isActiveField.propagate ();
							enterTimeField.doubleValue = applet.frameTime;
							enterTimeField.propagate ();
						}

						applet.projectPoint (cx, cy, cz, p1, false);
						dx1 = applet.boundViewpoint.positionField.floatArray[0] - cx;
						dy1 = applet.boundViewpoint.positionField.floatArray[1] - cy;
						dz1 = applet.boundViewpoint.positionField.floatArray[2] - cz;

						dx2 = positionChangedField.floatArray[0];
						dy2 = positionChangedField.floatArray[1];
						dz2 = positionChangedField.floatArray[2];
						// Position and orientation are emitted only when they change, to avoid an
						// event every frame.
						if (dx2 != dx1 || dy2 != dy1 || dz2 != dz1)
						{	positionChangedField.floatArray[0] = dx1;
							positionChangedField.floatArray[1] = dy1;
							positionChangedField.floatArray[2] = dz1;
							positionChangedField.propagate ();
						}

						dx2 = orientationChangedField.floatArray[0];
						dy2 = orientationChangedField.floatArray[1];
						dz2 = orientationChangedField.floatArray[2];
						float dd2 = orientationChangedField.floatArray[3];

						dx1 = applet.boundViewpoint.orientationField.floatArray[0];
						dy1 = applet.boundViewpoint.orientationField.floatArray[1];
						dz1 = applet.boundViewpoint.orientationField.floatArray[2];
						float dd1 = applet.boundViewpoint.orientationField.floatArray[3];

						if (dx2 == dx1 && dy2 == dy1 && dz2 == dz1 && dd2 == dd1)
							break;

						orientationChangedField.floatArray[0] = dx1;
						orientationChangedField.floatArray[1] = dy1;
						orientationChangedField.floatArray[2] = dz1;
						orientationChangedField.floatArray[3] = dd1;
						orientationChangedField.propagate ();
					}
					else
					{	if (isActiveField.boolValue)
						{	isActiveField.boolValue = false;
							isActiveField.propagate ();
							exitTimeField.doubleValue = applet.frameTime;
							exitTimeField.propagate ();
						}
					}
				}
				break;

				case 21:
				{	applet.modelMatrix = ((Renderer)parentNode).transformMatrix;

					// Same enter and exit pattern as type 15, but the test uses the renderer's box
					// intersection instead of projected corners.
					if (!isActiveField.boolValue)
					{	if (applet.cullBox (boxCenterField.floatArray, sizeField.floatArray))
						{	isActiveField.boolValue = true;
							isActiveField.propagate ();
							enterTimeField.doubleValue = applet.frameTime;
							enterTimeField.propagate ();
						}
					}
					else
					{	if (!applet.cullBox (boxCenterField.floatArray, sizeField.floatArray))
						{	isActiveField.boolValue = false;
							isActiveField.propagate ();
							exitTimeField.doubleValue = applet.frameTime;
							exitTimeField.propagate ();
						}
					}
				}
				break;

				case 19:
				{	touchActive = false;
					scanChildren (((Renderer)parentNode).children.nodeArray);

					// XOR emits only when the touch state changes.
					if (touchActive ^ isOverField.boolValue)
					{	isOverField.boolValue = touchActive;
						isOverField.propagate ();
					}

					if (touchActive && applet.inputReleasedThisFrame)
					{	touchTimeField.doubleValue = applet.frameTime;
						touchTimeField.propagate ();
					}

					// Range turns on only if the pending event rises while touched, and turns off
					// whenever it falls.
					if (wasInputDown ^ applet.inputDown)
					{	wasInputDown = applet.inputDown;
						if (wasInputDown)
						{	if (touchActive)
							{	isActiveField.boolValue = true;
								isActiveField.propagate ();
							}
						}
						else
						{	if (isActiveField.boolValue)
							{	isActiveField.boolValue = false;
								isActiveField.propagate ();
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
					{	if (loopField.boolValue)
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
				if (isActiveField.boolValue)
					return;

				startTime = field.doubleValue;
				fractionChangedField.floatValue = 0;
				loopCount = 0;
				isActiveField.boolValue = true;
				startTimeField.propagate ();
				isActiveField.propagate ();
				cycleTimeField.doubleValue = field.doubleValue;
				cycleTimeField.propagate ();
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
				if (field.doubleValue > startTimeField.doubleValue && field.doubleValue <= applet.frameTime)
				{	isActiveField.boolValue = false;
					field.propagate ();
					isActiveField.propagate ();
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
				{	if (!enabledField.boolValue)
					{	isActiveField.boolValue = false;
						isActiveField.propagate ();
					}
					else if (loopField.boolValue)
					{	startTimeField.setValueDouble (applet.sceneTime);
					}
					field.propagate ();
				}
			}
			return;

			case 82:
				// Binding emits isBoundField true, except for type 20; unbinding rebinds that
				// type's renderer default node.
				if (setBindField.boolValue)
				{	applet.bindNode (this);

					if (nodeType != 20)
					{	isBoundField.boolValue = true;
						isBoundField.propagate ();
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
					isBoundField.boolValue = false;
					isBoundField.propagate ();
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
	 * Recursive search for type 16 nodes whose pick target equals applet.hoveredNode; every child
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
			{	if ((GeometryNode)((AnimationNode)node).geometryField.nodeValue == applet.hoveredNode)
				{	applet.requestedCursor = 2;
					touchActive = true;
				}
			}
		}
	}

	protected void render (boolean firstPass)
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

				red = (int)(255 * emissiveField.floatArray[0]);
				green = (int)(255 * emissiveField.floatArray[1]);
				blue = (int)(255 * emissiveField.floatArray[2]);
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
					applet.shapeLit = true;
				break;

			case 5:
				if (materialField.nodeValue != null)
				{	((AnimationNode)materialField.nodeValue).render (true);
				}

				if (textureField.nodeValue != null)
				{	((AnimationNode)textureField.nodeValue).render (true);

					if (!applet.shapeLit && materialField.nodeValue != null)
					{	applet.shapeLit = true;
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
				applet.shapeLit = false;

				applet.packedColor = 0xFFFFFFFF;
				applet.colorR = 255;
				applet.colorG = 255;
				applet.colorB = 255;

				applet.packedEmissive = 0xFF808080;
				applet.emissiveR = 128;
				applet.emissiveG = 128;
				applet.emissiveB = 128;

				applet.transparencyMask = 0xFF00;

				if (appearanceField.nodeValue != null)
				{	((AnimationNode)appearanceField.nodeValue).render (true);
				}

				if (geometryField.nodeValue != null)
				{	((GeometryNode)geometryField.nodeValue).render (firstPass);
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
				{	audioClip = applet.getAudioClip (applet.resolveUrl (url + urlField.stringArray[0]));
				}
				catch (Exception e)
				{	audioClip = null;
				}

				if (loopField.boolValue)
				{	startTimeField.setValueDouble (applet.sceneTime);
				}
			}
			break;

			case 7:
			{	if (backUrlField.stringArray.length > 0)
				{	textureData = applet.getTextureData (url + backUrlField.stringArray[0], false);
				}
				applet.bindNode (this);
				// needsRender is set under updateLock here because loading can run outside the
				// render thread.
				synchronized (applet.updateLock)
				{	applet.needsRender = true;
				}
			}
			break;

			case 10:
			{	if (urlField.stringArray.length > 0)
				{	textureData = applet.getTextureData (url + urlField.stringArray[0], true);
				}

				synchronized (applet.updateLock)
				{	applet.needsRender = true;
				}
			}
			break;
		}
	}
}
