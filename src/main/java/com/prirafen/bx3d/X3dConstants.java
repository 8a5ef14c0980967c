/*
 * Numbers each supported node type and field, names them through nodeNames and fieldNames, and
 * tags node types with a category byte. The ax_ constants index nodeNames and nodeCategories; the
 * bx_ constants index fieldNames and, in Field2, the per-field type table. Index 0 of each name
 * array is a placeholder that no constant uses, so real indices start at 1.
 */
package com.prirafen.bx3d;

/**
 * Node and field index constants with their names.
 */
interface X3dConstants {
	/**
	 * ax_ values follow positions in nodeNames, not declaration order: nodeNames[11] is Inline and
	 * nodeNames[5] is Appearance, so a new node needs a matching slot in nodeNames and in
	 * initNodeCategories.
	 */
	int ax_Transform = 1;

	int ax_Group = 2;

	int ax_Anchor = 3;

	int ax_Billboard = 4;

	int ax_Inline = 11;

	int ax_LOD = 12;

	int ax_Switch = 17;

	int ax_Appearance = 5;

	int ax_AudioClip = 6;

	int ax_Background = 7;

	int ax_Coordinate = 8;

	int ax_DirectionalLight = 9;

	int ax_ImageTexture = 10;

	int ax_Material = 13;

	int ax_NavigationInfo = 14;

	int ax_ProximitySensor = 15;

	int ax_Shape = 16;

	int ax_TimeSensor = 18;

	int ax_TouchSensor = 19;

	int ax_Viewpoint = 20;

	int ax_VisibilitySensor = 21;

	int ax_WorldInfo = 22;

	int ax_TextureCoordinate = 23;

	int ax_Sound = 24;

	int ax_ColorInterpolator = 25;

	int ax_CoordinateInterpolator = 26;

	int ax_OrientationInterpolator = 27;

	int ax_PositionInterpolator = 28;

	int ax_ScalarInterpolator = 29;

	int ax_IndexedFaceSet = 30;

	int ax_IndexedLineSet = 31;

	int ax_PointSet = 32;

	/**
	 * Looked up by ax_ value; its 33 entries cover 0 through ax_PointSet, the same range as
	 * nodeCategories.
	 */
	static String[] nodeNames = { "by Pat Sample", "Transform", "Group", "Anchor", "Billboard", "Appearance",
			"AudioClip", "Background", "Coordinate", "DirectionalLight", "ImageTexture", "Inline", "LOD", "Material",
			"NavigationInfo", "ProximitySensor", "Shape", "Switch", "TimeSensor", "TouchSensor", "Viewpoint",
			"VisibilitySensor", "WorldInfo", "TextureCoordinate", "Sound", "ColorInterpolator",
			"CoordinateInterpolator", "OrientationInterpolator", "PositionInterpolator", "ScalarInterpolator",
			"IndexedFaceSet", "IndexedLineSet", "PointSet" };

	// Category code per node index; grouping nodes stay 0
	static byte[] initNodeCategories() {
	    byte[] result = new byte[ax_PointSet + 1];
		result[0] = -1;
		// Every node that is neither grouping, interpolator nor geometry gets 1; Transform, Group,
		// Anchor, Billboard, Inline, LOD and Switch are never assigned, so they keep 0.
		result[ax_Appearance] = 1;
		result[ax_AudioClip] = 1;
		result[ax_Background] = 1;
		result[ax_Coordinate] = 1;
		result[ax_DirectionalLight] = 1;
		result[ax_ImageTexture] = 1;
		result[ax_Material] = 1;
		result[ax_NavigationInfo] = 1;
		result[ax_ProximitySensor] = 1;
		result[ax_Shape] = 1;
		result[ax_TimeSensor] = 1;
		result[ax_TouchSensor] = 1;
		result[ax_Viewpoint] = 1;
		result[ax_VisibilitySensor] = 1;
		result[ax_WorldInfo] = 1;
		result[ax_TextureCoordinate] = 1;
		result[ax_Sound] = 1;
		result[ax_ColorInterpolator] = 2;
		result[ax_CoordinateInterpolator] = 2;
		result[ax_OrientationInterpolator] = 2;
		result[ax_PositionInterpolator] = 2;
		result[ax_ScalarInterpolator] = 2;
		result[ax_IndexedFaceSet] = 3;
		result[ax_IndexedLineSet] = 3;
		result[ax_PointSet] = 3;
		return result;
	}

	/**
	 * Built once from initNodeCategories, sized ax_PointSet + 1 so every node index up to 32 has a
	 * slot; entry 0 is -1, grouping nodes are 0, interpolators are 2 and geometry is 3.
	 */
	static byte[] nodeCategories = initNodeCategories();

	/**
	 * Field indices index fieldNames here, FieldSlot.typeTable and Field2.fieldTypes, so all must stay in step
	 * when a field is added.
	 */
	int bx_children = 1;

	int bx_description = 2;

	int bx_parameter = 3;

	int bx_url = 4;

	int bx_bboxCenter = 5;

	int bx_bboxSize = 6;

	int bx_axisOfRotation = 7;

	int bx_center = 8;

	int bx_rotation = 9;

	int bx_scale = 10;

	int bx_scaleOrientation = 11;

	int bx_translation = 12;

	int bx_material = 13;

	int bx_texture = 14;

	int bx_loop = 15;

	int bx_startTime = 16;

	int bx_stopTime = 17;

	int bx_backUrl = 18;

	int bx_skyColor = 19;

	int bx_isBound = 20;

	/**
	 * Both bx_point3 and bx_point2 are named point in fieldNames, but rows 21 and 58 of
	 * Field2.fieldTypes hold different type codes, so only the index tells the two apart.
	 */
	int bx_point3 = 21;

	int bx_direction = 22;

	int bx_intensity = 23;

	int bx_on = 24;

	int bx_level = 25;

	int bx_range = 26;

	int bx_diffuseColor = 27;

	int bx_avatarSize = 28;

	int bx_headlight = 29;

	int bx_speed = 30;

	int bx_type = 31;

	int bx_visibilityLimit = 32;

	int bx_size = 33;

	int bx_enabled = 34;

	int bx_isActive = 35;

	int bx_position_changed = 36;

	int bx_orientation_changed = 37;

	int bx_enterTime = 38;

	int bx_exitTime = 39;

	int bx_appearance = 40;

	int bx_geometry = 41;

	int bx_choice = 42;

	int bx_whichChoice = 43;

	int bx_cycleInterval = 44;

	int bx_cycleTime = 45;

	int bx_fraction_changed = 46;

	int bx_time = 47;

	int bx_hitPoint_changed = 48;

	int bx_isOver = 49;

	int bx_touchTime = 50;

	int bx_fieldOfView = 51;

	int bx_jump = 52;

	int bx_orientation = 53;

	int bx_position = 54;

	int bx_bindTime = 55;

	int bx_info = 56;

	int bx_title = 57;

	int bx_point2 = 58;

	int bx_set_fraction = 59;

	int bx_key = 60;

	/**
	 * Indices 61 to 70 alternate the names keyValue and value_changed once per interpolator, so a
	 * field's index, not its name, selects its type row.
	 */
	int bx_keyValueColor = 61;

	int bx_valueChangedColor = 62;

	int bx_keyValueCoordinate = 63;

	int bx_valueChangedCoordinate = 64;

	int bx_keyValueOrientation = 65;

	int bx_valueChangedOrientation = 66;

	int bx_keyValuePosition = 67;

	int bx_valueChangedPosition = 68;

	int bx_keyValueScalar = 69;

	int bx_valueChangedScalar = 70;

	int bx_set_coordIndex = 71;

	int bx_set_texCoordIndex = 72;

	int bx_coord = 73;

	int bx_texCoord = 74;

	int bx_ccw = 75;

	int bx_coordIndex = 76;

	int bx_creaseAngle = 77;

	int bx_solid = 78;

	int bx_texCoordIndex = 79;

	int bx_transparency = 80;

	int bx_source = 81;

	int bx_set_bind = 82;

	int bx_emissiveColor = 83;

	/**
	 * Looked up by bx_ value through bx_emissiveColor (83); slot 0 pairs with the {0, 0} row of
	 * Field2.fieldTypes.
	 */
	static String[] fieldNames = { "by Pat Sample", "children", "description", "parameter", "url", "bboxCenter",
			"bboxSize", "axisOfRotation", "center", "rotation", "scale", "scaleOrientation", "translation", "material",
			"texture", "loop", "startTime", "stopTime", "backUrl", "skyColor", "isBound", "point", "direction",
			"intensity", "on", "level", "range", "diffuseColor", "avatarSize", "headlight", "speed", "type",
			"visibilityLimit", "size", "enabled", "isActive", "position_changed", "orientation_changed", "enterTime",
			"exitTime", "appearance", "geometry", "choice", "whichChoice", "cycleInterval", "cycleTime",
			"fraction_changed", "time", "hitPoint_changed", "isOver", "touchTime", "fieldOfView", "jump", "orientation",
			"position", "bindTime", "info", "title", "point", "set_fraction", "key", "keyValue", "value_changed",
			"keyValue", "value_changed", "keyValue", "value_changed", "keyValue", "value_changed", "keyValue",
			"value_changed", "set_coordIndex", "set_texCoordIndex", "coord", "texCoord", "ccw", "coordIndex",
			"creaseAngle", "solid", "texCoordIndex", "transparency", "source", "set_bind", "emissiveColor" };

}
