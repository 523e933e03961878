/*
 * Drives the tweener plug-in over one shared socket client: each test sends fcml that makes tweens
 * whose attribute points at a vns object's val, then waits for the broadcast frames and reads the
 * val back. start must run first, since every helper uses the field c. target makes the vns object
 * with val 0 and returns attribute text to splice into a new tween. created sends the tweens and
 * collects frames until an is_new arrives, and val pulls the val attribute out of a vns get reply.
 */
package com.quanetra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tweener plug-in: tweens made, changed and deleted by a socket client, their targets in vns. */
public class TweenerTest {
	/**
	 * Shared by every test and helper; opened by start and closed only after the last test.
	 */
	private static Gateway.Client c;

	@BeforeClass
	public static void start() throws Exception {
		Gateway.shared();
		// Registers as a ui client named tw, the same name the tests put in the from of their
		// fcml.
		c = plugins("tw");
	}

	@AfterClass
	public static void close() throws Exception {
		c.close();
	}

	/** A client once oma has started the plug-ins (as confirm_bundles does). */
	static Gateway.Client plugins(String name) throws Exception {
		Gateway.Client c = new Gateway.Client("ui", name);
		// Sends confirm_bundles to oma under this client's name, then asks the router at most 60
		// times, a second apart, until its get reply mentions router.rms.is_all; after 60 misses
		// it returns anyway without failing.
		c.send("<fcml from=\"" + name + "\" to=\"oma\"><confirm_bundles/></fcml>");
		for (int i = 0; i < 60 && c.ask("router", "<get/>").indexOf("router.rms.is_all") < 0; i++)
			Thread.sleep(1000);
		return c;
	}

	/** A vns object with val="0" whose val the tween named by the attributes targets. */
	private static String target(String name) throws Exception {
		// Making the object first gives the tween a target with val 0, the value the delete and
		// group tests compare against.
		assertNotNull(c.ask("vns", "<" + name + ".new type=\"tw\" val=\"0\"/>"));
		// Starts with a space so it can be appended straight after the other attributes of a new
		// element; every targeted tween gets tick 300.
		return " attribute=\"vns." + name + ".val\" tick=\"300\"";
	}

	private static String val(String name) throws Exception {
		String is = c.ask("vns", "<" + name + ".get/>");
		// The greedy leading .* under (?s) makes this keep the last val attribute in the reply; a
		// reply with no val attribute comes back whole.
		return is.replaceAll("(?s).* val=\"([^\"]*)\".*", "$1");
	}

	private static String created(String tweens) throws Exception {
		c.send("<fcml from=\"tw\" to=\"tweener\">" + tweens + "</fcml>");
		// the frames up to the tween's is_new, which may come after its first output
		String got = "";
		// Appends frames until the text holds tweener.<id>.is_new or receive returns null after
		// its 10 s wait; in that case the result lacks is_new and the later asserts fail.
		for (String f; !got.matches("(?s).*tweener\\.[^.]+\\.is_new.*") && (f = c.receive(10000)) != null;)
			got += f;
		return got;
	}

	@Test
	public void countdownBroadcastsItsStepsThenSetsTheEndValueOnTheTarget() throws Exception {
		String made = created("<new type=\"tw\" algorithm=\"countdown\" steps=\"2\" end=\"42\"" + target("twc") + "/>");
		// Cuts the generated id, such as tweener.t7, out of the frames; with steps 2 the test
		// expects step 1, then step 0, then is_deleted, and only then 42 on the target.
		String id = made.replaceAll("(?s).*<(tweener\\.t\\d+)\\.is_new.*", "$1");
		assertNotNull(c.receiveContaining(id + ".is step=\"1\"", 10000));
		assertNotNull(c.receiveContaining(id + ".is step=\"0\"", 10000));
		assertNotNull(c.receiveContaining(id + ".is_deleted", 10000));
		assertEquals("42", val("twc"));
	}

	@Test
	public void linearSetsTheTargetFromBeginToEnd() throws Exception {
		String made = created("<new type=\"tw\" algorithm=\"linear\" steps=\"2\" begin=\"10\" end=\"20\"" + target("twl") + "/>");
		// The first output may already be among the frames created collected, so it is looked for
		// there before waiting; with steps 2 from 10 to 20 the outputs run 10, 15, 20, each step
		// adding (20-10)/2.
		assertTrue(made.contains("output=\"10\"") || c.receiveContaining("output=\"10\"", 10000) != null);
		assertNotNull(c.receiveContaining("output=\"15\"", 10000));
		assertNotNull(c.receiveContaining("output=\"20\"", 10000));
		// The pause gives the last write time to reach vns before val reads it.
		Thread.sleep(300);
		assertEquals("20", val("twl"));
	}

	@Test
	public void timerRendersItsScriptThroughFrsAfterItsSteps() throws Exception {
		long t = System.currentTimeMillis();
		created("<new type=\"tw\" algorithm=\"timer\" name=\"twt\" steps=\"3\" tick=\"300\">"
				+ "<script><send to=\"tw\"><tw.rang.is ok=\"1\"/></send></script></new>");
		String rang = c.receiveContaining("tw.rang.is", 5000);
		// Three steps of 300 ms give at least 900 ms before the script runs, and its send must
		// arrive from frs.
		assertTrue(rang, rang.contains("from=\"frs\"") && System.currentTimeMillis() - t >= 900);
	}

	@Test
	public void setChangesAnExistingTweenAndDeleteGroupRemovesItsGroup() throws Exception {
		String made = created("<twa.new type=\"tw\" algorithm=\"countdown\" steps=\"2\" end=\"1\"" + target("twa")
				+ "/><twb.new type=\"tw\" algorithm=\"countdown\" steps=\"2\" end=\"1\"" + target("twb") + "/>");
		assertTrue(made, made.contains("twa.is_new") && made.contains("twb.is_new"));
		// Moving twa into group gone and deleting that group in one fcml removes only twa; twb,
		// outside the group, runs to its end.
		c.send("<fcml from=\"tw\" to=\"tweener\"><twa.set group=\"gone\"/><delete_group group=\"gone\"/></fcml>");
		assertNotNull(c.receiveContaining("tweener.twb.is_deleted", 10000));
		// twb's is_deleted comes when it finishes; the pause lets vns settle before reading twb at
		// its end 1 and twa still at 0.
		Thread.sleep(600);
		assertEquals("1", val("twb"));
		assertEquals("0", val("twa"));
	}

	@Test
	public void deleteRemovesATweenBeforeItEnds() throws Exception {
		created("<twd.new type=\"tw\" algorithm=\"countdown\" steps=\"2\" end=\"1\"" + target("twd") + "/>");
		c.send("<fcml from=\"tw\" to=\"tweener\"><twd.delete/></fcml>");
		assertNotNull(c.receiveContaining("twd.is_deleted", 10000));
		// Deleted right after creation; 1.5 s is well past two 300 ms ticks, so an end value
		// written anyway would show as 1.
		Thread.sleep(1500);
		assertEquals("0", val("twd"));
	}

	@Test
	public void aNewTweenWithoutTypeOrAlgorithmStepsAndEndIsAnError() throws Exception {
		// A new without type gets error code 3; a linear tween without end gets code 4.
		assertTrue(c.ask("tweener", "<new algorithm=\"countdown\" steps=\"1\" end=\"1\"/>").contains("code=\"3\""));
		assertTrue(c.ask("tweener", "<new type=\"tw\" algorithm=\"linear\" steps=\"1\"/>").contains("code=\"4\""));
	}
}
