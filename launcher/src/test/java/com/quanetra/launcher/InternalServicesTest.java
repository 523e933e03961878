/*
 * Drives the program's internal services over the socket pipe, with each test opening clients
 * under names no other test uses, so frames meant for other tests never match its filters. All
 * tests share one gateway, so vns nodes made by one test stay visible to the later ones. Two tests
 * restart that gateway on its run folder, and one of them restarts with a Java option added.
 * Requests go out as fcml envelopes through talk, which gathers the addressee's reply and the
 * frames that trail it, and has asserts that every expected fragment is present.
 */
package com.quanetra.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The internal services as socket clients use them: vns (store), frs (renderer), trig (triggers), tss (time). */
public class InternalServicesTest {
	/**
	 * The restart tests restart this same instance, so the tests after them see its run folder as
	 * the restart left it.
	 */
	private static Gateway gw;

	@BeforeClass
	public static void start() throws Exception {
		// Gateway.shared starts the program only on first use in the JVM, so a test class run
		// later in the same JVM reuses it.
		gw = Gateway.shared();
	}

	/** Sends the request; returns the first frame from the addressee and all that follow until none comes for 1.5 s. */
	private static String talk(Gateway.Client c, String to, String children) throws Exception {
		// The (?s) lets .* span line breaks in the init frame; on a frame with no name= the
		// replace leaves the whole text, not a name.
		String name = c.init.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
		c.send("<fcml from=\"" + name + "\" to=\"" + to + "\">" + children + "</fcml>");
		// Frames that come first but are not from the addressee are dropped; String.valueOf turns
		// a missing reply into the text null, so a silent service fails an assertion instead of
		// throwing.
		StringBuilder sb = new StringBuilder(String.valueOf(c.receiveContaining("from=\"" + to, 10000)));
		// Keeps reading until 1.5 s pass with no frame, so frames sent after the reply, such as
		// the notices a change causes, end up in the result too.
		for (String f; (f = c.receive(1500)) != null;)
			sb.append('\n').append(f);
		return sb.toString();
	}

	/**
	 * Each missing part fails with a message naming that part and the whole text searched.
	 */
	private static void has(String text, String... parts) {
		for (int i = 0; i < parts.length; i++)
			assertTrue(parts[i] + " in " + text, text.contains(parts[i]));
	}

	@Test
	public void vnsNewAndGet() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "vn1");
		// n1 is made with level 3, a second lamp with level 4 gets no id, and the third has no
		// type; the reply must carry a code 3, the creator vn1 and the level 4 node.
		String r = talk(c, "vns", "<n1.new type=\"nlamp\" level=\"3\"/><new type=\"nlamp\" level=\"4\"/><new level=\"1\"/>");
		has(r, "code=\"3\"", "vns.n1.is_new", "creator=\"vn1\"", "level=\"4\"");
		// The where filter finds the unnamed lamp by type and level alone; nx was never made, and
		// the reply must carry code 1.
		has(talk(c, "vns", "<n1.get select=\"level\"/><get where=\"type=='nlamp' and level=='4'\" select=\"level\"/><nx.get/>"),
				"vns.n1.is level=\"3\"/>", "is level=\"4\"/>", "code=\"1\"");
		c.close();
	}

	@Test
	public void vnsSetMergesOrCreates() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "vs1");
		talk(c, "vns", "<s1.new type=\"lamp\" level=\"1\" name=\"a\"/>");
		// name is sent unchanged and level changed, and the notice must show level 2 without name
		// a, so only changed attributes are reported; s2 does not exist, and set makes it.
		String r = talk(c, "vns", "<s1.set level=\"2\" name=\"a\"/><s2.set type=\"lamp\"/>");
		has(r, "<vns.s1.is ", "level=\"2\"", "vns.s2.is_new");
		assertTrue(r, !r.contains("name=\"a\""));
		c.close();
	}

	@Test
	public void vnsSearchPagesAndFollowsChanges() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "vq1");
		talk(c, "vns", "<q1.new type=\"song\" n=\"3\" g=\"a\"/><q2.new type=\"song\" n=\"10\" g=\"a\"/><q3.new type=\"song\" n=\"2\" g=\"x\"/>");
		// Songs with g other than x are q1 (n=3) and q2 (n=10); with order !n and limit 1, page
		// one is q2 alone, stored as the set rs.
		has(talk(c, "vns", "<search path=\"song[@g!='x']\" limit=\"1\" order=\"!n\" result=\"rs\"/>"),
				"<vns.rs.is_new type=\"set\"><item>vns.q2</item></vns.rs.is_new>");
		// Moving rs to start 2 gives the second page, q1, as an is_all of vns.rs.
		c.send("<fcml from=\"vq1\" to=\"vns\"><rs.set start=\"2\"/></fcml>");
		assertNotNull(c.receiveContaining("<item>vns.q1</item></vns.rs.is_all>", 5000));
		// A new match with n=5 sorts between 10 and 3, so the followed page two now holds q4
		// instead of q1.
		has(talk(c, "vns", "<q4.new type=\"song\" n=\"5\" g=\"a\"/>"), "<item>vns.q4</item></vns.rs.is_all>");
		c.close();
	}

	@Test
	public void vnsDeleteWholeOrNamedParts() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "vd1");
		// d1 gets attributes a and b and the child elements a and vns.e.is, so a named delete can
		// take attribute a and element e while a child element named a remains.
		talk(c, "vns", "<d1.new type=\"t\" a=\"1\" b=\"2\"><a/><vns.e.is/></d1.new>");
		has(talk(c, "vns", "<d1.delete attributes=\"a\" elements=\"e\"/>"), "<vns.d1.is_deleted ", "attributes=\"a\"", "elements=\"e\"");
		String r = talk(c, "vns", "<d1.get/>");
		// The child element a survives because elements= named only e, while attribute b stays
		// because attributes= named only a.
		has(r, "b=\"2\"", "><a/></vns.d1.is_all>");
		assertTrue(r, !r.contains(" a=\"1\""));
		// A whole delete of d1, a get of the now missing d1 and a delete naming no node; the reply
		// must hold the is_deleted and both codes 1 and 7.
		r = talk(c, "vns", "<d1.delete/><d1.get/><delete/>");
		has(r, "<vns.d1.is_deleted", "code=\"1\"", "code=\"7\"");
		c.close();
	}

	@Test
	public void vnsClearDeletesMatches() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "vc1");
		talk(c, "vns", "<c1.new type=\"junk\"/><c2.new type=\"junk\"/>");
		has(talk(c, "vns", "<clear where=\"type=='junk'\"/>"), "vns.c1.is_deleted", "vns.c2.is_deleted");
		// Once the clear is done, no node of type junk answers the where-get, so no is_all comes
		// back.
		assertTrue(!talk(c, "vns", "<get where=\"type=='junk'\"/>").contains("is_all"));
		c.close();
	}

	@Test
	public void vnsSetContentsReplacesChildren() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "vx1");
		talk(c, "vns", "<x1.new type=\"box\"><vns.a.is/><vns.b.is/></x1.new>");
		// The children a and b are replaced by c while type stays; on x9, which was never made,
		// the reply must carry code 1.
		has(talk(c, "vns", "<x1.set_contents><vns.c.is/></x1.set_contents><x9.set_contents/>"),
				"type=\"box\"", "><vns.c.is/></vns.x1.is_all>", "code=\"1\"");
		c.close();
	}

	@Test
	public void vnsPermissionsLimitReadersAndWriters() throws Exception {
		Gateway.Client owner = new Gateway.Client("ui", "vpo");
		Gateway.Client reader = new Gateway.Client("ui", "vpr");
		Gateway.Client other = new Gateway.Client("ui", "vpx");
		// vpo may read and write and vpr may only read, so the is_new goes to those two alone.
		has(talk(owner, "vns", "<p1.new type=\"box\" permissions=\"c:vpo=rw,c:vpr=r\"/>"), "to=\"vpo,vpr\"");
		// The reader's get succeeds but its set is refused with code 22, and set_contents gets the
		// same code below.
		has(talk(reader, "vns", "<p1.get/><p1.set a=\"1\"/>"), "vns.p1.is_all", "code=\"22\"");
		has(talk(reader, "vns", "<p1.set_contents><vns.z.is/></p1.set_contents>"), "code=\"22\"");
		// vpx is not named in permissions and its get is refused with code 21.
		has(talk(other, "vns", "<p1.get/>"), "code=\"21\"");
		// a named delete is told to the node's readers alone
		has(talk(owner, "vns", "<p1.set k=\"1\"/><p1.delete attributes=\"k\"/>"), "is_deleted", "to=\"vpo,vpr\"");
		// vpx must see no is_deleted within 1.5 s, the same quiet window talk uses.
		assertNull(other.receiveContaining("p1.is_deleted", 1500));
		owner.close(); reader.close(); other.close();
	}

	@Test
	public void vnsSetNoticeReachesSubscribersOfTheNodesType() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "vb1");
		Gateway.Client sub = new Gateway.Client("ui", "vb2");
		talk(c, "vns", "<room1.new type=\"my_room\" name=\"lounge\"/>");
		// The subscription goes to router rather than vns; the sleep lets it take hold before the
		// change it should report.
		sub.send("<fcml from=\"vb2\" to=\"router\"><subscribe path=\"vns.room1[@type=my_room@name]\"/></fcml>");
		Thread.sleep(500);
		c.send("<fcml from=\"vb1\" to=\"vns\"><room1.set name=\"study\"/></fcml>");
		String got = sub.receiveContaining("to=\"vb2\"", 5000);
		// The notice to vb2 must carry the type as well, though the set changed only the name.
		assertTrue(got, got != null && got.contains("name=\"study\"") && got.contains("type=\"my_room\""));
		sub.send("<fcml from=\"vb2\" to=\"router\"><unsubscribe/></fcml>");
		c.close(); sub.close();
	}

	@Test
	public void frsRendersANodeScript() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "fr1");
		// The script sends level 4 and f0's v of 7, stores k in frs.local, takes the if since
		// level is 4, and in if_else takes the else, after 300 ms, since level is not 5; the send
		// outside <script> must not run.
		talk(c, "vns", "<f0.new type=\"t\" v=\"7\"/><f1.new type=\"scene\" level=\"4\"><script>"
				+ "<send to=\"fr1\"><x.a.is v=\"${this.level}\" w=\"${vns.f0.v}\"/></send><frs.local.set k=\"kk\"/>"
				+ "<if condition=\"'${this.level}'=='4'\"><send to=\"fr1\"><x.if.is k=\"${local.k}\"/></send></if>"
				+ "<if_else><if condition=\"'${this.level}'=='5'\"><send to=\"fr1\"><x.no.is/></send></if>"
				+ "<else><delay duration=\"300\"/><fcml to=\"fr1\"><x.else.is/></fcml></else></if_else></script>"
				+ "<send to=\"fr1\"><x.no.is/></send></f1.new>");
		c.send("<fcml from=\"fr1\" to=\"frs\"><render oid=\"vns.f1\"/></fcml>");
		StringBuilder got = new StringBuilder();
		// Reads until 3 s pass with no frame, which leaves room for the 300 ms delay in the else
		// branch.
		for (String f; (f = c.receive(3000)) != null;)
			got.append(f);
		has(got.toString(), "<x.a.is v=\"4\" w=\"7\"/>", "<x.if.is k=\"kk\"/>", "<x.else.is/>");
		assertTrue(got.toString(), !got.toString().contains("x.no.is"));
		c.close();
	}

	@Test
	public void frsRendersInlineChildren() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "fr2");
		c.send("<fcml from=\"fr2\" to=\"frs\"><render><send to=\"fr2\"><x.inline.is/></send></render></fcml>");
		assertNotNull(c.receiveContaining("x.inline.is", 5000));
		c.close();
	}

	@Test
	public void frsRendersAtOnceTakeTheirOwnReplies() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "fr3");
		talk(c, "vns", "<srcA.new type=\"t\" v=\"AAA\"/><srcB.new type=\"t\" v=\"BBB\"/><outA.new type=\"t\"/><outB.new type=\"t\"/>");
		// Two renders in one frame both sleep 200 ms before their lookups, so their work overlaps;
		// each must write its own source's value, AAA to outA and BBB to outB.
		c.send("<fcml from=\"fr3\" to=\"frs\"><render><sleep duration=\"200\"/><vns.outA.set x=\"${vns.srcA.v}\"/></render>"
				+ "<render><sleep duration=\"200\"/><vns.outB.set x=\"${vns.srcB.v}\"/></render></fcml>");
		// Both sets go out as one-way sends, so the test waits for them before reading the
		// results.
		Thread.sleep(2000);
		has(talk(c, "vns", "<outA.get select=\"x\"/><outB.get select=\"x\"/>"), "vns.outA.is x=\"AAA\"/>", "vns.outB.is x=\"BBB\"/>");
		c.close();
	}

	@Test
	public void trigFiresOnChangeAndFollowsItsNode() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "tg1");
		talk(c, "vns", "<tl.new type=\"lamp\" level=\"1\"/><tt.new type=\"rule\" trigger=\"vns.tl.level=='5'\">"
				+ "<send to=\"tg1\"><x.fired.is v=\"${vns.tl.level}\"/></send></tt.new>");
		// Level goes from 1 to 5, which meets the trigger, and the script reads the new level.
		c.send("<fcml from=\"tg1\" to=\"vns\"><tl.set level=\"5\"/></fcml>");
		assertNotNull(c.receiveContaining("x.fired.is v=\"5\"", 10000));
		// tt's trigger now asks for level 7, and the node keeps its level at 6, so the next set
		// must fire through the new trigger.
		talk(c, "vns", "<tt.set trigger=\"vns.tl.level=='7'\"/><tl.set level=\"6\"/>");
		c.send("<fcml from=\"tg1\" to=\"vns\"><tl.set level=\"7\"/></fcml>");
		assertNotNull(c.receiveContaining("x.fired.is v=\"7\"", 10000));
		// deleted, its trigger is gone: a new node of that id with no trigger is not rendered
		talk(c, "vns", "<tt.delete/><tt.new type=\"note\"><send to=\"tg1\"><x.fired.is/></send></tt.new><tl.set level=\"1\"/>");
		// Level moves from 1 to 7, a change the deleted rule's trigger would have caught; nothing
		// with x.fired may come within 4 s.
		c.send("<fcml from=\"tg1\" to=\"vns\"><tl.set level=\"7\"/></fcml>");
		assertNull(c.receiveContaining("x.fired", 4000));
		c.close();
	}

	@Test
	public void trigFiresOnANodeAScriptMade() throws Exception {
		// a gateway with a domain, as its activation gives it
		gw.env.put("JAVA_TOOL_OPTIONS", "-Dcore.conf.domain=home13");
		// restart keeps the run folder and passes gw.env on, so the program comes back with
		// core.conf.domain set.
		gw.restart();
		try {
			Gateway.Client c = new Gateway.Client("ui", "tg3");
			// A set on a node that does not exist, sent from a render, makes made1, and its is_new
			// must reach tg3.
			c.send("<fcml from=\"tg3\" to=\"frs\"><render><vns.made1.set type=\"t\" v=\"1\"/></render></fcml>");
			assertNotNull(c.receiveContaining("vns.made1.is_new", 10000));
			talk(c, "vns", "<tm3.new type=\"rule\" trigger=\"vns.made1.v=='2'\"><send to=\"tg3\"><x.made.is/></send></tm3.new>");
			c.send("<fcml from=\"tg3\" to=\"vns\"><made1.set v=\"2\"/></fcml>");
			assertNotNull(c.receiveContaining("x.made.is", 10000));
			c.close();
		} finally {
			// The finally drops the option and restarts again, so the tests after this one get a
			// gateway without the domain even when the body fails.
			gw.env.remove("JAVA_TOOL_OPTIONS");
			gw.restart();
		}
	}

	@Test
	public void trigMarkupFires() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "tg2");
		talk(c, "vns", "<mm.new type=\"sensor\" output=\"0\"/><home.set type=\"home\" state=\"home\"/>"
				+ "<tm.new type=\"rule\" trigger=\"markup\"><trigger><motion oid=\"vns.mm\"/><sensor/></trigger>"
				+ "<trigger><home_state states=\"away,night\"/></trigger><trigger><never/></trigger>"
				+ "<script><send to=\"tg2\"><x.mk.is s=\"${vns.home.state}\"/></send></script></tm.new>");
		// Output 1 on mm meets the motion trigger while the home state is still home, so the
		// script reports home.
		c.send("<fcml from=\"tg2\" to=\"vns\"><mm.set output=\"1\"/></fcml>");
		assertNotNull(c.receiveContaining("x.mk.is s=\"home\"", 10000));
		talk(c, "vns", "<mm.set output=\"0\"/>");
		c.send("<fcml from=\"tg2\" to=\"vns\"><home.set state=\"night\"/></fcml>");
		// With output back at 0, moving the home state to night meets the home_state trigger, and
		// the script reads night.
		assertNotNull(c.receiveContaining("x.mk.is s=\"night\"", 10000));
		c.close();
	}

	@Test
	public void tssMinuteBroadcastFiresATimeTrigger() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "tt1");
		// Past 50 s into the minute, sleeps until 1 s into the next one, e.g. at 52 s it sleeps
		// 61000 - 52000 = 9000 ms, so the rule is in place before the minute it targets.
		if (System.currentTimeMillis() % 60000 > 50000)
			Thread.sleep(61000 - System.currentTimeMillis() % 60000);
		String now = talk(c, "tss", "<time.get select=\"time\"/>");
		// The first four digits after time=" are read as HHMM, e.g. 0945 parses as 945.
		int t = Integer.parseInt(now.substring(now.indexOf("time=\"") + 6).substring(0, 4));
		// Minutes of the day plus one, wrapping at 1440: 945 gives 9*60+45+1 = 586, formatted as
		// 0946; 2359 gives 1440, which wraps to 0 and prints 0000.
		int m = (t / 100 * 60 + t % 100 + 1) % 1440;
		String next = String.format("%02d%02d", m / 60, m % 60);
		talk(c, "vns", "<tw.new type=\"rule\" trigger=\"markup\"><trigger><time days=\"1234567\" time=\"" + next
				+ "\"/></trigger><script><send to=\"tt1\"><x.tw.is t=\"${tss.time.time}\"/></send></script></tw.new>");
		// The minute broadcast can be up to 60 s away, hence the 75 s wait; it must carry the
		// targeted time before the rule's send is awaited.
		String minute = c.receiveContaining("type=\"time\"", 75000);
		assertTrue(minute, minute != null && minute.contains(" time=\"" + next + "\""));
		assertNotNull(c.receiveContaining("<x.tw.is t=\"" + next + "\"/>", 10000));
		c.close();
	}

	@Test
	public void tssTimeGet() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "ts1");
		// A plain get returns the whole time node, while select="day" returns an is holding only
		// day.
		has(talk(c, "tss", "<time.get/><time.get select=\"day\"/>"), "tss.time.is_all", "type=\"time\"", " date=\"", " time=\"",
				" hour=\"", " minute=\"", " time_zone=\"", " day=\"", " maen=\"", "<tss.time.is day=\"");
		c.close();
	}

	@Test
	public void tssTimeZonesAndConfig() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "ts2");
		has(talk(c, "tss", "<_time_zones.get/>"), "_time_zones.is_all", "<time_zone id=\"Europe/Berlin\"/>");
		c.send("<fcml from=\"ts2\" to=\"tss\"><_config.set time_zone=\"Asia/Tokyo\"/></fcml>");
		// Setting the zone in tss's _config comes back as a vns.locale.is notice with the new
		// zone.
		has(c.receiveContaining("vns.locale.is", 5000), "time_zone=\"Asia/Tokyo\"");
		has(talk(c, "tss", "<_config.get/><time.get select=\"time_zone\"/>"), "<tss._config.is type=\"system\" time_zone=\"Asia/Tokyo\"/>",
				"<tss.time.is time_zone=\"Asia/Tokyo\"/>");
		c.close();
	}

	@Test
	public void tssTakesTheOtherCoordinateFromTheOneItHolds() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "ts3");
		talk(c, "vns", "<locale.set type=\"locale\" latitude=\"22.57\" longitude=\"88.36\" time_zone=\"Asia/Kolkata\"/>");
		// The first sunrise is computed at longitude 88.36 in the Kolkata zone.
		String before = talk(c, "tss", "<time.get select=\"sunrise\"/>");
		// This set carries latitude and longitude only, so the zone given before still holds when
		// sunrise is computed.
		talk(c, "vns", "<locale.set latitude=\"22.57\" longitude=\"79.09\"/>");
		String after = talk(c, "tss", "<time.get select=\"sunrise\"/>");
		// 9.27 degrees further west: about 37 minutes later
		int moved = minutes(after) - minutes(before);
		// 88.36 - 79.09 = 9.27 degrees, at 4 minutes per degree about 37 minutes; 35 to 39 leaves
		// room for rounding to whole minutes.
		assertTrue(before + after, moved >= 35 && moved <= 39);
		c.close();
	}

	/**
	 * Reads the HHMM after sunrise=" as minutes of the day, e.g. 0612 parses to 612 and gives
	 * 6*60+12 = 372.
	 */
	private static int minutes(String reply) {
		int t = Integer.parseInt(reply.substring(reply.indexOf("sunrise=\"") + 9).substring(0, 4));
		return t / 100 * 60 + t % 100;
	}

	@Test
	public void restartKeepsNodesTriggersAndLocale() throws Exception {
		Gateway.Client c = new Gateway.Client("ui", "rs1");
		talk(c, "vns", "<locale.set type=\"locale\" latitude=\"59.91\" longitude=\"10.75\" time_zone=\"Europe/Oslo\"/>"
				+ "<rk.new type=\"keep\" v=\"1\" w=\"2\"><vns.k.is/></rk.new><rm.new type=\"sensor\" output=\"0\"/>"
				+ "<rt.new type=\"rule\" trigger=\"markup\"><trigger><motion oid=\"vns.rm\"/></trigger>"
				+ "<script><send to=\"rs1\"><x.rt.is/></send></script></rt.new>");
		has(talk(c, "tss", "<time.get/>"), " sunrise=\"", " sunset=\"", " event=\"", "time_zone=\"Europe/Oslo\"");
		File rk = new File(gw.run, "vns/rk.xml");
		// Waits up to 10 s (50 times 200 ms) for the rule's file to be written, so the restart
		// cannot lose it.
		for (int i = 0; i < 50 && !new File(gw.run, "vns/rt.xml").exists(); i++)
			Thread.sleep(200);
		talk(c, "vns", "<rk.delete attributes=\"w\"/>");
		// Likewise waits until rk.xml no longer holds w=, so the restart reads the node with the
		// attribute already gone.
		for (int i = 0; i < 50 && new String(Files.readAllBytes(rk.toPath())).contains("w="); i++)
			Thread.sleep(200);
		c.close();
		gw.restart();
		// Reconnecting under the same name rs1 after the restart.
		c = new Gateway.Client("ui", "rs1");
		String r = talk(c, "vns", "<rk.get/>");
		has(r, "<vns.rk.is_all", "v=\"1\"", "<vns.k.is/>");
		assertTrue(r, !r.contains("w="));
		has(talk(c, "tss", "<time.get/>"), " sunrise=\"", "time_zone=\"Europe/Oslo\"");
		// The rule read back from disk must still fire when its motion sensor changes.
		c.send("<fcml from=\"rs1\" to=\"vns\"><rm.set output=\"1\"/></fcml>");
		assertNotNull(c.receiveContaining("x.rt.is", 15000));
		c.close();
	}
}
