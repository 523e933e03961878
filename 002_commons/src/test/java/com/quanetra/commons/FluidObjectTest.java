/*
 * Exercises FluidObject through its public methods: parsing from text, streams and files,
 * equality, saving and reloading, deep cloning, change tracking and deletion. Each test builds
 * nodes from XML text or ids and then checks names, attributes, children and tracers. The stream
 * test reads consecutive elements from one shared stream, so its reads must stay in order.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;

public class FluidObjectTest {

	@Test
	public void streamConstructorReadsOneElementAtATime() throws IOException {
		// The stream holds two top-level elements and a trailing newline, and its bytes are UTF-8,
		// so the attribute value checks the decoding.
		InputStream in = new ByteArrayInputStream(
				"<a.is x=\"\u00e9\"><b/></a.is><c.is>t</c.is>\n".getBytes("UTF-8"));
		// With a null client, the name stays as read, "a.is".
		FluidObject a = new FluidObject(null, in);
		assertEquals("a.is", a.getName());
		assertEquals("\u00e9", a.getAttributeValue("x"));
		assertEquals(1, a.getNumChildren());
		// This read continues where the first one stopped; client home/vns prefixes "c.is" to give
		// "home.vns.c.is".
		assertEquals("home.vns.c.is", new FluidObject(new ClientId("home", "vns"), in).getName());
		// Only the newline byte is left after two elements, so each read stops at the end of its
		// element rather than draining the stream.
		assertEquals(1, in.available());
		// A stream with only whitespace left must raise IOException, not return an empty node.
		try {
			new FluidObject(null, in);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void equalsMatchesEachChildOnce() throws IOException {
		FluidObject twice = new FluidObject("<a.is><b/><b/></a.is>");
		FluidObject other = new FluidObject("<a.is><b/><c/></a.is>");
		// Both directions must be false; if each child were counted on its own, twice's two b
		// children could both match other's single b.
		assertFalse(twice.equals(other));
		assertFalse(other.equals(twice));
		assertEquals(twice, new FluidObject("<a.is><b/><b/></a.is>"));
	}

	@Test
	public void savedFileLoadsUnderItsOwner() throws IOException {
		// The node is saved under client old/vns and loaded under new/vns, and the loaded name
		// takes the loading client's prefix with the o3 object part.
		FluidObject node = new FluidObject(new ObjectId(new ClientId("old", "vns"), "o3"));
		node.putAttribute("type", "log");
		File f = File.createTempFile("vns", ".xml");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(node.getXmlToSave());
		w.close();
		FluidObject loaded = new FluidObject(new ClientId("new", "vns"), f);
		assertEquals("new.vns.o3.is", loaded.getName());
		assertEquals("log", loaded.getAttributeValue("type"));
	}

	@Test
	public void clonesAreDeepWithOwnIds() throws IOException {
		FluidObject node = new FluidObject("<vns.o1.is a=\"1\" b=\"2\" _t=\"x\"><c.is v=\"1\"/></vns.o1.is>");
		// The copy gets the method "is_new" and keeps the tracer _t, while the original keeps its
		// own name.
		FluidObject copy = node.clone("is_new");
		// Changing the copy's child leaves the original's child at "1", so children are copied,
		// not shared.
		copy.getChildByIndex(0).putAttribute("v", "2");
		assertEquals("vns.o1.is", node.getName());
		assertEquals("vns.o1.is_new", copy.getName());
		assertEquals("x", copy.getTracerValue("_t"));
		assertEquals("1", node.getChildByIndex(0).getAttributeValue("v"));

		// "zz" is not on the node, so only "a" is kept, and the tracer _t is dropped.
		FluidObject selected = node.cloneWithSelectedAttributes(new String[] { "a", "zz" });
		// Setting the method on the selection's id leaves node's name unchanged, so the clone
		// holds its own id.
		selected.getId().setMethod("is");
		assertArrayEquals(new String[] { "a" }, selected.getAttributeNames());
		assertEquals(0, selected.getTracerNames().length);
		assertEquals("vns.o1.is", node.getName());
	}

	@Test
	public void changedObjectHoldsOnlyChanges() throws IOException {
		FluidObject stored = new FluidObject("<home.vns.o1.is a=\"1\" b=\"2\"><x.is v=\"1\"/><y.is/></home.vns.o1.is>")
				.cloneWithNoTracers();
		// Right after cloneWithNoTracers, there is no change yet to report.
		assertNull(stored.getChangedObject());
		// Putting the same value "1" for a is no change; b going from 2 to 3 is one.
		stored.putAttribute("a", "1");
		stored.putAttribute("b", "3");
		// The x.is child is replaced in place and y.is stays, so the count stays 2.
		stored.updateChildren(Collections.singletonList(new FluidObject("<x.is v=\"2\"/>")));
		assertEquals(2, stored.getNumChildren());

		FluidObject changes = stored.getChangedObject();
		changes.getId().setMethod("is_new");
		assertEquals("home.vns.o1.is", stored.getName());
		assertArrayEquals(new String[] { "b" }, changes.getAttributeNames());
		assertEquals("2", changes.getChildByIndex(0).getAttributeValue("v"));
		// A second call returns null: each getChangedObject takes the current state as the new
		// baseline.
		assertNull(stored.getChangedObject());
	}

	@Test
	public void deleteChildByIdRemovesAttributesAndElements() throws IOException {
		// a is an attribute, x.is a named child and item a plain element; deleteChildById removes
		// each by its id.
		FluidObject node = new FluidObject("<vns.o1.is a=\"1\"><x.is/><item/></vns.o1.is>");
		assertTrue(node.deleteChildById("a"));
		assertTrue(node.deleteChildById("x"));
		assertTrue(node.deleteChildById("item"));
		// A second delete of a returns false because it is already gone.
		assertFalse(node.deleteChildById("a"));
		assertEquals(0, node.getNumChildren() + node.getAttributeNames().length);
	}
}
