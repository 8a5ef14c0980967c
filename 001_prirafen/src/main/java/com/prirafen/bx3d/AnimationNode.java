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
				positionField.flag = false;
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
				translationField.flag = true;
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
				emissiveField.flag = true;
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
				activeField.flag = true;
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
				activeField.flag = true;
				positionField.flag = false;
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

				activeField.flag = true;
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
				reverseField.flag = true;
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
				activeField.flag = true;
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
	protected void updateState (boolean reset)
	{	if (!hasTimer)
			return;

		if (reset)
		{	switch (nodeType)
			{
				case 18:
					if (positionField.flag)
						offsetField.setValueDouble (Renderer.sceneTime);
					break;
			}
		}
		else
		{	// per-frame sensor update
			// Type 6 has hasTimer set but no activeField, so it must leave before activeField is
			// read.
			if (nodeType == 6)
				return;

			if (!activeField.flag)
				return;

			switch (nodeType)
			{
				case 18:
				{
					if (rangeField.flag)
					{	// run timer
						// Seconds since the last start; negative means the start lies in the
						// future, so nothing is emitted yet.
						double cycle = Renderer.currentTime - startTime;
						if (cycle < 0)
							return;

						cycleField.doubleValue = Renderer.currentTime;
						cycleField.emit ();

						// Non-looping run past its first duration: emit fraction 1 once and stop.
						// Example: duration 2, cycle 4.5, loopCount 0 gives floor 2 > 0, so it
						// ends.
						if (cycle > durationField.doubleValue && !positionField.flag &&
						    Math.floor (cycle / durationField.doubleValue) > loopCount)
						{	// cycle finished, set final fraction
							fractionField.floatValue = 1;
							fractionField.emit ();

							// stop animation
							rangeField.flag = false;
							rangeField.emit ();
							return;
						}

						// A stop time only counts when it falls after the start and has already
						// been reached.
						if (targetField.doubleValue > startTime && targetField.doubleValue <= Renderer.currentTime)
						{	// stop animation
							rangeField.flag = false;
							rangeField.emit ();
						}
						else if (positionField.flag)
						{	// looping
							// Each whole duration elapsed counts one loop; a new loop re-emits the
							// start time. Example: duration 2, cycle 5.2 gives loop 2 and fraction
							// 0.6.
							double loop = Math.floor (cycle / durationField.doubleValue);
							if (loop > loopCount)
							{	startField.doubleValue = Renderer.currentTime;
								startField.emit ();
							}

							loopCount = loop;
							// A zero duration would make these divisions produce NaN or infinity.
							cycle %= durationField.doubleValue;
							fractionField.floatValue = (float)(cycle / durationField.doubleValue);
							fractionField.emit ();
						}
						else if (Math.floor (cycle / durationField.doubleValue) == loopCount)
						{	// not looping, still within the first cycle
							cycle %= durationField.doubleValue;
							fractionField.floatValue = (float)(cycle / durationField.doubleValue);
							fractionField.emit ();
						}
					}
				}
				break;

				// Proximity check: project both box corners and treat the viewer as inside when
				// each projected axis changes sign between them.
				case 15:
				{	Renderer.rotationMatrix = ((Renderer)scene).viewMatrix;

					// skip while the view matrix is all zero
					if ( Renderer.rotationMatrix[0] == 0 && Renderer.rotationMatrix[1] == 0 && Renderer.rotationMatrix[2] == 0 &&
						Renderer.rotationMatrix[3] == 0 && Renderer.rotationMatrix[4] == 0 && Renderer.rotationMatrix[5] == 0 &&
						Renderer.rotationMatrix[6] == 0 && Renderer.rotationMatrix[7] == 0 && Renderer.rotationMatrix[8] == 0)
						break;

					// Shared renderer scratch arrays; their contents are overwritten by every
					// projectPoint call.
					float[] p1 = Renderer.scratchMin;
					float[] p2 = Renderer.scratchMax;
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

					Renderer.projectPoint (cx - dx2, cy - dy2, cz - dz2, p1, false);
					Renderer.projectPoint (cx + dx2, cy + dy2, cz + dz2, p2, false);

					dx1 = p1[0];
					dy1 = p1[1];
					dz1 = p1[2];

					dx2 = p2[0];
					dy2 = p2[1];
					dz2 = p2[2];

					// The sign test covers both orders of the corners, since projection can swap
					// min and max per axis.
					if (((dx1 <= 0 && dx2 >= 0) || (dx2 <= 0 && dx1 >= 0)) && ((dy1 <= 0 && dy2 >= 0) || (dy2 <= 0 && dy1 >= 0)) && (((dz1 <= 0 && dz2 >= 0) || (dz2 <= 0 && dz1 >= 0))))
					{	if (!rangeField.flag)
						{	rangeField.flag = true;
							rangeField.emit ();
							endField.doubleValue = Renderer.currentTime;
							endField.emit ();
						}

						Renderer.projectPoint (cx, cy, cz, p1, false);
						dx1 = Renderer.viewpoint.ratioField.floatArray[0] - cx;
						dy1 = Renderer.viewpoint.ratioField.floatArray[1] - cy;
						dz1 = Renderer.viewpoint.ratioField.floatArray[2] - cz;

						dx2 = directionField.floatArray[0];
						dy2 = directionField.floatArray[1];
						dz2 = directionField.floatArray[2];
						// Position and orientation are emitted only when they change, to avoid an
						// event every frame.
						if (dx2 != dx1 || dy2 != dy1 || dz2 != dz1)
						{	directionField.floatArray[0] = dx1;
							directionField.floatArray[1] = dy1;
							directionField.floatArray[2] = dz1;
							directionField.emit ();
						}

						dx2 = orientationField.floatArray[0];
						dy2 = orientationField.floatArray[1];
						dz2 = orientationField.floatArray[2];
						float dd2 = orientationField.floatArray[3];

						dx1 = Renderer.viewpoint.flipField.floatArray[0];
						dy1 = Renderer.viewpoint.flipField.floatArray[1];
						dz1 = Renderer.viewpoint.flipField.floatArray[2];
						float dd1 = Renderer.viewpoint.flipField.floatArray[3];

						if (dx2 == dx1 && dy2 == dy1 && dz2 == dz1 && dd2 == dd1)
							break;

						orientationField.floatArray[0] = dx1;
						orientationField.floatArray[1] = dy1;
						orientationField.floatArray[2] = dz1;
						orientationField.floatArray[3] = dd1;
						orientationField.emit ();
					}
					else
					{	if (rangeField.flag)
						{	rangeField.flag = false;
							rangeField.emit ();
							stopField.doubleValue = Renderer.currentTime;
							stopField.emit ();
						}
					}
				}
				break;

				case 21:
				{	Renderer.rotationMatrix = ((Renderer)scene).viewMatrix;

					// Same enter and exit pattern as type 15, but the test uses the renderer's box
					// intersection instead of projected corners.
					if (!rangeField.flag)
					{	if (Renderer.intersects (boundsField.floatArray, sizeField.floatArray))
						{	rangeField.flag = true;
							rangeField.emit ();
							endField.doubleValue = Renderer.currentTime;
							endField.emit ();
						}
					}
					else
					{	if (!Renderer.intersects (boundsField.floatArray, sizeField.floatArray))
						{	rangeField.flag = false;
							rangeField.emit ();
							stopField.doubleValue = Renderer.currentTime;
							stopField.emit ();
						}
					}
				}
				break;

				case 19:
				{	touchActive = false;
					scanChildren (((Renderer)scene).sceneRoot.children);

					// XOR emits only when the touch state changes.
					if (touchActive ^ soundField.flag)
					{	soundField.flag = touchActive;
						soundField.emit ();
					}

					if (touchActive && Renderer.triggerActive)
					{	loopField.doubleValue = Renderer.currentTime;
						loopField.emit ();
					}

					// Range turns on only if the pending event rises while touched, and turns off
					// whenever it falls.
					if (pendingState ^ Renderer.pendingEvent)
					{	pendingState = Renderer.pendingEvent;
						if (pendingState)
						{	if (touchActive)
							{	rangeField.flag = true;
								rangeField.emit ();
							}
						}
						else
						{	if (rangeField.flag)
							{	rangeField.flag = false;
								rangeField.emit ();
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
	protected void routeEvent (Field2 field)
	{	switch (field.fieldId)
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
				field.emit ();
				return;

			case 16:
			{	if (nodeType == 6)
				{	if (audioClip != null)
					{	if (positionField.flag)
							audioClip.loop ();
						else
							audioClip.play ();
						Renderer.audioClips.addElement (audioClip);
						field.emit ();
					}
					return;
				}

				// A start arriving while the timer already runs is ignored, so an active cycle is
				// not restarted.
				if (rangeField.flag)
					return;

				startTime = field.doubleValue;
				fractionField.floatValue = 0;
				loopCount = 0;
				rangeField.flag = true;
				offsetField.emit ();
				rangeField.emit ();
				startField.doubleValue = field.doubleValue;
				startField.emit ();
			}
			return;

			case 17:
			{	if (nodeType == 6)
				{	if (audioClip != null)
					{	audioClip.stop ();
						Renderer.audioClips.removeElement (audioClip);
						field.emit ();
					}
					return;
				}

				// A stop time counts only when it lies after the offset time and is not in the
				// future.
				if (field.doubleValue > offsetField.doubleValue && field.doubleValue <= Renderer.currentTime)
				{	rangeField.flag = false;
					field.emit ();
					rangeField.emit ();
				}
			}
			return;

			// Reaches the scene member cast to GeometryNode, then falls through so type 58 shares
			// the emit and redraw.
			case 21:
				if (scene != null)
				{	((GeometryNode)scene).computeBounds ();
					((GeometryNode)scene).computeNormals ();
				}
				// fall through
			case 58:
				field.emit ();
				Renderer.sceneDirty = true;
				return;

			case 34:
			{	if (nodeType == 18)
				{	if (!activeField.flag)
					{	rangeField.flag = false;
						rangeField.emit ();
					}
					else if (positionField.flag)
					{	offsetField.setValueDouble (Renderer.sceneTime);
					}
					field.emit ();
				}
			}
			return;

			case 82:
				// Binding emits heightField true, except for type 20; unbinding rebinds that
				// type's renderer default node.
				if (timeField.flag)
				{	Renderer.bindNode (this);

					if (nodeType != 20)
					{	heightField.flag = true;
						heightField.emit ();
					}
				}
				else
				{	switch (nodeType)
					{
						case 7:
							Renderer.bindNode (Renderer.nodeA);
							break;

						case 14:
							Renderer.bindNode (Renderer.nodeB);
							break;

						case 20:
							Renderer.bindNode (Renderer.nodeC);
							break;
					}
					heightField.flag = false;
					heightField.emit ();
				}
				Renderer.sceneDirty = true;
				return;

			default:
				return;
		}

		Renderer.sceneDirty = true;
		field.emit ();
	}

	/**
	 * Recursive search for type 16 nodes whose pick target equals Renderer.targetNode; every child
	 * must be a SceneNode or the cast fails.
	 */
	private void scanChildren (Node[] children)
	{	if (Renderer.targetNode == null)
			return;

		int count = children.length;
		for (int i = 0; i < count; i++)
		{	SceneNode node = (SceneNode)children[i];
			if (node == null)
				continue;

			if (node instanceof Renderer)
			{	scanChildren (((Renderer)node).sceneRoot.children);
			}
			else if (node.nodeType == 16)
			{	if ((GeometryNode)((AnimationNode)node).pickField.nodeValue == Renderer.targetNode)
				{	Renderer.hitMode = 2;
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

				Renderer.colorRed = (int)(255 * diffuseField.floatArray[0]);
				Renderer.colorGreen = (int)(255 * diffuseField.floatArray[1]);
				Renderer.colorBlue = (int)(255 * diffuseField.floatArray[2]);
				Renderer.colorArgb = (alpha << 24) | (Renderer.colorRed << 16) | (Renderer.colorGreen << 8) | Renderer.colorBlue;

				red = (int)(255 * specularField.floatArray[0]);
				green = (int)(255 * specularField.floatArray[1]);
				blue = (int)(255 * specularField.floatArray[2]);
				Renderer.ambientArgb = (alpha << 24) | (red << 16) | (green << 8) | blue;

				Renderer.ambientRed = red;
				Renderer.ambientGreen = green;
				Renderer.ambientBlue = blue;
				// A partly transparent material switches lighting off and stores alpha and its
				// complement in the high byte of a 16-bit value.
				if (alpha != 255)
				{	Renderer.alphaValue = ((int)(transparencyField.floatValue * 255)) << 8;
					Renderer.shadeValue = alpha << 8;
					Renderer.lit = false;
				}

				if (Renderer.colorRed != 0 || Renderer.colorGreen != 0 || Renderer.colorBlue != 0)
					Renderer.textured = true;
				break;

			case 5:
				if (leftField.nodeValue != null)
				{	((AnimationNode)leftField.nodeValue).render (true);
				}

				if (rightField.nodeValue != null)
				{	((AnimationNode)rightField.nodeValue).render (true);

					if (!Renderer.textured && leftField.nodeValue != null)
					{	Renderer.textured = true;
					}
				}
				break;

			case 10:
				if (textureData != null)
				{	Renderer.colorTable = textureData;
					Renderer.useColorTable = true;
				}
				break;

			case 16:
			{	Renderer.useColorTable = false;
				Renderer.lit = true;
				Renderer.textured = false;

				Renderer.colorArgb = 0xFFFFFFFF;
				Renderer.colorRed = 255;
				Renderer.colorGreen = 255;
				Renderer.colorBlue = 255;

				Renderer.ambientArgb = 0xFF808080;
				Renderer.ambientRed = 128;
				Renderer.ambientGreen = 128;
				Renderer.ambientBlue = 128;

				Renderer.shadeValue = 0xFF00;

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
				{	audioClip = Renderer.getAudioClip (Renderer.resolveUrl (url + backField.stringArray[0]));
				}
				catch (Exception e)
				{	audioClip = null;
				}

				if (positionField.flag)
				{	offsetField.setValueDouble (Renderer.sceneTime);
				}
			}
			break;

			case 7:
			{	if (urlField.stringArray.length > 0)
				{	textureData = Renderer.loadImage (url + urlField.stringArray[0], false);
				}
				Renderer.bindNode (this);
				// sceneDirty is set under sceneLock here because loading can run outside the
				// render thread.
				synchronized (Renderer.sceneLock)
				{	Renderer.sceneDirty = true;
				}
			}
			break;

			case 10:
			{	if (backField.stringArray.length > 0)
				{	textureData = Renderer.loadImage (url + backField.stringArray[0], true);
				}

				synchronized (Renderer.sceneLock)
				{	Renderer.sceneDirty = true;
				}
			}
			break;
		}
	}
}
