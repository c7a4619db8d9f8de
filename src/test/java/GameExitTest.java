/*
 * Plays from the WRAPPER browser's start page through the start ad into the game. It then uses
 * GameJobsTest's helpers to pick main-menu entry 5 and press FIRE until GameCanvas.running is
 * false, and expects the browser screen to come back.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

// G12: the main menu's Exit ends the game's thread, which hands over to the browser's exit (B5).
public class GameExitTest {
	@Test
	public void mainMenuExitHandsOverToTheBrowser() throws Exception {
		AdServer server = AdServer.start(0);
		String url = "http://localhost:" + server.port();
		MIDlet m = Phone.start("WRAPPER", "SubID: 1", "Hash: abc", "UserName: t", "AdCaching: false",
				"UrlAd: " + url + "/getad", "UrlRegistration: " + url + "/phonelogin");
		Phone.waitFor("start page", () -> Phone.commands(Phone.current(m)).contains("Start Game"));
		BrowserCanvas browser = (BrowserCanvas) Phone.current(m);
		Object startPage = browser.getPage();
		Phone.press(browser, "Start Game");
		Phone.waitFor("start ad", () -> Phone.current(m) == browser && browser.getPage() != startPage);
		Phone.press(Phone.current(m), "Goto Game");
		Phone.waitFor("the game", () -> Phone.current(m) instanceof GameCanvas);
		// GameJobsTest's key helpers press on its static canvas, so that canvas is set to this
		// run's game canvas first.
		GameJobsTest.canvas = GameMidlet.canvas;
		GameJobsTest.until("main menu", () -> Game.screen == 1);
		GameJobsTest.menu(5);
		GameJobsTest.key(-20, () -> !GameCanvas.running);
		Phone.waitFor("the browser's exit page", () -> Phone.current(m) instanceof BrowserCanvas);
		server.stop();
	}
}
