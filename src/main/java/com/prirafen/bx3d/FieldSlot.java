/*
 * Holds one typed value of a scene node's field, stores it in the member that matches the field's
 * type, and reports every write to the owning SceneNode through fieldChanged. Name, type and
 * access type are read from static tables at the field index given to the constructor, and the
 * slot then registers itself with its owner under that name. When propagate runs, it copies the
 * value into each routed FieldSlot and calls fieldChanged on that slot's owner. It then notifies
 * the registered EventObservers with their userData and starts one script call per registered
 * action name. The typed getters and setters and the observer and action list edits all
 * synchronize on the slot itself.
 */
package com.prirafen.bx3d;

import com.prirafen.x3d.EventObserver;
import com.prirafen.x3d.Field;
import com.prirafen.x3d.Node;

/**
 * Which value member is in use depends on type: all color, rotation, vector and float-list types
 * share floatArray, SFTime uses doubleValue, and each remaining type has its own member.
 */
class FieldSlot implements Field, X3dConstants {
	/**
	 * Both defaults are overwritten in the constructor from typeTable.
	 */
	protected int type = UNKNOWN_FIELD; 
	protected int accessType = EXPOSEDFIELD;
	protected String name;

	protected SceneNode owner;
	protected int fieldIndex;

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
	 * Targets that receive a copy of the value on propagate; only the first routeCount entries are
	 * used.
	 */
	protected FieldSlot[] routes = new FieldSlot[0];
	protected int routeCount;

	/**
	 * Each entry is a pair {observer, userData}. The userData is handed back unchanged on every event.
	 * Only the first observerCount entries are live, and the array grows by exactly one slot when
	 * full.
	 */
	private Object[][] observers = new Object[0][];   // {Observer, userData}
	private int observerCount;
	
	/**
	 * Script function names called on propagate; only the first actionCount entries are live. They
	 * are matched with equals, while observers are matched by identity.
	 */
	private String[] actions = new String[0];
	private int actionCount;

	// -----------------------------------------------------------------------
	// Constructor.
	// -----------------------------------------------------------------------

	protected FieldSlot (SceneNode owner, int fieldIndex) {
		// Name, type and access type are all set before registerField, so the owner already sees a
		// complete slot when it receives it.
		this.owner = owner;
		this.fieldIndex = fieldIndex;
		// fieldIndex must be valid for both fieldNames and typeTable. In each typeTable row,
		// column 0 is the type and column 1 is the access type.
		name = fieldNames[fieldIndex];
		type = typeTable[fieldIndex][0];
		accessType = typeTable[fieldIndex][1];

		owner.registerField(name, this);
	}

	// -----------------------------------------------------------------------
	// Propagate fields and events.
	// -----------------------------------------------------------------------

	protected void propagate() {
		int idx;

		// The value is copied according to this slot's type; the target's own type is not
		// consulted.
		for (idx=0; idx < routeCount; idx++) {
			FieldSlot route;

			route = routes[idx];
			
			switch (type) {
			case SFBool:
				route.boolValue = this.boolValue;
				break;

			case SFTime:
				route.doubleValue = this.doubleValue;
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
				// The copy writes into the target's existing array, which first takes the source's
				// length when the two differ.
				if (route.floatArray == null || route.floatArray.length != this.floatArray.length) route.floatArray = new float[this.floatArray.length];
				System.arraycopy(this.floatArray, 0, route.floatArray, 0, this.floatArray.length);
				break;

			case SFFloat:
				route.floatValue = this.floatValue;
				break;

			case SFInt32:
				route.intValue = this.intValue;
				break;

			case MFInt32:
				if (route.intArray == null || route.intArray.length != this.intArray.length) route.intArray = new int[this.intArray.length];
				System.arraycopy(this.intArray, 0, route.intArray, 0, this.intArray.length);
				break;

			case SFNode:
				// Only the reference is copied, and the node's parentNode is left as it is, unlike
				// in setValueNode.
				route.nodeValue = this.nodeValue;
				break;

			case MFNode:
				if (route.nodeArray == null || route.nodeArray.length != this.nodeArray.length) route.nodeArray = new Node[this.nodeArray.length];
				System.arraycopy(this.nodeArray, 0, route.nodeArray, 0, this.nodeArray.length);
				break;

			case SFString:
				route.stringValue = this.stringValue;
				break;

			case MFString:
				if (route.stringArray == null || route.stringArray.length != this.stringArray.length) route.stringArray = new String[this.stringArray.length];
				System.arraycopy(this.stringArray, 0, route.stringArray, 0, this.stringArray.length);
				break;

			// Any other type copies nothing, but the route's owner is still notified below.
			default:
				break;
			}

			// Each target's owner is notified right after that target receives its copy, before
			// the next route is processed.
			route.owner.fieldChanged(route);

		}

		if (observerCount != 0) {
			// The observers are called from a copy, so one that is removed meanwhile, even by
			// itself, does not make the next one miss the event.
			Object[][] current;
			// The lock is held only while copying, so observers run without the slot's lock and
			// may call back into this slot.
			synchronized (this) {
				current = java.util.Arrays.copyOf(observers, observerCount);
			}
			for (idx=0; idx < current.length; idx++) {
				((EventObserver)current[idx][0]).onEvent(EventObserver.FIELD_CHANGED, this, current[idx][1]);
			}
		}

		// For action "onChange" on node "box" and field "size", the call text is
		// onChange("<FIELD_CHANGED>","box","size"). The node and field names are passed through
		// Field2.jsStringContent before they are quoted, and each call targets "_self".
		if (actionCount != 0) {
			for (idx=0; idx < actionCount; idx++) {
				owner.applet.startScriptCall(actions[idx]+"(\""+EventObserver.FIELD_CHANGED+"\",\""+Field2.jsStringContent(owner.nodeName)+"\",\""+Field2.jsStringContent(name)+"\")", "_self");
			}
		}
	}

	
	// -----------------------------------------------------------------------
	// API methods.
	// -----------------------------------------------------------------------

	public int getAccessType() {
		return accessType;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
		
	/**
	 * Adding the same observer and userData pair twice is ignored. Both are matched by identity, so
	 * an equal but distinct userData counts as a new registration.
	 */
	public synchronized void addObserver(EventObserver observer, Object userData) {
		int idx;

		for (idx=0; idx < observerCount; idx++) {
			// Observer and userData are both compared with ==, so equal but distinct objects count
			// as different registrations.
			if (observers[idx][0] == observer && observers[idx][1] == userData)
				return;
		}
		
		if (observerCount == observers.length) {
			Object[][] nobservers = new Object[observerCount+1][];
			System.arraycopy(observers, 0, nobservers, 0, observerCount);
			observers = nobservers;
		}

		observers[observerCount] = new Object[] { observer, userData };
		observerCount++;
	}

	protected synchronized void addAction(String action) {
		int idx;

		for (idx=0; idx < actionCount; idx++) {
			if (actions[idx].equals(action))
				return;
		}
		
		if (actionCount == actions.length) {
			String[] nactions = new String[actionCount+1];
			System.arraycopy(actions, 0, nactions, 0, actionCount);
			actions = nactions;
		}

		actions[actionCount++] = action;
	}

	
	public synchronized void removeObserver(EventObserver observer, Object userData) {
		int idx;

		// The search runs from the end. Because addObserver refuses duplicates, at most one entry
		// can match.
		for (idx=observerCount; --idx >= 0; ) {
			if (observers[idx][0] == observer && observers[idx][1] == userData)
				break;
		}

		if (idx < 0)
			return;
		
		// Shifting keeps the remaining observers in registration order, which is the order
		// propagate calls them. For example, removing B from A,B,C copies one entry from index 2
		// to index 1, leaving A,C with a count of 2.
		if (idx != observerCount-1)
			System.arraycopy(observers, idx+1, observers, idx, observerCount-idx-1);

		observerCount--;
	}

	protected synchronized void removeAction(String action) {
		int idx;

		for (idx=actionCount; --idx >= 0; ) {
			if (actions[idx].equals(action))
				break;
		}

		if (idx < 0)
			return;
		
		if (idx != actionCount-1)
			System.arraycopy(actions, idx+1, actions, idx, actionCount-idx-1);

		actionCount--;
	}


	/**
	 * Single-value types report 1 and unknown types report -1. Vector types count floats rather
	 * than tuples, so an MFVec3f holding two vectors in six floats returns 6.
	 */
	public synchronized int getLength() {
		switch (type) {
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
		
		default:
			return -1;
		}
	}

	
	/**
	 * Each scalar getter throws IllegalArgumentException unless the type matches exactly; SFTime
	 * is the only double-valued type.
	 */
	public synchronized boolean getValueBool() throws IllegalArgumentException {
		if (type != SFBool)
			throw new IllegalArgumentException();

		return boolValue;
	}

	public synchronized double getValueDouble() throws IllegalArgumentException {
		if (type != SFTime)
			throw new IllegalArgumentException();

		return doubleValue;
	}

	public synchronized int getValueInt() throws IllegalArgumentException {
		if (type != SFInt32)
			throw new IllegalArgumentException();

		return intValue;
	}

	public synchronized float getValueFloat() throws IllegalArgumentException {
		if (type != SFFloat)
			throw new IllegalArgumentException();

		return floatValue;
	}

	@Override
	public synchronized String getValueString() throws IllegalArgumentException {
		if (type != SFString)
			throw new IllegalArgumentException();

		return stringValue;
	}

	public synchronized Node getValueNode() throws IllegalArgumentException {
		if (type != SFNode)
			throw new IllegalArgumentException();

		return nodeValue;
	}

	/**
	 * A length of -1 returns the stored array itself, so writes through it change the field
	 * without fieldChanged being called. Any other length returns a copy: with intArray {5,6,7,8},
	 * index 1 and length 2 give {6,7}, and a range past the end throws
	 * ArrayIndexOutOfBoundsException from arraycopy.
	 */
	public synchronized int[] getValueIntArray(int index, int length) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		if (type != MFInt32)
			throw new IllegalArgumentException();

		if (length == -1)
			return intArray;
		
		int[] values = new int[length];
		System.arraycopy(intArray, index, values, 0, length);
		return values;
	}

	public synchronized String[] getValueStringArray(int index, int length) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		if (type != MFString)
			throw new IllegalArgumentException();

		if (length == -1)
			return stringArray;
		
		String[] values = new String[length];
		System.arraycopy(stringArray, index, values, 0, length);
		return values;
	}

	/**
	 * The same nine types that share floatArray in propagate are accepted here. Index and length
	 * count floats, so the second SFVec3f of an MFVec3f starts at index 3.
	 */
	public synchronized float[] getValueFloatArray(int index, int length) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		if (type != SFColor &&
			type != SFRotation &&
			type != SFVec2f &&
			type != SFVec3f &&
			type != MFColor &&
			type != MFFloat &&
			type != MFRotation &&
			type != MFVec2f &&
			type != MFVec3f)
			
			throw new IllegalArgumentException();

		if (length == -1)
			return floatArray;
		else {
			float[] values = new float[length];
			System.arraycopy(floatArray, index, values, 0, length);
			return values;
		}
	}

	public synchronized Node[] getValueNodeArray(int index, int length) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		if (type != MFNode)
			throw new IllegalArgumentException();

		if (length == -1)
			return nodeArray;
		
		Node[] values = new Node[length];
		System.arraycopy(nodeArray, index, values, 0, length);
		return values;
	}

	/**
	 * Each setter notifies the owner even when the new value equals the old one.
	 */
	public synchronized void setValueBool(boolean b) throws IllegalArgumentException {
		if (type != SFBool)
			throw new IllegalArgumentException();

		boolValue = b;
		owner.fieldChanged(this);
	}

	public synchronized void setValueDouble(double d) throws IllegalArgumentException {
		if (type != SFTime)
			throw new IllegalArgumentException();

		doubleValue = d;
		owner.fieldChanged(this);
	}

	public synchronized void setValueInt(int i) throws IllegalArgumentException {
		if (type != SFInt32)
			throw new IllegalArgumentException();

		intValue = i;
		owner.fieldChanged(this);
	}

	public synchronized void setValueFloat(float f) throws IllegalArgumentException {
		if (type != SFFloat)
			throw new IllegalArgumentException();

		floatValue = f;
		owner.fieldChanged(this);
	}

	public synchronized void setValueString(String s) throws IllegalArgumentException {
		if (type != SFString)
			throw new IllegalArgumentException();

		// A null argument throws NullPointerException here, before the value or the owner is
		// touched.
		stringValue = new String(s);
		owner.fieldChanged(this);
	}

	public synchronized void setValueNode(Node n) throws IllegalArgumentException {
		if (type != SFNode)
			throw new IllegalArgumentException();

		nodeValue = n;
		// The new node's parentNode becomes this slot's owner; the node it replaces keeps its
		// parentNode.
		if (n != null) ((SceneNode)n).parentNode = owner;
		owner.fieldChanged(this);
	}

	/**
	 * A count of -1 means all of values. At index 0 the array is resized to exactly values.length,
	 * so the old contents are replaced, for example going from four elements to two. Otherwise
	 * count values are written starting at index, and elements outside that range are kept.
	 */
	public synchronized void setValueIntArray(int index, int count, int[] values) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		if (type != MFInt32)
			throw new IllegalArgumentException();

		if (count == -1) {
			count = values.length;
			
			if (index ==0 && intArray.length != count)
				intArray = new int[count];
		}
		
		// Growth keeps the old elements and zero-fills any gap. With a length of 2, index 5 and
		// count 1, the new length is 6, positions 2 to 4 are 0, and position 5 comes from values.
		if (count+index > intArray.length) {
			int[] na = new int[count+index];
			System.arraycopy(intArray, 0, na, 0, intArray.length);
			intArray = na;
		}
		
		System.arraycopy(values, 0, intArray, index, count);

		owner.fieldChanged(this);
	}

	public synchronized void setValueStringArray(int index, int count, String[] values) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		if (type != MFString)
			throw new IllegalArgumentException();

		if (count == -1) {
			count = values.length;

			// The same resize and growth rules as for int arrays apply here, except that gap slots
			// are filled with null.
			if (index == 0 && stringArray.length != count) {
				stringArray = new String[count];
			}
		}

		if (count+index > stringArray.length) {
			String[] na = new String[count+index];
			System.arraycopy(stringArray, 0, na, 0, stringArray.length);
			stringArray = na;
		}
		
		System.arraycopy(values, 0, stringArray, index, count);

		owner.fieldChanged(this);
	}

	public synchronized void setValueFloatArray(int index, int count, float[] values) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		if (type != SFColor &&
			type != SFRotation &&
			type != SFVec2f &&
			type != SFVec3f &&
			type != MFColor &&
			type != MFFloat &&
			type != MFRotation &&
			type != MFVec2f &&
			type != MFVec3f)
			throw new IllegalArgumentException();

		if (count == -1) {
			count = values.length;

			// Here too, index and count are measured in floats, not tuples.
			if (index == 0 && floatArray.length != count) {
				floatArray = new float[count];
			}
		}

		if (count+index > floatArray.length) {
			float[] na = new float[count+index];
			System.arraycopy(floatArray, 0, na, 0, floatArray.length);
			floatArray = na;
		}

		System.arraycopy(values, 0, floatArray, index, count);
		
		owner.fieldChanged(this);
	}

	public synchronized void setValueNodeArray(int index, int count, Node[] values) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		if (type != MFNode)
			throw new IllegalArgumentException();

		if (count == -1) {
			count = values.length;

			if (index == 0 && nodeArray.length != count) {
				nodeArray = new Node[count];
			}
		}

		if (count+index > nodeArray.length) {
			Node[] na = new Node[count+index];
			System.arraycopy(nodeArray, 0, na, 0, nodeArray.length);
			nodeArray = na;
		}

		System.arraycopy(values, 0, nodeArray, index, count);

		// Only the count nodes just written get this owner as parentNode; null entries are
		// skipped.
		for (int idx=0; idx < count; idx++) {
			SceneNode n;

			n = (SceneNode)values[idx];
			if (n != null) {
				n.parentNode = owner;
			}
				
		}

		
		owner.fieldChanged(this);
	}


	@Override
	public String toString() {
		// Single vectors are written as space-led floats, for example " 1.0 2.0 3.0" for an
		// SFVec3f. List types are written in brackets, for example "[ 4 5 ]" for an MFInt32
		// holding {4,5}. Strings are wrapped in quotes without escaping, and SFNode, MFNode and
		// any other type produce an empty string.
		StringBuffer sb= new StringBuffer();

		switch (type) {
		case SFBool:
			sb.append(boolValue ? "TRUE" : "FALSE");
			break;
			
		case SFTime:
			sb.append(doubleValue);
			break;

		case SFColor:
		case SFRotation:
		case SFVec2f:
		case SFVec3f:
			for (int i=0; i < floatArray.length; i++)
				sb.append(" ").append(floatArray[i]);
			break;

		case MFColor:
		case MFFloat:
		case MFRotation:
		case MFVec2f:
		case MFVec3f:
			sb.append("[");
			for (int i=0; i < floatArray.length; i++)
				sb.append(" ").append(floatArray[i]);
			sb.append(" ]");
			break;

		case SFFloat:
			sb.append(floatValue);
			break;

		case SFInt32:
			sb.append(intValue);
			break;

		case MFInt32:
			sb.append("[");
			for (int i=0; i < intArray.length; i++)
				sb.append(" ").append(intArray[i]);
			sb.append(" ]");
			break;

		case SFString:
			sb.append("\""+stringValue+"\"");
			break;

		case MFString:
			sb.append("[");
			for (int i=0; i < stringArray.length; i++)
				sb.append(" \""+stringArray[i]+"\"");
			sb.append(" ]");
			break;

		default:
			break;
		}

		return sb.toString();
	}


	// -----------------------------------------------------------------------
	// Info table: { type, access type } per field index.
	// -----------------------------------------------------------------------
	
	private final static int[][] typeTable = {
		{ 0, 0 }, { 11, 3 }, { 14, 3 }, { 15, 3 }, { 15, 3 }, { 18, 3 }, { 18, 3 }, { 18, 3 },
		{ 18, 3 }, { 12, 3 }, { 18, 3 }, { 12, 3 }, { 18, 3 }, { 10, 3 }, { 10, 3 }, { 1, 3 }, { 3, 3 }, { 3, 3 }, { 15, 3 }, { 5, 3 },
		{ 1, 2 }, { 19, 3 }, { 18, 3 }, { 6, 3 }, { 1, 3 }, { 11, 3 }, { 7, 3 }, { 4, 3 }, { 7, 3 }, { 1, 3 }, { 6, 3 }, { 15, 3 }, { 6, 3 },
		{ 18, 3 }, { 1, 3 }, { 1, 2 }, { 18, 2 }, { 12, 2 }, { 3, 2 }, { 3, 2 }, { 10, 3 }, { 10, 3 }, { 11, 3 }, { 8, 3 }, { 3, 3 },
		{ 3, 2 }, { 6, 2 }, { 3, 2 }, { 18, 2 }, { 1, 2 }, { 3, 2 }, { 6, 3 }, { 1, 3 }, { 12, 3 }, { 18, 3 }, { 3, 2 }, { 15, 3 }, { 14, 3 },
		{ 17, 3 }, { 6, 1 }, { 7, 3 }, { 5, 3 }, { 4, 2 }, { 19, 3 }, { 19, 2 }, { 13, 3 }, { 12, 2 }, { 19, 3 }, { 18, 2 }, { 7, 3 },
		{ 6, 2 }, { 9, 1 }, { 9, 1 }, { 10, 3 }, { 10, 3 }, { 1, 3 }, { 9, 3 }, { 6, 3 }, { 1, 3 }, { 9, 3 }, { 6, 3 }, { 10, 3 }, { 1, 1 },
		{ 4, 3 },
	};

}
