package com.prirafen.x3d;

/**
 * An X3D field can be used to transfer information to a node. Depending on its type, events can be sent or received.
 *
 */

public interface Field {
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
	* SFInt int
	*/

	public static final int TYPE_CODE_2 = 2;
	/**
	* @visible false
	* SFFloat float
	*/

	public static final int TYPE_CODE_3 = 3;
	/**
	* @visible false
	* SFDouble double
	*/

	public static final int TYPE_CODE_4 = 4;
	/**
	* @visible false
	* SFString string
	*/

	public static final int TYPE_CODE_5  = 5;
	/**
	* @visible false
	* SFVec2f float[2]
	*/

	public static final int TYPE_CODE_6   = 6;
	/**
	* @visible false
	* SFVec2d double[2]
	*/

	public static final int TYPE_CODE_7	= 7;
	/**
	* @visible false
	* SFVec3f float[3]
	*/

	public static final int TYPE_CODE_8 = 8;
	/**
	* @visible false
	* SFVec3d double[3]
	*/

	public static final int TYPE_CODE_9 = 9;
	/**
	* @visible false
	* SFVec4f float[4]
	*/

	public static final int TYPE_CODE_10 = 10;
	/**
	* @visible false
	* SFVec4d double[4]
	*/

	public static final int TYPE_CODE_11 = 11;
	/**
	* @visible false
	* SFRotation float[4]
	*/

	public static final int TYPE_CODE_12 = 12;
	/**
	* @visible false
	* SFMatrix3f float[9]
	*/

	public static final int TYPE_CODE_13 = 13;
	/**
	* @visible false
	* SFMatrix3d double[9]
	*/

	public static final int TYPE_CODE_14 = 14;
	/**
	* @visible false
	* SFMatrix4f float[16]
	*/

	public static final int TYPE_CODE_15 = 15;
	/**
	* @visible false
	* SFMatrix4d double[16]
	*/

	public static final int TYPE_CODE_16 = 16;
	/**
	* @visible false
	* SFTime double
	*/

	public static final int TYPE_CODE_17 = 17;
	/**
	* @visible false
	* SFNode Node
	*/

	public static final int TYPE_CODE_18 = 18;
	/**
	* @visible false
	* MFNode Node[]
	*/

	public static final int TYPE_CODE_19 = 19;
	/**
	* @visible false
	* an initializeOnly field
	*/

	public static final int ACCESS_CODE_1 = 1;
	/**
	* @visible false
	* an inputOnly field
	*/

	public static final int ACCESS_CODE_2 = 2;
	/**
	* @visible false
	* an outputOnly field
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
	 * Returns the number of elements of the field.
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
		* Returns a part of the array value specified by offset and length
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
		* Sets a part of the array value specified by offset and length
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
