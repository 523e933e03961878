/*
 * Turns a character stream into XML events, one per next() call; the getters show the current
 * event's kind, name, text and attributes until the following call. next() looks at the char after
 * '<' and hands off to startTag or endTag, or skips a comment, processing instruction or DOCTYPE;
 * it gathers text itself. State carried between calls is the single pushed-back char and the
 * emptyEnd flag. A stack of open tag names checks that each end tag matches and sets the depth.
 */
package com.quanetra.commons;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal pull parser. Events: 0 start of document, 1 end of document, 2 start tag, 3 end tag,
 * 4 text, 5 CDATA. Comments, processing instructions, DOCTYPE and whitespace outside the root
 * give no events. It reads one char at a time and never past the char that ends the current
 * event, so a stream can hold several documents back to back.
 */
public class XmlReader {
	public static final int START_DOCUMENT = 0;
	public static final int END_DOCUMENT = 1;
	public static final int START_TAG = 2;
	public static final int END_TAG = 3;
	public static final int TEXT = 4;
	public static final int CDATA = 5;

	private Reader in;
	// The '<' that ended a text event, or -2 when none is pending.
	private int pushed = -2;
	/**
	 * Set by a self-closing tag such as <a/>. The next call to next() then returns that element's
	 * END_TAG without reading input, and no name is checked.
	 */
	private boolean emptyEnd = false;

	private int type = START_DOCUMENT;
	private int depth = 0;
	private String name = null;
	private String text = "";
	private List open = new ArrayList();
	private List attrNames = new ArrayList();
	private List attrValues = new ArrayList();

	public XmlReader(Reader r) {
		this.in = r;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	/**
	 * At an end tag the depth is already that of the parent (root end tag = 0).
	 */
	public int getDepth() {
		return depth;
	}

	public int getAttributeCount() {
		return attrNames.size();
	}

	public String getAttributeName(int i) {
		return (String) attrNames.get(i);
	}

	public String getAttributeValue(int i) {
		return (String) attrValues.get(i);
	}

	public int next() throws IOException {
		// Each call starts from an empty event, so the getters never show the previous event's
		// name, text or attributes.
		name = null;
		text = "";
		attrNames.clear();
		attrValues.clear();

		if (emptyEnd) {
			emptyEnd = false;
			return endTag(null);
		}

		while (true) {
			int c = read();
			if (c == -1) {
				// End of input is an error inside an element or before any event, so an empty
				// stream, or one holding only comments, fails. Once END_DOCUMENT is returned,
				// later calls return it again.
				if (depth > 0 || type == START_DOCUMENT)
					throw new IOException("Unexpected end of xml");
				return type = END_DOCUMENT;
			}

			if (c != '<') {
				StringBuffer sb = new StringBuffer();
				while (c != '<' && c != -1) {
					sb.append(c == '&' ? readEntity() : (char) c);
					c = read();
				}
				// The '<' (or -1) that stopped the text is handed back, so the next call starts at
				// that tag.
				pushed = c;
				if (depth > 0) {
					text = sb.toString();
					return type = TEXT;
				}
				// At depth 0 only whitespace may come between markup, and it is dropped; input
				// like "junk<fcml/>" fails here.
				if (sb.toString().trim().length() > 0)
					throw new IOException("Text outside the root element");
				continue;
			}

			c = read();
			if (c == '/') {
				// The name is whatever lies between "</" and '>', trimmed, so "</a >" matches a.
				return endTag(readUntil(">").trim());
			} else if (c == '?') {
				readUntil("?>");
			} else if (c == '!') {
				c = read();
				if (c == '-') {
					expect('-');
					readUntil("-->");
				} else if (c == '[') {
					for (int i = 0; i < 6; i++)
						expect("CDATA[".charAt(i));
					if (depth == 0)
						throw new IOException("CDATA outside the root element");
					text = readUntil("]]>");
					return type = CDATA;
				} else {
					// DOCTYPE, possibly with an internal subset in brackets
					int level = 0;
					while (c != '>' || level > 0) {
						if (c == -1)
							throw new IOException("Unexpected end of xml");
						// Brackets of an internal subset are counted, so a '>' inside them does
						// not end the DOCTYPE; <!DOCTYPE a [<!ENTITY b "c">]> ends only at its
						// last '>'.
						level += c == '[' ? 1 : c == ']' ? -1 : 0;
						c = read();
					}
				}
			} else {
				return startTag(c);
			}
		}
	}

	private int startTag(int c) throws IOException {
		StringBuffer sb = new StringBuffer();
		// The name stops at whitespace, '/' or '>', so "< a>" gives an empty name and fails below.
		while (c > ' ' && c != '/' && c != '>') {
			sb.append((char) c);
			c = read();
		}
		if (sb.length() == 0)
			throw new IOException("Invalid tag");

		while (true) {
			while (c != -1 && c <= ' ')
				c = read();
			if (c == '>')
				break;
			if (c == '/') {
				expect('>');
				emptyEnd = true;
				break;
			}
			StringBuffer an = new StringBuffer();
			while (c > ' ' && c != '=' && c != '>' && c != '/') {
				an.append((char) c);
				c = read();
			}
			while (c != -1 && c <= ' ')
				c = read();
			// Each attribute needs '=' after its name, with optional whitespace around it; a bare
			// name such as <a b> fails.
			if (c != '=' || an.length() == 0)
				throw new IOException("Invalid attribute in " + sb);
			do {
				c = read();
			} while (c != -1 && c <= ' ');
			// A value must be quoted with either quote char and closed by the same one; <fcml
			// x=1/> fails here.
			if (c != '"' && c != '\'')
				throw new IOException("Invalid attribute in " + sb);
			int quote = c;
			StringBuffer av = new StringBuffer();
			while ((c = read()) != quote) {
				// A raw '<' or end of input inside a value is an error; entities in it are decoded
				// as in text.
				if (c == -1 || c == '<')
					throw new IOException("Invalid attribute in " + sb);
				av.append(c == '&' ? readEntity() : (char) c);
			}
			attrNames.add(an.toString());
			attrValues.add(av.toString());
			// No whitespace is needed after the closing quote, so a="1"b="2" gives two attributes.
			c = read();
		}

		name = sb.toString();
		open.add(name);
		depth++;
		return type = START_TAG;
	}

	private int endTag(String tag) throws IOException {
		if (depth == 0)
			throw new IOException("Unexpected end tag " + tag);
		// Depth drops before returning, which is why getDepth reports the parent's depth at an end
		// tag.
		name = (String) open.remove(--depth);
		// A null tag comes from emptyEnd and has nothing to compare.
		if (tag != null && !tag.equals(name))
			throw new IOException("End tag " + tag + " does not match " + name);
		return type = END_TAG;
	}

	private char readEntity() throws IOException {
		// Everything up to the next ';' is the entity name: "&#33;" reads "#33" and gives '!', and
		// "&#x21;" gives the same char in hex.
		String e = readUntil(";");
		if ("amp".equals(e))
			return '&';
		if ("lt".equals(e))
			return '<';
		if ("gt".equals(e))
			return '>';
		if ("apos".equals(e))
			return '\'';
		if ("quot".equals(e))
			return '"';
		try {
			if (e.startsWith("#x"))
				return (char) Integer.parseInt(e.substring(2), 16);
			if (e.startsWith("#"))
				return (char) Integer.parseInt(e.substring(1));
		} catch (NumberFormatException ex) {
		}
		// Reached by any name that is neither one of the five predefined entities nor a parsable
		// number; a bad number also lands here through the empty catch.
		throw new IOException("Unknown entity &" + e + ";");
	}

	/**
	 * Reads up to and including end, returning what came before it.
	 */
	private String readUntil(String end) throws IOException {
		StringBuffer sb = new StringBuffer();
		// The buffer's tail is compared to end after each char: readUntil("-->") over " note -->"
		// stops after the final '>' and returns " note ".
		while (sb.length() < end.length() || !sb.substring(sb.length() - end.length()).equals(end)) {
			int c = read();
			if (c == -1)
				throw new IOException("Unexpected end of xml");
			sb.append((char) c);
		}
		return sb.substring(0, sb.length() - end.length());
	}

	private void expect(char e) throws IOException {
		if (read() != e)
			throw new IOException("Invalid xml, expected " + e);
	}

	private int read() throws IOException {
		// A pending pushed-back char is returned once and cleared; -1 can be pending too, when
		// text ran to the end of input.
		int c = pushed;
		if (c == -2)
			return in.read();
		pushed = -2;
		return c;
	}
}
