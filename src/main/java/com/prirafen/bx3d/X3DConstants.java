/*
 * Defines the integer codes for node types and field names, with lookup tables indexed by those
 * codes. Node codes run 1 to 32 and field codes 1 to 83. Index 0 of each table holds an entry that
 * is not a node or field name, so a code can index a table directly. The NODECATEGORIES table
 * sorts each node code into grouping, other, interpolator or geometry.
 */
package com.prirafen.bx3d;

interface X3DConstants {
	/**
	 * Node type codes run without gaps from 1 to 32, so each code is also a position in
	 * NODESTRINGS and NODECATEGORIES; for example IndexedFaceSet = 0x1E = 30 gives NODESTRINGS[30]
	 * "IndexedFaceSet" and NODECATEGORIES[30] 3, geometry.
	 */
	int Transform = 0x01, Group = 0x02, Anchor = 0x03, Billboard = 0x04, Appearance = 0x05,
		AudioClip = 0x06, Background = 0x07, Coordinate = 0x08, DirectionalLight = 0x09,
		ImageTexture = 0x0A, Inline = 0x0B, LOD = 0x0C, Material = 0x0D, NavigationInfo = 0x0E,
		ProximitySensor = 0x0F, Shape = 0x10, Switch = 0x11, TimeSensor = 0x12, TouchSensor = 0x13,
		Viewpoint = 0x14, VisibilitySensor = 0x15, WorldInfo = 0x16, TextureCoordinate = 0x17,
		Sound = 0x18, ColorInterpolator = 0x19, CoordinateInterpolator = 0x1A, OrientationInterpolator = 0x1B,
		PositionInterpolator = 0x1C, ScalarInterpolator = 0x1D, IndexedFaceSet = 0x1E, IndexedLineSet = 0x1F,
		PointSet = 0x20;

	/**
	 * Entry n is the name of node code n, so any new node code must be added here and in
	 * NODECATEGORIES at the same index.
	 */
	String[] NODESTRINGS = {
		"by Example Vendor",
		"Transform", "Group", "Anchor", "Billboard", "Appearance",
		"AudioClip", "Background", "Coordinate", "DirectionalLight",
		"ImageTexture", "Inline", "LOD", "Material", "NavigationInfo",
		"ProximitySensor", "Shape", "Switch", "TimeSensor", "TouchSensor",
		"Viewpoint", "VisibilitySensor", "WorldInfo", "TextureCoordinate",
		"Sound", "ColorInterpolator", "CoordinateInterpolator", "OrientationInterpolator",
		"PositionInterpolator", "ScalarInterpolator",
		"IndexedFaceSet", "IndexedLineSet", "PointSet",
	};

  // category per node type: 0 grouping, 1 other node, 2 interpolator, 3 geometry (index 0 unused)
  byte[] NODECATEGORIES = {-1,0,0,0,0,
		  1,1,1,1,1,
		  1,0,0,1,1,
		  1,1,0,1,1,
		  1,1,1,1,1,
		  2,2,2,2,2,
		  3,3,3};

	/**
	 * The numbered variants point2, keyValue2 to keyValue5 and value_changed2 to value_changed5
	 * have their own codes, but FIELDSTRINGS maps them back to the plain names; for example code
	 * 63 gives "keyValue".
	 */
	int children=1,description=2,parameter=3,url=4,bboxCenter=5,
	bboxSize=6,axisOfRotation=7,center=8,rotation=9,scale=10,
	scaleOrientation=11,translation=12,material=13,texture=14,loop=15,
	startTime=16,stopTime=17,backUrl=18,skyColor=19,isBound=20,
	point=21,direction=22,intensity=23,on=24,level=25,
	range=26,diffuseColor=27,avatarSize=28,headlight=29,speed=30,
	type=31,visibilityLimit=32,size=33,enabled=34,isActive=35,
	position_changed=36,orientation_changed=37,enterTime=38,exitTime=39,appearance=40,
	geometry=41,choice=42,whichChoice=43,cycleInterval=44,cycleTime=45,
	fraction_changed=46,time=47,hitPoint_changed=48,isOver=49,touchTime=50,
	fieldOfView=51,jump=52,orientation=53,position=54,bindTime=55,
	info=56,title=57,point2=58,set_fraction=59,key=60,
	keyValue=61,value_changed=62,keyValue2=63,value_changed2=64,keyValue3=65,
	value_changed3=66,keyValue4=67,value_changed4=68,keyValue5=69,value_changed5=70,
	set_coordIndex=71,set_texCoordIndex=72,coord=73,texCoord=74,ccw=75,
	coordIndex=76,creaseAngle=77,solid=78,texCoordIndex=79,transparency=80,
	source=81,set_bind=82,emissiveColor=83;

	/**
	 * Entry n is the text of field code n, and 83 names follow the placeholder at index 0, so
	 * FIELDSTRINGS[emissiveColor] is "emissiveColor".
	 */
	String[] FIELDSTRINGS = {
		"by Example Vendor",
		"children","description","parameter","url","bboxCenter",
		"bboxSize","axisOfRotation","center","rotation","scale",
		"scaleOrientation","translation","material","texture","loop",
		"startTime","stopTime","backUrl","skyColor","isBound",
		"point","direction","intensity","on","level",
		"range","diffuseColor","avatarSize","headlight","speed",
		"type","visibilityLimit","size","enabled","isActive",
		"position_changed","orientation_changed","enterTime","exitTime","appearance",
		"geometry","choice","whichChoice","cycleInterval","cycleTime",
		"fraction_changed","time","hitPoint_changed","isOver","touchTime",
		"fieldOfView","jump","orientation","position","bindTime",
		"info","title","point","set_fraction","key",
		"keyValue","value_changed","keyValue","value_changed","keyValue",
		"value_changed","keyValue","value_changed","keyValue","value_changed",
		"set_coordIndex","set_texCoordIndex","coord","texCoord","ccw",
		"coordIndex","creaseAngle","solid","texCoordIndex","transparency",
		"source","set_bind","emissiveColor"
	};
}
