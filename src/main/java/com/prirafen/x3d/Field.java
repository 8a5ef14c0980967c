package com.prirafen.x3d;

/**
 * An X3D field can be used to transfer information to a node. Depending on its type, events can be sent or received.
 *
 */

public interface Field {
	/** SF types hold one value and MF types hold many; the same codes as TYPE_CODE_n. */
	static final int UNKNOWN_FIELD = 0, SFBool = 1, SFImage = 2, SFTime = 3, SFColor = 4, MFColor = 5, SFFloat = 6, MFFloat = 7,
		SFInt32 = 8, MFInt32 = 9, SFNode = 10, MFNode = 11, SFRotation = 12, MFRotation = 13, SFString = 14, MFString = 15,
		SFVec2f = 16, MFVec2f = 17, SFVec3f = 18, MFVec3f = 19;
	/** Access types, the same codes as ACCESS_CODE_n. */
	static final int EVENTIN = 1, EVENTOUT = 2, EXPOSEDFIELD = 3;
	/**
	* @visible false
	* No type information - internal use only
	*/

	public static final int TYPE_CODE_0 = 0;
	/**
	* @visible false
	* SFBool - boolean
	*/

	public static final int TYPE_CODE_1 = 1;
	/**
	* @visible false
	* SFImage
	*/

	public static final int TYPE_CODE_2 = 2;
	/**
	* @visible false
	* SFTime double
	*/

	public static final int TYPE_CODE_3 = 3;
	/**
	* @visible false
	* SFColor float[3]
	*/

	public static final int TYPE_CODE_4 = 4;
	/**
	* @visible false
	* MFColor float[]
	*/

	public static final int TYPE_CODE_5  = 5;
	/**
	* @visible false
	* SFFloat float
	*/

	public static final int TYPE_CODE_6   = 6;
	/**
	* @visible false
	* MFFloat float[]
	*/

	public static final int TYPE_CODE_7	= 7;
	/**
	* @visible false
	* SFInt32 int
	*/

	public static final int TYPE_CODE_8 = 8;
	/**
	* @visible false
	* MFInt32 int[]
	*/

	public static final int TYPE_CODE_9 = 9;
	/**
	* @visible false
	* SFNode Node
	*/

	public static final int TYPE_CODE_10 = 10;
	/**
	* @visible false
	* MFNode Node[]
	*/

	public static final int TYPE_CODE_11 = 11;
	/**
	* @visible false
	* SFRotation float[4]
	*/

	public static final int TYPE_CODE_12 = 12;
	/**
	* @visible false
	* MFRotation float[]
	*/

	public static final int TYPE_CODE_13 = 13;
	/**
	* @visible false
	* SFString String
	*/

	public static final int TYPE_CODE_14 = 14;
	/**
	* @visible false
	* MFString String[]
	*/

	public static final int TYPE_CODE_15 = 15;
	/**
	* @visible false
	* SFVec2f float[2]
	*/

	public static final int TYPE_CODE_16 = 16;
	/**
	* @visible false
	* MFVec2f float[]
	*/

	public static final int TYPE_CODE_17 = 17;
	/**
	* @visible false
	* SFVec3f float[3]
	*/

	public static final int TYPE_CODE_18 = 18;
	/**
	* @visible false
	* MFVec3f float[]
	*/

	public static final int TYPE_CODE_19 = 19;
	/**
	* @visible false
	* an inputOnly field (eventIn)
	*/

	public static final int ACCESS_CODE_1 = 1;
	/**
	* @visible false
	* an outputOnly field (eventOut)
	*/

	public static final int ACCESS_CODE_2 = 2;
	/**
	* @visible false
	* an inputOutput field (exposedField)
	*/

	public static final int ACCESS_CODE_3 = 3;

	/**
	 * @visible false
	 *
	 * Returns a constant of the {@link com.prirafen.x3d.Field#TYPE_CODE_1} type depending on the
	 * type of the field.
	 *
	 */
	public int getType();

	/**
	 * @visible false
	 * Returns a constant specifying the access type of the field. The type returned is one of:
	 * {@link com.prirafen.x3d.Field#ACCESS_CODE_1},
	 * {@link com.prirafen.x3d.Field#ACCESS_CODE_2} or
	 * {@link com.prirafen.x3d.Field#ACCESS_CODE_3}.
	 *
	 */
	public int getAccessType();

	/**
	 * @visible false
	 * Returns the name of the field.
	 */
	public String getName();

	/**
	 * @visible false
	 * Adds the specified observer to receive events.
	 */

	public void addObserver(EventObserver observer,Object token);

	/**
	 * @visible false
	 * Remove an observer from receiving events.
	 */

	public void removeObserver(EventObserver observer,Object token);

	/**
	 * Returns 1 for single values, the number of floats for the float types (3 for an SFVec3f), and the
	 * array length for the other MF types.
	 */

	public int getLength();

	/**
	 * @visible false
	 * Returns a single value for the given field.
	 */

	public boolean getValueBool() throws IllegalArgumentException;

	/**
		* Returns a single value for the given field.
	 */

	public double getValueDouble() throws IllegalArgumentException;

	/**
		* Returns a single value for the given field.
	 */

	public int getValueInt() throws IllegalArgumentException;

	/**
		* Returns a single value for the given field.
	 */

	public float getValueFloat() throws IllegalArgumentException;

	/**
		* Returns a single value for the given field.
	 */

	public String getValueString() throws IllegalArgumentException;

	/**
		* Returns a single value for the given field.
	 */

	public Node getValueNode() throws IllegalArgumentException;

	/**
		* Returns a part of the array value specified by offset and length; a length of -1 returns all of it
		* (the field's own array, not a copy). The wrong accessor for the type throws IllegalArgumentException.
	 */

	public int[] getValueIntArray(int offset,int len) throws IllegalArgumentException,ArrayIndexOutOfBoundsException;

	/**
		* Returns a part of the array value specified by offset and length
	 */

	public String[] getValueStringArray(int offset,int len) throws IllegalArgumentException,ArrayIndexOutOfBoundsException;

	/**
		* Returns a part of the array value specified by offset and length
	 */

	public float[] getValueFloatArray(int offset,int len) throws IllegalArgumentException,ArrayIndexOutOfBoundsException;

	/**
		* Returns a part of the array value specified by offset and length
	 */

	public Node[] getValueNodeArray(int offset,int len) throws IllegalArgumentException,ArrayIndexOutOfBoundsException;

	/**
		* Set the value of a field. The value type must match the field type.
	 */

	public void setValueBool(boolean value) throws IllegalArgumentException;

	/**
		* @display Set the value of a field. The value type must match the field type.
	 */

	public void setValueDouble(double value) throws IllegalArgumentException;

	/**
		* Set the value of a field. The value type must match the field type.
	 */

	public void setValueInt(int value) throws IllegalArgumentException;

	/**
		* Set the value of a field. The value type must match the field type.
	 */

	public void setValueFloat(float value) throws IllegalArgumentException;

	/**
		* Set the value of a field. The value type must match the field type.
	 */

	public void setValueString(String value) throws IllegalArgumentException;

	/**
		* Set the value of a field. The value type must match the field type.
	 */

	public void setValueNode(Node value) throws IllegalArgumentException;

	/**
		* Sets a part of the array value specified by offset and length, growing the array when needed; a length of -1
		* sets all of value, and with offset 0 the field then holds exactly value.
	 */

	public void setValueIntArray(int offset,int len,int value[]) throws IllegalArgumentException,ArrayIndexOutOfBoundsException;

	/**
		* Sets a part of the array value specified by offset and length
	 */

	public void setValueStringArray(int offset,int len,String value[]) throws IllegalArgumentException,ArrayIndexOutOfBoundsException;

	/**
		* Sets a part of the array value specified by offset and length
	 */

	public void setValueFloatArray(int offset,int len,float value[]) throws IllegalArgumentException,ArrayIndexOutOfBoundsException;

	/**
		* Sets a part of the array value specified by offset and length
	 */

	public void setValueNodeArray(int offset,int len,Node value[]) throws IllegalArgumentException,ArrayIndexOutOfBoundsException;

}
