/*
 * Models an XML element tree. Each node holds ordinary attributes, underscore-prefixed "tracer"
 * attributes, optional trimmed text that may be marked as CDATA, an ordered child list and an
 * optional declaration. Construction from a string or `XmlReader` fills these by reading the
 * declaration, then attributes, then alternating text and child elements until the element closes;
 * each child's class comes from `getChildNodeType`. Serialization walks the same data back out as
 * markup, with children rendered through their own `toString()`. Equality compares names,
 * attributes, tracers and children, ignoring child order, and all mutations lock on the collection
 * they touch.
 */
package com.quanetra.commons;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the element name, the name used when saving, and the class used to build
 * parsed children.
 */
public abstract class XmlNode implements Cloneable {
	private final Logger logger = LoggerFactory.getLogger(XmlNode.class);

	/**
	 * Holds every attribute whose key does not start with '_' when added through `putAttribute`; a
	 * `HashMap`, so output order follows hash iteration, not insertion.
	 */
	protected Map attributes = null;
	/**
	 * Receives '_'-prefixed keys from `putAttribute`; written after ordinary attributes unless
	 * excluded, and never subject to the attribute filter.
	 */
	protected Map tracers = null;

	protected String text = null;
	/**
	 * Set by parsing when the kept text came from a CDATA event, and by `setCdata`; `setText`
	 * leaves it unchanged.
	 */
	protected boolean textIsCdata = false;

	private List children = null;

	/**
	 * Written as "<?declaration?>" plus a line break ahead of the opening tag.
	 */
	protected String declaration = null;

	public abstract String getName();

	public abstract String getObjectName();

	/**
	 * Text and CDATA are not compared. Equal sizes plus every key of a found in b with an equal
	 * value means both maps hold the same entries.
	 */
	private static boolean XmlIsEquivalent(XmlNode a, XmlNode b) {
		if (!a.getName().equals(b.getName()))
			return false;

		String[] aAtrs = a.getAttributeNames();
		String[] bAtrs = b.getAttributeNames();
		int len = aAtrs.length;

		if (len != bAtrs.length)
			return false;

		for (int i = 0; i < len; i++) {
			String name = aAtrs[i];
			String valA = a.getAttributeValue(name);
			String valB = b.getAttributeValue(name);

			if (valB == null || !valB.equals(valA))
				return false;
		}

		// Tracers are compared the same way as attributes, so two nodes differing only in a tracer
		// are not equal.
		aAtrs = a.getTracerNames();
		bAtrs = b.getTracerNames();
		len = aAtrs.length;

		if (len != bAtrs.length)
			return false;

		for (int i = 0; i < len; i++) {
			String name = aAtrs[i];
			String valA = a.getTracerValue(name);
			String valB = b.getTracerValue(name);

			if (valB == null || !valB.equals(valA))
				return false;
		}

		if (!sameChildren(a.getChildren(), b.getChildren()))
			return false;

		return true;
	}

	/**
	 * Children match regardless of order. Each child of a needs its own equivalent child in b, one
	 * not yet matched, with list sizes equal.
	 */
	private static boolean sameChildren(List a, List b) {
		if (a.size() != b.size())
			return false;

		// Marks b's children already paired, so one child of b cannot cover two duplicates in a.
		// Example: a=[x,x], b=[x,y]: the first x takes b[0], the second finds b[0] taken and y not
		// equivalent, so the result is false.
		boolean[] matched = new boolean[b.size()];
		for (int i = 0; i < a.size(); i++) {
			XmlNode A = (XmlNode) a.get(i);

			boolean equalFound = false;
			for (int j = 0; j < b.size(); j++) {
				XmlNode B = (XmlNode) b.get(j);
				if (!matched[j] && XmlIsEquivalent(A, B)) {
					matched[j] = true;
					equalFound = true;
					break;
				}
			}

			if (!equalFound)
				return false;
		}

		return true;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Nodes of different concrete classes are never equal, even with identical markup.
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		return XmlIsEquivalent(this, (XmlNode) obj);
	}

	/**
	 * Sums child hashes and attribute name and value hashes; addition ignores order, matching the
	 * order-insensitive child comparison in `equals`. Tracers and text are left out, so nodes
	 * equal by `equals` still hash alike.
	 */
	public int hashCode() {
		int ret = 0;
		List l = getChildren();
		for (int i = 0; i < l.size(); i++) {
			ret += l.get(i).hashCode();
		}
		String[] atns = getAttributeNames();
		for (int i = 0; i < atns.length; i++) {
			String atn = atns[i];
			ret += atn.hashCode();
			ret += getAttributeValue(atn).hashCode();
		}
		return ret;
	}

	public void putAttribute(String key, String value) {
		// Null keys or values are dropped without error.
		if (key == null || value == null) {
			return;
		}

		if (key.charAt(0) == '_') {
			synchronized (this.tracers) {
				this.tracers.put(key, value);
			}
		} else {
			synchronized (this.attributes) {
				this.attributes.put(key, value);
			}
		}

	}

	public String getAttributeValue(String name) {
		synchronized (this.attributes) {
			return (String) this.attributes.get(name);
		}
	}

	public boolean hasAttributeName(String name) {
		synchronized (this.attributes) {
			return this.attributes.get(name) != null;
		}
	}

	/**
	 * Counts ordinary attributes only; tracers are not included.
	 */
	public int getNumAttributes() {
		return this.attributes.size();
	}

	public String[] getAttributeNames() {
		synchronized (this.attributes) {
			String[] array = new String[this.attributes.size()];
			return (String[]) this.attributes.keySet().toArray(array);
		}
	}

	public String[] getTracerNames() {
		synchronized (this.tracers) {
			String[] array = new String[this.tracers.size()];
			return (String[]) this.tracers.keySet().toArray(array);
		}
	}

	/**
	 * Returns a copy, so changing the returned list does not change this node's children.
	 */
	public List getChildren() {
		return new ArrayList(this.children);
	}

	/**
	 * Returns the live list; the node's own mutators lock on this object.
	 */
	protected List getChildrenRef() {
		return this.children;
	}

	public void clearChildren() {
		synchronized (this.children) {
			this.children.clear();
		}
	}

	/**
	 * Shares the same map object, so later tracer changes on either node appear in both.
	 */
	public void setTracers(XmlNode x) {
		this.tracers = x.tracers;
	}

	public boolean deleteAttribute(String name) {
		synchronized (this.attributes) {
			return this.attributes.remove(name) != null;
		}
	}

	public boolean deleteChild(XmlNode child) {
		synchronized (this.children) {
			return this.children.remove(child);
		}
	}

	public void setChildren(XmlNode[] n) {
		// Clears first, then adds; null entries in the input are skipped by `addChild`.
		clearChildren();
		addChildren(n);
	}

	public void setChildren(Collection c) {
		clearChildren();
		addChildren(c);
	}

	protected void readDeclaration(XmlReader r) throws IOException {
		// Advances while the reader reports TEXT or CDATA, keeping the text of a CDATA event. Stops
		// on the first other event, leaving the reader there for parse().
		do {
			r.next();
			if (r.getType() == XmlReader.CDATA)
				this.declaration = r.getText();
		} while ((r.getType() == XmlReader.TEXT) || (r.getType() == XmlReader.CDATA));
	}

	/**
	 * Keeps only the last non-empty trimmed text; whitespace-only events leave the current text
	 * alone. Returns with the reader on the first event that is neither TEXT nor CDATA.
	 */
	private void readElementText(XmlReader r) throws IOException {
		do {
			r.next();
			String s = r.getText().trim();
			if (!"".equals(s)) {
				this.text = s;
				this.textIsCdata = (r.getType() == XmlReader.CDATA);
			}
		} while ((r.getType() == XmlReader.TEXT) || (r.getType() == XmlReader.CDATA));
	}

	protected void parse(XmlReader r) throws IOException {
		int n = r.getAttributeCount();
		for (int i = 0; i < n; i++) {
			putAttribute(r.getAttributeName(i), r.getAttributeValue(i));
		}
		// Depth at this element's start tag; the loop ends once the reader has moved above it.
		int d = r.getDepth();
		// Reads until the depth falls below the element's starting depth. Any event other than
		// END_TAG starts a child.
		do {
			readElementText(r);
			// Any non-end event here is taken as a child's start tag, and the child's parse
			// consumes events through its own end.
			if (r.getType() != XmlReader.END_TAG)
				addChildFromXmlReader(r);
		} while (r.getDepth() >= d);
	}

	protected void parse(String s) throws IOException {
		StringReader r = null;
		try {

			r = new StringReader(s);
			XmlReader rr = new XmlReader(r);
			readDeclaration(rr);
			parse(rr);
		} finally {
			// Runs even when parsing throws, so the `StringReader` is closed in both cases.
			if (r != null)
				r.close();
		}
	}

	protected void addChildFromXmlReader(XmlReader r) throws IOException {
		XmlNode child = null;
		// Every parsed child is built from this one class through its no-arg constructor;
		// reflection exceptions are printed, not rethrown.
		Class childType = getChildNodeType();
		try {
			child = (XmlNode) childType.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		child.parse(r);
		addChild(child);
	}

	protected abstract Class getChildNodeType();

	/**
	 * Returning true keeps an attribute out of serialized output while it stays stored and still
	 * counts in `equals` and `hashCode`.
	 */
	protected boolean isWriteOnlyAttribute(String name) {
		return false;
	}

	/**
	 * Writes ` key="value"`; only the value is escaped, so value `a<b` becomes `key="a&lt;b"`.
	 */
	private static void appendEntry(StringBuffer sb, Map.Entry m) {
		String attrib = (String) m.getValue();
		sb.append(" ").append(m.getKey()).append("=\"")
				.append(escape(attrib)).append("\"");
	}

	private static final char CHAR_AMP = '&';
	private static final String ENTITY_AMP = "&amp;";

	private static final char CHAR_LT = '<';
	private static final String ENTITY_LT = "&lt;";

	private static final char CHAR_GT = '>';
	private static final String ENTITY_GT = "&gt;";

	private static final char CHAR_APOS = '\'';
	private static final String ENTITY_APOS = "&apos;";

	private static final char CHAR_QUOT = '"';
	private static final String ENTITY_QUOT = "&quot;";

	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";

	// Replaces the five XML special characters with their entities.
	private static StringBuffer
	escape(final String text) {
		final char[] characters = text.toCharArray();
		final int length = characters.length;

		// Capacity leaves eight characters of slack for entity expansion before the buffer has to
		// grow.
		final StringBuffer filtered = new StringBuffer(length + 8);

		for (int i = 0; i < length; i++) {
			char c = characters[i];
			switch (c) {

			case CHAR_AMP:
				filtered.append(ENTITY_AMP);
				break;

			case CHAR_LT:
				filtered.append(ENTITY_LT);
				break;

			case CHAR_GT:
				filtered.append(ENTITY_GT);
				break;

			case CHAR_APOS:
				filtered.append(ENTITY_APOS);
				break;

			case CHAR_QUOT:
				filtered.append(ENTITY_QUOT);
				break;

			default:
				filtered.append(c);
				break;

			}
		}

		return filtered;
	}

	public String toString() {
		// Same as `toString(null, null, false)`: no namespace, no attribute filter, tracers
		// included.
		return toString(null, null, false);
	}

	public String toString(boolean excludeTracers) {
		return toString(null, null, excludeTracers);
	}

	public String toString(String ns, boolean excludeTracers) {
		return toString(ns, null, excludeTracers);
	}

	public String toString(String ns, String[] attributeFilter,
			boolean excludeTracers) {
		return toStringBuffer(ns, attributeFilter, excludeTracers).toString();
	}

	/**
	 * The default ignores ns and uses `getName()`; subclasses may use it to choose the tag name.
	 */
	protected String getNameToUse(String ns) {
		return getName();
	}

	/**
	 * Uses `getObjectName` instead of `getNameToUse`, with no attribute filter and tracers
	 * included.
	 */
	public String getXmlToSave() {
		StringBuffer sb = new StringBuffer();

		if (this.declaration != null) {
			sb.append("<?").append(this.declaration).append("?>")
					.append(IOUtils.EOL);
		}

		String n = getObjectName();
		sb.append("<").append(n);

		toStringBuffer(sb, n, null, null, false);

		return sb.toString();
	}

	/**
	 * Expects sb to already end with "<name". Children are appended through `toString()`, so ns,
	 * attributeFilter and excludeTracers do not carry down to them.
	 */
	private void toStringBuffer(StringBuffer sb, String name, String ns,
			String[] attributeFilter, boolean excludeTracers) {
		synchronized (this.attributes) {
			Iterator i = this.attributes.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry m = (Map.Entry) i.next();
				// A null filter passes all attributes; a non-null filter passes only listed keys,
				// and write-only ones are still skipped.
				if (attributeFilter == null
						|| arrayContainsString(attributeFilter,
								(String) m.getKey())) {
					if (!isWriteOnlyAttribute((String) m.getKey())) {
						appendEntry(sb, m);
					}
				}
			}
		}

		if ((!excludeTracers) && (this.tracers != null)) {
			synchronized (this.tracers) {
				Iterator i = this.tracers.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry m = (Map.Entry) i.next();
					appendEntry(sb, m);
				}
			}
		}

		// With no children and no text the element closes itself, for example `<a x="1"/>`.
		if ((getNumChildren() > 0) || (this.text != null)) {
			sb.append(">");
			List children = getChildren();
			for (int i = 0; i < children.size(); i++) {
				sb.append(children.get(i));
			}

			if (this.text != null) {
				// CDATA text is written raw after a line break, without escaping.
				if (this.textIsCdata)
					sb.append(CDATA_START).append(IOUtils.EOL).append(this.text)
							.append(CDATA_END);
				else {
					sb.append(escape(this.text));
				}
			}
			// Closes with the same name written in the opening tag.
			sb.append("</").append(name).append(">");
		} else {
			sb.append("/>");
		}
	}

	public StringBuffer toStringBuffer(String ns, String[] attributeFilter,
			boolean excludeTracers) {

		StringBuffer sb = new StringBuffer();
		if (this.declaration != null) {
			sb.append("<?").append(this.declaration).append("?>")
					.append(IOUtils.EOL);
		}
		String n = getNameToUse(ns);
		sb.append("<").append(n);

		toStringBuffer(sb, n, ns, attributeFilter, excludeTracers);

		return sb;
	}

	private static boolean arrayContainsString(String[] l, String s) {
		if (s == null)
			return false;
		for (int i = 0; i < l.length; i++) {
			if (s.equals(l[i]))
				return true;
		}
		return false;
	}

	/**
	 * Copies entries straight into attributes, so '_'-prefixed keys from the map do not go to
	 * tracers.
	 */
	public void addAttributes(Map map) {
		synchronized (this.attributes) {
			this.attributes.putAll(map);
		}
	}

	public void addChild(XmlNode child) {
		if (child == null)
			return;
		synchronized (this.children) {
			this.children.add(child);
		}
	}

	/**
	 * Uses `equals`, so any structurally equal child counts; `deleteChild` likewise removes the
	 * first structurally equal child.
	 */
	public boolean hasChild(XmlNode child) {
		return this.children.contains(child);
	}

	public void addChildren(XmlNode[] children) {
		for (int i = 0; i < children.length; i++)
			addChild(children[i]);
	}

	public void addChildren(Collection children) {
		Iterator i = children.iterator();
		while (i.hasNext()) {
			XmlNode n = (XmlNode) i.next();
			addChild(n);
		}
	}

	public void setCdata(String c) {
		this.text = c;
		this.textIsCdata = true;
	}

	public String getCdata() {
		return this.text;
	}

	public boolean isCdata() {
		return this.textIsCdata;
	}

	public int getNumChildren() {
		return this.children.size();
	}

	public XmlNode getChildByIndex(int n) {
		// An index at or past the end gives null.
		return n < this.children.size() ? (XmlNode) this.children.get(n) : null;
	}

	/**
	 * Returns the first child, in list order, whose attribute a equals v; a null v returns null at
	 * once.
	 */
	public XmlNode getChildByAttribute(String a, String v) {
		if (v == null)
			return null;

		synchronized (this.children) {
			Iterator i = this.children.iterator();
			while (i.hasNext()) {
				XmlNode N = (XmlNode) i.next();
				if (v.equals(N.getAttributeValue(a))) {
					return N;
				}
			}
		}

		return null;
	}

	public String getTracerValue(String key) {
		return (String) this.tracers.get(key);
	}

	public String getText() {
		return this.text;
	}

	public void setText(String t) {
		this.text = t;
	}

	protected XmlNode(XmlReader xr) throws IOException {
		// `this()` must run first because parsing writes into the collections it creates.
		this();
		parse(xr);
	}

	protected XmlNode(String s) throws IOException {
		this();
		parse(s);
	}

	public XmlNode() {
		this.attributes = new HashMap(4);
		this.tracers = new HashMap(4);
		this.children = new ArrayList();
	}
}
