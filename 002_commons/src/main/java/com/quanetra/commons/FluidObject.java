package com.quanetra.commons;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The generic FCML element. Its tag is a dotted MethodId, domain.client.object.method.
 */
public class FluidObject extends XmlNode {

	// No initialisers: XmlNode's constructors call parse() before they would run.
	private MethodId id;

	/**
	 * Changes since construction, clone or the last getChangedObject(): attribute names
	 * (String) and added children (XmlNode). Created lazily.
	 */
	private List changes;

	public String getName() {
		return id.toString();
	}

	/**
	 * The id without domain and client, so a saved file is re-qualified when loaded.
	 */
	public String getObjectName() {
		return new MethodId(new ObjectId(null, id.getObject()), id.getMethod()).toString();
	}

	protected Class getChildNodeType() {
		return FluidObject.class;
	}

	protected void parse(XmlReader r) throws IOException {
		if (r.getName() == null)
			throw new IOException("Invalid xml");
		this.id = new MethodId(r.getName());
		super.parse(r);
	}

	public MethodId getId() {
		return id;
	}

	public void setId(MethodId id) {
		this.id = id;
	}

	/**
	 * The object key, domain.client.object, which is the same for every method; the name when
	 * there is no object.
	 */
	public String getLogName() {
		return id.getObject() == null ? getName() : id.getObjectId().getObjectString();
	}

	public boolean isErrorNode() {
		return id != null && FcmlExecutor.ERROR.equals(id.getMethod());
	}

	public void putAttribute(String key, String value) {
		if (key != null && value != null && !key.startsWith(FcmlExecutor.TRACER_PREFIX)
				&& !value.equals(getAttributeValue(key)))
			record(key);
		super.putAttribute(key, value);
	}

	public void addChild(XmlNode child) {
		super.addChild(child);
		if (child != null)
			record(child);
	}

	private void record(Object change) {
		if (changes == null)
			changes = new ArrayList();
		changes.add(change);
	}

	/**
	 * A new node with a copy of the id, holding the attributes and children changed since the
	 * last call; null if nothing changed.
	 */
	public FluidObject getChangedObject() {
		List l = changes;
		changes = null;
		if (l == null)
			return null;
		FluidObject fo = new FluidObject(copyId(id));
		for (Iterator i = l.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof String)
				fo.putAttribute((String) o, getAttributeValue((String) o));
			else
				fo.addChild((XmlNode) o);
		}
		fo.changes = null;
		return fo;
	}

	/**
	 * Replaces the children with the same object key (see getLogName) and adds the rest.
	 */
	public void updateChildren(Collection children) {
		List old = getChildren();
		for (Iterator i = children.iterator(); i.hasNext();) {
			String key = ((FluidObject) i.next()).getLogName();
			for (int j = 0; j < old.size(); j++) {
				if (key.equals(((FluidObject) old.get(j)).getLogName()))
					deleteChild((XmlNode) old.get(j));
			}
		}
		addChildren(children);
	}

	/**
	 * Removes the attribute name and every child whose object part or tag is name.
	 */
	public boolean deleteChildById(String name) {
		boolean found = deleteAttribute(name);
		List l = getChildren();
		for (int i = 0; i < l.size(); i++) {
			FluidObject c = (FluidObject) l.get(i);
			if (name.equals(c.getId().getObject()) || name.equals(c.getName()))
				found |= deleteChild(c);
		}
		return found;
	}

	/**
	 * Deep copy with its own id; the method is replaced unless it is null.
	 */
	public FluidObject clone(String method) {
		FluidObject fo = copy(null, true, true);
		if (method != null)
			fo.id.setMethod(method);
		return fo;
	}

	public FluidObject cloneWithNoTracers() {
		return copy(null, false, true);
	}

	public FluidObject cloneWithNoAttributes() {
		return copy(new String[0], false, true);
	}

	/**
	 * Copy with only the named attributes (all when names is null) and no tracers. Children are
	 * copied only when names is null.
	 */
	public FluidObject cloneWithSelectedAttributes(String[] names) {
		return copy(names, false, names == null);
	}

	private FluidObject copy(String[] names, boolean withTracers, boolean withChildren) {
		FluidObject fo = new FluidObject(copyId(id));
		if (names == null)
			names = getAttributeNames();
		for (int i = 0; i < names.length; i++)
			fo.putAttribute(names[i], getAttributeValue(names[i]));
		if (withTracers)
			fo.tracers.putAll(tracers);
		List l = withChildren ? getChildren() : new ArrayList();
		for (int i = 0; i < l.size(); i++)
			fo.addChild(((FluidObject) l.get(i)).clone(null));
		fo.text = text;
		fo.textIsCdata = textIsCdata;
		fo.changes = null;
		return fo;
	}

	private static MethodId copyId(MethodId m) {
		return m == null ? null : new MethodId(new ObjectId(m.getClientId(), m.getObject()), m.getMethod());
	}

	private void read(ClientId owner, Reader r) throws IOException {
		XmlReader xr = new XmlReader(r);
		readDeclaration(xr);
		parse(xr);
		if (owner != null)
			id.setClientId(owner);
		changes = null;
	}

	public FluidObject() {
		super();
	}

	public FluidObject(MethodId id) {
		super();
		this.id = id;
	}

	public FluidObject(ObjectId oid) {
		this(new MethodId(oid, FcmlExecutor.IS));
	}

	public FluidObject(String xml) throws IOException {
		super(xml);
		changes = null;
	}

	/**
	 * Loads a node saved with getXmlToSave(), giving it the client id owner.
	 */
	public FluidObject(ClientId owner, File f) throws IOException {
		Reader r = new FileReader(f);
		try {
			read(owner, r);
		} finally {
			r.close();
		}
	}

	/**
	 * Reads exactly one element from in, stopping right after it; in is not closed.
	 */
	public FluidObject(ClientId owner, final InputStream in) throws IOException {
		read(owner, new Reader() {
			// UTF-8, one char per call, so nothing past the element is consumed.
			public int read(char[] b, int off, int len) throws IOException {
				int c = in.read();
				if (c >= 0xC0) {
					int n = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
					c &= 0x3F >> n;
					while (n-- > 0)
						c = (c << 6) | (in.read() & 0x3F);
				}
				if (c < 0)
					return -1;
				b[off] = (char) c;
				return 1;
			}

			public void close() {
			}
		});
	}
}
