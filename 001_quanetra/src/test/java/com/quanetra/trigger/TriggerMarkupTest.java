/*
 * Calls TriggerEvaluator's private generateTriggerString through reflection on a trigger="markup"
 * node. Each result is parsed with ExpressionTree, so an unbalanced string fails the test. The
 * expected strings show the rules: conditions within a trigger are joined with and, triggers are
 * joined with or, and a list attribute such as sensors or states becomes an or-group. invert
 * compares with '0', while a sensor without sensors and a script child add nothing.
 */
package com.quanetra.trigger;

import static org.junit.Assert.*;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ExpressionTree;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.MessageQueue;
import com.quanetra.commons.NodeCache;

import java.lang.reflect.Method;

import org.junit.Test;

/** A trigger="markup" node's trigger children become one expression. */
public class TriggerMarkupTest {

	private static String expression(String children) throws Exception {
		Method m = TriggerEvaluator.class.getDeclaredMethod("generateTriggerString", FluidObject.class);
		m.setAccessible(true);
		TriggerEvaluator te = new TriggerEvaluator(new NodeCache(null, null), new MessageQueue(), null);
		String e = (String) m.invoke(te, new FluidObject("<vns.t.is trigger=\"markup\">" + children + "</vns.t.is>"));
		new ExpressionTree(e, new ClientId(null, "trig"), null, null); // parses: balanced
		return e;
	}

	@Test
	public void childrenAreAndedAndTriggersOred() throws Exception {
		assertEquals("(((vns.m.output=='1'))and((a.output=='0')and(b.output=='0')))or(((vns.home.state=='away')or(vns.home.state=='night')))",
				expression("<trigger><motion oid=\"vns.m\"/><sensor/><sensor sensors=\"a,b\" invert=\"true\"/></trigger>"
						+ "<trigger><home_state states=\"away,night\"/></trigger><script/>"));
		assertEquals("(((tss.time.day=='monday')or(tss.time.day=='friday'))and(tss.time.event=='sunset'))or(((x.output=='1')or(y.output=='1')))",
				expression("<trigger><time days=\"62\" event=\"sunset\"/></trigger><trigger><sensor sensors=\"x,y\"/></trigger>"));
		assertEquals("(((tss.time.day=='sunday'))and(tss.time.time=='0700'))", expression("<trigger><time days=\"1\" time=\"0700\"/></trigger>"));
	}

	@Test
	public void neverIsFalseWithoutSpoilingTheOthers() throws Exception {
		String e = expression("<trigger><never/></trigger><trigger><no_motion oid=\"vns.m\"/></trigger>");
		assertEquals("((('true'=='false')))or(((vns.m.output=='0')))", e);
		// The never placeholder is false on its own, so or-ing it in leaves the other trigger to
		// decide.
		assertFalse(new ExpressionTree("('true'=='false')", null, null, null).walk(null));
	}
}
