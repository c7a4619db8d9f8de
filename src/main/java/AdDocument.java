/*
 * Loads ad markup from the MIDlet's resources or over HTTP, turns it into a tree of Widgets, lays
 * that tree out and paints it, and moves a keyboard selection over its links and form fields. load
 * and parse pass the bytes to parseEvents, which reports tags and text to a PageListener. As that
 * listener, the document keeps a stack of open elements and hangs each new widget under the
 * innermost one. Layout is lazy: paint lays out only while laidOut is false, and setCanvas starts
 * one thread per image, whose reports clear that flag so the next paint lays out again. The
 * selectable widgets are gathered once, on the first selection move.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;

// The page: the root of the Widget tree that the markup is parsed into.
public class AdDocument extends Widget implements PageListener {

	/**
	 * Read by startElement from the html tag's trans_id and ad_id attributes; null if the page has
	 * no such attributes.
	 */
	public String transId;
	public String adId;
	/**
	 * Set only by createErrorPage in this class; a parsed page leaves it false.
	 */
	public boolean showContinue;

	/** The layout cursor and the widgets of the line being laid out. */
	public int x, y;
	/**
	 * Emptied by paint before each layout, so a relayout does not keep widgets from the previous
	 * pass.
	 */
	public Vector items = new Vector();

	/**
	 * The page's own address, which resolveUrl works relative to; when it is null, as on error
	 * pages, resolveUrl returns links unchanged.
	 */
	private final String url;
	/**
	 * Inset used by left(), width() and the first line's y in paint; zero unless setPadding is
	 * called.
	 */
	private int padding;
	private boolean laidOut;
	private BrowserCanvas canvas;
	/**
	 * Built by select on the first move and never rebuilt; a selected value of -1 means nothing is
	 * selected yet.
	 */
	private Vector selectable;
	private int selected = -1;

	/** The open elements while the page is parsed, and their tag names. */
	private final Vector open = new Vector();
	/**
	 * Kept in step with open: index i holds the tag name of open's element i, and endElement
	 * truncates both to the same size.
	 */
	private final Vector openTags = new Vector();

	public AdDocument(String url) {
		// The document is the root of the tree, so it has no parent widget.
		super(null, 1);
		this.url = url;
	}

	/**
	 * Tag and attribute values arrive in the markup's own case, so this ignores case; two nulls
	 * are equal and one null never matches. Example: sameText("BR", "br") is true, sameText(null,
	 * "br") false.
	 */
	public static boolean sameText(String a, String b) {
		if (a == null || b == null) return a == b;
		return a.toLowerCase().equals(b.toLowerCase());
	}

	/// Loading ///

	// A path such as /home.html is read from the MIDlet's resources, anything else over HTTP.
	public static AdDocument load(String url) throws Exception {
		// The whole body is read into memory before parsing begins, with no progress gauge.
		return parse(url, new ByteArrayInputStream(fetch(null, url, null)));
	}

	/**
	 * The reader uses the platform's default encoding; parseEvents drives the new document's
	 * listener methods.
	 */
	public static AdDocument parse(String url, InputStream in) throws Exception {
		AdDocument doc = new AdDocument(url);
		parseEvents(doc, new InputStreamReader(in));
		return doc;
	}

	// GETs the url, or POSTs the form data when there is some; returns the body.
	// A path such as /start.html is read from the MIDlet's resources.
	public static byte[] fetch(Gauge gauge, String url, String formData) throws IOException {
		// Resource paths never use HTTP: the form data is ignored, and a missing resource becomes
		// an IOException rather than an empty body.
		if (url.startsWith("/")) {
			InputStream in = AdDocument.class.getResourceAsStream(url);
			if (in == null) throw new IOException("Not found: " + url);
			try {
				return readAll(in, null, 0);
			} finally {
				in.close();
			}
		}
		HttpConnection c = (HttpConnection) Connector.open(url);
		InputStream in = null;
		try {
			// With form data the request becomes a POST; without it the connection keeps the
			// default GET, so GET data can only travel inside the url.
			if (formData != null) {
				byte[] body = formData.getBytes();
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestProperty("Content-Length", Integer.toString(body.length));
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			// Only 200 counts as success; any other status, including redirects, throws with the
			// status and url in the message.
			int status = c.getResponseCode();
			if (status != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " " + url);
			}
			// getLength gives -1 when no length is sent, so the gauge is scaled only for a known,
			// positive length.
			int length = (int) c.getLength();
			if (gauge != null && length > 0) {
				gauge.setMaxValue(length);
				gauge.setValue(0);
			}
			in = c.openInputStream();
			return readAll(in, gauge, length);
		} finally {
			if (in != null) in.close();
			c.close();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. With a gauge and a known length, the value
	 * is capped at length, so a body longer than announced cannot push it past its maximum.
	 */
	private static byte[] readAll(InputStream in, Gauge gauge, int length) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
			if (gauge != null && length > 0) gauge.setValue(Math.min(bytes.size(), length));
		}
		return bytes.toByteArray();
	}

	public static byte[] downloadImage(String url) throws IOException {
		return fetch(null, url, null);
	}

	public static AdDocument createErrorPage(String message) {
		AdDocument doc = new AdDocument(null);
		// A null message shows "Error"; the page has no url, so resolveUrl returns its links as
		// they are.
		TextRun.addWords(message == null ? "Error" : message, doc);
		doc.showContinue = true;
		return doc;
	}

	/**
	 * Three cases: a link with a scheme is kept, a root-relative link takes the scheme and host of
	 * the page, and anything else replaces the last path segment of the page's url.
	 */
	public String resolveUrl(String u) {
		if (u == null || url == null) return u;
		int colon = u.indexOf(':');
		if (colon > 0 && (u.indexOf('/') < 0 || colon < u.indexOf('/'))) return u;
		if (u.startsWith("/")) {
			int host = url.indexOf("://");
			// A page read from resources has no "://", so a root path stays a resource path.
			if (host < 0) return u;
			int path = url.indexOf('/', host + 3);
			return (path < 0 ? url : url.substring(0, path)) + u;
		}
		int query = url.indexOf('?');
		String base = query < 0 ? url : url.substring(0, query);
		return base.substring(0, base.lastIndexOf('/') + 1) + u;
	}

	/// Markup ///

	// Reports the markup to the listener: startDocument() first, startElement at each start tag,
	// characters for text, endElement at each end tag and endDocument() at the end.
	public static void parseEvents(PageListener l, Reader r) throws Exception {
		// The whole reader is buffered into one string first, so indexes can look ahead for the
		// closing > and -->.
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[1024];
		int n;
		while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
		String s = sb.toString();

		l.startDocument();
		int i = 0, len = s.length();
		while (i < len) {
			int lt = s.indexOf('<', i);
			if (lt < 0) lt = len;
			// Text between tags is decoded and reported as one string, whitespace-only text
			// included.
			if (lt > i) l.characters(decode(s.substring(i, lt)));
			if (lt >= len) break;
			// A comment runs to the next -->; an unclosed comment swallows the rest of the input.
			if (s.startsWith("<!--", lt)) {
				int end = s.indexOf("-->", lt + 4);
				i = end < 0 ? len : end + 3;
				continue;
			}
			int gt = s.indexOf('>', lt);
			// A missing > makes the tag run to the end of the input.
			if (gt < 0) gt = len;
			i = gt + 1;
			char c = lt + 1 < len ? s.charAt(lt + 1) : '>';
			// Declarations such as <!DOCTYPE> and processing instructions such as <?xml?> are
			// skipped without an event.
			if (c == '!' || c == '?') continue;
			if (c == '/') {
				// End tag names are trimmed, so </Ad > reports Ad; no attributes are read from end
				// tags.
				l.endElement(s.substring(lt + 2, gt).trim());
				continue;
			}
			String body = s.substring(lt + 1, gt);
			// A trailing slash marks a self-closing tag. It is removed before the name and
			// attributes are read, and it makes an endElement follow the startElement.
			boolean selfClosing = body.endsWith("/");
			if (selfClosing) body = body.substring(0, body.length() - 1);
			int k = 0, blen = body.length();
			while (k < blen && !isSpace(body.charAt(k))) k++;
			// The tag name keeps its case; only attribute names are lowercased below.
			String tag = body.substring(0, k);
			Hashtable attrs = new Hashtable();
			while (k < blen) {
				while (k < blen && isSpace(body.charAt(k))) k++;
				int start = k;
				while (k < blen && body.charAt(k) != '=' && !isSpace(body.charAt(k))) k++;
				// No name could be read, for example at a stray =, so the rest of the tag is
				// dropped rather than looping forever on that character.
				if (k == start) break;
				String name = body.substring(start, k).toLowerCase();
				while (k < blen && isSpace(body.charAt(k))) k++;
				// An attribute without = takes its own name as its value, so a bare selected gives
				// a non-null entry.
				String value = name;
				if (k < blen && body.charAt(k) == '=') {
					k++;
					while (k < blen && isSpace(body.charAt(k))) k++;
					if (k < blen && (body.charAt(k) == '"' || body.charAt(k) == '\'')) {
						// A quoted value ends at the next matching quote, or at the end of the tag
						// when the quote is unclosed; k then skips past the quote.
						int end = body.indexOf(body.charAt(k), k + 1);
						if (end < 0) end = blen;
						value = body.substring(k + 1, end);
						k = end + 1;
					} else {
						start = k;
						while (k < blen && !isSpace(body.charAt(k))) k++;
						value = body.substring(start, k);
					}
					// Only values given with = are decoded; value='J&amp;J' becomes J&J.
					value = decode(value);
				}
				attrs.put(name, value);
			}
			l.startElement(tag, attrs);
			if (selfClosing) l.endElement(tag);
		}
		l.endDocument();
	}

	private static boolean isSpace(char c) {
		// Only space, newline, tab and carriage return count as whitespace.
		return c == ' ' || c == '\n' || c == '\t' || c == '\r';
	}

	/**
	 * Replaces the named entities amp, lt, gt, quot, apos and nbsp, and decimal &#n; references;
	 * anything else keeps its & and is copied as text. Example: "b&#65;&x;" becomes "bA&x;".
	 */
	private static String decode(String s) {
		int amp = s.indexOf('&');
		if (amp < 0) return s;
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (amp >= 0) {
			sb.append(s.substring(i, amp));
			int semi = s.indexOf(';', amp);
			// With no later ; the name is empty, so the & is kept as it is.
			String name = semi < 0 ? "" : s.substring(amp + 1, semi);
			String ch = null;
			if (name.equals("amp")) ch = "&";
			else if (name.equals("lt")) ch = "<";
			else if (name.equals("gt")) ch = ">";
			else if (name.equals("quot")) ch = "\"";
			else if (name.equals("apos")) ch = "'";
			else if (name.equals("nbsp")) ch = " ";
			else if (name.startsWith("#")) {
				try {
					// A non-decimal reference such as &#x41; fails to parse and stays as text; the
					// parsed number is cast to a single char.
					ch = String.valueOf((char) Integer.parseInt(name.substring(1)));
				} catch (NumberFormatException e) {}
			}
			if (ch == null) {
				sb.append('&');
				// Only the & is consumed, so scanning resumes right after it and the rest of an
				// unknown entity is copied as plain text.
				i = amp + 1;
			} else {
				sb.append(ch);
				i = semi + 1;
			}
			amp = s.indexOf('&', i);
		}
		sb.append(s.substring(i));
		return sb.toString();
	}

	/// Building the page from the markup's events ///

	private Widget current() {
		// With nothing open, the document itself is the parent, so text before any tag lands at
		// the root.
		return open.isEmpty() ? this : (Widget) open.lastElement();
	}

	public void startDocument() {
		// Both stacks are emptied at the start and at the end of a parse, so elements left
		// unclosed never carry over into later events.
		open.removeAllElements();
		openTags.removeAllElements();
	}

	public void endDocument() {
		startDocument();
	}

	public void characters(String text) {
		TextRun.addWords(text, current());
	}

	public void startElement(String tag, Hashtable a) {
		// The start of an option while another option is innermost closes that one first, so
		// <option>One<option>Two gives two siblings under the select.
		if (sameText(tag, "option") && current() instanceof SelectOption) endElement(tag);
		Widget parent = current();
		Widget w;
		// Line breaks, inputs and images are never pushed on the open stack, so the text after
		// them goes to their parent.
		boolean container = true;
		if (sameText(tag, "br")) {
			w = new LineBreak(parent);
			container = false;
		} else if (sameText(tag, "a")) {
			LinkItem link = new LinkItem(parent);
			link.setUrl((String) a.get("href"));
			link.setTarget((String) a.get("target"));
			w = link;
		} else if (sameText(tag, "b") || sameText(tag, "strong")) {
			w = new StyledElement(parent, 13);
		} else if (sameText(tag, "u")) {
			w = new StyledElement(parent, 54);
		} else if (sameText(tag, "i") || sameText(tag, "em")) {
			w = new StyledElement(parent, 55);
		} else if (sameText(tag, "font")) {
			StyledElement font = new StyledElement(parent, 2);
			font.setColor((String) a.get("color"));
			font.setFace((String) a.get("face"));
			font.setSize((String) a.get("size"));
			w = font;
		} else if (sameText(tag, "body")) {
			StyledBackground body = new StyledBackground(parent);
			body.setBackgroundColor((String) a.get("bgcolor"));
			body.setTextColor((String) a.get("text"));
			body.setLinkColor((String) a.get("link"));
			w = body;
		} else if (sameText(tag, "form")) {
			String method = (String) a.get("method");
			// The method defaults to GET when the attribute is missing; name and action may be
			// null.
			w = new ImageElement(parent, (String) a.get("name"), (String) a.get("action"), method == null ? "GET" : method);
		} else if (sameText(tag, "input")) {
			String type = (String) a.get("type");
			String name = (String) a.get("name");
			String value = (String) a.get("value");
			container = false;
			if (sameText(type, "hidden")) {
				Anchor hidden = new Anchor(parent);
				hidden.setName(name);
				hidden.setValue(value);
				w = hidden;
			} else if (sameText(type, "submit")) {
				SubmitButton button = new SubmitButton(parent);
				button.setName(name);
				button.setLabel(value);
				w = button;
			} else {
				// An input with no type, or with any type other than hidden and submit (password,
				// for example), becomes a text field.
				TextField field = new TextField(parent);
				field.setName(name);
				field.setValue(value);
				field.setSize((String) a.get("size"));
				w = field;
			}
		} else if (sameText(tag, "select")) {
			w = new SelectBox(parent, (String) a.get("name"));
		} else if (sameText(tag, "option")) {
			SelectOption option = new SelectOption(parent);
			option.setText((String) a.get("value"));
			// The count is taken before addChild below, so this option is not counted yet. Any
			// selected attribute counts whatever its value, and an option outside a select cannot
			// be preselected.
			if (a.get("selected") != null && parent instanceof SelectBox) {
				((SelectBox) parent).setSelectedIndex(parent.findAllByType(38).size());
			}
			w = option;
		} else if (sameText(tag, "img")) {
			w = new ImageItem(parent, (String) a.get("src"));
			container = false;
		} else {
			// Every other tag, html included, becomes a generic element; html also supplies
			// trans_id and ad_id.
			if (sameText(tag, "html")) {
				transId = (String) a.get("trans_id");
				adId = (String) a.get("ad_id");
			}
			w = new HtmlElement(parent, a);
		}
		// The widget is attached before it is pushed, so it stays in the tree even if its end tag
		// never comes.
		parent.addChild(w);
		if (container) {
			open.addElement(w);
			openTags.addElement(tag);
		}
	}

	// Closes the innermost open element of that tag, and those opened inside it.
	public void endElement(String tag) {
		// Searches from the innermost element outwards and truncates both stacks at the match; an
		// end tag with no open match is ignored. Example: open [body, b, a] with </b> leaves
		// [body], which closes a as well.
		for (int i = openTags.size() - 1; i >= 0; i--) {
			if (sameText((String) openTags.elementAt(i), tag)) {
				open.setSize(i);
				openTags.setSize(i);
				return;
			}
		}
	}

	/// Layout and paint ///

	public boolean isLaidOut() {
		return laidOut;
	}

	public void setPadding(int p) {
		padding = p;
	}

	// The lines take their height from their widgets' fonts (Widget.flushLine).
	public void setFontHeight(int h) {
	}

	public int left() {
		// The left edge of the content area, inside the padding.
		return getX() + padding;
	}

	public int width() {
		// Returns the x of the right edge inside the padding rather than a width: getX 0, width 80
		// and padding 5 give 75.
		return getX() + getWidth() - padding;
	}

	// Ends the line after the given widget.
	public void breakAfter(Widget w) {
		// Ends the current line whichever widget is passed.
		flushLine(this);
	}

	public void paint(Graphics g) {
		// Layout runs only on the first paint after parsing or after setBusy(false). items is
		// cleared and the cursor is set to the top-left corner inside the padding, and flushLine
		// ends the last line after the children are laid out.
		if (!laidOut) {
			items.removeAllElements();
			x = left();
			y = getY() + padding;
			layoutChildren(this);
			flushLine(this);
			laidOut = true;
		}
		super.paint(g);
		paintChildren(g);
	}

	public void setCanvas(BrowserCanvas c) {
		// Passing the same canvas again returns at once, so image loading starts only once per
		// canvas.
		if (canvas == c) return;
		canvas = c;
		Vector images = findAllByType(46);
		Thread previous = null;
		// Each image gets its own thread, and before that thread starts, the item is given the
		// thread started for the image before it (null for the first).
		for (int i = 0; i < images.size(); i++) {
			ImageItem item = (ImageItem) images.elementAt(i);
			item.canvas = c;
			item.resolver = this;
			item.loaderThread = previous;
			previous = new Thread(item);
			setBusy(true);
			previous.start();
		}
	}

	// An image reports back: lay the page out again with its size.
	public void setBusy(boolean b) {
		// Only false has an effect, forcing a new layout on the next paint; true leaves the state
		// as it is.
		if (!b) laidOut = false;
	}

	/// Selection ///

	public Widget getSelectedItem() {
		// Null before the first selection move, or when the page has nothing to select.
		if (selectable == null || selected < 0) return null;
		return (Widget) selectable.elementAt(selected);
	}

	public Widget selectNext() {
		return select(1);
	}

	public Widget selectPrevious() {
		return select(-1);
	}

	private Widget select(int step) {
		if (selectable == null) {
			selectable = new Vector();
			collectSelectable(this);
		}
		// The first move selects index 0 whichever way it goes; a move past either end returns
		// null and keeps the current selection and its highlight.
		int next = selected < 0 ? 0 : selected + step;
		if (next < 0 || next >= selectable.size()) return null;
		Widget old = getSelectedItem();
		// The old widget loses its highlight before the new one gains it, so only one stays
		// highlighted.
		if (old != null) old.setHighlighted(false);
		selected = next;
		Widget w = getSelectedItem();
		w.setHighlighted(true);
		return w;
	}

	/**
	 * A depth-first walk in child order, so selection follows page order; a widget and its
	 * descendants can both be taken.
	 */
	private void collectSelectable(Widget w) {
		Vector children = w.getChildren();
		if (children == null) return;
		for (int i = 0; i < children.size(); i++) {
			Widget c = (Widget) children.elementAt(i);
			int type = c.getType();
			// Widgets of type 28 or 39 are taken, and type 36 unless it is an Anchor, which
			// startElement makes for hidden inputs.
			if (type == 28 || type == 39 || (type == 36 && !(c instanceof Anchor))) {
				selectable.addElement(c);
			}
			collectSelectable(c);
		}
	}
}
