/*
 * Builds and runs the non-geometry scene nodes, with each node's behaviour chosen by its type
 * code. The constructor creates only the Field2 slots that type uses and fills in their defaults.
 * After that, four entry points share the node's state and the applet's fields. handleEvents
 * drives the time, proximity, visibility and touch sensors once per frame and propagates their
 * outputs. handleEvent reacts when a field is written. render copies material and texture state
 * into the applet's drawing fields, from Shape down to Appearance, Material and ImageTexture.
 * setUrl loads audio or texture data and marks the scene for redraw.
 */
package com.prirafen.bx3d;

import com.prirafen.x3d.Node;

import java.applet.AudioClip;

class AnimationNode extends SceneNode
{
	/**
	 * Each Field2 below is created only in the constructor cases that use it and stays null for
	 * every other node type, so any code that reads one must run only for those types.
	 */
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

	/**
	 * Set true only for AudioClip, ProximitySensor, TimeSensor, TouchSensor and VisibilitySensor,
	 * and it is the first gate in handleEvents.
	 */
	private boolean updatesEachFrame = false;
	/**
	 * Whole cycles a TimeSensor has finished. It is reset to 0 on start and compared with
	 * floor(elapsed / cycleInterval) to find cycle boundaries and the end of a non-looping run.
	 */
	private double loopCount;
	/**
	 * Origin for a TimeSensor's elapsed time, copied from the start event on activation. Start
	 * events are ignored while the sensor is active, so it holds steady for the whole run.
	 */
	private double startTime;
	/**
	 * Filled by setUrl and set to null when loading throws; start and stop events do nothing while
	 * it is null.
	 */
	private AudioClip audioClip;
	/**
	 * Pixel data from getTextureData for a Background or ImageTexture; ImageTexture render
	 * installs it as applet.samples.
	 */
	protected int[] textureData;
	/**
	 * Recomputed on each TouchSensor frame: cleared first, then set by scanChildren when a sibling
	 * Shape's geometry is the hovered node.
	 */
	private boolean touchActive;
	/**
	 * applet.inputDown as seen on the previous frame, so press and release edges can be told apart
	 * from a held state.
	 */
	private boolean wasInputDown;
	/**
	 * Prefix last given to setUrl. It is prepended to the first url entry and passed to UrlLoader
	 * when a url field changes.
	 */
	protected String baseUrl = "";
	
	protected AnimationNode (String name, int type, prirafen3d applet)
	{	super (name, type, applet);

		// Types not listed here get no fields and no per-frame update; handleEvents then returns at once
		// because updatesEachFrame stays false.
		switch (type)
		{
			case ax_Appearance:
				materialField = new Field2 (this, bx_material);
				textureField = new Field2 (this, bx_texture);
				break;

			case ax_AudioClip:
			{
				descriptionField = new Field2 (this, bx_description);
				loopField = new Field2 (this, bx_loop);
				startTimeField = new Field2 (this, bx_startTime);
				stopTimeField = new Field2 (this, bx_stopTime);
				urlField = new Field2 (this, bx_url);

				// An AudioClip starts non-looping with no start or stop time; setUrl reads
				// urlField.stringArray[0], so an empty array there means no clip is loaded.
				loopField.boolValue = false;
				startTimeField.doubleValue = 0;
				stopTimeField.doubleValue = 0;
				urlField.stringArray = new String[0];
				updatesEachFrame = true;
			}
			break;

			case ax_Background:
				setBindField = new Field2 (this, bx_set_bind);
				backUrlField = new Field2 (this, bx_backUrl);
				skyColorField = new Field2 (this, bx_skyColor);
				isBoundField = new Field2 (this, bx_isBound);

				skyColorField.floatArray = new float[]{0, 0, 0};
				backUrlField.stringArray = new String[0];
				break;

			case ax_Coordinate:
				pointField = new Field2 (this, bx_point3);
				pointField.floatArray = new float[0];
				break;

			case ax_DirectionalLight:
				directionField = new Field2 (this, bx_direction);
				intensityField = new Field2 (this, bx_intensity);
				onField = new Field2 (this, bx_on);

				directionField.floatArray = new float[]{0, 0, -1};
				intensityField.floatValue = 1;
				onField.boolValue = true;
				break;

			case ax_ImageTexture:
				urlField = new Field2 (this, bx_url);
				urlField.stringArray = new String[0];
				break;

			case ax_Material:
				diffuseField = new Field2 (this, bx_diffuseColor);
				emissiveField = new Field2 (this, bx_emissiveColor);
				transparencyField = new Field2 (this, bx_transparency);

				diffuseField.floatArray = new float[]{0.8f, 0.8f, 0.8f};
				emissiveField.floatArray = new float[]{0, 0, 0};
				transparencyField.floatValue = 0;
				break;

			case ax_NavigationInfo:
				setBindField = new Field2 (this, bx_set_bind);
				avatarSizeField = new Field2 (this, bx_avatarSize);
				headlightField = new Field2 (this, bx_headlight);
				speedField = new Field2 (this, bx_speed);
				modeField = new Field2 (this, bx_type);
				visibilityLimitField = new Field2 (this, bx_visibilityLimit);
				isBoundField = new Field2 (this, bx_isBound);

				avatarSizeField.floatArray = new float[]{0.25f, 1.6f, 0.75f};
				headlightField.boolValue = true;
				modeField.stringArray = new String[]{"WALK", "ANY"};
				speedField.floatValue = 1;
				visibilityLimitField.floatValue = 0;
				break;

			case ax_ProximitySensor:
				boxCenterField = new Field2 (this, bx_center);
				sizeField = new Field2 (this, bx_size);
				enabledField = new Field2 (this, bx_enabled);
				isActiveField = new Field2 (this, bx_isActive);
				positionChangedField = new Field2 (this, bx_position_changed);
				orientationChangedField = new Field2 (this, bx_orientation_changed);
				enterTimeField = new Field2 (this, bx_enterTime);
				exitTimeField = new Field2 (this, bx_exitTime);

				boxCenterField.floatArray = new float[]{0, 0, 0};
				sizeField.floatArray = new float[]{0, 0, 0};
				enabledField.boolValue = true;
				positionChangedField.floatArray = new float[3];
				orientationChangedField.floatArray = new float[4];
				updatesEachFrame = true;
				break;

			case ax_Shape:
				appearanceField = new Field2 (this, bx_appearance);
				geometryField = new Field2 (this, bx_geometry);
				break;

			case ax_TimeSensor:
				cycleIntervalField = new Field2 (this, bx_cycleInterval);
				enabledField = new Field2 (this, bx_enabled);
				loopField = new Field2 (this, bx_loop);
				startTimeField = new Field2 (this, bx_startTime);
				stopTimeField = new Field2 (this, bx_stopTime);
				cycleTimeField = new Field2 (this, bx_cycleTime);
				fractionChangedField = new Field2 (this, bx_fraction_changed);
				isActiveField = new Field2 (this, bx_isActive);
				timeField = new Field2 (this, bx_time);

				cycleIntervalField.doubleValue = 1;
				enabledField.boolValue = true;
				loopField.boolValue = false;
				startTimeField.doubleValue = 0;
				stopTimeField.doubleValue = 0;
				updatesEachFrame = true;
				break;

			case ax_TouchSensor:
				enabledField = new Field2 (this, bx_enabled);
				hitPointChangedField = new Field2 (this, bx_hitPoint_changed);
				isActiveField = new Field2 (this, bx_isActive);
				isOverField = new Field2 (this, bx_isOver);
				touchTimeField = new Field2 (this, bx_touchTime);

				enabledField.boolValue = true;
				hitPointChangedField.floatArray = new float[]{0, 0, 0};
				updatesEachFrame = true;
				break;

			case ax_Viewpoint:
				setBindField = new Field2 (this, bx_set_bind);
				fieldOfViewField = new Field2 (this, bx_fieldOfView);
				jumpField = new Field2 (this, bx_jump);
				orientationField = new Field2 (this, bx_orientation);
				positionField = new Field2 (this, bx_position);
				descriptionField = new Field2 (this, bx_description);
				bindTimeField = new Field2 (this, bx_bindTime);
				isBoundField = new Field2 (this, bx_isBound);

				// 0.785398 radians is about π/4, a 45 degree field of view.
				fieldOfViewField.floatValue = 0.785398f;
				jumpField.boolValue = true;
				orientationField.floatArray = new float[]{0, 0, 1, 0};
				positionField.floatArray = new float[]{0, 0, 10};
				break;

			case ax_VisibilitySensor:
				boxCenterField = new Field2 (this, bx_center);
				sizeField = new Field2 (this, bx_size);
				enabledField = new Field2 (this, bx_enabled);
				isActiveField = new Field2 (this, bx_isActive);
				enterTimeField = new Field2 (this, bx_enterTime);
				exitTimeField = new Field2 (this, bx_exitTime);

				boxCenterField.floatArray = new float[]{0, 0, 0};
				sizeField.floatArray = new float[]{0, 0, 0};
				enabledField.boolValue = true;
				updatesEachFrame = true;
				break;

			case ax_WorldInfo:
				infoField = new Field2 (this, bx_info);
				titleField = new Field2 (this, bx_title);
				break;

			case ax_TextureCoordinate:
				pointField = new Field2 (this, bx_point2);
				pointField.floatArray = new float[0];
				break;

			case ax_Sound:
				sourceField = new Field2 (this, bx_source);
				break;
		}
	}

	/**
	 * With reset true, only a looping TimeSensor acts, restarting at applet.sceneTime. With reset
	 * false, each per-frame sensor updates its outputs and propagates only the fields it changed.
	 */
	protected void handleEvents (boolean reset)
	{	if (!updatesEachFrame)
			return;

		if (reset)
		{	switch (nodeType)
			{
				case ax_TimeSensor:
					if (loopField.boolValue)
						startTimeField.setValueDouble (applet.sceneTime);
					break;
			}
		}
		else
		{	// per-frame sensor update
			// An AudioClip has updatesEachFrame set but no enabledField, so it must leave before
			// enabledField is read.
			if (nodeType == ax_AudioClip)
				return;

			if (!enabledField.boolValue)
				return;

			switch (nodeType)
			{
				case ax_TimeSensor:
				{
					if (isActiveField.boolValue)
					{	// run timer
						// Elapsed time since activation; a negative value means the start time is
						// still ahead, so the sensor waits and emits nothing.
						double cycle = applet.frameTime - startTime;
						if (cycle < 0)
							return;

						timeField.doubleValue = applet.frameTime;
						timeField.propagate ();

						// End of a non-looping run. Example: interval 2, startTime 10, frameTime
						// 12.5 gives cycle 2.5 > 2 and floor(1.25) = 1 > loopCount 0, so fraction
						// 1 is sent and the sensor goes inactive.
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

						// A stop time counts only when it is later than the captured start and
						// already reached, so the default stop time of 0 never stops a run; no
						// final fraction is sent on this path.
						if (stopTimeField.doubleValue > startTime && stopTimeField.doubleValue <= applet.frameTime)
						{	// stop animation
							isActiveField.boolValue = false;
							isActiveField.propagate ();
						}
						else if (loopField.boolValue)
						{	// looping
							// Example: interval 2, cycle 5.0 gives loop 2; if loopCount was 1,
							// cycleTime is emitted, then cycle becomes 1.0 and fraction 0.5.
							double loop = Math.floor (cycle / cycleIntervalField.doubleValue);
							if (loop > loopCount)
							{	cycleTimeField.doubleValue = applet.frameTime;
								cycleTimeField.propagate ();
							}

							// Stored so the next frame only signals a new cycle when floor rises
							// again.
							loopCount = loop;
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

				case ax_ProximitySensor:
				{	applet.modelMatrix = ((Renderer)parentNode).transformMatrix;

					// skip while the view matrix is all zero
					if ( applet.modelMatrix[0] == 0 && applet.modelMatrix[1] == 0 && applet.modelMatrix[2] == 0 &&
						applet.modelMatrix[3] == 0 && applet.modelMatrix[4] == 0 && applet.modelMatrix[5] == 0 &&
						applet.modelMatrix[6] == 0 && applet.modelMatrix[7] == 0 && applet.modelMatrix[8] == 0)
						break;

					// Scratch arrays owned by the applet that projectPoint fills; their values are
					// read back right after each call.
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


					// Half extents of the sensor box; with the default size of 0 all three are 0
					// and both corners fall on the center.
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

					// Inside when, on every axis, the two projected corners lie on opposite sides
					// of zero or on zero. Example: dx1 = -1, dx2 = 3 passes for x, while dx1 = 1,
					// dx2 = 3 fails.
					if (((dx1 <= 0 && dx2 >= 0) || (dx2 <= 0 && dx1 >= 0)) && ((dy1 <= 0 && dy2 >= 0) || (dy2 <= 0 && dy1 >= 0)) && (((dz1 <= 0 && dz2 >= 0) || (dz2 <= 0 && dz1 >= 0))))
					{	if (!isActiveField.boolValue)
						{	isActiveField.boolValue = true;
							isActiveField.propagate ();
							enterTimeField.doubleValue = applet.frameTime;
							enterTimeField.propagate ();
						}

						applet.projectPoint (cx, cy, cz, p1, false);
						// The bound viewpoint's position relative to the box center is sent only
						// when it differs from the last value stored in positionChangedField.
						dx1 = applet.boundViewpoint.positionField.floatArray[0] - cx;
						dy1 = applet.boundViewpoint.positionField.floatArray[1] - cy;
						dz1 = applet.boundViewpoint.positionField.floatArray[2] - cz;

						dx2 = positionChangedField.floatArray[0];
						dy2 = positionChangedField.floatArray[1];
						dz2 = positionChangedField.floatArray[2];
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

						// An unchanged orientation leaves the case early, so nothing is
						// propagated.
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

				case ax_VisibilitySensor:
				{	applet.modelMatrix = ((Renderer)parentNode).transformMatrix;

					// Same enter and exit pattern as the ProximitySensor, but the test uses the
					// renderer's box intersection instead of projected corners.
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

				case ax_TouchSensor:
				{	touchActive = false;
					scanChildren (((Renderer)parentNode).children.nodeArray);

					// XOR is true only when the hover state changed, so isOver is propagated once
					// per change.
					if (touchActive ^ isOverField.boolValue)
					{	isOverField.boolValue = touchActive;
						isOverField.propagate ();
					}

					// touchTime fires when input is released while a sibling Shape is hovered.
					if (touchActive && applet.inputReleasedThisFrame)
					{	touchTimeField.doubleValue = applet.frameTime;
						touchTimeField.propagate ();
					}

					// Acts only on edges of applet.inputDown. A press activates only while
					// hovering, but a release deactivates whether or not the pointer is still over
					// the shape.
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
	 * Dispatches on the written field's index. Cases that break fall to the shared tail, which
	 * sets needsRender and propagates. Cases that return do their own propagation or none, and
	 * unknown indexes are dropped.
	 */
	protected void handleEvent (Field2 field)
	{	switch (field.fieldIndex)
		{
			case bx_url:
			case bx_backUrl:
				// A url or backUrl change starts a UrlLoader with this node and the current
				// baseUrl, then breaks to the shared redraw and propagate.
				new UrlLoader (this, baseUrl);
				break;

			case bx_material:
			case bx_texture:
			case bx_skyColor:
			case bx_direction:
			case bx_intensity:
			case bx_on:
			case bx_level:
			case bx_diffuseColor:
			case bx_avatarSize:
			case bx_headlight:
			case bx_speed:
			case bx_type:
			case bx_visibilityLimit:
			case bx_appearance:
			case bx_geometry:
			case bx_choice:
			case bx_whichChoice:
			case bx_fieldOfView:
			case bx_jump:
			case bx_orientation:
			case bx_position:
			case bx_transparency:
			case bx_source:
			case bx_emissiveColor:
				break;

			case bx_loop:
			case bx_cycleInterval:
				// Propagated without a redraw; handleEvents reads the new loop or interval value
				// on the next frame.
				field.propagate ();
				return;

			case bx_startTime:
			{	if (nodeType == ax_AudioClip)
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

				// Start events are ignored while a TimeSensor runs, so a run cannot be moved
				// mid-way.
				if (isActiveField.boolValue)
					return;

				// Activation resets the fraction and cycle counter, emits startTime and isActive,
				// and emits cycleTime equal to the start time.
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

			case bx_stopTime:
			{	if (nodeType == ax_AudioClip)
				{	if (audioClip != null)
					{	audioClip.stop ();
						applet.audioClips.removeElement (audioClip);
						field.propagate ();
					}
					return;
				}

				// Same rule as the per-frame check: a stop time later than startTime and already
				// reached deactivates now, while a future one is picked up by handleEvents when
				// frameTime gets there.
				if (field.doubleValue > startTimeField.doubleValue && field.doubleValue <= applet.frameTime)
				{	isActiveField.boolValue = false;
					field.propagate ();
					isActiveField.propagate ();
				}
			}
			return;

			// Reaches the scene member cast to GeometryNode, then falls through so bx_point2 shares
			// the emit and redraw.
			case bx_point3:
				if (parentNode != null)
				{	((GeometryNode)parentNode).computeBounds ();
					((GeometryNode)parentNode).computeNormals ();
				}
				// fall through
			case bx_point2:
				field.propagate ();
				applet.needsRender = true;
				return;

			case bx_enabled:
			{	if (nodeType == ax_TimeSensor)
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

			case bx_set_bind:
				// Binding emits isBoundField true, except for a Viewpoint; unbinding rebinds that
				// type's renderer default node.
				if (setBindField.boolValue)
				{	applet.bindNode (this);

					if (nodeType != ax_Viewpoint)
					{	isBoundField.boolValue = true;
						isBoundField.propagate ();
					}
				}
				else
				{	switch (nodeType)
					{
						case ax_Background:
							applet.bindNode (applet.defaultBackground);
							break;

						case ax_NavigationInfo:
							applet.bindNode (applet.defaultNavigation);
							break;

						case ax_Viewpoint:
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

		// Shared tail for the cases that break: redraw, then pass the new value on.
		applet.needsRender = true;
		field.propagate ();
	}

	/**
	 * Recursive search for Shape nodes whose pick target equals applet.hoveredNode; every child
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
			else if (node.nodeType == ax_Shape)
			{	if ((GeometryNode)((AnimationNode)node).geometryField.nodeValue == applet.hoveredNode)
				{	applet.requestedCursor = 2;
					touchActive = true;
				}
			}
		}
	}

	/**
	 * Shape resets the applet's drawing state to defaults, then renders its Appearance, which
	 * overrides that state through Material and ImageTexture, and only then renders the geometry.
	 * firstPass reaches only the geometry, since Appearance and its children always get true.
	 */
	protected void render (boolean firstPass)
	{	int alpha, red, green, blue;

		switch (nodeType)
		{
			case ax_Material:
				// Alpha falls as transparency rises: 0 gives 255, and 0.5 gives (int)127.5 = 127.
				// The color is packed as alpha, red, green, blue from the high byte down.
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
				if (alpha != 255)
				{	applet.transparencyValue = ((int)(transparencyField.floatValue * 255)) << 8;
					applet.transparencyMask = alpha << 8;
					applet.drawPass = false;
				}

				// A non-black diffuse color marks the shape as lit; an all-zero diffuse leaves
				// shapeLit false.
				if (applet.colorR != 0 || applet.colorG != 0 || applet.colorB != 0)
					applet.shapeLit = true;
				break;

			case ax_Appearance:
				if (materialField.nodeValue != null)
				{	((AnimationNode)materialField.nodeValue).render (true);
				}

				if (textureField.nodeValue != null)
				{	((AnimationNode)textureField.nodeValue).render (true);

					// A textured shape that also has a material counts as lit even when its
					// diffuse color is black.
					if (!applet.shapeLit && materialField.nodeValue != null)
					{	applet.shapeLit = true;
					}
				}
				break;

			case ax_ImageTexture:
				if (textureData != null)
				{	applet.samples = textureData;
					applet.hasTexCoords = true;
				}
				break;

			case ax_Shape:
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

	protected void setUrl (String url)
	{	baseUrl = url;
		switch (nodeType)
		{
			case ax_AudioClip:
			{	try
				{	audioClip = applet.getAudioClip (applet.resolveUrl (url + urlField.stringArray[0]));
				}
				catch (Exception e)
				{	audioClip = null;
				}

				// A looping clip is started right after loading by writing the scene time into
				// startTime.
				if (loopField.boolValue)
				{	startTimeField.setValueDouble (applet.sceneTime);
				}
			}
			break;

			case ax_Background:
			{	if (backUrlField.stringArray.length > 0)
				{	textureData = applet.getTextureData (url + backUrlField.stringArray[0], false);
				}
				// A Background binds itself once its image data is loaded.
				applet.bindNode (this);
				// needsRender is set under updateLock here because loading can run outside the
				// render thread.
				synchronized (applet.updateLock)
				{	applet.needsRender = true;
				}
			}
			break;

			case ax_ImageTexture:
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
