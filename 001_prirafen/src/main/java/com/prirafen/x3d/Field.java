package com.prirafen.x3d;

/**
 * A typed field of a scene node, read and written through the accessor that matches getType().
 */
public interface Field {
    static final int UNKNOWN_FIELD = 0;
    /**
     * SF types hold one value and MF types hold many.
     */
    static final int SFBool = 1;
    static final int SFImage = 2;
    static final int SFTime = 3;
    static final int SFColor = 4;
    static final int MFColor = 5;
    static final int SFFloat = 6;
    static final int MFFloat = 7;
    static final int SFInt32 = 8;
    static final int MFInt32 = 9;
    static final int SFNode = 10;
    static final int MFNode = 11;
    static final int SFRotation = 12;
    static final int MFRotation = 13;
    static final int SFString = 14;
    static final int MFString = 15;
    static final int SFVec2f = 16;
    static final int MFVec2f = 17;
    static final int SFVec3f = 18;
    static final int MFVec3f = 19;

    /** Access type for eventIn fields */
    public static final int EVENTIN = 1;

    /** Access type for eventOut fields */
    public static final int EVENTOUT = 2;

    /** Access type for exposedField fields */
    public static final int EXPOSEDFIELD = 3;
		
    /**
     * The observer's onEvent receives initData on each change, so one observer can tell apart
     * several fields.
     */
    public void addObserver(EventObserver observer, Object initData);
	
    public void removeObserver(EventObserver observer, Object initData);

    /**
      @return one of the UNKNOWN_FIELD, SFBool, SFImage, SFTime, SFColor, 
      MFColor, SFFloat, MFFloat, SFInt32, MFInt32, SFNode, MFNode, SFRotation, 
      MFRotation, SFString, MFString, SFVec2f, MFVec2f, SFVec3f or MFVec3f
    */
    public int getType();
	
    public String getName();

    /** returns EVENTIN, EVENTOUT or EXPOSEDFIELD */
    public int getAccessType();

    public boolean getValueBool() throws IllegalArgumentException;

    public void setValueBool(boolean value) throws IllegalArgumentException;

    public double getValueDouble() throws IllegalArgumentException;

    public void setValueDouble(double value) throws IllegalArgumentException;

    public float getValueFloat() throws IllegalArgumentException;

    public void setValueFloat(float value) throws IllegalArgumentException;

    public int getValueInt() throws IllegalArgumentException;

    public void setValueInt(int value) throws IllegalArgumentException;

    public String getValueString() throws IllegalArgumentException;

    public void setValueString(String value) throws IllegalArgumentException;

    public Node getValueNode() throws IllegalArgumentException;

    public void setValueNode(Node node) throws IllegalArgumentException;

    /**
     * start is the first element and count the number of elements; walk passes -1 as the count to
     * get all of them. The wrong accessor for the type throws IllegalArgumentException.
     */
    public float[] getValueFloatArray(int start, int count) throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

    /**
     * Replaces count elements from start; -1 is used with the full array.
     */
    public void setValueFloatArray(int start, int count, float[] values) throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

    /**
     * Number of elements, for MF types.
     */
    public int getLength();

    public int[] getValueIntArray(int start, int count) throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

    public void setValueIntArray(int start, int count, int[] values) throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

    public String[] getValueStringArray(int start, int count) throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

    public void setValueStringArray(int start, int count, String[] values) throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

    public Node[] getValueNodeArray(int start, int count) throws IllegalArgumentException, ArrayIndexOutOfBoundsException;

    public void setValueNodeArray(int start, int count, Node[] values) throws IllegalArgumentException, ArrayIndexOutOfBoundsException;
}
