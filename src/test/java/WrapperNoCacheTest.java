/*
 * Starts the wrapper with AdCaching false and ends the game through GameMidlet.shutdown on the
 * event thread, as the soft key would. It counts one POST to the getad path for each ad, with
 * version 1.0 and the subscriber's subid.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// B4 and B5 with AdCaching: false: the ads are requested from UrlAd before the game and at its exit.
public class WrapperNoCacheTest {

	@After
	public void stopServer() {
		WrapperTest.server.stop();
	}

	@Test
	public void requestsTheStartAdThenTheGameThenTheEndAd() throws Exception {
		BrowserCanvas host = WrapperTest.start("SubID: 7", "Hash: h7", "UserName: tester", "AdCaching: false");
		WrapperTest.showsPage("Press Start Game", "Start Game");
		Phone.press(host, "Start Game");
		WrapperTest.showsPage("Start ad", "Goto Game");
		// The start-ad query carries gameplacement=st before gameid.
		assertEquals(1, WrapperTest.requests("POST /getad version=1.0&gameplacement=st&gameid=YOUR_GAME_ID&subid=7&deviceinfo="));
		Phone.press(host, "Goto Game");
		Phone.waitFor("the game", () -> Phone.current(WrapperTest.midlet) instanceof GameCanvas);

		Phone.onEventThread(GameMidlet::shutdown);
		WrapperTest.showsPage("End ad", "Exit");
		// The end-ad query has no gameplacement, and gameid follows subid there.
		assertEquals(1, WrapperTest.requests("POST /getad version=1.0&subid=7&gameid=YOUR_GAME_ID&deviceinfo="));
		Phone.press(WrapperTest.canvas(), "Exit");
		Phone.waitFor("the MIDlet destroyed", WrapperTest::destroyed);
	}
}
