package com.prirafen.bx3d;

import com.prirafen.x3d.Field;
import com.prirafen.x3d.X3DException;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a VRML97 world in classic syntax into the browser's nodes. The top-level nodes become
 * the children of a new SCENEGRAPH root; node types and fields the browser does not know are
 * skipped, PROTO and EXTERNPROTO declarations too. ROUTEs are added once the whole file is read.
 * finishLoading then hands every created node the base URL, which loads its textures, sounds
 * and Inlines. Also parses single field values for setNodeField.
 */
class NodeLoader
{
	/**
	 * Status text shown while the pointer is over an Anchor.
	 */
	static String anchorStatusText = "link";

	/**
	 * The url given to loadScene(String); null for scenes read from bytes.
	 */
	String url;

	// Inline nesting of the current thread: an Inline that includes itself stops here.
	private static final int MAX_DEPTH = 10;
	private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	// Marks a DEF of a node that was skipped, so its USE gives null without a warning.
	private static final Object SKIPPED = new Object();

	private prirafen3d browser;
	private boolean firstLoad;
	private String base = "";
	private Hashtable<String, Object> defs = new Hashtable<String, Object>();
	private Vector<SceneNode> created = new Vector<SceneNode>();
	private Vector<String[]> routes = new Vector<String[]>();   // {from, field, to, field, line}

	private TextCharInputStream in;
	private StreamTokenizer st;
	private int stringLines;   // newlines inside strings, which the tokenizer does not see

	NodeLoader()
	{
	}

	NodeLoader(prirafen3d browser, boolean firstLoad)
	{
		this.browser = browser;
		this.firstLoad = firstLoad;
	}

	/**
	 * Downloads and reads the scene at url (relative to the document). Failures throw.
	 */
	SceneRoot loadScene(String url)
	{
		this.url = url;
		if (depth.get()[0] >= MAX_DEPTH) throw new X3DException("-204 Inlines nested too deep: " + url);
		URL u;
		try
		{
			u = browser.resolveUrl(url);
		}
		catch (Exception e)
		{
			throw new X3DException("-207 bad url " + url + ": " + e);
		}
		String s = u.toString();
		base = s.substring(0, s.lastIndexOf('/') + 1);
		byte[] data;
		if (firstLoad)
		{
			// only the first load shows the progress bar, which needs the total size
			browser.probeContentLength(u);
			data = browser.downloadUrl(u);
		}
		else
		{
			browser.beginLoading();
			try
			{
				data = browser.downloadUrl(u);
			}
			finally
			{
				browser.endLoading();
			}
		}
		if (data == null) throw new X3DException("-207 cannot read " + url);
		return parse(data);
	}

	/**
	 * Reads a scene from bytes (createX3DFromString); relative urls resolve against the document.
	 */
	SceneRoot loadScene(byte[] data)
	{
		base = "";
		return parse(data);
	}

	/**
	 * Gives every node read by this loader the base URL, in the order they were created.
	 */
	void finishLoading()
	{
		int[] d = depth.get();
		d[0]++;
		try
		{
			for (int i = 0; i < created.size(); i++)
			{
				SceneNode n = created.elementAt(i);
				try
				{
					n.setUrl(base);
				}
				catch (Exception e)
				{
					System.out.println("cannot load url of " + n.getType() + " " + n.getName() + ": " + e);
				}
			}
		}
		finally
		{
			d[0]--;
		}
	}

	/**
	 * Parses one value in VRML syntax into the raw members of field; the caller notifies the node.
	 */
	void parseFieldValue(FieldSlot field, String text) throws IOException
	{
		open(text.getBytes());
		parseValue(field, field.owner);
	}

	private SceneRoot parse(byte[] data)
	{
		try
		{
			open(data);
			SceneRoot root = new SceneRoot("SCENEGRAPH", X3dConstants.ax_Group, browser);
			Vector<SceneNode> nodes = new Vector<SceneNode>();
			while (st.nextToken() != StreamTokenizer.TT_EOF)
			{
				SceneNode n = statement(currentWord());
				if (n != null)
				{
					n.parentNode = root;
					nodes.addElement(n);
				}
			}
			root.children.nodeArray = nodes.toArray(new SceneNode[nodes.size()]);
			addRoutes();
			return root;
		}
		catch (IOException e)
		{
			throw new X3DException("-204 " + e);
		}
	}

	/**
	 * Reads the statement starting with word w: a node (DEF, USE, NULL or Type { }), a ROUTE or a
	 * PROTO. Only a node statement gives a node; skipped nodes give null.
	 */
	private SceneNode statement(String w) throws IOException
	{
		if (w.equals("DEF"))
		{
			String name = word();
			return node(word(), name);
		}
		if (w.equals("USE"))
		{
			String name = word();
			Object n = defs.get(name);
			if (n == null) System.out.println("line " + line() + ": USE of unknown name " + name);
			return n instanceof SceneNode ? (SceneNode)n : null;
		}
		if (w.equals("NULL")) return null;
		if (w.equals("ROUTE"))
		{
			String from = word();
			if (!word().equals("TO")) throw error("TO expected");
			String to = word();
			int a = from.indexOf('.');
			int b = to.indexOf('.');
			if (a < 0 || b < 0) throw error("ROUTE needs node.field");
			routes.addElement(new String[] { from.substring(0, a), from.substring(a + 1),
					to.substring(0, b), to.substring(b + 1), "" + line() });
			return null;
		}
		if (w.equals("PROTO") || w.equals("EXTERNPROTO"))
		{
			word();
			expect('[');
			skipBalanced();
			if (w.equals("PROTO"))
			{
				expect('{');
				skipBalanced();
			}
			else skipValue();
			return null;
		}
		return node(w, "");
	}

	/**
	 * Reads "{ body }" of a node of the given type. Unknown types are skipped and give null.
	 */
	private SceneNode node(String type, String name) throws IOException
	{
		SceneNode node = (SceneNode)browser.createNode(type, name);
		if (name.length() > 0) defs.put(name, node == null ? SKIPPED : node);
		expect('{');
		if (node == null)
		{
			skipBalanced();
			return null;
		}
		created.addElement(node);
		for (int t; (t = st.nextToken()) != '}'; )
		{
			if (t == StreamTokenizer.TT_EOF) throw error("} expected");
			String w = currentWord();
			if (w.equals("ROUTE") || w.equals("PROTO") || w.equals("EXTERNPROTO"))
			{
				statement(w);
				continue;
			}
			Object f = node.fieldTable.get(w);
			if (f instanceof FieldSlot) parseValue((FieldSlot)f, node);
			else skipValue();
		}
		return node;
	}

	/**
	 * Adds the ROUTEs read, trying VRML's set_x and x_changed names as the exposed field x.
	 */
	private void addRoutes()
	{
		for (int i = 0; i < routes.size(); i++)
		{
			String[] r = routes.elementAt(i);
			Object from = defs.get(r[0]);
			Object to = defs.get(r[2]);
			try
			{
				if (!(from instanceof SceneNode) || !(to instanceof SceneNode)) throw new X3DException("no such node");
				browser.addRoute((SceneNode)from, routeField((SceneNode)from, r[1]),
						(SceneNode)to, routeField((SceneNode)to, r[3]));
			}
			catch (Exception e)
			{
				System.out.println("line " + r[4] + ": ROUTE " + r[0] + "." + r[1] + " TO " + r[2] + "." + r[3]
						+ " ignored: " + e);
			}
		}
	}

	private static String routeField(SceneNode n, String name)
	{
		if (n.fieldTable.get(name) != null) return name;
		if (name.startsWith("set_")) return name.substring(4);
		if (name.endsWith("_changed")) return name.substring(0, name.length() - 8);
		return name;
	}

	// number of floats in one value of each float type code
	private static final int[] WIDTH = { 0, 0, 0, 0, 3, 3, 0, 1, 0, 0, 0, 0, 4, 4, 0, 0, 2, 2, 3, 3 };

	/**
	 * Reads a value of the field's type into its raw members; always new arrays, since defaults
	 * may be shared between nodes.
	 */
	private void parseValue(FieldSlot f, SceneNode owner) throws IOException
	{
		switch (f.type)
		{
			case Field.SFBool:
				String w = word();
				if (!w.equals("TRUE") && !w.equals("FALSE")) throw error("TRUE or FALSE expected, found " + w);
				f.boolValue = w.equals("TRUE");
				break;

			case Field.SFTime:
				f.doubleValue = number();
				break;

			case Field.SFFloat:
				f.floatValue = (float)number();
				break;

			case Field.SFInt32:
				f.intValue = integer();
				break;

			case Field.SFColor:
			case Field.SFRotation:
			case Field.SFVec2f:
			case Field.SFVec3f:
				f.floatArray = floats(WIDTH[f.type]);
				break;

			case Field.MFColor:
			case Field.MFFloat:
			case Field.MFRotation:
			case Field.MFVec2f:
			case Field.MFVec3f:
				f.floatArray = floatList(WIDTH[f.type]);
				break;

			case Field.MFInt32:
				f.intArray = intList();
				break;

			case Field.SFNode:
			case Field.MFNode:
				if (browser == null) throw new X3DException("node values cannot be set as text");
				if (f.type == Field.SFNode) f.nodeValue = child(owner);
				else f.nodeArray = nodeList(owner);
				break;

			case Field.SFString:
				f.stringValue = string();
				break;

			case Field.MFString:
				f.stringArray = stringList();
				break;

			default:
				skipValue();
				break;
		}
	}

	private float[] floats(int n) throws IOException
	{
		float[] a = new float[n];
		for (int i = 0; i < n; i++) a[i] = (float)number();
		return a;
	}

	// "[ v v ... ]" or a single value of width floats
	private float[] floatList(int width) throws IOException
	{
		if (st.nextToken() != '[')
		{
			st.pushBack();
			return floats(width);
		}
		float[] a = new float[64];
		int n = 0;
		while (st.nextToken() != ']')
		{
			st.pushBack();
			if (n == a.length) a = Arrays.copyOf(a, n * 2);
			a[n++] = (float)number();
		}
		if (n % width != 0) throw error(n + " numbers are not whole values of " + width);
		return Arrays.copyOf(a, n);
	}

	private int[] intList() throws IOException
	{
		if (st.nextToken() != '[')
		{
			st.pushBack();
			return new int[] { integer() };
		}
		int[] a = new int[64];
		int n = 0;
		while (st.nextToken() != ']')
		{
			st.pushBack();
			if (n == a.length) a = Arrays.copyOf(a, n * 2);
			a[n++] = integer();
		}
		return Arrays.copyOf(a, n);
	}

	private String[] stringList() throws IOException
	{
		Vector<String> v = new Vector<String>();
		if (st.nextToken() != '[')
		{
			st.pushBack();
			v.addElement(string());
		}
		else while (st.nextToken() != ']')
		{
			st.pushBack();
			v.addElement(string());
		}
		return v.toArray(new String[v.size()]);
	}

	// "[ nodes ]" or one node; NULLs and skipped nodes are dropped
	private SceneNode[] nodeList(SceneNode owner) throws IOException
	{
		if (st.nextToken() != '[')
		{
			st.pushBack();
			SceneNode n = child(owner);
			return n == null ? new SceneNode[0] : new SceneNode[] { n };
		}
		Vector<SceneNode> v = new Vector<SceneNode>();
		while (st.nextToken() != ']')
		{
			st.pushBack();
			SceneNode n = child(owner);
			if (n != null) v.addElement(n);
		}
		return v.toArray(new SceneNode[v.size()]);
	}

	// a node in a field of owner; for a USE'd node the last parent wins
	private SceneNode child(SceneNode owner) throws IOException
	{
		SceneNode n = statement(word());
		if (n != null) n.parentNode = owner;
		return n;
	}

	/**
	 * Skips the value of a field the node does not have, judging its type by its shape.
	 */
	private void skipValue() throws IOException
	{
		int t = st.nextToken();
		if (t == '[')
		{
			skipBalanced();
			return;
		}
		if (t == '"')
		{
			readString();
			return;
		}
		String w = currentWord();
		if (w.equals("TRUE") || w.equals("FALSE") || w.equals("NULL")) return;
		if (w.equals("USE"))
		{
			word();
			return;
		}
		if (isNumber(w))
		{
			while (st.nextToken() == StreamTokenizer.TT_WORD && isNumber(st.sval));
			st.pushBack();
			return;
		}
		if (w.equals("DEF"))
		{
			defs.put(word(), SKIPPED);
			word();
		}
		expect('{');
		skipBalanced();
	}

	// skips up to the bracket closing one already read, across nested brackets and strings
	private void skipBalanced() throws IOException
	{
		for (int level = 1; level > 0; )
		{
			int t = st.nextToken();
			if (t == '{' || t == '[') level++;
			else if (t == '}' || t == ']') level--;
			else if (t == '"') readString();
			else if (t == StreamTokenizer.TT_EOF) throw error("unexpected end of file");
		}
	}

	@SuppressWarnings("deprecation")
	private void open(byte[] data) throws IOException
	{
		String head = new String(data, 0, Math.min(data.length, 16)).trim();
		if (head.startsWith("#VRML V1.0") || head.startsWith("<"))
			throw new X3DException("-204 unsupported encoding (VRML 1.0 or XML)");
		in = new TextCharInputStream(data);
		// the InputStream constructor passes chars >= 256 through as word characters
		st = new StreamTokenizer(in);
		st.resetSyntax();
		st.wordChars(33, 255);
		st.whitespaceChars(0, ' ');
		st.whitespaceChars(',', ',');
		st.ordinaryChar('{');
		st.ordinaryChar('}');
		st.ordinaryChar('[');
		st.ordinaryChar(']');
		// strings are read from in directly: the tokenizer's own end at a newline
		st.ordinaryChar('"');
		st.commentChar('#');
		stringLines = 0;
	}

	private int line()
	{
		return st.lineno() + stringLines;
	}

	private X3DException error(String message)
	{
		return new X3DException("-204 " + (url != null ? url + " " : "") + "line " + line() + ": " + message);
	}

	// the current token, which must be a word
	private String currentWord()
	{
		if (st.ttype == StreamTokenizer.TT_WORD) return st.sval;
		throw error("unexpected " + (st.ttype == StreamTokenizer.TT_EOF ? "end of file" : "'" + (char)st.ttype + "'"));
	}

	private String word() throws IOException
	{
		st.nextToken();
		return currentWord();
	}

	private void expect(char c) throws IOException
	{
		if (st.nextToken() != c) throw error(c + " expected");
	}

	private String string() throws IOException
	{
		expect('"');
		return readString();
	}

	// reads the rest of a string after its opening quote; the tokenizer has not read ahead
	private String readString() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		for (int c; (c = in.read()) != '"'; )
		{
			if (c == '\\') c = in.read();
			if (c == -1) throw error("unterminated string");
			if (c == '\n') stringLines++;
			sb.append((char)c);
		}
		return sb.toString();
	}

	private static boolean isNumber(String w)
	{
		char c = w.charAt(0);
		return c >= '0' && c <= '9' || c == '-' || c == '+' || c == '.';
	}

	private double number() throws IOException
	{
		String w = word();
		try
		{
			return Double.parseDouble(w);
		}
		catch (NumberFormatException e)
		{
			throw error("number expected, found " + w);
		}
	}

	// decimal or 0x hex; hex up to 0xFFFFFFFF wraps like a C int
	private int integer() throws IOException
	{
		String w = word();
		String s = w.startsWith("+") || w.startsWith("-") ? w.substring(1) : w;
		try
		{
			long v = s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
			return (int)(w.startsWith("-") ? -v : v);
		}
		catch (NumberFormatException e)
		{
			throw error("integer expected, found " + w);
		}
	}
}
