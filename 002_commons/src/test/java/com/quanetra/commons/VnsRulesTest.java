/*
 * Checks FcmlExecutor's read and write checks against a node's permissions attribute for the
 * client in a message's from. It also checks that a FluidSearchObject expires, using reflection to
 * force it, and that paging makes it live again.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;

/** Rules the vns jobs rest on: the permissions attribute, and how long a search lives. */
public class VnsRulesTest {

	/**
	 * Returns {canRead, canWrite}; a null permissions leaves the attribute off the node.
	 */
	private static boolean[] readWrite(String client, String permissions) throws IOException {
		FcmlExecutor e = new FcmlExecutor(Message.createMessage("<fcml from=\"" + client + "\"/>"));
		FluidObject node = new FluidObject("<vns.o1.is type=\"box\"/>");
		if (permissions != null)
			node.putAttribute("permissions", permissions);
		return new boolean[] { e.canRead(node), e.canWrite(node) };
	}

	@Test
	public void everyPermissionEntryCounts() throws IOException {
		String p = "c:owner=rw,c:reader=r";
		assertArrayEquals(new boolean[] { true, true }, readWrite("owner", p));
		assertArrayEquals(new boolean[] { true, false }, readWrite("reader", p));
		// A client with no entry can neither read nor write.
		assertArrayEquals(new boolean[] { false, false }, readWrite("other", p));
		// Entries are not first-match: all=r alone would deny write, but reader's rw entry also
		// counts.
		assertArrayEquals(new boolean[] { true, true }, readWrite("reader", "c:all=r,c:reader=rw"));
		// Without a permissions attribute, any client may read and write.
		assertArrayEquals(new boolean[] { true, true }, readWrite("any", null));
	}

	@Test
	public void searchExpiresUnlessPaged() throws Exception {
		FluidSearchObject s = new FluidSearchObject(new MethodId(new ObjectId(new ClientId(null, "vns"), "r"), "is_new"),
				"log", "", 0, 10, "ui1", new ArrayList());
		assertFalse(s.isExpired());
		// The private expires field is set one millisecond in the past to force expiry without
		// waiting.
		Field expires = FluidSearchObject.class.getDeclaredField("expires");
		expires.setAccessible(true);
		expires.setLong(s, System.currentTimeMillis() - 1);
		assertTrue(s.isExpired());
		// setCurrentIndex pushes the expiry forward.
		s.setCurrentIndex(0);
		assertFalse(s.isExpired());
	}
}
