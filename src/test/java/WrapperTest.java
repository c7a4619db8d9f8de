/*
 * Drives the wrapper MIDlet through sign-in, the start page, the ad cache and the ad queries
 * against an AdServer on a free local port. It reads the results from the record stores, the page
 * shown and the server's request log. The static helpers are shared with WrapperCacheTest and
 * WrapperNoCacheTest, which rely on start having set server and midlet first.
 */
import static org.junit.Assert.*;

import java.io.StringReader;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The ad wrapper (B1-B3, B5): WRAPPER, BrowserCanvas and AdCacheLoader as the MIDlet joins them,
// against the stand-in on localhost; each test is a fresh start of the MIDlet with an empty record store.
public class WrapperTest {

	/**
	 * Set by each start call and stopped after every test; requests() reads its log.
	 */
	static AdServer server;
	static MIDlet midlet;

	static final String[] SUBSCRIBER = {"SubID: 7", "Hash: h7", "UserName: tester"};

	/**
	 * Port 0 lets the server pick a free port. Phone.start drops any descriptor line whose key an
	 * extra line repeats, so the two URL lines replace the descriptor's own.
	 */
	static BrowserCanvas start(String... jad) throws Exception {
		server = AdServer.start(0);
		String[] lines = new String[jad.length + 2];
		System.arraycopy(jad, 0, lines, 2, jad.length);
		lines[0] = "UrlAd: http://localhost:" + server.port() + "/getad";
		lines[1] = "UrlRegistration: http://localhost:" + server.port() + "/phonelogin";
		midlet = Phone.start("WRAPPER", lines);
		BrowserCanvas[] shown = new BrowserCanvas[1]; // the page loader's form may be up by the next look
		Phone.waitFor("the browser", () -> (shown[0] = canvas()) != null);
		return shown[0];
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Gives null while some other displayable, such as a text box, is current; showsPage's
	 * condition then throws, which waitFor counts as not yet.
	 */
	static BrowserCanvas canvas() {
		Displayable d = Phone.current(midlet);
		return d instanceof BrowserCanvas ? (BrowserCanvas) d : null;
	}

	/**
	 * A null command checks the page text only.
	 */
	static void showsPage(String text, String command) throws Exception {
		Phone.waitFor(text, () -> BrowserTest.text(canvas().getPage()).contains(text)
				&& (command == null || Phone.commands(canvas()).contains(command)));
	}

	/**
	 * The store must already exist, since it is opened with createIfNecessary false. A record with
	 * no data comes back as an empty array rather than null.
	 */
	static byte[] bytes(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			byte[] b = rs.getRecord(id);
			return b == null ? new byte[0] : b;
		} finally {
			rs.closeRecordStore();
		}
	}

	static String record(String store, int id) throws Exception {
		return new String(bytes(store, id));
	}

	/**
	 * Server log lines read "METHOD path name=value&...", decoded, so a prefix can match the start
	 * of a query.
	 */
	static int requests(String prefix) {
		int n = 0;
		for (String r : server.requests()) if (r.startsWith(prefix)) n++;
		return n;
	}

	/**
	 * The download is over once the loader has cleared its thread and TOC record 2 lists exactly
	 * one end-ad store.
	 */
	static void waitForDownload() throws Exception {
		Phone.waitFor("the ads in the record store", () -> AdCacheLoader.downloadThread == null && bytes("AdCacheTOC", 2).length == 1);
	}

	static boolean destroyed() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	@Test
	public void firstStartShowsTheSignInPageOrWithASubscriberTheStartPage() throws Exception {
		// With no SubID line, the wrapper posts to the registration URL and shows the sign-in page
		// it gets back.
		start();
		showsPage("Sign in", null);
		assertEquals(1, requests("POST /phonelogin gameid=YOUR_GAME_ID"));
		assertTrue(BrowserTest.text(new BrowserCanvas(midlet).getPage()).contains("A police role-playing game."));
		server.stop();

		// The descriptor's subscriber is stored in hovrauth as "subid, hash" and in hovruser, and
		// no sign-in request is made.
		start(SUBSCRIBER);
		showsPage("Press Start Game", "Start Game");
		assertEquals("7, h7", record("hovrauth", 1));
		assertEquals("tester", record("hovruser", 1));
		assertEquals(0, requests("POST /phonelogin"));
	}

	@Test
	public void registrationStoresTheSubscriberAndContinuesToTheStartPage() throws Exception {
		start();
		showsPage("Sign in", null);
		// Move the focus to the name field and open its text box.
		BrowserTest.browser = canvas();
		BrowserTest.down("Select");
		Phone.press(canvas(), "Select");
		Phone.waitFor("the text box", () -> Phone.current(midlet) instanceof TextBox);
		((TextBox) Phone.current(midlet)).setString("bob");
		Phone.press(Phone.current(midlet), "Done");
		// Down to the country select, then to the Send button, which posts the form.
		BrowserTest.down("Select");
		BrowserTest.down("Send");
		Phone.press(BrowserTest.browser, "Send");
		showsPage("Welcome bob", "Continue");
		// The server numbers logins from 1001, and this is the first one posted with a name.
		assertTrue(record("hovrauth", 1).startsWith("1001, "));
		assertEquals("bob", record("hovruser", 1));

		Phone.press(canvas(), "Continue");
		showsPage("Press Start Game", "Start Game");
		// A fresh canvas reaches the start page from the stored subscriber without signing in
		// again. That leaves two sign-in requests: the first page and the form.
		BrowserCanvas later = new BrowserCanvas(midlet);
		later.startGame().start();
		Phone.waitFor("the start page", () -> BrowserTest.text(later.getPage()).contains("Press Start Game"));
		assertEquals(2, requests("POST /phonelogin"));
		// The form sends its fields in order, with the preselected country.
		assertTrue(server.requests().get(1).startsWith("POST /phonelogin username=bob&country=us&gameid=YOUR_GAME_ID"));
	}

	@Test
	public void startGameWithAnEmptyCacheStartsTheGameWhileTheAdsDownload() throws Exception {
		start(SUBSCRIBER);
		showsPage("Press Start Game", "Start Game");
		Phone.press(canvas(), "Start Game");
		// The game shows before the cache fills, so the download is awaited separately.
		Phone.waitFor("the game", () -> Phone.current(midlet) instanceof GameCanvas);
		waitForDownload();
		// Cache downloads use version 1.8 and placement mx, unlike the single-ad queries of
		// version 1.0.
		assertEquals(1, requests("POST /getad version=1.8&gameplacement=mx&gameid=YOUR_GAME_ID&subid=7&deviceinfo="));
		// TOC record 1 lists start-ad store numbers. The named AdCache store keeps the page in
		// record 2, and TOC record 5 keeps the interval the Ads element gave.
		byte[] st = bytes("AdCacheTOC", 1);
		assertEquals(1, st.length);
		assertTrue(record("AdCache" + st[0], 2).contains("Start ad (cached)"));
		assertEquals(Long.toString(1), record("AdCacheTOC", 5));
	}

	@Test
	public void exitWithNoEndAdEndsTheMidletAtOnce() throws Exception {
		start(SUBSCRIBER);
		// With no end ad cached, the wrapper destroys the MIDlet without showing a page.
		Phone.onEventThread(GameMidlet::shutdown);
		Phone.waitFor("the MIDlet destroyed", WrapperTest::destroyed);
	}

	/** Puts two cached start ads in the record store, the second in AdCache6. */
	static BrowserCanvas twoCachedAds(long lastModified) throws Exception {
		BrowserCanvas host = start(SUBSCRIBER);
		// TOC records in order: 1 the start-ad store numbers, 2 the end-ad store numbers (none
		// here), 3 the view log, 4 the last download time, 5 the interval. In a new store
		// addRecord hands out ids 1 to 5 in this order.
		byte[][] toc = {{5, 6}, {}, "trans_id=0@1".getBytes(), Long.toString(lastModified).getBytes(), "1".getBytes()};
		RecordStore rs = RecordStore.openRecordStore("AdCacheTOC", true);
		for (byte[] r : toc) rs.addRecord(r, 0, r.length);
		rs.closeRecordStore();
		for (int i = 5; i <= 6; i++) {
			rs = RecordStore.openRecordStore("AdCache" + i, true);
			// Each ad store holds its URL in record 1 and its page in record 2; the trans_id on
			// the html element is what a view logs.
			byte[] url = "http://localhost/getad".getBytes(), html = ("<html trans_id=T" + i + ">ad " + i + "</html>").getBytes();
			rs.addRecord(url, 0, url.length);
			rs.addRecord(html, 0, html.length);
			rs.closeRecordStore();
		}
		return host;
	}

	@Test
	public void loadAdTakesTheLastStoredAdAndLogsTheView() throws Exception {
		BrowserCanvas host = twoCachedAds(System.currentTimeMillis());
		// The last listed store, 6, is shown, dropped from the list and deleted. The download time
		// is fresh, so no download starts, and the view is appended to the log with its time.
		AdDocument doc = AdCacheLoader.loadAd(host, true);
		assertEquals("ad 6", BrowserTest.text(doc));
		assertEquals("\5", record("AdCacheTOC", 1));
		assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("AdCache6"));
		assertNull(AdCacheLoader.downloadThread);
		assertTrue(record("AdCacheTOC", 3).matches("trans_id=0@1&trans_id=T6@\\d+"));

		// With false and no end ads, nothing is shown and the miss is logged as trans_id -1.
		assertNull(AdCacheLoader.loadAd(host, false));
		assertTrue(record("AdCacheTOC", 3).matches("trans_id=0@1&trans_id=T6@\\d+&trans_id=-1@\\d+"));
	}

	@Test
	public void loadAdStartsADownloadWhenTheIntervalHasPassed() throws Exception {
		// The last download time is set two hours back.
		BrowserCanvas host = twoCachedAds(System.currentTimeMillis() - 2 * 3600 * 1000);
		Thread ended = new Thread(() -> {}); // as a download thread ended by an Error leaves the field
		ended.start();
		ended.join();
		AdCacheLoader.downloadThread = ended;
		// Taking ad 6 leaves ad 5 listed and the ended thread in place; taking ad 5 empties the
		// list, and a new download replaces that thread.
		assertEquals("ad 6", BrowserTest.text(AdCacheLoader.loadAd(host, true)));
		assertSame(ended, AdCacheLoader.downloadThread);
		assertEquals("ad 5", BrowserTest.text(AdCacheLoader.loadAd(host, true)));
		assertEquals("", record("AdCacheTOC", 1));
		assertNotSame(ended, AdCacheLoader.downloadThread);
		waitForDownload();
		// The download posts the whole view log, both new views included, after the usual query.
		String query = server.requests().get(0);
		assertTrue(query, query.startsWith("POST /getad version=1.8&gameplacement=mx&gameid=YOUR_GAME_ID&subid=7&"));
		assertTrue(query, query.matches(".*&trans_id=0@1&trans_id=T6@\\d+&trans_id=T5@\\d+"));
	}

	@Test
	public void aFailedFirstDownloadKeepsTheViewLogAndIsTriedAgain() throws Exception {
		BrowserCanvas host = start(SUBSCRIBER);
		// This path answers 404, so the download fails.
		host.adUrl = "http://localhost:" + server.port() + "/none";
		// An empty cache gives null and starts a download. Its failure clears the thread but keeps
		// the one logged view, and the next loadAd tries again.
		assertNull(AdCacheLoader.loadAd(host, true));
		Phone.waitFor("the download to fail", () -> AdCacheLoader.downloadThread == null);
		assertTrue(record("AdCacheTOC", 3).matches("trans_id=0@\\d+"));
		assertNull(AdCacheLoader.loadAd(host, true));
		Phone.waitFor("a second download", () -> requests("POST /none") == 2);
	}

	@Test
	public void storingAdsReusesAnImageAlreadyStoredUnderTheSameSrc() throws Exception {
		BrowserCanvas host = start(SUBSCRIBER);
		String img = "<img src=\"http://localhost:" + server.port() + "/ad.png\" data=\"" + "TWFu" + "\"/>";
		// Feeding parse events straight to a loader stores the ads; an img that carries data is
		// stored from that data with no network read.
		AdDocument.parseEvents(new AdCacheLoader(host, null, null), new StringReader("<Ads interval=\"3\">"
				+ "<Ad trans_id=\"1\" placement=\"st\"><html>" + img + "</html></Ad>"
				+ "<Ad placement=\"en\"><html><img src=\"http://localhost:" + server.port() + "/ad.png\"/>b</html></Ad></Ads>"));
		byte st = bytes("AdCacheTOC", 1)[0], en = bytes("AdCacheTOC", 2)[0];
		// The end ad's img has no data but the same src, so the bytes stored for the start ad are
		// reused instead of a GET.
		assertEquals("Man", record("AdCache" + st, 3));
		assertEquals("Man", record("AdCache" + en, 3));
		assertEquals(0, requests("GET /ad.png"));
		assertEquals("3", record("AdCacheTOC", 5));
		assertTrue(record("AdCache" + st, 2).contains("trans_id=\"1\""));

		String missing = "<img src=\"http://localhost:" + server.port() + "/missing.png\"/>"; // its download fails
		AdDocument.parseEvents(new AdCacheLoader(host, null, null), new StringReader("<Ads>"
				+ "<Ad placement=\"st\"><html>" + missing + "</html></Ad><Ad placement=\"en\"><html>" + missing + "</html></Ad></Ads>"));
		// The end list grows by one store, whose image record stays empty after the failed fetch.
		byte[] ens = bytes("AdCacheTOC", 2);
		assertEquals(2, ens.length);
		assertEquals(0, bytes("AdCache" + ens[1], 3).length);
	}

	@Test
	public void decodesBase64() {
		// Leading spaces and line breaks between groups are skipped, and = padding shortens the
		// last group.
		assertEquals("Man", new String(AdCacheLoader.decodeBase64ToBytes("  TWFu")));
		assertEquals("Many Ma", new String(AdCacheLoader.decodeBase64ToBytes("TWFu\neSBN\r\n YQ==")));
		assertEquals("M", new String(AdCacheLoader.decodeBase64ToBytes("TQ==")));
		assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, AdCacheLoader.decodeBase64ToBytes("+/8="));
	}

	@Test
	public void buildsTheAdQueryEncoded() throws Exception {
		BrowserCanvas host = start(SUBSCRIBER);
		// The game id is percent-encoded, a space as %20 and a slash as %2F, and deviceinfo starts
		// with the canvas width followed by x.
		host.setGameId("my game/1");
		String q = host.buildAdQuery("1.8", "st");
		assertTrue(q, q.startsWith("version=1.8&gameplacement=st&gameid=my%20game%2F1&subid=7&deviceinfo=" + host.getWidth() + "x"));
		// A null game id and a null placement drop those parameters from the query.
		host.setGameId(null);
		assertTrue(host.buildAdQuery("1.0", null).startsWith("version=1.0&subid=7&deviceinfo="));
	}
}
