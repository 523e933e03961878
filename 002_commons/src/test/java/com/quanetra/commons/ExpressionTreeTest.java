/*
 * Evaluates ExpressionTree conditions against parsed nodes. Covers comparisons of attributes with
 * literals, and/or with parentheses, empty expressions, a syntax error, and attributes of other
 * clients fetched through a RemoteQueryService.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class ExpressionTreeTest {

	private static final ClientId ME = new ClientId("home", "core");

	/**
	 * No query service or listener is given, so these expressions can only use the node's own
	 * attributes.
	 */
	private static boolean eval(String expr, XmlNode node) throws IOException {
		return new ExpressionTree(expr, ME, null, null).walk(node);
	}

	@Test
	public void comparesAttributesAndLiterals() throws IOException {
		FluidObject n = new FluidObject("<o.is type=\"lamp\" level=\"7\" min=\"7\" trigger=\"\"/>");
		assertTrue(eval("type=='lamp'", n));
		assertFalse(eval("type!='lamp'", n));
		assertTrue(eval("'lamp'==type", n));
		assertTrue(eval("level>'5'", n));
		assertFalse(eval("level>min", n));
		assertTrue(eval("level>=min", n));
		assertFalse(eval("trigger!=''", n));
		// An attribute the node lacks compares unequal to the literal. Above, with level and min
		// both 7, > is false while >= is true.
		assertFalse(eval("absent=='x'", n));
	}

	@Test
	public void combinesWithAndOrAndParentheses() throws IOException {
		FluidObject n = new FluidObject("<o.is a=\"1\" b=\"x\"/>");
		// With a=1 and b=x this is true only if and binds tighter than or: true or (false and
		// false). Read left to right it would be false, which is what the parenthesised form below
		// gives; that form also needs no spaces around "or" and "and".
		assertTrue(eval("a=='1' or a=='2' and b=='y'", n));
		assertFalse(eval("(a=='1'or a=='2')and(b=='y')", n));
		assertTrue(eval("((a=='2')or(b=='x'))and a=='1'", n));
		// A null or blank expression is true even for a null node.
		assertTrue(eval(null, null));
		assertTrue(eval("  ", null));
		try {
			eval("a=='1' b=='x'", n);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void resolvesRemoteAttributes() throws IOException {
		final List asked = new ArrayList();
		RemoteQueryService rqs = new RemoteQueryService() {
			public Collection queryNodes(ClientId c, String x, String f) {
				return null;
			}

			public FluidObject queryNode(AttributeId a) throws FileNotFoundException {
				FluidObject o = new FluidObject(a.getObjectId());
				o.putAttribute("day", "mon");
				return o;
			}

			public FluidObject getNode(ObjectId o, String p) {
				return null;
			}
		};
		DependantAttributeListener l = new DependantAttributeListener() {
			public void fireDependantAttribute(AttributeId a) {
				asked.add(a);
			}
		};
		ExpressionTree t = new ExpressionTree("tss.time.day=='mon' and 'tue'!=tss.time.day", ME, rqs, l);
		assertTrue(t.walk(null));
		assertEquals(2, asked.size());
		// Each of the two references is reported to the listener, and the first is
		// home.tss.time.day, with the domain taken from ME.
		assertEquals(new AttributeId(new ObjectId(new ClientId("home", "tss"), "time"), "day"), asked.get(0));
	}
}
