package com.prirafen.x3d;

/**
 * This class contains picking information about a 3D prirafen3d component.<br>
 * The pick modes are PICK_MODE_1, PICK_MODE_2, PICK_MODE_16, PICK_MODE_256 and PICK_MODE_512.
 *<br><br>
 * Every hit fills hitIndex, hitPoint and hitNormal.<br>
 * PICK_MODE_1: hitNodes holds the hit geometry<br>
 * PICK_MODE_2: hitNodes holds the hit geometry and its ancestors up to the root<br>
 * PICK_MODE_16: hitMatrix<br>
 * PICK_MODE_256: ORed into hitIndex after a ray pick, PICK_MODE_512 after a pick at a screen point.
 */

public class PickInfo {
	/**
	 * The default mode, hitNodes holds the hit geometry node.
	 */
	public static final int PICK_MODE_1 =  1;
	/**
	 * Picking with the path in hitNodes: the hit geometry, then its parents up to the root.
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
	 * The local matrix of the group the primitive's Shape lives in: rows 0 to 2 the rotation and scale, row 3 the
	 * translation; column 3 is not used.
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
