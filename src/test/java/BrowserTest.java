/*
 * Drives the ad browser through Phone. The WRAPPER MIDlet is started once and pointed at a local
 * AdServer, and the tests press commands and keys on its BrowserCanvas, then check what the server
 * logged or what was printed. The remaining tests build AdDocument pages straight from markup to
 * check parsing, widget building, line layout, selection and url resolution. All tests share the
 * one browser, so each first waits until it is the current screen again, because a previous test
 * may leave a text box or list showing.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The ad browser (B6, B7): BrowserCanvas and AdDocument as WRAPPER joins them, against the stand-in.
public class BrowserTest {

	/**
	 * Set up once for the class; the server is started with port 0, and url() reads its port back
	 * through port().
	 */
	static AdServer server;
	static MIDlet midlet;
	static BrowserCanvas browser;

	@BeforeClass
	public static void startPhone() throws Exception {
		server = AdServer.start(0);
		// Settings are passed as "Name: value" lines, including the server's urls for the ad and
		// for registration.
		midlet = Phone.start("WRAPPER", "UrlAd: " + url("/getad"), "UrlRegistration: " + url("/phonelogin"),
				"SubID: 7", "Hash: h7", "UserName: tester", "AdCaching: false");
		// Start Game is offered once the start page has loaded and is shown.
		Phone.waitFor("the start page", () -> Phone.commands(canvas()).contains("Start Game"));
		browser = canvas();
	}

	@Before
	public void browserShown() throws Exception {
		Phone.waitFor("the browser", () -> canvas() != null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static String url(String path) {
		return "http://localhost:" + server.port() + path;
	}

	static BrowserCanvas canvas() {
		Displayable d = Phone.current(midlet);
		// Null while another screen is current, so wait conditions can simply test for null.
		return d instanceof BrowserCanvas ? (BrowserCanvas) d : null;
	}

	static String text(Widget w) {
		StringBuffer sb = new StringBuffer();
		w.appendText(sb);
		return sb.toString();
	}

	/**
	 * The url given becomes the page's address, so relative links and form actions resolve against
	 * it.
	 */
	static AdDocument page(String url, String markup) throws Exception {
		return AdDocument.parse(url, new ByteArrayInputStream(markup.getBytes()));
	}

	static void showPage(String text) throws Exception {
		// Polls the browser's current page, which changes when a load finishes.
		Phone.waitFor("a page with " + text, () -> text(browser.getPage()).contains(text));
	}

	/** Presses DOWN (-6) or UP (-1) and waits until the move is done and shows the command. */
	static Widget move(int key, String command) throws Exception {
		// The selection before the key is kept to detect the move; the wait also requires the
		// canvas's private loadThread field to be null and the command to be offered.
		BrowserCanvas c = browser;
		Widget before = c.getPage().getSelectedItem();
		c.keyPressed(key);
		java.lang.reflect.Field moving = BrowserCanvas.class.getDeclaredField("loadThread");
		moving.setAccessible(true);
		Phone.waitFor(command, () -> c.getPage().getSelectedItem() != before && moving.get(c) == null
				&& Phone.commands(c).contains(command));
		return c.getPage().getSelectedItem();
	}

	static Widget down(String command) throws Exception {
		return move(-6, command);
	}

	/**
	 * Captures output during the action and for 300 ms after it, for text printed once the action
	 * has returned; the real System.out is restored even if the action throws.
	 */
	static String printedWhile(Phone.Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
			Thread.sleep(300);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	/**
	 * The start ad has three stops: the first and third offer Browse, the second Call. Call prints
	 * the tel: url, and Browse on the third only prints its resolved url with no request. Going
	 * back up to the first and pressing Browse fetches page2.
	 */
	@Test
	public void browsesLinksImagesAndPhoneLinks() throws Exception {
		Phone.press(browser, "Start Game");
		showPage("Start ad");
		assertTrue(Phone.commands(browser).contains("Goto Game"));
		Phone.waitFor("the ad's image", () -> server.requests().contains("GET /ad.png"));

		LinkItem more = (LinkItem) down("Browse");
		assertEquals("/page2.html", more.getUrl());
		down("Call");
		assertTrue(printedWhile(() -> Phone.press(browser, "Call")).contains("tel:5550100"));
		down("Browse");
		String printed = printedWhile(() -> Phone.press(browser, "Browse"));
		assertTrue(printed, printed.contains(url("/page2.html")));
		assertFalse(server.requests().contains("GET /page2.html"));

		move(-1, "Call");
		assertSame(more, move(-1, "Browse"));
		Phone.press(browser, "Browse");
		showPage("Second page");
		assertTrue(server.requests().contains("GET /page2.html"));
	}

	@Test
	public void fillsAFormAndSendsItByGet() throws Exception {
		// The second option start closes the first, so the list shows two entries; the
		// root-relative action goes to the server's /page2.html.
		browser.setPage(page(url("/forms/f.html"), "<form action='/page2.html'><input name='q' size='8'>"
				+ "<select name='pick'><option value='one'>One<option value='two'>Two</select>"
				+ "<input type=hidden name=h value='x y'><input type=submit name=go value=Go></form>"));
		down("Select");
		Phone.press(browser, "Select");
		Phone.waitFor("the text box", () -> Phone.current(midlet) instanceof TextBox);
		TextBox box = (TextBox) Phone.current(midlet);
		// The typed value, with its space and &, is kept as it is in the field.
		box.setString("a b&c");
		Phone.press(box, "Done");
		Phone.waitFor("the page again", () -> canvas() != null);
		assertEquals("a b&c", ((TextField) browser.getPage().getSelectedItem()).getValue());

		down("Select");
		Phone.press(browser, "Select");
		Phone.waitFor("the list", () -> Phone.current(midlet) instanceof List);
		List list = (List) Phone.current(midlet);
		assertEquals(2, list.size());
		list.setSelectedIndex(1, true);
		Phone.press(list, "Done");
		Phone.waitFor("the page again", () -> canvas() != null);
		assertEquals("two", ((SelectBox) browser.getPage().getSelectedItem()).getValue());

		down("Send");
		Phone.press(browser, "Send");
		// The expected log line lists the fields in page order: text field, select, hidden input
		// and submit, each with its value.
		Phone.waitFor("the form's GET", () -> server.requests().contains("GET /page2.html q=a b&c&pick=two&h=x y&go=Go"));
	}

	@Test
	public void postsAFormsFieldsUrlEncoded() throws Exception {
		// The &amp; is decoded to J&J, and the relative action phonelogin resolves against the
		// site root to /phonelogin; the text field and the submit button are the page's two stops.
		browser.setPage(page(url("/"), "<form action='phonelogin' method='POST'><input name='username' value='J&amp;J'>"
				+ "<input type=submit></form>"));
		down("Select");
		down("Send");
		Phone.press(browser, "Send");
		showPage("Welcome J&J");
		assertTrue(server.requests().contains("POST /phonelogin username=J&J"));
	}

	@Test
	public void showsAnErrorPageForAnUnreachablePage() throws Exception {
		// Loading a url on port 1 of localhost must end in the error page.
		browser.newLoadThread("http://localhost:1/nothing.html").start();
		Phone.waitFor("the error page", () -> browser.getPage().showContinue && canvas() != null);
		assertTrue(text(browser.getPage()).startsWith("Browser error"));
		assertTrue(Phone.commands(browser).contains("Continue"));

		// A normal page clears showContinue; loading a missing resource path then throws
		// BrowserException and still shows an error page.
		browser.loadStream("/missing.html", new ByteArrayInputStream("<html>fine</html>".getBytes()));
		assertFalse(browser.getPage().showContinue);
		try {
			browser.loadUrl("/missing.html");
			fail();
		} catch (BrowserException e) {
			assertTrue(browser.getPage().showContinue);
		}
	}

	/**
	 * Writes each parse event as text so that a whole parse can be compared as one string;
	 * attributes print through Hashtable's toString, as in {trans_id=5}.
	 */
	static class Recorder implements PageListener {
		final StringBuffer events = new StringBuffer();
		public void startElement(String tag, Hashtable attrs) { events.append("<" + tag + attrs + ">"); }
		public void endElement(String tag) { events.append("</" + tag + ">"); }
		public void startDocument() { events.append("start "); }
		public void endDocument() { events.append(" end"); }
		public void characters(String text) { events.append("[" + text + "]"); }
	}

	@Test
	public void reportsTheMarkupAsEvents() throws Exception {
		Recorder r = new Recorder();
		// Covers skipped <?xml?>, <!DOCTYPE> and comments, a tag name kept in its case with its
		// attribute name lowercased, a self-closing img giving a start and an end, a trimmed end
		// tag, and decoded entities with the unknown &x; kept.
		AdDocument.parseEvents(r, new StringReader("<?xml version='1.0'?><!DOCTYPE html><!-- <b>no</b> -->"
				+ "<Ad Trans_ID='5'><img SRC=\"a b\" /><br>a &amp; b&lt;&#65;&nbsp;&x;</Ad >"));
		assertEquals("start <Ad{trans_id=5}><img{src=a b}></img><br{}>[a & b<A &x;]</Ad> end", r.events.toString());
	}

	@Test
	public void turnsTagsIntoWidgets() throws Exception {
		AdDocument doc = page("/p.html", "<html trans_id=T ad_id=A><body bgcolor=red text=#00ff00 link=#0000ee>"
				+ "<a href='tel:1' target=_blank>x</a><b>b</b><strong>s</strong><u>u</u><i>i</i><em>e</em>"
				+ "<font color=blue size=small face=monospace>f</font><form action=/go>"
				+ "<input type=password name=p><input type=hidden name=h value=v><input type=submit name=s value=S>"
				+ "<select name=sel><option value=1>1</option><option value=2 selected>2</option></select></form>"
				+ "<img src=/i.png><br><login action=loginsucess subid=9></html>");
		assertEquals("T", doc.transId);
		assertEquals("A", doc.adId);
		HtmlElement html = (HtmlElement) doc.getChildren().elementAt(0);
		StyledBackground body = (StyledBackground) html.getChildren().elementAt(0);
		// The background color is ORed with 0xff000000, so its top byte does not matter.
		assertEquals(0xffff0000, body.getBackgroundColor() | 0xff000000);
		assertEquals(0xff00ff00, body.getTextColor());
		assertEquals(0xff0000ee, body.getHighlightColor());
		LinkItem a = (LinkItem) body.getChildren().elementAt(0);
		assertEquals(2, a.getLinkType());
		assertEquals("_blank", a.getTarget());
		// b and strong share 13, u is 54, and i and em share 55, as startElement builds them.
		int[] styles = {13, 13, 54, 55, 55};
		for (int i = 0; i < styles.length; i++) {
			assertEquals(styles[i], ((Widget) body.getChildren().elementAt(i + 1)).getType());
		}
		StyledElement font = (StyledElement) body.getChildren().elementAt(6);
		assertEquals(0xff0000ff, font.getTextColor());
		ImageElement form = (ImageElement) body.getChildren().elementAt(7);
		assertEquals("/go", form.getAction());
		assertEquals("GET", form.getMethod());
		Vector fields = form.getChildren();
		assertEquals("p", ((TextField) fields.elementAt(0)).getName());
		assertEquals("v", ((Anchor) fields.elementAt(1)).getValue());
		assertEquals("S", ((SubmitButton) fields.elementAt(2)).getValue());
		assertEquals("2", ((SelectBox) fields.elementAt(3)).getValue());
		assertEquals("/i.png", ((ImageItem) body.getChildren().elementAt(8)).getSource());
		// An image outside any document is run directly; after its load of /broken.png it must be
		// 20 wide.
		ImageItem lone = new ImageItem(null, "/broken.png"); // in no document
		lone.run();
		assertEquals(20, lone.getWidth());
		assertTrue(body.getChildren().elementAt(9) instanceof LineBreak);
		// The unknown login tag becomes the last generic element and keeps its subid.
		assertEquals("9", ((HtmlElement) doc.findAllByType(56).lastElement()).getAttribute("subid"));
	}

	@Test
	public void breaksLinesAtTheRightEdgeAndAtBreaks() throws Exception {
		// Width 80 and padding 5 leave x 5 to 75 for text; runs on one line must touch, and the br
		// puts g at the left edge of a new line.
		AdDocument doc = page("/p.html", "<body>aaaa bbbb cccc dddd eeee ffff<br>g<a href=x>link</a> h</body>");
		doc.setX(0);
		doc.setY(0);
		doc.setWidth(80);
		doc.setPadding(5);
		doc.paint(Image.createImage(80, 200).getGraphics());
		Vector runs = doc.findAllByType(-1);
		int lines = 1;
		for (int i = 1; i < runs.size(); i++) {
			Widget w = (Widget) runs.elementAt(i), prev = (Widget) runs.elementAt(i - 1);
			assertTrue(w.getX() >= 5 && w.getX() + w.getWidth() <= 75);
			if (w.getY() > prev.getY()) lines++;
			else assertEquals(prev.getX() + prev.getWidth(), w.getX());
		}
		assertTrue(lines >= 4);
		Widget f = (Widget) runs.elementAt(5), g = (Widget) runs.elementAt(6), link = (Widget) runs.elementAt(7);
		assertTrue(g.getY() > f.getY());
		assertEquals(5, g.getX());
		assertTrue(link.getY() > g.getY());
	}

	@Test
	public void selectsLinksAndFieldsInPageOrder() throws Exception {
		// The hidden input and the image are never selected; after the last stop, selectNext
		// returns null and the submit button stays selected.
		AdDocument doc = page("/p.html", "<a href=a>a</a><form><input type=hidden name=h><input name=t>"
				+ "<select name=s></select><input type=submit></form><img src=x>");
		assertNull(doc.getSelectedItem());
		Class[] order = {LinkItem.class, TextField.class, SelectBox.class, SubmitButton.class};
		for (int i = 0; i < order.length; i++) {
			Widget w = doc.selectNext();
			assertEquals(order[i], w.getClass());
			assertTrue(w.isHighlighted());
		}
		assertNull(doc.selectNext());
		assertEquals(SubmitButton.class, doc.getSelectedItem().getClass());
		assertEquals(SelectBox.class, doc.selectPrevious().getClass());
		assertFalse(((Widget) doc.findAllByType(36).lastElement()).isHighlighted());
	}

	@Test
	public void resolvesUrlsAgainstThePage() throws Exception {
		// Covers a kept absolute url, a kept scheme without slashes, a root path on the page's
		// host and port, a relative path that drops the page's query, and both kinds of path
		// against a resource page.
		AdDocument doc = page("http://ads.example:81/dir/ad.asp?x=/y", "");
		assertEquals("http://other/x", doc.resolveUrl("http://other/x"));
		assertEquals("tel:123", doc.resolveUrl("tel:123"));
		assertEquals("http://ads.example:81/top.html", doc.resolveUrl("/top.html"));
		assertEquals("http://ads.example:81/dir/next.html?a=b/c", doc.resolveUrl("next.html?a=b/c"));
		AdDocument resource = page("/pages/home.html", "");
		assertEquals("/start.html", resource.resolveUrl("/start.html"));
		assertEquals("/pages/more.html", resource.resolveUrl("more.html"));
	}
}
