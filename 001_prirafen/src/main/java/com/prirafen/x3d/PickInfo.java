package com.prirafen.x3d;

/**
 * Result of Browser.pick. Which members hold data depends on the mask bits passed in.
 */
public class PickInfo { 
	
    public static final int PICK_NODE = 1;
    public static final int PICK_PATH = 1 << 1;
    public static final int PICK_MATRIX = 1 << 4;
    public static final int PICK_RAY = 1 << 8;
    public static final int PICK_MOUSE = 1 << 9;
    public int info = 0;
    public float[] hitLocal = new float[3];
    /**
     * Hit point in world coordinates; walk uses this only.
     */
    public float[] hitGlobal = new float[3];
    public float[][] matrix = new float[4][4];
    public Node[] nodePath = null;
}
