/*
 * Holds one typed value of a SceneNode in whichever slot fieldType selects, and spreads its
 * changes. The constructor takes the name, type and access from the tables at the field index and
 * registers the field with its owner. Each typed setter checks the type, stores the value and
 * calls owner.fieldChanged. propagate copies the value into every routed destination field and
 * notifies that field's owner, calls each EventObserver, and starts each named JavaScript callback
 * through owner.applet. Getters and setters lock the field, while propagate holds the lock only
 * while copying the observer list.
 */
package com.prirafen.bx3d;

import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Field;
import com.prirafen.x3d.Node;

class Field2 implements Field, X3dConstants
{
	protected int fieldType = UNKNOWN_FIELD;
	protected int accessType = EXPOSEDFIELD;
	protected String name = null;
	protected SceneNode owner = null;
	/**
	 * Destination fields, of which only the first routeCount are used; propagate writes this
	 * field's value straight into each of them.
	 */
	protected Field2[] routes = new Field2[0];
	protected int routeCount = 0;
	/**
	 * Row in fieldNames and fieldTypes for this field.
	 */
	protected int fieldIndex;
	/**
	 * Value slots, of which only the one matching fieldType is used: SFTime lives in doubleValue,
	 * and every color, rotation and vector type, single or multiple, lives flat in floatArray.
	 */
	protected int intValue;
	protected int[] intArray;
	protected String stringValue;
	protected String[] stringArray;
	protected boolean boolValue;
	protected float floatValue;
	protected float[] floatArray;
	protected double doubleValue;
	protected Node nodeValue;
	protected Node[] nodeArray;
	/**
	 * Each entry is an {EventObserver, userData} pair; entries at observerCount and beyond are
	 * unused.
	 */
	private Object[][] observers = new Object[0][];
	private int observerCount = 0;
	/**
	 * JavaScript function names started on each change; entries at callbackCount and beyond are
	 * unused.
	 */
	private String[] callbacks = new String[0];
	private int callbackCount = 0;

	/**
	 * Ignores a name equal to one already present, and grows the array by exactly one slot when it
	 * is full.
	 */
	protected synchronized void addCallback(String callback)
	{
		for (int i = 0; i < callbackCount; ++i)
			if (callbacks[i].equals(callback)) return;

		if (callbackCount == callbacks.length)
		{
			String[] newCallbacks = new String[callbackCount+1];
			System.arraycopy(callbacks, 0, newCallbacks, 0, callbackCount);
			callbacks = newCallbacks;
		}

		callbacks[callbackCount++] = callback;
	}

	public synchronized boolean getValueBool() throws IllegalArgumentException
	{
		if (fieldType != SFBool)
			throw new IllegalArgumentException();
		return boolValue;
	}

	public synchronized void setValueBool(boolean value) throws IllegalArgumentException
	{
		if (fieldType != SFBool)
			throw new IllegalArgumentException();
		boolValue = value;
		// Each setter notifies the owner only after the type check has passed and the new value is
		// stored.
		owner.fieldChanged(this);
	}

	/**
	 * Renders the value as text. SF vectors put a space before each number, so SFColor {1,0,0}
	 * becomes " 1.0 0.0 0.0", and MF types add brackets, so MFFloat {1.5} becomes "[ 1.5 ]". Types
	 * with no case here, such as SFNode, MFNode and SFImage, give an empty string.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		switch (fieldType)
		{
			case SFBool:
				result.append(boolValue ? "TRUE" : "FALSE");
				break;
			case SFTime:
				result.append(doubleValue);
				break;
			// float-backed types written without brackets
			case SFColor:
			case SFRotation:
			case SFVec2f:
			case SFVec3f:
				for (int i = 0; i < floatArray.length; ++i)
					result.append(" "+floatArray[i]);
				break;
			// float-backed types written in brackets
			case MFColor:
			case MFFloat:
			case MFRotation:
			case MFVec2f:
			case MFVec3f:
				result.append("[");
				for (int i = 0; i < floatArray.length; ++i)
					result.append(" "+floatArray[i]);
				result.append(" ]");
				break;
			case SFFloat:
				result.append(floatValue);
				break;
			case SFInt32:
				result.append(intValue);
				break;
			case MFInt32:
				result.append("[");
				for (int i = 0; i < intArray.length; ++i)
					result.append(" "+intArray[i]);
				result.append(" ]");
				break;
			case SFString:
				result.append("\""+stringValue+"\"");
				break;
			case MFString:
				result.append("[");
				for (int i = 0; i < stringArray.length; ++i)
					result.append(" \""+stringArray[i]+"\"");
				result.append(" ]");
				break;
		}

		return result.toString();
	}

	public synchronized int getValueInt() throws IllegalArgumentException
	{
		if (fieldType != SFInt32)
			throw new IllegalArgumentException();
		return intValue;
	}

	public synchronized Node getValueNode() throws IllegalArgumentException
	{
		if (fieldType != SFNode)
			throw new IllegalArgumentException();
		return nodeValue;
	}

	public synchronized void setValueInt(int value) throws IllegalArgumentException
	{
		if (fieldType != SFInt32)
			throw new IllegalArgumentException();
		intValue = value;
		owner.fieldChanged(this);
	}

	public synchronized void setValueNode(Node value) throws IllegalArgumentException
	{
		if (fieldType != SFNode)
			throw new IllegalArgumentException();
		nodeValue = value;
		// Makes the owner the new child's parent; a non-null value must be a SceneNode, or the
		// cast throws ClassCastException after nodeValue is set but before the owner is notified.
		if (value != null)
			((SceneNode) value).parentNode = owner;
		owner.fieldChanged(this);
	}

	public synchronized String getValueString() throws IllegalArgumentException
	{
		if (fieldType != SFString)
			throw new IllegalArgumentException();
		return stringValue;
	}

	public synchronized void setValueString(String value) throws IllegalArgumentException
	{
		if (fieldType != SFString)
			throw new IllegalArgumentException();
		// A null value throws NullPointerException here, leaving stringValue and the owner
		// untouched.
		stringValue = new String(value);
		owner.fieldChanged(this);
	}

	public int getAccessType()
	{
		return accessType;
	}

	protected Field2(SceneNode owner, int fieldIndex)
	{
		this.owner = owner;
		this.fieldIndex = fieldIndex;
		// An index outside fieldNames or fieldTypes throws before the field registers with its
		// owner; because registering comes last, the owner sees the name, type and access already
		// set.
		name = fieldNames[fieldIndex];

		fieldType = fieldTypes[fieldIndex][0];
		accessType = fieldTypes[fieldIndex][1];

		owner.registerField(name, this);
	}

	public synchronized void removeObserver(EventObserver observer, Object userData)
	{
		// Both observer and userData must be the same objects as when added; later entries shift
		// down one place, and the freed last slot is left beyond observerCount.
		for (int observerIndex = observerCount - 1; observerIndex >= 0; --observerIndex)
		{
			if (observers[observerIndex][0] == observer && observers[observerIndex][1] == userData)
			{
				if (observerIndex != observerCount - 1)
				{
					System.arraycopy(observers, observerIndex+1, observers, observerIndex, observerCount - observerIndex - 1);
				}
				--observerCount;
				break;
			}
		}
	}

	public synchronized float getValueFloat() throws IllegalArgumentException
	{
		if (fieldType != SFFloat)
			throw new IllegalArgumentException();
		return floatValue;
	}

	public synchronized void setValueFloat(float value) throws IllegalArgumentException
	{
		if (fieldType != SFFloat)
			throw new IllegalArgumentException();
		floatValue = value;
		owner.fieldChanged(this);
	}

	/**
	 * Runs without the field's lock. Each destination is written through the slot matching this
	 * field's type, so source and destination are expected to share a type; a type with no case,
	 * such as SFImage, copies nothing but still notifies the destination's owner.
	 */
	protected void propagate()
	{
		for (int i = 0; i < routeCount; ++i)
		{
			Field2 destinationField = routes[i];
			switch (fieldType)
			{
				case SFBool:
					destinationField.boolValue = boolValue;
					break;
				case SFTime:
					destinationField.doubleValue = doubleValue;
					break;
				case SFColor:
				case MFColor:
				case MFFloat:
				case SFRotation:
				case MFRotation:
				case SFVec2f:
				case MFVec2f:
				case SFVec3f:
				case MFVec3f:
					// Array copies go into the destination's array, which first takes the source's
					// length when the two differ.
					if (destinationField.floatArray == null || destinationField.floatArray.length != floatArray.length) destinationField.floatArray = new float[floatArray.length];
					System.arraycopy(floatArray, 0, destinationField.floatArray, 0, floatArray.length);
					break;
				case SFFloat:
					destinationField.floatValue = floatValue;
					break;
				case SFInt32:
					destinationField.intValue = intValue;
					break;
				case MFInt32:
					if (destinationField.intArray == null || destinationField.intArray.length != intArray.length) destinationField.intArray = new int[intArray.length];
					System.arraycopy(intArray, 0, destinationField.intArray, 0, intArray.length);
					break;
				case SFNode:
					// The node reference is shared with the destination, and unlike setValueNode,
					// the node's parentNode is not touched.
					destinationField.nodeValue = nodeValue;
					break;
				case MFNode:
					if (destinationField.nodeArray == null || destinationField.nodeArray.length != nodeArray.length) destinationField.nodeArray = new Node[nodeArray.length];
					System.arraycopy(nodeArray, 0, destinationField.nodeArray, 0, nodeArray.length);
					break;
				case SFString:
					// Strings are shared by reference too, as String is immutable.
					destinationField.stringValue = stringValue;
					break;
				case MFString:
					if (destinationField.stringArray == null || destinationField.stringArray.length != stringArray.length) destinationField.stringArray = new String[stringArray.length];
					System.arraycopy(stringArray, 0, destinationField.stringArray, 0, stringArray.length);
					break;
			}
			// Notifies after the copy so the destination's owner reads the new value.
			destinationField.owner.fieldChanged(destinationField);
		}

		if (observerCount != 0)
		{
			// The observers are called from a copy, so one that is removed meanwhile, even by
			// itself, does not make the next one miss the event.
			Object[][] current;
			synchronized (this)
			{
				// Only the row references are copied; no {observer, userData} row is changed after
				// addObserver creates it.
				current = java.util.Arrays.copyOf(observers, observerCount);
			}
			for (int i = 0; i < current.length; ++i)
			{
				((EventObserver) current[i][0]).onEvent(EventObserver.FIELD_CHANGED, this, current[i][1]);
			}
		}

		if (callbackCount != 0)
		{
			for (int i = 0; i < callbackCount; ++i)
			{
				// With callback onChange, node Box and field translation, this runs onChange with
				// three quoted arguments: EventObserver.FIELD_CHANGED, Box and translation, in the
				// applet's own frame; the node and field names pass through jsStringContent so
				// they stay inside their double-quoted literals.
				owner.applet.startScriptCall(callbacks[i]+ "(\"" + EventObserver.FIELD_CHANGED + "\",\"" + jsStringContent(owner.nodeName) + "\",\"" + jsStringContent(name) +"\")", "_self");
			}
		}
	}

	static String jsStringContent(String value)
	{
		String text = String.valueOf(value);
		StringBuffer result = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
				|| c == 0x2028 || c == 0x2029 || c == 0x7f)
				result.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
			else
				result.append(c);
		}
		return result.toString();
	}

	public synchronized void addObserver(EventObserver observer, Object userData)
	{
		// Duplicates are judged by identity of both parts, so the same observer with a different
		// userData is added again and gets its own call.
		for (int observerIndex = 0; observerIndex < observerCount; ++observerIndex)
		{
			if (observers[observerIndex][0] == observer && observers[observerIndex][1] == userData) return;
		}

		if (observerCount == observers.length)
		{
			Object[][] newObservers = new Object[observerCount+1][];
			System.arraycopy(observers, 0, newObservers, 0, observerCount);
			observers = newObservers;
		}

		Object[] o = new Object[2];
		o[0] = observer;
		o[1] = userData;
		observers[observerCount++] = o;
	}

	public int getType()
	{
		return fieldType;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * A length of -1 returns the field's own array, so changes made to it bypass owner
	 * notification. Any other length copies offset up to offset+length, and an out-of-range span
	 * throws ArrayIndexOutOfBoundsException from arraycopy.
	 */
	public synchronized int[] getValueIntArray(int offset, int length) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (fieldType != MFInt32)
			throw new IllegalArgumentException();

		if (length == -1)
			return intArray;

		int[] result = new int[length];
		System.arraycopy(intArray, offset, result, 0, length);
		return result;
	}

	/**
	 * Same offset and length rules as getValueIntArray.
	 */
	public synchronized String[] getValueStringArray(int offset, int length) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (fieldType != MFString)
			throw new IllegalArgumentException();

		if (length == -1)
			return stringArray;

		String[] result = new String[length];
		System.arraycopy(stringArray, offset, result, 0, length);
		return result;
	}

	/**
	 * Same offset and length rules as getValueIntArray.
	 */
	public synchronized Node[] getValueNodeArray(int offset, int length) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (fieldType != MFNode)
			throw new IllegalArgumentException();

		if (length == -1)
			return nodeArray;

		Node[] result = new Node[ length ];
		System.arraycopy(nodeArray, offset, result, 0, length);
		return result;
	}

	/**
	 * A length of -1 means the whole buffer, and at offset 0 the array is then replaced to match
	 * the buffer's length, so the field shrinks or grows to it; other offsets keep the old
	 * contents. Either way the array grows to offset+length when it is too short: an array of 3
	 * written at offset 2 with 4 values becomes 6 long, keeping the first 2 and filling 2 to 5
	 * from buffer[0] to buffer[3].
	 */
	public synchronized void setValueIntArray(int offset, int length, int[] buffer) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (fieldType != MFInt32)
			throw new IllegalArgumentException();

		if (length == -1)
		{
			length = buffer.length;
			if (offset == 0 && intArray.length != length)
				intArray = new int[length];
		}

		if (length + offset > intArray.length)
		{
			int newIntArray[] = new int[length+offset];
			System.arraycopy(intArray, 0, newIntArray, 0, intArray.length);
			intArray = newIntArray;
		}

		System.arraycopy(buffer, 0, intArray, offset, length);
		owner.fieldChanged(this);
	}

	/**
	 * Every color, rotation and vector type, single or multiple, is read from the same floatArray;
	 * the offset and length rules are those of getValueIntArray.
	 */
	public synchronized float[] getValueFloatArray(int offset, int length) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (fieldType != SFColor && fieldType != SFRotation && fieldType != SFVec2f && fieldType != SFVec3f && fieldType != MFColor &&
			fieldType != MFFloat && fieldType != MFRotation && fieldType != MFVec2f && fieldType != MFVec3f)
			throw new IllegalArgumentException();

		if (length == -1)
			return floatArray;

		float[] result = new float[length];
		System.arraycopy(floatArray, offset, result, 0, length);
		return result;
	}

	/**
	 * Same offset, length and growth rules as setValueIntArray.
	 */
	public synchronized void setValueStringArray(int offset, int length, String[] buffer) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (fieldType != MFString)
			throw new IllegalArgumentException();

		if (length == -1)
		{
			length = buffer.length;
			if (offset == 0 && stringArray.length != length)
				stringArray = new String[length];
		}

		if (length + offset > stringArray.length)
		{
			String newStringArray[] = new String[length+offset];
			System.arraycopy(stringArray, 0, newStringArray, 0, stringArray.length);
			stringArray = newStringArray;
		}

		System.arraycopy(buffer, 0, stringArray, offset, length);
		owner.fieldChanged(this);
	}

	/**
	 * Same offset, length and growth rules as setValueIntArray, applied to the shared floatArray.
	 */
	public synchronized void setValueFloatArray(int offset, int length, float[] buffer) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (fieldType != SFColor && fieldType != SFRotation && fieldType != SFVec2f && fieldType != SFVec3f && fieldType != MFColor &&
			fieldType != MFFloat && fieldType != MFRotation && fieldType != MFVec2f && fieldType != MFVec3f)
			throw new IllegalArgumentException();

		if (length == -1)
		{
			length = buffer.length;
			if (offset == 0 && floatArray.length != length)
				floatArray = new float[length];
		}

		if (length + offset > floatArray.length)
		{
			float newFloatArray[] = new float[length+offset];
			System.arraycopy(floatArray, 0, newFloatArray, 0, floatArray.length);
			floatArray = newFloatArray;
		}

		System.arraycopy(buffer, 0, floatArray, offset, length);
		owner.fieldChanged(this);
	}

	public synchronized void setValueNodeArray(int offset, int length, Node[] buffer) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		if (fieldType != MFNode)
			throw new IllegalArgumentException();

		if (length == -1)
		{
			length = buffer.length;
			if (offset == 0 && nodeArray.length != length)
				nodeArray = new Node[length];
		}

		if (length + offset > nodeArray.length)
		{
			Node newNodeArray[] = new Node[length+offset];
			System.arraycopy(nodeArray, 0, newNodeArray, 0, nodeArray.length);
			nodeArray = newNodeArray;
		}

		System.arraycopy(buffer, 0, nodeArray, offset, length);

		// Only the newly written elements get the owner as parent, and each non-null one must be a
		// SceneNode.
		for (int i = 0; i < length; ++i)
		{
			SceneNode child = (SceneNode) buffer[i];
			if (child != null)
				child.parentNode = owner;
		}
		owner.fieldChanged(this);
	}

	/**
	 * Counts stored items. SF scalars give 1 even when a node is null, and float-backed types
	 * count floats rather than vectors, so an MFVec3f holding two vectors gives 6 and an SFVec3f
	 * gives 3; any other type gives -1.
	 */
	public synchronized int getLength()
	{
		switch (fieldType)
		{
			case SFBool:
			case SFImage:
			case SFTime:
			case SFFloat:
			case SFInt32:
			case SFNode:
			case SFString:
				return 1;
			case SFColor:
			case MFColor:
			case MFFloat:
			case SFRotation:
			case MFRotation:
			case SFVec2f:
			case MFVec2f:
			case SFVec3f:
			case MFVec3f:
				return floatArray.length;
			case MFInt32:
				return intArray.length;
			case MFNode:
				return nodeArray.length;
			case MFString:
				return stringArray.length;
		}
		return -1;
	}

	/**
	 * Removes the entry equal to callback and shifts later ones down; a name that is not present
	 * changes nothing.
	 */
	protected synchronized void removeCallback(String callback)
	{
		for (int i = callbackCount - 1; i >= 0; --i)
		{
			if (callbacks[i].equals(callback))
			{
				if (i != callbackCount - 1)
				{
					System.arraycopy(callbacks, i+1, callbacks, i, callbackCount - i - 1);
				}
				--callbackCount;
				break;
			}
		}
	}

	public synchronized double getValueDouble() throws IllegalArgumentException
	{
		if (fieldType != SFTime)
			throw new IllegalArgumentException();
		return doubleValue;
	}

	/**
	 * SFTime is the only type held in doubleValue.
	 */
	public synchronized void setValueDouble(double value) throws IllegalArgumentException
	{
		if (fieldType != SFTime)
			throw new IllegalArgumentException();
		doubleValue = value;
		owner.fieldChanged(this);
	}

	// {field type, access type} per field index
	private static final int fieldTypes[][] =
	{
		{ 0, 0},
		{11, 3},
		{14, 3},
		{15, 3},
		{15, 3},
		{18, 3},
		{18, 3},
		{18, 3},
		{18, 3},
		{12, 3},
		{18, 3},
		{12, 3},
		{18, 3},
		{10, 3},
		{10, 3},
		{ 1, 3},
		{ 3, 3},
		{ 3, 3},
		{15, 3},
		{ 5, 3},
		{ 1, 2},
		{19, 3},
		{18, 3},
		{ 6, 3},
		{ 1, 3},
		{11, 3},
		{ 7, 3},
		{ 4, 3},
		{ 7, 3},
		{ 1, 3},
		{ 6, 3},
		{15, 3},
		{ 6, 3},
		{18, 3},
		{ 1, 3},
		{ 1, 2},
		{18, 2},
		{12, 2},
		{ 3, 2},
		{ 3, 2},
		{10, 3},
		{10, 3},
		{11, 3},
		{ 8, 3},
		{ 3, 3},
		{ 3, 2},
		{ 6, 2},
		{ 3, 2},
		{18, 2},
		{ 1, 2},
		{ 3, 2},
		{ 6, 3},
		{ 1, 3},
		{12, 3},
		{18, 3},
		{ 3, 2},
		{15, 3},
		{14, 3},
		{17, 3},
		{ 6, 1},
		{ 7, 3},
		{ 5, 3},
		{ 4, 2},
		{19, 3},
		{18, 2},
		{13, 3},
		{12, 2},
		{19, 3},
		{18, 2},
		{ 7, 3},
		{ 6, 2},
		{ 9, 1},
		{ 9, 1},
		{10, 3},
		{10, 3},
		{ 1, 3},
		{ 9, 3},
		{ 6, 3},
		{ 1, 3},
		{ 9, 3},
		{ 6, 3},
		{10, 3},
		{ 1, 1},
		{ 4, 3},
	};
}
