package com.prirafen.x3d;

/**
 * This class contains picking information about a 3D prirafen3d component.<br>
 * The pick modes are PICK_MODE_1, PICK_MODE_2, PICK_MODE_16, PICK_MODE_256 and PICK_MODE_512.
 *<br><br>
 * PICK_MODE_1: hitIndex, hitPoint<br>
 * PICK_MODE_2: hitNodes<br>
 * PICK_MODE_16: hitMatrix<br>
 * PICK_MODE_256: hitNormal
 */

public class PickInfo {
	/**
	 * The default mode, contains the hit index and the intersection point.
	 */
	public static final int PICK_MODE_1 =  1;
	/**
	 * Picking with hitNodes.
	*/
	public static final int PICK_MODE_2 = 2;
	/**
	 * Picking with hitMatrix.
	 */
	public static final int PICK_MODE_16 = 16;
	/**
	 * Picks with normal.
	 */
 	public static final int PICK_MODE_256 = 256;
	/**
	 * Pick mode 512.
	 */
	public static final int PICK_MODE_512 = 512;

	/**
	 * The derived hitIndex of the primitive.
	 */
	public int hitIndex;
	/**
	 * The world coordinates of the intersection point.
	 */
	public float hitPoint[] = new float[3];

	/**
	 * The transformation matrix of the coordinate system the primitive lives in.
	 */
	public float hitMatrix[][] = new float[4][4];
	/**
	 * The nodes hit by the pick.
	 */
	public Node hitNodes[];
	/**
	 * The normal of the intersection point.
	 */
	public float hitNormal[] = new float[3];
}
