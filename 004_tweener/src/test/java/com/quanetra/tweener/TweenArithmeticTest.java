/*
 * Runs a TweenerExecutor with a pipe that records each message as text, and compares the exact
 * sequence a tween sends until it reports is_deleted. Tests cover countdown and linear arithmetic,
 * a timer's script, a second tween with the same id, and adding, deleting or changing tweens while
 * the runner waits on a later one. run polls for the end and strips the fcml envelope. JUnit makes
 * a new instance for each test, so each test gets its own executor and list.
 */
package com.quanetra.tweener;

import static org.junit.Assert.assertEquals;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The values the tween runner sends, tick by tick. */
public class TweenArithmeticTest {
	/**
	 * The runner thread adds while the test reads; the explicit lock on sent covers the loop that
	 * reads the whole list.
	 */
	private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
	private final TweenerExecutor executor = new TweenerExecutor(new ClientPipe() {
		{ setId(new ClientId("d", "tweener")); }
		public void sendMessage(Message m) { synchronized (sent) { sent.add(m.toString()); } }
		public Message receiveMessage() { return null; }
		public boolean isRunning() { return true; }
		public void doInitialize() { }
		public void stop() { }
		public String getConnectionType() { return "test"; }
	});

	private void add(String attributes) throws Exception {
		// Tick is 20 ms, and attribute vns.o.v makes value messages appear as o.set with v.
		executor.addTweenerObject(new FluidObject("<tweener.t1.is_new tick=\"20\" attribute=\"vns.o.v\" " + attributes + "/>"));
	}

	/** The messages sent until the tween is deleted, without the fcml envelope. */
	private String run() throws Exception {
		// Polls every 20 ms, at most 250 times (about 5 seconds), until some message contains
		// is_deleted.
		for (int i = 0; i < 250 && sent.toString().indexOf("is_deleted") < 0; i++)
			Thread.sleep(20);
		StringBuffer b = new StringBuffer();
		synchronized (sent) {
			for (int i = 0; i < sent.size(); i++)
				b.append(sent.get(i).replaceAll("</?fcml[^>]*>", "")).append('\n');
		}
		return b.toString();
	}

	@Test
	public void countdownStepsDownByStrideToZeroThenSetsTheEndValue() throws Exception {
		// steps 5, stride 2: 5 to 3 to 1, then 0 instead of -1, and then the end value 9 goes to
		// o.v.
		add("algorithm=\"countdown\" steps=\"5\" stride=\"2\" end=\"9\"");
		assertEquals("<tweener.t1.is step=\"3\"/>\n<tweener.t1.is step=\"1\"/>\n<tweener.t1.is step=\"0\"/>\n"
				+ "<o.set v=\"9\"/>\n<tweener.t1.is_deleted/>\n", run());
	}

	@Test
	public void linearOutputsBeginToEndInWholeNumbersTruncatedTowardZero() throws Exception {
		// begin 20, end 10, 3 steps: (10-20)/3 truncates to -3, so the outputs are 20, 17, 14; the
		// last step sets the end, 10, exactly, and each set is followed by an is report.
		add("algorithm=\"linear\" steps=\"3\" begin=\"20\" end=\"10\"");
		assertEquals("<o.set v=\"20\"/>\n<tweener.t1.is output=\"20\"/>\n<o.set v=\"17\"/>\n<tweener.t1.is output=\"17\"/>\n"
				+ "<o.set v=\"14\"/>\n<tweener.t1.is output=\"14\"/>\n<o.set v=\"10\"/>\n<tweener.t1.is output=\"10\"/>\n"
				+ "<tweener.t1.is_deleted/>\n", run());
	}

	@Test
	public void aSecondTweenWithTheSameIdLeavesTheRunningOne() throws Exception {
		add("algorithm=\"countdown\" steps=\"2\" stride=\"1\" end=\"5\"");
		// The second tween with id t1 is ignored: the run ends with end value 5, not 6.
		add("algorithm=\"countdown\" steps=\"2\" stride=\"1\" end=\"6\"");
		assertEquals("<tweener.t1.is step=\"1\"/>\n<tweener.t1.is step=\"0\"/>\n<o.set v=\"5\"/>\n<tweener.t1.is_deleted/>\n", run());
	}

	@Test
	public void linearWithoutStepsSetsTheEndValueAtOnce() throws Exception {
		// With steps 0, the end value is set once before the delete.
		add("algorithm=\"linear\" steps=\"0\" begin=\"1\" end=\"5\"");
		assertEquals("<o.set v=\"5\"/>\n<tweener.t1.is output=\"5\"/>\n<tweener.t1.is_deleted/>\n", run());
	}

	@Test
	public void aTimerWithoutStepsRendersItsScriptAtItsFirstTick() throws Exception {
		// The timer deletes itself and renders its script child, in that order; the sleep lets it
		// fire before run starts polling.
		executor.addTweenerObject(new FluidObject("<tweener.t1.is_new tick=\"20\" algorithm=\"timer\" steps=\"0\"><script/></tweener.t1.is_new>"));
		Thread.sleep(300);
		assertEquals("<tweener.t1.is_deleted/>\n<render><script/></render>\n", run());
	}

	private void later(String id) throws Exception {
		// A 400 ms tick keeps the runner waiting, and the sleep lets that wait begin before the
		// test acts.
		executor.addTweenerObject(new FluidObject("<tweener." + id + ".is_new tick=\"400\" algorithm=\"countdown\" steps=\"2\" stride=\"1\" end=\"3\"/>"));
		Thread.sleep(100);
	}

	@Test
	public void aTweenAddedWhileTheRunnerWaitsRunsWhenItIsDue() throws Exception {
		later("t2");
		// t1, due in 20 ms, runs although the runner is waiting on t2; run returns at t1's
		// is_deleted, before t2's first tick, so only t1's messages appear.
		add("algorithm=\"countdown\" steps=\"1\" stride=\"1\" end=\"9\"");
		assertEquals("<tweener.t1.is step=\"0\"/>\n<o.set v=\"9\"/>\n<tweener.t1.is_deleted/>\n", run());
	}

	@Test
	public void aTweenDeletedWhileTheRunnerWaitsForItDoesNotRun() throws Exception {
		later("t2");
		executor.removeTweenerObjectsByID(new FluidObject("<tweener.t2.delete/>"));
		// This sleep is longer than t2's 400 ms tick, so a t2 that ran would have sent a step.
		Thread.sleep(500);
		assertEquals("<tweener.t2.is_deleted/>\n", run());
	}

	@Test
	public void setChangesTheStrideAndEndOfARunningTween() throws Exception {
		later("t1");
		// Stride 2 takes steps 2 to 0 in one tick, and the end value becomes 7; the set repeats
		// the attribute.
		executor.modify(new FluidObject("<tweener.t1.set attribute=\"vns.o.v\" stride=\"2\" end=\"7\"/>"));
		assertEquals("<tweener.t1.is step=\"0\"/>\n<o.set v=\"7\"/>\n<tweener.t1.is_deleted/>\n", run());
	}
}
