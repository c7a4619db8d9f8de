/*
 * Runs one ad download to completion before anything is pressed, then checks three things: Start
 * Game shows the start ad straight from the record store without fetching its inline image,
 * leaving the game shows the end ad, and Exit then destroys the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// B3 and B5 with ads in the cache: the cached start ad before the game, the cached end ad after it.
public class WrapperCacheTest {

	@After
	public void stopServer() {
		WrapperTest.server.stop();
	}

	@Test
	public void showsTheCachedStartAdThenTheGameThenTheCachedEndAd() throws Exception {
		BrowserCanvas host = WrapperTest.start(WrapperTest.SUBSCRIBER);
		// Running the loader on its own thread and joining it puts both ads in the record store
		// before the first press.
		Thread download = new Thread(new AdCacheLoader(host, host.getGameId(), host.getDeviceInfo()));
		download.start();
		download.join();
		WrapperTest.showsPage("Press Start Game", "Start Game");

		Phone.press(host, "Start Game");
		WrapperTest.showsPage("Start ad (cached)", "Goto Game");
		assertEquals(0, WrapperTest.requests("GET /inline.png"));
		// Showing the start ad removed its store number from TOC record 1, leaving that list
		// empty.
		assertEquals(0, WrapperTest.bytes("AdCacheTOC", 1).length);
		Phone.press(host, "Goto Game");
		Phone.waitFor("the game", () -> Phone.current(WrapperTest.midlet) instanceof GameCanvas);

		Phone.onEventThread(GameMidlet::shutdown);
		WrapperTest.showsPage("End ad (cached)", "Exit");
		// Both views are logged in TOC record 3, each with its trans_id and a time.
		assertTrue(WrapperTest.record("AdCacheTOC", 3).matches("trans_id=T1@\\d+&trans_id=T2@\\d+"));
		assertFalse(WrapperTest.destroyed());
		Phone.press(WrapperTest.canvas(), "Exit");
		Phone.waitFor("the MIDlet destroyed", WrapperTest::destroyed);
	}
}
