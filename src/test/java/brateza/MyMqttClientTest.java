/*
 * Tests the client against a live broker. connect() opens shared rider, driver and server clients,
 * plus an offline client pointed at a port with no broker. Each client reports to a Recorder that
 * queues its callbacks. A test sends through one client and polls the receiver's queue with await.
 * Because those queues are shared across tests and may hold older messages, await matches on the
 * exact text. Tests that need isolation open their own clients and recorders.
 */
package brateza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The features of MyMqttClient against a real broker: tcp://localhost:1883, or -Dmqtt.url.
 * Client ids and texts carry a run id, since the broker keeps the last broadcast between runs.
 */
public class MyMqttClientTest {
	/**
	 * Set -Dmqtt.url to use another broker.
	 */
	static final String URL = System.getProperty("mqtt.url", "tcp://localhost:1883");
	/**
	 * The first 8 characters of a random UUID are hex digits, so ids and texts differ on every
	 * run.
	 */
	static final String RUN = UUID.randomUUID().toString().substring(0, 8);
	static final String RIDER = "rider_" + RUN;
	static final String DRIVER = "driver_" + RUN;
	/**
	 * Matches times as four-digit year, two-digit month and day, then hours, minutes and seconds.
	 */
	static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

	/**
	 * These recorders are static and shared by all tests, so a queue may still hold callbacks from
	 * an earlier test.
	 */
	static Recorder riderSeen = new Recorder(), driverSeen = new Recorder(), serverSeen = new Recorder(),
			offlineSeen = new Recorder();
	static MyMqttClient rider, driver, server, offline;

	/** Records each callback of one client. */
	static class Recorder implements MyMqttListener {
		final BlockingQueue<MyMessage> failed = new LinkedBlockingQueue<>(), chats = new LinkedBlockingQueue<>(),
				hearts = new LinkedBlockingQueue<>(), brocasts = new LinkedBlockingQueue<>(),
				answers = new LinkedBlockingQueue<>();
		final BlockingQueue<String> successes = new LinkedBlockingQueue<>();
		/**
		 * A count of 1 means the first lostConnect releases waiters; later calls change nothing.
		 */
		final CountDownLatch lost = new CountDownLatch(1);

		public void sendChatFailed(MyMessage m) {
			failed.add(m);
		}

		public void sendChatSuccess(String id) {
			successes.add(id);
		}

		public void getChatMessage(MyMessage m) {
			chats.add(m);
		}

		public void getHeartMessage(MyMessage m) {
			hearts.add(m);
		}

		public void getBrocastMessage(MyMessage m) {
			brocasts.add(m);
		}

		public void getAnswer(MyMessage m) {
			answers.add(m);
		}

		public void lostConnect() {
			lost.countDown();
		}
	}

	/** The first message with this text within the wait, skipping others; null if none. */
	static MyMessage await(BlockingQueue<MyMessage> q, String text, long ms) throws InterruptedException {
		// The wait is measured against a fixed deadline, so skipped messages do not lengthen it.
		// With ms 5000 and a non-matching message at 1200 ms, the next poll waits only about 3800
		// ms.
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
			MyMessage m = q.poll(left, TimeUnit.MILLISECONDS);
			if (m != null && text.equals(m.getMessageInfo())) {
				return m;
			}
		}
		return null;
	}

	@BeforeClass
	public static void connect() {
		server = new MyMqttClient(URL, "chengpei_server", serverSeen);
		rider = new MyMqttClient(URL, RIDER, riderSeen);
		driver = new MyMqttClient(URL, DRIVER, driverSeen);
		// Port 1 is expected to have no broker, so this client stays unconnected and its chats can
		// only fail.
		offline = new MyMqttClient("tcp://localhost:1", "offline_" + RUN, offlineSeen);
	}

	@Test
	public void connectsOrReportsNoBroker() {
		assertTrue(rider.isConnect());
		assertTrue(driver.isConnect());
		assertFalse(offline.isConnect());
	}

	@Test
	public void chatIsReceivedAndConfirmed() throws Exception {
		// The text includes non-ASCII characters, so the test also checks that the text survives
		// the round trip unchanged.
		String text = "hello \u4f60\u597d " + RUN;
		String id = rider.sendChat(text, DRIVER);
		MyMessage got = await(driverSeen.chats, text, 5000);
		assertNotNull(got);
		assertEquals(id, got.getMessageId());
		assertEquals("chat", got.getMessageType());
		assertEquals(RIDER, got.getMessageClientId());
		assertTrue(got.getMessageTime().matches(TIME));
		String confirmed;
		// Skips receipts for chats sent by other tests until this id appears. The loop also stops
		// when a 5 s poll returns null, and the assert then fails.
		do {
			confirmed = riderSeen.successes.poll(5, TimeUnit.SECONDS);
		} while (confirmed != null && !confirmed.equals(id));
		assertEquals(id, confirmed);
	}

	@Test
	public void unansweredChatFailsOnceAfterTheWait() throws Exception {
		String answered = "answered " + RUN, unanswered = "unanswered " + RUN, notSent = "not sent " + RUN;
		// Only the offline client gets no wait; the rider keeps the default, which the 2000 ms
		// check below relies on.
		offline.setWaitTime(0);
		long start = System.currentTimeMillis();
		rider.sendChat(answered, DRIVER);
		String id = rider.sendChat(unanswered, "nobody_" + RUN);
		String notSentId = offline.sendChat(notSent, DRIVER);

		// With no wait, a chat fails once the second it was sent in has passed: well before the default 2000 ms.
		MyMessage offlineFailed = await(offlineSeen.failed, notSent, 1900);
		assertNotNull(offlineFailed);
		assertEquals(notSentId, offlineFailed.getMessageId());

		MyMessage failed = await(riderSeen.failed, unanswered, 6000);
		assertNotNull(failed);
		// The unanswered chat must not fail before the default 2000 ms wait has passed.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(id, failed.getMessageId());
		assertEquals("chat", failed.getMessageType());
		// The answered chat, sent first, would have failed by now; neither fails twice.
		assertNull(await(riderSeen.failed, answered, 500));
		// A 1 ms wait checks only for a second failure that is already queued.
		assertNull(await(riderSeen.failed, unanswered, 1));
		assertNull(await(offlineSeen.failed, notSent, 1));
	}

	@Test
	public void broadcastReachesEveryClientAndLaterOnes() throws Exception {
		String text = "broadcast " + RUN;
		rider.sendBrocat(text);
		for (Recorder seen : new Recorder[] { riderSeen, driverSeen, serverSeen }) {
			MyMessage got = await(seen.brocasts, text, 5000);
			assertNotNull(got);
			assertEquals("brocast", got.getMessageType());
			assertEquals(RIDER, got.getMessageClientId());
			// Broadcast ids are expected to be 24 characters long.
			assertEquals(24, got.getMessageId().length());
		}
		Recorder lateSeen = new Recorder();
		// This client connects only after the send, yet it must still receive the text.
		new MyMqttClient(URL, "late_" + RUN, lateSeen);
		assertNotNull(await(lateSeen.brocasts, text, 5000));
	}

	@Test
	public void heartbeatReachesTheServer() throws Exception {
		JSONObject heart = new JSONObject().put("run", RUN).put("seats", 3);
		driver.sendHeart(heart);
		// The server must receive the heartbeat text exactly as the JSON object's toString.
		MyMessage got = await(serverSeen.hearts, heart.toString(), 5000);
		assertNotNull(got);
		assertEquals("heart", got.getMessageType());
		assertEquals(DRIVER, got.getMessageClientId());
	}

	@Test
	public void driverAnswersWithItsLocation() throws Exception {
		driver.setMyLocation(31.2304, 121.4737);
		rider.askDriverLocation(DRIVER);
		// Unlike await, this takes the first answer without matching its text.
		MyMessage got = riderSeen.answers.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		assertEquals(DRIVER, got.getMessageClientId());
		assertEquals("answerask", got.getMessageType());
		JSONObject location = new JSONObject(got.getMessageInfo());
		// A delta of 0 requires the coordinates to come back exactly.
		assertEquals(31.2304, location.getDouble("lat"), 0);
		assertEquals(121.4737, location.getDouble("lon"), 0);
	}

	@Test
	public void chatsEndOnceWhileReceiptsAndFailuresCross() throws Exception {
		// Receipts (callback thread) and failures (watcher thread) take chats off the pending list at the same time.
		Recorder seen = new Recorder();
		MyMqttClient busy = new MyMqttClient(URL, "busy_" + RUN, seen);
		busy.setWaitTime(0);
		Set<String> unanswered = new HashSet<>();
		Map<String, Integer> ends = new HashMap<>();
		for (int i = 0; i < 1000; i++) {
			// Each round sends one chat that gets a receipt and one that cannot. Every id starts
			// at zero endings.
			ends.put(busy.sendChat("busy", DRIVER), 0);
			String id = busy.sendChat("busy", "nobody_" + RUN);
			unanswered.add(id);
			ends.put(id, 0);
		}
		// With no wait an answered chat fails too when its receipt comes after the second turns; each still ends once.
		long end = System.currentTimeMillis() + 8000;
		// Runs until every chat has ended or 8 s have passed. Each pass waits 10 ms for a failure
		// and otherwise takes a receipt if one is already queued.
		for (int ended = 0; ended < ends.size() && System.currentTimeMillis() < end;) {
			MyMessage failed = seen.failed.poll(10, TimeUnit.MILLISECONDS);
			String id = failed != null ? failed.getMessageId() : seen.successes.poll();
			if (id != null) {
				// A chat to nobody must never be confirmed.
				assertFalse(failed == null && unanswered.contains(id));
				ends.merge(id, 1, Integer::sum);
				ended++;
			}
		}
		// Every id must end exactly once; ids that never ended stay at 0 and also fail this check.
		assertEquals(0, ends.values().stream().filter(n -> n != 1).count());
	}

	@Test
	public void disconnectEndsTheConnection() {
		MyMqttClient client = new MyMqttClient(URL, "leaving_" + RUN, new Recorder());
		assertTrue(client.isConnect());
		client.disConnect();
		assertFalse(client.isConnect());
	}

	@Test
	public void sameClientIdDropsTheFirstClient() throws Exception {
		Recorder firstSeen = new Recorder();
		new MyMqttClient(URL, "twin_" + RUN, firstSeen);
		// The second client takes the same id, so the broker should drop the first and its
		// lostConnect should fire within 5 s.
		new MyMqttClient(URL, "twin_" + RUN, new Recorder());
		assertTrue(firstSeen.lost.await(5, TimeUnit.SECONDS));
	}
}
