/*
 * Drives a FluidSearchObject over log nodes. It keeps the nodes that match a path filter, sorted
 * by a key, and shows one page of them as children whose text is the object id. Later changes
 * reach it through checkObject and deleteObject. It sends its current page to the requester
 * through a ClientPipe.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FluidSearchObjectTest {

	private static final ClientId VNS = new ClientId("home", "vns");

	/**
	 * Builds a log node with id home.vns.<object> and a created attribute, which the search sorts
	 * on.
	 */
	private static FluidObject log(String object, String created) {
		FluidObject f = new FluidObject(new ObjectId(VNS, object));
		f.putAttribute("type", "log");
		f.putAttribute("created", created);
		return f;
	}

	private static FluidSearchObject search(String path, List results) {
		// "!created" sorts on created with the highest first, as the pages show; the current index
		// is 0 and a page holds 2 results.
		return new FluidSearchObject(new MethodId(new ObjectId(VNS, "r1"), "is_new"), path, "!created",
				0, 2, "ndw@home", results);
	}

	/**
	 * Joins the text of each child, which is the object id, with single spaces.
	 */
	private static String page(XmlNode node) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < node.getNumChildren(); i++)
			sb.append(node.getChildByIndex(i).getText()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void pagesInOrderAndFollowsChanges() {
		FluidSearchObject s = search("log", Arrays.asList(new Object[] { log("o1", "5"), log("o2", "40"),
				log("o3", "100") }));
		assertEquals("set", s.getAttributeValue("type"));
		// The created values 100, 40 and 5 sort as numbers, highest first, so page 0 is o3 o2; a
		// text sort would put "5" first.
		assertEquals("home.vns.o3 home.vns.o2", page(s));
		s.setCurrentIndex(1);
		// Index 1 moves the page by one result, not by one page.
		assertEquals("home.vns.o2 home.vns.o1", page(s));

		// With created 500, o1 moves to the front, giving o1 o3 o2; the index stays 1, so the page
		// becomes o3 o2.
		assertTrue(s.checkObject(log("o1", "500")));
		assertEquals("home.vns.o3 home.vns.o2", page(s));
		FluidObject device = new FluidObject(new ObjectId(VNS, "o9"));
		device.putAttribute("type", "switch");
		// A switch node fails the "log" path, is not held, and so changes nothing.
		assertFalse(s.checkObject(device));
		device.setId(new MethodId(new ObjectId(VNS, "o3"), "is"));
		// Under id o3, the same non-matching node returns true and o3 leaves the results, as the
		// last page shows.
		assertTrue(s.checkObject(device));
		// Deleting by id o2 leaves o1 as the only result.
		assertTrue(s.deleteObject(log("o2", "")));
		s.setCurrentIndex(-1);
		assertEquals("home.vns.o1", page(s));
		assertFalse(s.isExpired());
	}

	@Test
	public void sendsTheCurrentPageToTheRequester() {
		FluidObject high = log("o1", "1");
		high.putAttribute("urgency", "high");
		// A log without an urgency attribute does not match this filter, as the false below shows.
		FluidSearchObject s = search("log[@urgency!='low']", new ArrayList());
		assertFalse(s.checkObject(log("o2", "2")));
		assertTrue(s.checkObject(high));
		s.getId().setMethod("is_all");

		final List sent = new ArrayList();
		// The pipe has id home/vns and only records each message it is given.
		s.sendResultSet(new ClientPipe() {
			{
				setId(VNS);
			}
			public void sendMessage(Message m) {
				sent.add(m);
			}
			public Message receiveMessage() {
				return null;
			}
			public boolean isRunning() {
				return true;
			}
			public void doInitialize() {
			}
			public void stop() {
			}
			public String getConnectionType() {
				return null;
			}
		});
		Fcml fcml = (Fcml) sent.get(0);
		// The set goes to the requester given to the constructor, and the result carries the
		// search's current method.
		assertEquals("ndw@home", fcml.getTo());
		FluidObject result = (FluidObject) fcml.getChildByIndex(0);
		assertEquals("home.vns.r1.is_all", result.getName());
		assertEquals("home.vns.o1", page(result));
	}
}
