package com.prirafen.x3d;

/**
 * This class contains picking information about a 3D prirafen3d component.<br>
 * The pick modes are PICK_MODE_1, PICK_MODE_2, PICK_MODE_16, PICK_MODE_256 and PICK_MODE_512.
 *<br><br>
 * PICK_MODE_1: hitIndex, hitPoint<br>
 * PICK_MODE_2: hitNodes<br>
 * PICK_MODE_16: hitMatrix<br>
 * PICK_MODE_256: ORed into hitIndex after a ray pick, PICK_MODE_512 after a pick at a screen point.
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
	 * Set in hitIndex by a pick along a ray.
	 */
 	public static final int PICK_MODE_256 = 256;
	/**
	 * Set in hitIndex by a pick at a screen point.
	 */
	public static final int PICK_MODE_512 = 512;
	public static final int PICK_NODE = PICK_MODE_1, PICK_PATH = PICK_MODE_2, PICK_MATRIX = PICK_MODE_16, PICK_RAY = PICK_MODE_256,
		PICK_MOUSE = PICK_MODE_512;

	/**
	 * The mask the pick was asked with, ORed with PICK_MODE_256 or PICK_MODE_512.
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
	 * The intersection point in the coordinates of the group the primitive lives in.
	 */
	public float hitNormal[] = new float[3];
}
