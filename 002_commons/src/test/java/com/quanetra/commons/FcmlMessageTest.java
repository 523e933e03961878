/*
 * Parses FCML and other messages from text with Message.createMessage, writes them back with
 * toString, and expects IOException for malformed XML. Also tells query responses from requests
 * through FcmlQueryResponse.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FcmlMessageTest {

	@Test
	public void parsesAndWritesFcml() throws IOException {
		// One envelope holds a prolog, a comment, entities, an empty element and a CDATA section:
		// &amp; and &#33; give "a & b!", and &lt;1&gt; gives "one <1>".
		String xml = "<?xml version=\"1.0\"?>\n<!-- note --><fcml from=\"ui1@home\" to=\"vns\" _queryid=\"7\">"
				+ "<home.vns.o12.set name=\"a &amp; b&#33;\"><item>one &lt;1&gt;</item><item/></home.vns.o12.set>"
				+ "<log.new><![CDATA[<b>raw</b>]]></log.new></fcml>";
		Message m = Message.createMessage(xml);
		assertTrue(m instanceof Fcml);
		assertEquals("ui1@home", m.getFrom());
		assertEquals("7", m.getTracerValue("_queryid"));
		FluidObject set = (FluidObject) m.getChildByIndex(0);
		assertEquals("home.vns.o12.set", set.getName());
		assertEquals("a & b!", set.getAttributeValue("name"));
		assertEquals(2, set.getNumChildren());
		assertEquals("one <1>", set.getChildByIndex(0).getText());

		// Parsing the written form again must give an equal message and keep the CDATA node as
		// CDATA.
		Message again = Message.createMessage(m.toString());
		assertEquals(m, again);
		XmlNode log = again.getChildByIndex(1);
		assertTrue(log.isCdata());
		assertEquals("<b>raw</b>", log.getText());
	}

	@Test
	public void createMessageChoosesTheKind() throws IOException {
		Message init = Message.createMessage("<init type=\"agent\" name=\"vns\" domain=\"home\"/>");
		assertEquals(new ClientId("home", "vns"), ((InitMessage) init).getId());
		assertEquals("vns", ((InitMessage) init).getClientId());
		Message auth = Message.createMessage(new AuthenticateMessage("u", "p", "s1").toString());
		assertTrue(auth instanceof AuthenticateMessage);
		assertEquals("p", auth.getAttributeValue("password"));
	}

	@Test
	public void badXmlGivesIOException() {
		// In order: empty input, an unclosed root, a mismatched end tag, an unquoted value, an
		// unknown entity, text before the root, and a root left open after its child.
		String[] bad = { "", "<fcml>", "<fcml><get></fcml>", "<fcml x=1/>", "<fcml>&bogus;</fcml>",
				"junk<fcml/>", "<fcml><get/>" };
		for (int i = 0; i < bad.length; i++) {
			try {
				Message.createMessage(bad[i]);
				fail(bad[i]);
			} catch (IOException e) {
			}
		}
	}

	@Test
	public void queryResponseIsToldFromRequest() throws IOException {
		Fcml request = new Fcml("<fcml _queryid=\"3\"><vns.o1.get/></fcml>");
		Fcml response = new Fcml("<fcml _queryid=\"3\"><home.vns.o1.is_all a=\"1\"/></fcml>");
		// The error node is added before the response is written out and parsed again, so it comes
		// back as the second node, with code 1 and a description.
		response.addChild(new ErrorNode(1));
		// Neither a get request nor an InitMessage counts as a query response.
		assertFalse(new FcmlQueryResponse(request).isQueryResponse());
		assertFalse(new FcmlQueryResponse(new InitMessage("agent", "x")).isQueryResponse());

		FcmlQueryResponse r = new FcmlQueryResponse(Message.createMessage(response.toString()));
		assertTrue(r.isQueryResponse());
		assertEquals(Integer.valueOf(3), r.getQueryId());
		List nodes = new ArrayList();
		r.getNodes(nodes);
		FluidObject error = (FluidObject) nodes.get(1);
		assertTrue(error.isErrorNode());
		assertEquals("1", error.getAttributeValue("code"));
		assertNotNull(error.getAttributeValue("description"));
	}
}
