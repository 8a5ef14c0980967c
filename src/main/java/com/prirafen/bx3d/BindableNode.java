/*
 * Implements per-type behaviour for a family of scene nodes whose kind is picked by a numeric
 * nodeType. The constructor creates only the FieldSlot objects that kind uses and fills in their
 * defaults. setUrl loads external data for the clip, background and image-texture kinds.
 * handleEvent reacts to one changed slot by reloading, starting or stopping timers and clips, or
 * rebinding, and usually marks the applet for redraw and passes the slot on with propagate.
 * handleEvents runs each frame for the sensor and timer kinds and sends enter, exit, time,
 * fraction and touch events. render writes colour, transparency and texture state into fields on
 * the applet, and the Shape case resets that state first and renders its geometry last.
 */
package com.prirafen.bx3d;

import com.prirafen.x3d.Node;

import java.applet.AudioClip;

class BindableNode extends SceneNode {
    /**
     * Each slot is created only by the constructor cases that use it, and every other slot stays
     * null. Code for a given nodeType must therefore read only the slots its own case created, or
     * it throws a NullPointerException.
     */
    protected FieldSlot descriptionField;
    protected FieldSlot urlField;
    protected FieldSlot startField;
    protected FieldSlot loopFlagField;
    protected FieldSlot isBoundField;
    protected FieldSlot loopField;
    protected FieldSlot startTimeField;
    protected FieldSlot stopTimeField;
    protected FieldSlot isActiveField;
    protected FieldSlot setBindField;
    protected FieldSlot materialField;
    protected FieldSlot textureField;
    protected FieldSlot backUrlField;
    protected FieldSlot skyColorField;
    protected FieldSlot pointField;
    protected FieldSlot directionField;
    protected FieldSlot intensityField;
    protected FieldSlot onField;
    protected FieldSlot colorField;
    protected FieldSlot emissiveField;
    protected FieldSlot transparencyField;
    protected FieldSlot avatarSizeField;
    protected FieldSlot headlightField;
    protected FieldSlot speedField;
    protected FieldSlot typeField;
    protected FieldSlot visibilityLimitField;
    protected FieldSlot boxSizeField;
    protected FieldSlot boxCenterField;
    protected FieldSlot enabledField;
    protected FieldSlot positionChangedField;
    protected FieldSlot orientationChangedField;
    protected FieldSlot enterTimeField;
    protected FieldSlot exitTimeField;
    protected FieldSlot appearanceField;
    protected FieldSlot geometryField;
    protected FieldSlot cycleIntervalField;
    protected FieldSlot cycleTimeField;
    protected FieldSlot fractionChangedField;
    protected FieldSlot timeField;
    protected FieldSlot hitPointChangedField;
    protected FieldSlot isOverField;
    protected FieldSlot touchTimeField;
    protected FieldSlot fieldOfViewField;
    protected FieldSlot jumpField;
    protected FieldSlot orientationField;
    protected FieldSlot positionField;
    protected FieldSlot bindTimeField;
    protected FieldSlot infoField;
    protected FieldSlot titleField;
    protected FieldSlot sourceField;

    /**
     * Only true for the types the constructor marks (6, 15, 18, 19 and 21), and handleEvents does
     * nothing unless it is set.
     */
    private boolean updatesEachFrame = false;
    /**
     * Whole cycles counted at the last timer update. Starting a timer resets it to 0, and
     * handleEvents compares new floor counts against it to detect a finished or wrapped cycle.
     */
    private double lastLoopCount;
    /**
     * Start time captured when a timer is activated through the start-time event. runTime in
     * handleEvents is measured from this copy, not from startTimeField.
     */
    private double startTime;
    /**
     * Stays null until setUrl loads a clip, and becomes null again if that load throws. The start
     * and stop events then do nothing.
     */
    private AudioClip audioClip;
    /**
     * Samples returned by applet.getTextureData for the background or image-texture kinds. It is
     * null until a load with a non-empty url list succeeds, and render skips the texture while it
     * is null.
     */
    protected int[] textureData;
    /**
     * Result of the last child scan for a touch sensor, rewritten on every frame.
     */
    private boolean touched;
    private boolean wasInputDown;
    /**
     * Prefix joined to each url entry before loading. It is empty until setUrl stores the prefix
     * it is given.
     */
    protected String baseUrl = "";

    /**
     * Builds the slots for one nodeType and sets their starting values. Each case returns as soon
     * as its slots are ready. An unknown type falls to default and gets no slots, so every slot
     * stays null for it.
     */
    protected BindableNode(String name, int nodeType, prirafen3d applet) {
        super(name, nodeType, applet);

        switch (nodeType) {
            case 5:
                materialField = new FieldSlot(this, 13);
                textureField = new FieldSlot(this, 14);
                return;

            case 6:
                descriptionField = new FieldSlot(this, 2);
                loopField = new FieldSlot(this, 15);
                startTimeField = new FieldSlot(this, 16);
                stopTimeField = new FieldSlot(this, 17);
                urlField = new FieldSlot(this, 4);

                // Both times start at 0. The timer-style code compares stop against start, so a
                // stop time of 0 does not count as a stop.
                loopField.boolValue = false;
                startTimeField.doubleValue = 0.0;
                stopTimeField.doubleValue = 0.0;
                // Url lists start empty rather than null, so the length checks in setUrl can run
                // before any url is assigned.
                urlField.stringArray = new String[0];
                // Type 6 updates each frame, but handleEvents returns early for it, before reading
                // enabledField, which this type never creates.
                updatesEachFrame = true;
                return;

            case 7:
                setBindField = new FieldSlot(this, 82);
                backUrlField = new FieldSlot(this, 18);
                skyColorField = new FieldSlot(this, 19);
                isBoundField = new FieldSlot(this, 20);

                // A new float[3] is all zeros, so the sky colour starts black.
                skyColorField.floatArray = new float[3];
                backUrlField.stringArray = new String[0];
                return;

            case 8:
                pointField = new FieldSlot(this, 21);
                pointField.floatArray = new float[0];
                return;

            case 9:
                directionField = new FieldSlot(this, 22);
                intensityField = new FieldSlot(this, 23);
                onField = new FieldSlot(this, 24);

                // Default direction points down the negative z axis, with full intensity and the
                // light switched on.
                directionField.floatArray = new float[] {0.0f, 0.0f, -1.0f};
                intensityField.floatValue = 1.0f;
                onField.boolValue = true;
                return;

            case 10:
                urlField = new FieldSlot(this, 4);
                urlField.stringArray = new String[0];
                return;

            case 13:
                colorField = new FieldSlot(this, 27);
                emissiveField = new FieldSlot(this, 83);
                transparencyField = new FieldSlot(this, 80);

                // Default colour is 0.8 on every channel. render turns this into (int)(0.8f * 255)
                // = 204 per channel, with no emissive colour and full opacity.
                colorField.floatArray = new float[] {0.8f, 0.8f, 0.8f};
                emissiveField.floatArray = new float[3];
                transparencyField.floatValue = 0.0f;
                return;

            case 14:
                setBindField = new FieldSlot(this, 82);
                avatarSizeField = new FieldSlot(this, 28);
                headlightField = new FieldSlot(this, 29);
                speedField = new FieldSlot(this, 30);
                typeField = new FieldSlot(this, 31);
                visibilityLimitField = new FieldSlot(this, 32);
                isBoundField = new FieldSlot(this, 20);

                // avatarSize, headlight, speed, type and visibilityLimit defaults. typeField holds
                // two entries.
                avatarSizeField.floatArray = new float[] {0.25f, 1.6f, 0.75f};
                headlightField.boolValue = true;
                typeField.stringArray = new String[] {"WALK", "ANY"};
                speedField.floatValue = 1.0f;
                visibilityLimitField.floatValue = 0.0f;
                return;

            case 15:
                boxCenterField = new FieldSlot(this, 8);
                boxSizeField = new FieldSlot(this, 33);
                enabledField = new FieldSlot(this, 34);
                isActiveField = new FieldSlot(this, 35);
                positionChangedField = new FieldSlot(this, 36);
                orientationChangedField = new FieldSlot(this, 37);
                enterTimeField = new FieldSlot(this, 38);
                exitTimeField = new FieldSlot(this, 39);

                // Box centre and size both start as zero vectors, so until they are set the box is
                // a single point at the origin.
                boxCenterField.floatArray = new float[3];
                boxSizeField.floatArray = new float[3];
                enabledField.boolValue = true;
                // handleEvents writes these arrays in place and compares against them, so their
                // lengths must stay 3 and 4.
                positionChangedField.floatArray = new float[3];
                orientationChangedField.floatArray = new float[4];
                updatesEachFrame = true;
                return;

            case 16:
                appearanceField = new FieldSlot(this, 40);
                geometryField = new FieldSlot(this, 41);
                return;

            case 18:
                cycleIntervalField = new FieldSlot(this, 44);
                enabledField = new FieldSlot(this, 34);
                loopField = new FieldSlot(this, 15);
                startTimeField = new FieldSlot(this, 16);
                stopTimeField = new FieldSlot(this, 17);
                cycleTimeField = new FieldSlot(this, 45);
                fractionChangedField = new FieldSlot(this, 46);
                isActiveField = new FieldSlot(this, 35);
                timeField = new FieldSlot(this, 47);

                // A cycle interval of 1.0 with loop off and both times at 0. The timer does
                // nothing until a start-time event arrives.
                cycleIntervalField.doubleValue = 1.0;
                enabledField.boolValue = true;
                loopField.boolValue = false;
                startTimeField.doubleValue = 0.0;
                stopTimeField.doubleValue = 0.0;
                updatesEachFrame = true;
                return;

            case 19:
                enabledField = new FieldSlot(this, 34);
                hitPointChangedField = new FieldSlot(this, 48);
                isActiveField = new FieldSlot(this, 35);
                isOverField = new FieldSlot(this, 49);
                touchTimeField = new FieldSlot(this, 50);

                // This case never sets hitPointChangedField again after creating this zero array.
                enabledField.boolValue = true;
                hitPointChangedField.floatArray = new float[3];
                updatesEachFrame = true;
                return;

            case 20:
                setBindField = new FieldSlot(this, 82);
                fieldOfViewField = new FieldSlot(this, 51);
                jumpField = new FieldSlot(this, 52);
                orientationField = new FieldSlot(this, 53);
                positionField = new FieldSlot(this, 54);
                descriptionField = new FieldSlot(this, 2);
                bindTimeField = new FieldSlot(this, 55);
                isBoundField = new FieldSlot(this, 20);

                // Default view sits at z = 10 with orientation axis (0, 0, 1) and angle 0, and
                // jump is on.
                fieldOfViewField.floatValue = 0.785398f;
                jumpField.boolValue = true;
                orientationField.floatArray = new float[] {0.0f, 0.0f, 1.0f, 0.0f};
                positionField.floatArray = new float[] {0.0f, 0.0f, 10.0f};
                return;

            case 21:
                boxCenterField = new FieldSlot(this, 8);
                boxSizeField = new FieldSlot(this, 33);
                enabledField = new FieldSlot(this, 34);
                isActiveField = new FieldSlot(this, 35);
                enterTimeField = new FieldSlot(this, 38);
                exitTimeField = new FieldSlot(this, 39);

                // Same box setup as the proximity case, but without the position and orientation
                // output slots.
                boxCenterField.floatArray = new float[3];
                boxSizeField.floatArray = new float[3];
                enabledField.boolValue = true;
                updatesEachFrame = true;
                return;

            case 22:
                // These two slots and the one in the next cases get no default values here.
                infoField = new FieldSlot(this, 56);
                titleField = new FieldSlot(this, 57);
                return;

            case 23:
                pointField = new FieldSlot(this, 58);
                pointField.floatArray = new float[0];
                return;

            case 24:
                sourceField = new FieldSlot(this, 81);
                return;

            default:
                return;
        }
    }

    /**
     * The prefix is kept in baseUrl so that UrlLoader can later run again with the same base (see
     * handleEvent cases bx_url and bx_backUrl).
     */
    protected void setUrl(String baseUrl) {
        // The prefix is stored before the switch, so it is kept even for kinds that load nothing.
        this.baseUrl = baseUrl;
        switch (nodeType) {
            case ax_AudioClip:
                try {
                    // applet.resolveUrl receives the prefix joined with the first url entry. If
                    // the url list is empty, indexing it throws inside the try, and audioClip is
                    // set to null just as it is for a failed load.
                    audioClip = applet.getAudioClip(applet.resolveUrl(baseUrl + urlField.stringArray[0]));
                } catch (Exception ex) {
                    audioClip = null;
                }
                // A looping clip starts itself at load time by setting startTime to the current
                // sceneTime through setValueDouble. A non-looping clip waits for an explicit
                // start-time event.
                if (loopField.boolValue) {
                    startTimeField.setValueDouble(applet.sceneTime);
                    return;
                }
                break;

            case ax_Background:
                // With no entries, no samples are loaded and textureData keeps its previous value.
                // The node is still bound and the scene is still marked dirty.
                if (backUrlField.stringArray.length > 0) {
                    textureData = applet.getTextureData(baseUrl + backUrlField.stringArray[0], false);
                }
                // The background is bound after the load attempt, whether or not any samples were
                // loaded.
                applet.bindNode(this);
                // needsRender is set under updateLock here. Other places in this class set it without the
                // lock.
                synchronized (applet.updateLock) {
                    applet.needsRender = true;
                }
                return;

            case ax_ImageTexture:
                // An empty url list loads nothing and keeps the previous textureData, but the
                // scene is still marked dirty. The call passes true where the background case
                // passes false.
                if (urlField.stringArray.length > 0) {
                    textureData = applet.getTextureData(baseUrl + urlField.stringArray[0], true);
                }
                synchronized (applet.updateLock) {
                    applet.needsRender = true;
                }
                return;

            default:
                break;
        }
    }

    /**
     * Runs each frame for the nodes that update each frame. With firstUpdate true it only starts looping timers.
     * Otherwise it evaluates sensors and timers, and it returns as soon as events have been sent.
     */
    protected void handleEvents(boolean firstUpdate) {
        // Covers every kind the constructor did not flag, so only the five flagged kinds get past
        // this line.
        if (!updatesEachFrame) return;

        if (firstUpdate) {
            // On the first update, only a looping timer acts. It sets its start time to sceneTime
            // through setValueDouble, so it starts running without a separate start event. All
            // other kinds and non-looping timers do nothing here.
            switch (nodeType) {
                case ax_TimeSensor:
                    if (loopField.boolValue) {
                        startTimeField.setValueDouble(applet.sceneTime);
                        return;
                    }
                    break;

                default:
                    break;
            }
        } else {
            // The AudioClip check must come first. AudioClip has no enabledField, so reading it would
            // throw a NullPointerException.
            if (nodeType == ax_AudioClip || !enabledField.boolValue) return;

            switch (nodeType) {
                case ax_ProximitySensor: {
                    // The parent is cast to SceneRoot, so a sensor must sit directly under a
                    // SceneRoot or this cast throws. The parent's combined matrix is stored in
                    // applet.modelMatrix before the corners are projected.
                    applet.modelMatrix = ((SceneRoot) parentNode).combinedMatrix;
                    float[] matrix = applet.modelMatrix;
                    // When the first nine entries of the combined matrix are all zero, the box is
                    // not tested and the active state stays unchanged for this frame.
                    if (matrix[0] == 0.0f && matrix[1] == 0.0f && matrix[2] == 0.0f && matrix[3] == 0.0f
                            && matrix[4] == 0.0f && matrix[5] == 0.0f && matrix[6] == 0.0f && matrix[7] == 0.0f
                            && matrix[8] == 0.0f) {
                        break;
                    }

                    // These are arrays owned by the applet and shared as scratch space. Each
                    // projectPoint call overwrites the array it is given, so their values are read
                    // right after projection.
                    float[] minCorner = applet.boxMinCorner;
                    float[] maxCorner = applet.boxMaxCorner;

                    // project box corners
                    float x = boxCenterField.floatArray[0];
                    float y = boxCenterField.floatArray[1];
                    float z = boxCenterField.floatArray[2];
                    // Half-extents of the box. For example, size (4, 2, 6) around centre (1, 0, 0)
                    // gives corners (-1, -1, -3) and (3, 1, 3) before projection.
                    float sx = boxSizeField.floatArray[0] / 2.0f;
                    float sy = boxSizeField.floatArray[1] / 2.0f;
                    float sz = boxSizeField.floatArray[2] / 2.0f;
                    applet.projectPoint(x - sx, y - sy, z - sz, minCorner, false);
                    applet.projectPoint(x + sx, y + sy, z + sz, maxCorner, false);
                    float minX = minCorner[0];
                    float minY = minCorner[1];
                    float minZ = minCorner[2];
                    float maxX = maxCorner[0];
                    float maxY = maxCorner[1];
                    float maxZ = maxCorner[2];

                    // inside when the projected box spans the origin on every axis
                    if (((minX <= 0.0f && maxX >= 0.0f) || (maxX <= 0.0f && minX >= 0.0f))
                            && ((minY <= 0.0f && maxY >= 0.0f) || (maxY <= 0.0f && minY >= 0.0f))
                            && ((minZ <= 0.0f && maxZ >= 0.0f) || (maxZ <= 0.0f && minZ >= 0.0f))) {
                        // Entering sends isActive true and then enterTime from frameTime, once per
                        // entry. Later frames inside skip this block.
                        if (!isActiveField.boolValue) {
                            isActiveField.boolValue = true;
                            isActiveField.propagate();
                            enterTimeField.doubleValue = applet.frameTime;
                            enterTimeField.propagate();
                        }
                        applet.projectPoint(x, y, z, minCorner, false);
                        // The position output is the bound viewpoint's position minus the
                        // unprojected box centre. It is sent only when a component differs from
                        // the stored array. For example, viewpoint (0, 0, 10) with centre (0, 0,
                        // 2) gives (0, 0, 8).
                        float dx = applet.boundViewpoint.positionField.floatArray[0] - x;
                        float dy = applet.boundViewpoint.positionField.floatArray[1] - y;
                        float dz = applet.boundViewpoint.positionField.floatArray[2] - z;
                        float[] oldValue = positionChangedField.floatArray;
                        if (oldValue[0] != dx || oldValue[1] != dy || oldValue[2] != dz) {
                            oldValue[0] = dx;
                            oldValue[1] = dy;
                            oldValue[2] = dz;
                            positionChangedField.propagate();
                        }
                        oldValue = orientationChangedField.floatArray;
                        // The orientation output copies the bound viewpoint's orientation as it
                        // is, axis then angle, and is sent only when one of the four values
                        // changes.
                        float ox = applet.boundViewpoint.orientationField.floatArray[0];
                        float oy = applet.boundViewpoint.orientationField.floatArray[1];
                        float oz = applet.boundViewpoint.orientationField.floatArray[2];
                        float angle = applet.boundViewpoint.orientationField.floatArray[3];
                        if (oldValue[0] != ox || oldValue[1] != oy || oldValue[2] != oz || oldValue[3] != angle) {
                            oldValue[0] = ox;
                            oldValue[1] = oy;
                            oldValue[2] = oz;
                            oldValue[3] = angle;
                            orientationChangedField.propagate();
                        }
                        return;
                    }
                    // Leaving sends isActive false and then exitTime. When the sensor was already
                    // inactive, nothing is sent.
                    if (isActiveField.boolValue) {
                        isActiveField.boolValue = false;
                        isActiveField.propagate();
                        exitTimeField.doubleValue = applet.frameTime;
                        exitTimeField.propagate();
                        return;
                    }
                    break;
                }

                case ax_TimeSensor:
                    if (isActiveField.boolValue) {
                        // runTime is measured from the start time captured by handleEvent. A
                        // negative value means the start lies in the future, so the timer stays
                        // active but sends nothing yet.
                        double runTime = applet.frameTime - startTime;
                        if (runTime < 0.0) return;
                        // While the timer is active and started, time is sent every frame before
                        // any end check.
                        timeField.doubleValue = applet.frameTime;
                        timeField.propagate();

                        // A non-looping timer ends once it has passed one interval. For example,
                        // interval 2.0 and runTime 3.5 gives floor(1.75) = 1, which is above
                        // lastLoopCount 0, so the final fraction 1.0 is sent and the timer
                        // deactivates.
                        if (runTime > cycleIntervalField.doubleValue && !loopField.boolValue
                                && Math.floor(runTime / cycleIntervalField.doubleValue) > lastLoopCount) {
                            fractionChangedField.floatValue = 1.0f;
                            fractionChangedField.propagate();
                            isActiveField.boolValue = false;
                            isActiveField.propagate();
                            return;
                        }
                        // A stop time counts only if it is later than the captured start and has
                        // already been reached. Stopping sends only isActive false, with no final
                        // fraction.
                        if (stopTimeField.doubleValue > startTime && stopTimeField.doubleValue <= applet.frameTime) {
                            isActiveField.boolValue = false;
                            isActiveField.propagate();
                            return;
                        }
                        if (loopField.boolValue) {
                            // Looping example: interval 2.0 and runTime 3.5 give count 1. If that
                            // is above the stored count, cycleTime is sent. The fraction is then
                            // 1.5 / 2.0 = 0.75. lastLoopCount is updated on every looping frame.
                            double newCount = Math.floor(runTime / cycleIntervalField.doubleValue);
                            if (newCount > lastLoopCount) {
                                cycleTimeField.doubleValue = applet.frameTime;
                                cycleTimeField.propagate();
                            }
                            lastLoopCount = newCount;
                            double cycleTime = runTime % cycleIntervalField.doubleValue;
                            fractionChangedField.floatValue = (float) (cycleTime / cycleIntervalField.doubleValue);
                            fractionChangedField.propagate();
                            return;
                        }
                        // A non-looping timer still inside its first cycle sends the current
                        // fraction. With interval 2.0 and runTime 1.5 that is 0.75.
                        if (Math.floor(runTime / cycleIntervalField.doubleValue) == lastLoopCount) {
                            double cycleTime = runTime % cycleIntervalField.doubleValue;
                            fractionChangedField.floatValue = (float) (cycleTime / cycleIntervalField.doubleValue);
                            fractionChangedField.propagate();
                            return;
                        }
                    }
                    break;

                case ax_TouchSensor:
                    // touched is reset every frame. processChildren sets it only when a Shape
                    // whose geometry is the picked node is found.
                    touched = false;
                    // Only the children of this sensor's SceneRoot parent are scanned, including
                    // nested SceneRoot groups.
                    processChildren(((SceneRoot) parentNode).children.nodeArray);
                    // isOver is sent only when it changes. touchTime is sent on any frame where
                    // the input is released while over a matching shape.
                    if (touched ^ isOverField.boolValue) {
                        isOverField.boolValue = touched;
                        isOverField.propagate();
                    }
                    if (touched && applet.inputReleasedThisFrame) {
                        touchTimeField.doubleValue = applet.frameTime;
                        touchTimeField.propagate();
                    }
                    // wasInputDown holds the inputDown value from the last frame, and the XOR turns
                    // it into press and release edges. On a press, the node becomes active only if
                    // it is touched. On a release, it is cleared only if it was active.
                    if (wasInputDown ^ applet.inputDown) {
                        wasInputDown = applet.inputDown;
                        if (wasInputDown) {
                            if (touched) {
                                isActiveField.boolValue = true;
                                isActiveField.propagate();
                                return;
                            }
                        } else {
                            if (!isActiveField.boolValue) break;
                            isActiveField.boolValue = false;
                            isActiveField.propagate();
                        }
                        return;
                    }
                    break;

                // A true result from cullBox keeps an active sensor active or makes an inactive
                // one active. A false result deactivates an active one. Each change sends isActive
                // and then exitTime or enterTime from frameTime.
                case ax_VisibilitySensor:
                    // The cached matrix must be set before cullBox is called, which
                    // reads it.
                    applet.modelMatrix = ((SceneRoot) parentNode).combinedMatrix;
                    if (isActiveField.boolValue) {
                        if (!applet.cullBox(boxCenterField.floatArray, boxSizeField.floatArray)) {
                            isActiveField.boolValue = false;
                            isActiveField.propagate();
                            exitTimeField.doubleValue = applet.frameTime;
                            exitTimeField.propagate();
                            return;
                        }
                    } else {
                        if (!applet.cullBox(boxCenterField.floatArray, boxSizeField.floatArray)) break;
                        isActiveField.boolValue = true;
                        isActiveField.propagate();
                        enterTimeField.doubleValue = applet.frameTime;
                        enterTimeField.propagate();
                    }
                    return;

                default:
                    break;
            }
        }
    }

    /**
     * Recurses into nested SceneRoot nodes. With no picked node it returns at once, so touched stays
     * false.
     */
    private void processChildren(Node[] childNodes) {
        // The node to match is applet.hoveredNode, and this check is made on every recursion
        // level.
        if (applet.hoveredNode == null) return;

        int iMax = childNodes.length;
        for (int i = 0; i < iMax; i++) {
            // Null entries in the child array are skipped. Any non-null child is cast to
            // SceneNode.
            SceneNode child = (SceneNode) childNodes[i];
            if (child == null) continue;
            if (child instanceof SceneRoot) {
                processChildren(((SceneRoot) child).children.nodeArray);
            } else if (child.nodeType == ax_Shape && (ShapeNode) ((BindableNode) child).geometryField.nodeValue == applet.hoveredNode) {
                applet.requestedCursor = 2;
                touched = true;
            }
        }
    }

    /**
     * Dispatches on slot.fieldIndex. Cases that break fall to the end, which marks the scene dirty
     * and propagates the slot. Cases that return handle their own propagation or send nothing.
     * Unlisted indexes are ignored.
     */
    protected void handleEvent(FieldSlot slot) {
        switch (slot.fieldIndex) {
            case bx_url:
            case bx_backUrl:
                // A change to url or backUrl reloads through UrlLoader,
                // using the base prefix stored by setUrl.
                new UrlLoader(this, baseUrl);
                break;

            // These field changes need no special work, only a redraw and propagation of the
            // changed slot at the end.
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

            // Loop and cycleInterval are propagated without marking the scene dirty. handleEvents
            // reads their new values on the next frame.
            case bx_loop:
            case bx_cycleInterval:
                slot.propagate();
                return;

            case bx_startTime:
                // For an AudioClip, a new start time plays or loops the clip and adds it to the
                // applet's clip list. When there is no clip, the event is not passed on.
                if (nodeType == ax_AudioClip) {
                    if (audioClip != null) {
                        if (loopField.boolValue)
                            audioClip.loop();
                        else
                            audioClip.play();
                        applet.audioClips.addElement(audioClip);
                        slot.propagate();
                        return;
                    }
                } else {
                    // A timer ignores new start times while it is active. Otherwise it captures
                    // the new start, resets the fraction and cycle count, and sends startTime,
                    // isActive true and then cycleTime equal to the start value, in that order.
                    if (isActiveField.boolValue) return;
                    startTime = slot.doubleValue;
                    fractionChangedField.floatValue = 0.0f;
                    lastLoopCount = 0.0;
                    isActiveField.boolValue = true;
                    startTimeField.propagate();
                    isActiveField.propagate();
                    cycleTimeField.doubleValue = slot.doubleValue;
                    cycleTimeField.propagate();
                }
                return;

            case bx_stopTime:
                if (nodeType == ax_AudioClip) {
                    if (audioClip != null) {
                        audioClip.stop();
                        applet.audioClips.removeElement(audioClip);
                        slot.propagate();
                        return;
                    }
                } else {
                    // A timer accepts a stop time only if it is later than startTimeField and not
                    // later than the current frameTime. With start 10 and frameTime 12, a stop at
                    // 11 deactivates the timer, while stops at 9 or 13 are ignored and not
                    // propagated.
                    if (!(slot.doubleValue > startTimeField.doubleValue) || !(slot.doubleValue <= applet.frameTime))
                        return;
                    isActiveField.boolValue = false;
                    slot.propagate();
                    isActiveField.propagate();
                }
                return;

            case bx_point3:
                // The owner recomputes its bounds and normals, then control falls through to bx_point2, which sends the
                // slot and marks the scene dirty.
                if (parentNode != null) {
                    ((ShapeNode) parentNode).computeBounds();
                    ((ShapeNode) parentNode).computeNormals();
                }
                // falls through
            case bx_point2:
                slot.propagate();
                applet.needsRender = true;
                return;

            case bx_enabled:
                // Only timers react here. Switching a timer off deactivates it.
                // Switching a looping timer on restarts it at zero time.
                if (nodeType == ax_TimeSensor) {
                    if (!enabledField.boolValue) {
                        isActiveField.boolValue = false;
                        isActiveField.propagate();
                    } else if (loopField.boolValue) {
                        startTimeField.setValueDouble(applet.sceneTime);
                    }
                    // Only timers propagate the enabled slot. Sensors change enabled silently, and
                    // handleEvents checks the value on the next frame.
                    slot.propagate();
                    return;
                }
                return;

            case bx_set_bind:
                // Enabling binds this node. Disabling binds the applet's default node for
                // Background, NavigationInfo or Viewpoint. A Viewpoint never changes
                // isBoundField when it is enabled.
                if (setBindField.boolValue) {
                    applet.bindNode(this);
                    if (nodeType != ax_Viewpoint) {
                        isBoundField.boolValue = true;
                        isBoundField.propagate();
                    }
                } else {
                    switch (nodeType) {
                        case ax_Background:
                            applet.bindNode(applet.defaultBackground);
                            break;
                        case ax_NavigationInfo:
                            applet.bindNode(applet.defaultNavigation);
                            break;
                        case ax_Viewpoint:
                            applet.bindNode(applet.defaultViewpoint);
                            break;
                        default:
                            break;
                    }
                    isBoundField.boolValue = false;
                    isBoundField.propagate();
                }
                // Both branches mark the scene dirty, but neither propagates the set_bind slot
                // itself, only isBound.
                applet.needsRender = true;
                return;

            default:
                return;
        }

        // Reached only from the cases that break, so the url reload and the listed field changes
        // are the only events that both redraw and propagate here.
        applet.needsRender = true;
        slot.propagate();
    }

    /**
     * firstPass is passed on only to the geometry. Appearance, material and texture are always
     * rendered with true.
     */
    protected void render(boolean firstPass) {
        switch (nodeType) {
            case ax_Appearance:
                // The material is rendered before the texture, so the material's settings are in
                // place when the texture check reads shapeLit.
                if (materialField.nodeValue != null) {
                    ((BindableNode) materialField.nodeValue).render(true);
                }
                if (textureField.nodeValue != null) {
                    ((BindableNode) textureField.nodeValue).render(true);
                    // If both a texture and a material are present but shapeLit is still false
                    // after the material ran, for example with a pure black material, shapeLit is
                    // forced on.
                    if (!applet.shapeLit && materialField.nodeValue != null) {
                        applet.shapeLit = true;
                        return;
                    }
                }
                break;

            case ax_ImageTexture:
                // With samples loaded, the texture is handed to the applet and texture coordinates
                // are enabled. Without samples, hasTexCoords keeps the false value that the Shape
                // case set.
                if (textureData != null) {
                    applet.samples = textureData;
                    applet.hasTexCoords = true;
                    return;
                }
                break;

            case ax_Material: {
                // Transparency maps to alpha, where 0 gives 255. For example, transparency 0.5
                // gives (int)(0.5 * 255) = 127.
                int alpha = (int) ((1.0f - transparencyField.floatValue) * 255.0f);

                float[] color = colorField.floatArray;
                int red = applet.colorR = (int) (color[0] * 255.0f);
                int green = applet.colorG = (int) (color[1] * 255.0f);
                int blue = applet.colorB = (int) (color[2] * 255.0f);
                // The packed colour is ARGB. The default 0.8 grey at full opacity packs to
                // 0xFFCCCCCC. The separate channels are also stored in colorR, colorG and colorB.
                applet.packedColor = alpha << 24 | red << 16 | green << 8 | blue;

                float[] emissive = emissiveField.floatArray;
                int emissiveRed = (int) (emissive[0] * 255.0f);
                int emissiveGreen = (int) (emissive[1] * 255.0f);
                int emissiveBlue = (int) (emissive[2] * 255.0f);
                // The emissive colour reuses the material's alpha in its packed value.
                applet.packedEmissive = alpha << 24 | emissiveRed << 16 | emissiveGreen << 8 | emissiveBlue;
                applet.emissiveR = emissiveRed;
                applet.emissiveG = emissiveGreen;
                applet.emissiveB = emissiveBlue;

                // Only a partly transparent material changes these values. With alpha 127,
                // transparencyValue is (int)(127.5) << 8 = 32512 and transparencyMask is 127 << 8
                // = 32512, and drawPass is turned off. An opaque material leaves the Shape
                // defaults as they are.
                if (alpha != 255) {
                    applet.transparencyValue = (int) (transparencyField.floatValue * 255.0f) << 8;
                    applet.transparencyMask = alpha << 8;
                    applet.drawPass = false;
                }

                // Pure black does not turn shapeLit on.
                if (red != 0 || green != 0 || blue != 0) {
                    applet.shapeLit = true;
                }
                return;
            }

            case ax_Shape:
                // The Shape resets all shared per-shape state before rendering its appearance.
                // Without this reset, colour, transparency and texture from the previous shape
                // would carry over to a shape that has no appearance.
                applet.hasTexCoords = false;
                applet.drawPass = true;
                applet.shapeLit = false;
                applet.packedColor = 0xffffffff;
                applet.colorR = 255;
                applet.colorG = 255;
                applet.colorB = 255;
                // Default emissive is 128 on each channel at full alpha, and the default
                // transparency mask equals 255 << 8, which matches an opaque material.
                applet.packedEmissive = 0xff808080;
                applet.emissiveR = 128;
                applet.emissiveG = 128;
                applet.emissiveB = 128;
                applet.transparencyMask = 0xff00;

                if (appearanceField.nodeValue != null) {
                    ((BindableNode) appearanceField.nodeValue).render(true);
                }
                // Geometry is rendered last so it sees the state set by the appearance. Shapes
                // without geometry draw nothing.
                if (geometryField.nodeValue != null) {
                    ((ShapeNode) geometryField.nodeValue).render(firstPass);
                    return;
                }
                break;

            default:
                break;
        }
    }
}
