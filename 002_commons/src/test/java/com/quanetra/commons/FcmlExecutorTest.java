/*
 * Drives FcmlExecutor through a subclass that records which hooks run. Covers built-in gets and
 * unknown methods, replies that need no answer, attribute selection and where-queries, and
 * subscriptions kept by the shared Subscribe instance. Also starts and stops CoreClient subclasses
 * on a pipe that never delivers a message, to check that stopClient returns.
 */
package com.quanetra.commons;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class FcmlExecutorTest {

	private static final ClientId ME = new ClientId("home", "core");

	/** Records the hooks it gets; answers any custom method with error 6, as the services do. */
	static class Exec extends FcmlExecutor {
		List seen = new ArrayList();

		Exec(String xml) throws IOException {
			super(Message.createMessage(xml));
		}

		protected void handleIs(FluidObject n) {
			seen.add("is");
		}

		protected void handleIsAll(FluidObject n) {
			seen.add("is_all");
		}

		/**
		 * The value handleCustom returns after adding its error; false unless a test sets it.
		 */
		boolean handled;

		protected boolean handleCustom(FluidObject n) {
			seen.add("custom");
			addErrorToResponse(ME, 6, n);
			return handled;
		}
	}

	/** A client on a pipe that brings nothing; its run() takes a moment before the loop. */
	static class Client extends CoreClient {
		boolean fail;

		Client() {
			connect(new ClientPipe() {
				{ id = ME; }
				// Every receive waits 20 ms and yields nothing.
				public Message receiveMessage() { ThreadUtils.sleep(20); return null; }
				public boolean isRunning() { return true; }
				public void doInitialize() {}
				public void sendMessage(Message m) {}
				public void stop() {}
				public String getConnectionType() { return "test"; }
			});
		}

		public String getServiceName() { return "t"; }
		public String getServiceType() { return "agent"; }
		public void handleMessage(Message msg) {}
		/**
		 * Because of the 300 ms delay, a stopClient called right after startClient comes before
		 * the loop begins, and the isRunning check then skips it.
		 */
		public void run() { ThreadUtils.sleep(300); if (isRunning()) startReceiving(); }

		public void update() {
			if (fail)
				throw new IllegalStateException("update failed");
		}
	}

	private static List names(Fcml f) {
		List l = new ArrayList();
		for (int i = 0; i < f.getNumChildren(); i++)
			l.add(((FluidObject) f.getChildByIndex(i)).getName());
		return l;
	}

	@Test
	public void answersBuiltInGetsAndUnknownMethods() throws IOException {
		Exec e = new Exec("<fcml from=\"ui1@home\" to=\"core@home\" _t=\"9\"><_status.get/><_about.get/>"
				+ "<_time.get/><_config.get/><frob/></fcml>");
		e.process(ME);
		Fcml r = e.getResponse();
		assertEquals("ui1@home", r.getAttributeValue("to"));
		assertEquals("9", r.getTracerValue("_t"));
		// Each built-in get is answered in request order by an is node named after ME, and frob by
		// the error its hook added; only frob reached a hook.
		assertEquals(Arrays.asList(new String[] { "home.core._status.is", "home.core._about.is",
				"home.core._time.is", "home.core._config.is", "error" }), names(r));
		assertEquals("system", r.getChildByIndex(0).getAttributeValue("type"));
		assertEquals("6", r.getChildByIndex(4).getAttributeValue("code"));
		assertEquals(Arrays.asList(new String[] { "custom" }), e.seen);
	}

	@Test
	public void childrenAfterAHandledCustomOneAreProcessed() throws IOException {
		Exec e = new Exec("<fcml from=\"ui1@home\" to=\"core@home\"><frob/><_time.get/></fcml>");
		// Even when the hook reports frob as handled, the _time.get after it is still answered.
		e.handled = true;
		e.process(ME);
		assertEquals(Arrays.asList(new String[] { "error", "home.core._time.is" }), names(e.getResponse()));
	}

	@Test(timeout = 10000)
	public void aClientStopsRightAfterItsStartAndAfterItsLoopFailed() throws Exception {
		Client c = new Client();
		c.startClient();
		c.stopClient();

		Client failing = new Client();
		failing.fail = true;
		// startReceiving runs on its own thread, and update throws on every call. The empty
		// handler keeps whatever ends that thread from being printed, and join waits for the end.
		// The 10 s timeout fails the test if this or either stopClient hangs.
		Thread t = new Thread(failing::startReceiving);
		t.setUncaughtExceptionHandler((th, ex) -> {});
		t.start();
		t.join();
		failing.stopClient();
	}

	@Test
	public void repliesDoNotReachTheCustomHandler() throws IOException {
		Exec e = new Exec("<fcml from=\"vns@home\" to=\"core@home\"><home.vns.o1.is/><home.vns.o2.is_all/></fcml>");
		e.process(ME);
		assertEquals(Arrays.asList(new String[] { "is", "is_all" }), e.seen);
		// is and is_all from another client go to the two hooks and leave no response to send.
		assertNull(e.getResponse());
	}

	@Test
	public void selectsAttributesAndQueriesWithWhere() throws IOException {
		Exec e = new Exec("<fcml from=\"ui1@home\"/>");
		FluidObject lamp = new FluidObject("<home.vns.o1.is type=\"lamp\" level=\"7\" name=\"a\"/>");
		FluidObject door = new FluidObject("<home.vns.o2.is type=\"door\" level=\"2\"/>");
		List all = Arrays.asList(new FluidObject[] { lamp, door });

		// lamp matches on its type, while door's level 2 is not above 5, so only lamp is found; a
		// null where selects every node.
		Set hits = e.query("type=='lamp' or level>'5'", ME, all);
		assertEquals(1, hits.size());
		assertTrue(hits.contains(lamp));
		assertEquals(2, e.query(null, ME, all).size());

		FluidObject get = new FluidObject("<get _q=\"3\"/>");
		// The select list keeps name and type, skips the absent name and copies the get's _q
		// tracer. The null list answers with the whole node renamed is_all. lamp keeps its own
		// name, so the response holds a copy.
		e.applySelectAndRespond(ME, "name,type,absent", lamp, get);
		e.applySelectAndRespond(ME, null, door, get);
		Fcml r = e.getResponse();
		FluidObject sel = (FluidObject) r.getChildByIndex(0);
		assertEquals("home.vns.o1.is", sel.getName());
		assertEquals(2, sel.getAttributeNames().length);
		assertEquals("3", sel.getTracerValue("_q"));
		assertNull(sel.getAttributeValue("level"));
		assertEquals("home.vns.o2.is_all", ((FluidObject) r.getChildByIndex(1)).getName());
		assertEquals("home.vns.o1.is", lamp.getName());
	}

	@Test
	public void subscribesAndUnsubscribes() throws Exception {
		// In the path, @type= gives the subscribed type and each later @ names an attribute to
		// watch, here level and state on object o1 of client vns.
		new Exec("<fcml from=\"ui3@home\"><subscribe path=\"vns.o1[@type=xlamp@level@state]\"/></fcml>").process(ME);
		List subs = Subscribe.getInstance().listAllScubscribersOfType("xlamp");
		assertEquals(1, subs.size());
		Subscriber s = (Subscriber) subs.get(0);
		assertEquals("ui3@home", s.getFrom());
		assertEquals("vns", s.getClient());
		assertEquals("o1", s.getObject());
		assertEquals(Arrays.asList(new String[] { "level", "state" }), s.getAttributes());

		new Exec("<fcml from=\"ui3@home\"><unsubscribe/></fcml>").process(ME);
		// An unsubscribe without a path from the same sender removes the subscriber, and with none
		// left the list for xlamp is null, not empty.
		assertNull(Subscribe.getInstance().listAllScubscribersOfType("xlamp"));
	}
}
