/*
 * Displays ad and login pages on a MIDlet canvas, loads them on background threads, and lets the
 * user move a selection through a page's widgets and act on the selected one. The constructor
 * turns application properties into commands, URLs and flags, then loads and paints a start page.
 * setPage installs each new document, sizes it to the canvas and picks the commands for its
 * selected widget. Key presses and commands route to showItem, the selection thread or the
 * lifecycle object. Text fields and select boxes are edited on separate TextBox and List screens,
 * whose Done and Cancel come back to commandAction through pendingItem, and stored credentials
 * supply the sub id for ad and registration requests.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable serves only selection moves: run() steps the selection on loadThread, while page loads
 * run on separate PageLoader threads.
 */
public class BrowserCanvas extends Canvas implements CommandListener, Runnable {
	
	/** The MIDlet associated with this canvas. */
	private final MIDlet midlet;
	
	/** The BrowserApp associated with this canvas, may be null. */
	private BrowserAppLifecycle browser;
	
	/// Ad Loader Data ///
	
	private Image background;
	/**
	 * Receives the commands this canvas does not handle itself; set through the overridden
	 * setCommandListener, because the real Canvas listener stays this object.
	 */
	private CommandListener listener;
	/**
	 * Direction for the next run(): true selects the next widget, false the previous one.
	 */
	private boolean forward;
	/**
	 * Non-null while a selection move runs; startForwardLoad and startBackLoad drop key presses
	 * until run() clears it.
	 */
	private Thread loadThread;
	/**
	 * Defaults only; the constructor replaces these with the UrlAd, UrlRegistration and
	 * Registration properties when present.
	 */
	public String adUrl = "http://adserver.example/getad.asp";
	public String loginUrl = "http://adserver.example/phonelogin.asp";
	public boolean registrationEnabled = true;
	////////////////////////////////////////////////////
	
	
	/// Page Data ///
	private String subId;
	/**
	 * Taken from the GameID property or setGameId, and sent in ad and registration queries.
	 */
	private String gameId;
	/**
	 * From the DeviceInfo property; when null, getDeviceInfo falls back to the screen size.
	 */
	private String deviceInfo;
	/**
	 * The current document; it is null after Goto Game, and then paint only clears the screen and
	 * showItem does nothing.
	 */
	private AdDocument page;
	////////////////////////////////////////////////////
	
	
	/// Browser Data ///
	
	/** The Widget associated with the last command we issued to the user. */
	private Widget pendingItem = null;

	/** The height of the default font in pixels. */
	private int fontHeight = Font.getDefaultFont().getHeight();
	
	/** True if we will draw a border box on the edge of the canvas. */
	private boolean showBorder = false;
	
	/** The color used to draw a border around the canvas, if showBorder is true. */
	private int borderColor = 0xff000000;
	
	////////////////////////////////////////////////////

	
	private int clipX, clipY, width, height;
	
	/**
	 * Action commands, typed by HovrBrowserCommandType (ITEM by default); updateCommands shows at
	 * most one of them, chosen by the selected widget.
	 */
	private final Command callCommand, browseCommand, selectCommand, sendCommand;
	
	/**
	 * Navigation commands, typed by HovrBrowserExitCommandType (EXIT by default);
	 * removeNavCommands clears all four before one is added.
	 */
	private final Command startCommand, continueCommand, gotoCommand, exitCommand;
	
	/**
	 * Cancel and Done go on the TextBox and List editing screens, not on this canvas.
	 */
	private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private final Command doneCommand = new Command("Done", Command.OK, 1);
	
	
	/**
	 * An empty property value is returned as is; only an absent one gives def.
	 */
	public static final String getStringProperty(MIDlet midlet, String key, String def) {
		String s = midlet.getAppProperty(key);
		if(s == null) return def;
		return s;
	}
	
	/**
	 * Matches "true" or "false" in any case; any other value, such as "yes", gives def.
	 */
	public static final boolean getBooleanProperty(MIDlet midlet, String key, boolean def) {
		String s = midlet.getAppProperty(key);
		if(s != null) {
			s = s.toLowerCase();
			if(s.equals("true")) return true;
			if(s.equals("false")) return false;
		}
		return def;
	}
	
	
	/**
	 * Percent-encodes the UTF-8 bytes of s, keeping letters, digits and - . _ ~ as they are.
	 * Example: "a b" becomes "a%20b", and the two bytes of "é" become "%c3%a9" in lowercase hex.
	 */
	private static final String urlEncode(String s)
	{
		if(s == null) return null;
		byte[] c;
		try { c = s.getBytes("UTF-8"); } catch(UnsupportedEncodingException e) { c = s.getBytes(); }
		StringBuffer rStr = new StringBuffer(s.length() + 4);
		for(int i = 0; i < c.length; i++) {
			// The mask maps the signed byte into 0..255, so a byte of -61 becomes 0xC3.
			char cc = (char) (c[i] & 0xff);
			if((cc >= 'a' && cc <= 'z') || (cc >= 'A' && cc <= 'Z')
					|| (cc >= '0' && cc <= '9') || (cc == '-') || (cc == '.')
	 				|| (cc == '_') || (cc == '~')) {
				rStr.append(cc);
			}
			else {
				// OR-ing 0x100 forces three hex digits, so substring(1) gives a zero-padded pair:
				// 0x0A gives "10a", then "0a".
				String hex = Integer.toHexString(cc | 0x100).substring(1);
				rStr.append('%');
				rStr.append(hex);
			}
		}
		return rStr.toString();
	}
	
	
	/**
	 * Reads record 1 of "hovrauth", written by saveCredentials as "subId, hash", and returns the
	 * text before the first comma. It returns null if the store does not exist (opening with false
	 * throws), if the record has no comma, or on any record-store error.
	 */
	public static final String loadSubId() {
		RecordStore authRS = null;
		try {
			authRS = RecordStore.openRecordStore("hovrauth", false);
			if(authRS != null) {
				byte[] record = authRS.getRecord(1);
				String userStr = new String(record);
				int pos = userStr.indexOf(',');
				if(pos >= 0) {
					String subId = userStr.substring(0, pos);
					return subId;
				}
			}
		}
		catch(RecordStoreException e) {}
		finally {
			// The store is opened anew on every call, so it is closed here whether or not a sub id
			// was found.
			if(authRS != null) {
				try { authRS.closeRecordStore(); }
				catch(RecordStoreException e) {}
			}
		}
		return null;
	}

	
	public BrowserCanvas(MIDlet midlet) {
		this(midlet, null);
	};
	
	
	public BrowserCanvas(MIDlet midlet, String startUrl) {
		System.out.println(getVersion());
		
		if(midlet == null) throw new IllegalArgumentException();

		// Save credentials, if available
		saveCredentials(midlet);

		this.midlet = midlet;
		this.clipX = 0;
		this.clipY = 0;

		// Every page is laid out with this width and height, taken once here.
		width = getWidth();
		height = getHeight();
		// Registers on the superclass, because this class's own setCommandListener only stores an
		// outside listener; commandAction then sees every command first.
		super.setCommandListener(this);
		
		String s;
		int type;

		// Find out how browser commands shall be added
		type = Command.ITEM;
		s = midlet.getAppProperty("HovrBrowserCommandType");
		if(s != null) {
			try {
				// A value that is not a number keeps the default; a number is used without
				// checking it against the Command type constants.
				type = Integer.parseInt(s);
			}
			catch(NumberFormatException e) {}
		}
		browseCommand = new Command("Browse", type, 1);
		callCommand = new Command("Call", type, 1);
		selectCommand = new Command("Select", type, 1);
		sendCommand = new Command("Send", type, 1);

		type = Command.EXIT;
		s = midlet.getAppProperty("HovrBrowserExitCommandType");
		if(s != null) {
			try {
				type = Integer.parseInt(s);
			}
			catch(NumberFormatException e) {}
		}
		
		// The Start and Goto labels come from the StartGameText and GotoGameText properties.
		s = getStringProperty(midlet, "StartGameText", "Start Game");
		startCommand = new Command(s, type, 1);
		s = getStringProperty(midlet, "GotoGameText", "Goto Game");
		gotoCommand = new Command(s, type, 1);
		continueCommand = new Command("Continue", type, 1);
		exitCommand = new Command("Exit", type, 1);

		this.gameId = midlet.getAppProperty("GameID");	
		this.deviceInfo = midlet.getAppProperty("DeviceInfo");

		this.adUrl = getStringProperty(midlet, "UrlAd", adUrl);
		this.loginUrl = getStringProperty(midlet, "UrlRegistration", loginUrl);
		this.registrationEnabled = getBooleanProperty(midlet, "Registration", registrationEnabled);

		// the page's commands exist now: show the start page
		if(startUrl == null) startUrl = "/home.html";
		
		// On failure loadUrl has already installed an error page, so the constructor only prints
		// the trace and still completes.
		try {
			loadUrl(startUrl);
			repaintNow();
		}
		catch(BrowserException e) {
			e.printStackTrace();
		}
	}
	
	
	public final void saveCredentials(MIDlet midlet) {
		String subId = midlet.getAppProperty("SubID");
		String hash = midlet.getAppProperty("Hash");
		String userName = midlet.getAppProperty("UserName");
		saveCredentials(subId, hash, userName);
	}
	
	
	/**
	 * Writes only when the "hovrauth" store has never held a record (next record ID 1), so the
	 * first saved credentials stay and later calls change nothing. The user name goes to record 1
	 * of "hovruser", added or overwritten. Any record-store error deletes both stores, so no
	 * partial credentials remain.
	 */
	public final void saveCredentials(String subId, String hash, String userName) {
		if(subId == null || hash == null || userName == null) {
			return;
		}
		
		RecordStore authRS = null;
		RecordStore userRS = null;
		boolean del = false;
		try {
			authRS = RecordStore.openRecordStore("hovrauth", true);
			int numRecords = authRS.getNextRecordID();

			if(numRecords == 1) {
				StringBuffer sb = new StringBuffer();
				sb.append(subId).append(", ").append(hash);
				String userStr = sb.toString();

				byte[] a = userStr.getBytes();
				authRS.addRecord(a, 0, a.length);

				byte[] b = userName.getBytes();
				userRS = RecordStore.openRecordStore("hovruser", true);
				numRecords = userRS.getNextRecordID();

				if(numRecords == 1) {
					userRS.addRecord(b, 0, b.length);
				}
				else {
					userRS.setRecord(1, b, 0, b.length);
				}
			}
		}
		catch(RecordStoreException e) {
			// Deletion waits for the finally block, after both stores are closed, because an open
			// record store cannot be deleted.
			del = true;
		}
		finally {
			if(authRS != null) {
				try { authRS.closeRecordStore(); }
				catch(RecordStoreException e) {
					e.printStackTrace();
				}
			}
			if(userRS != null) {
				try { userRS.closeRecordStore(); }
				catch(RecordStoreException e) {
					e.printStackTrace();
				}
			}
			if(del) {
				try {
					RecordStore.deleteRecordStore("hovrauth");
					RecordStore.deleteRecordStore("hovruser");
				}
				catch(RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public final void setGameId(String gameId) {
		this.gameId = gameId;
	}
	
	// Loads the page at the given url and shows it.  On failure an error page
	// is shown and a BrowserException is thrown.
	public final void loadUrl(String url) throws BrowserException {
		// Any exception is wrapped; the error page text is e.getMessage(), which may be null.
		try {
			setPage(AdDocument.load(url));
		}
		catch(Exception e) {
			e.printStackTrace();
			setPage(AdDocument.createErrorPage(e.getMessage()));
			throw new BrowserException(e);
		}
	}
	
	
	/**
	 * Same as loadUrl but parses a stream the caller supplies; the stream is not closed here.
	 */
	public final void loadStream(String url, InputStream in) throws BrowserException {
		try {
			setPage(AdDocument.parse(url, in));
		}
		catch(Exception e) {
			e.printStackTrace();
			setPage(AdDocument.createErrorPage(e.getMessage()));
			throw new BrowserException(e);
		}
	}
	
	
	// Asks the phone to call the number of the selected link.
	private final void dialPhone() {
		// Does nothing unless the selected widget is a LinkItem.
		if(getPage().getSelectedItem() instanceof LinkItem) {
			LinkItem link = (LinkItem) getPage().getSelectedItem();
			
			try {
				// platformRequest returns true when the MIDlet must exit before the call can be
				// placed. Any exception shows an error alert that stays until dismissed, then
				// returns to this canvas.
				boolean shouldExit = getMidlet().platformRequest(link.getUrl());
				AdCacheLoader.logAdView("call_id", page.adId);
	
				if(shouldExit) {
					midlet.notifyDestroyed();
				}
			}
			catch(Exception e) {
		    	String addr = link.getAddress();
		    	String msg = "Call failed, please try again later.\n\n" + addr;
		    	Alert a = new Alert("Call Failed", msg, null, AlertType.ERROR);
		    	a.setTimeout(Alert.FOREVER);
		    	Display.getDisplay(midlet).setCurrent(a, this);
		    }	    	
		}
	}


	/**
	 * Browser commands (the action commands and the editing screens' Done, Cancel and list select)
	 * are handled first; the rest are navigation commands or go to the outside listener. Every
	 * path but Continue ends with a repaint.
	 */
	public void commandAction(Command c, Displayable d) {
		if(isBrowserCommand(c)) {
			if(c == callCommand) {
				dialPhone();
			}
			else if(c == doneCommand || c == List.SELECT_COMMAND) {
				// Done, or picking a row in the implicit List, copies the edited value into the
				// pending widget and returns to the canvas; if the widget and screen types do not
				// match, the display stays. pendingItem is cleared either way.
				if(pendingItem != null) {
					if(pendingItem instanceof TextField && d instanceof TextBox) {
						((TextField) pendingItem).setValue(((TextBox) d).getString());
						showDisplayable(this);
					}
					else if(pendingItem instanceof SelectBox && d instanceof List) {
						((SelectBox) pendingItem).setSelectedIndex(((List) d).getSelectedIndex());
						showDisplayable(this);
					}
				}
				pendingItem = null;
			}
			else if(c == cancelCommand) {
				showDisplayable(this);
				pendingItem = null;
			}
			else {
				// Browse, Select and Send all go through showItem, which acts by the selected
				// widget's type.
				showItem();
			}
		}
		else {
			if(c == continueCommand) {
				// Continue starts either the registration request or the start page load, as
				// startGame decides.
				startGame().start();
				return;
			}
			else if(c == startCommand) {
				// With caching, a cached ad is shown with Goto Game, or the game starts at once if
				// none is cached. Without caching, a live ad is requested with placement "st".
				if(isAdCachingEnabled()) {
					AdDocument adDoc = AdCacheLoader.loadAd(this, true);
					if(adDoc == null) {
						if(browser != null) { 
							browser.startBrowserApp();
						}
					}
					else {
						setPage(adDoc);
						removeNavCommands();
						addCommand(gotoCommand);
					}
				}
				else {
					getDeviceInfo();
					removeNavCommands();
					addCommand(gotoCommand);
					
					String query = buildAdQuery("1.0", "st");
					
					newRequestThread(adUrl, query).start();
				}
			}
			else if(c == gotoCommand) {
				if(browser != null) {
					// Drops the cached download thread and the current page before control passes
					// to the game.
					AdCacheLoader.downloadThread = null;
					page = null;
					browser.startBrowserApp();
				}
			}
			else if(c == exitCommand) {
				if(browser != null) {
					browser.destroyBrowserApp();
				}
			}
			else if(listener != null) listener.commandAction(c, d);
		}
		
		repaintNow();
    }
	
	
	/** This call must be followed with start() on the returned Thread.  It doesn't
	 * necessarily need to be immediately.  */
	public final Thread newLoadThread(String url) {
		// No query is passed; the url alone is requested.
		return newRequestThread(url, null);
	}
	
	
	/**
	 * The query goes to PageLoader apart from the url; submitRequest uses this for POST and
	 * appends the query to the url for other methods.
	 */
	private final Thread newRequestThread(String url, String query) {
		return new Thread(new PageLoader(this, url, query));
	}

	
	// Shows a cached ad if ad caching is enabled, otherwise returns a thread
	// that requests an ad from the ad server.
	public final Thread startAdLoad() {
		// The cached path shows a cached ad, or ends the application when none is cached and a
		// lifecycle object is set.
		if(isAdCachingEnabled()) {
			AdDocument doc = AdCacheLoader.loadAd(this, false);
			
			if(doc != null) {
				setPage(doc);
				removeNavCommands();
				addCommand(exitCommand);
				Display.getDisplay(midlet).setCurrent(this);
				repaintNow();
			}
			else {
				if(browser != null) { 
					browser.destroyBrowserApp();
					midlet.notifyDestroyed();
				}
			}
			
			return new Thread(new BrowserException(""));
		}
		
		String deviceInfo;
		deviceInfo = getDeviceInfo();

		// Example query: "version=1.0&subid=S1&gameid=G1&deviceinfo=176x208"; null values leave
		// out their pair.
		StringBuffer sb = new StringBuffer(100);
		sb.append("version=").append("1.0");
		subId = loadSubId();
		if(subId != null)
			sb.append("&subid=").append(urlEncode(subId));
		if(gameId != null)
			sb.append("&gameid=").append(urlEncode(gameId));
		if(deviceInfo != null)
			sb.append("&deviceinfo=").append(urlEncode(deviceInfo));
		String query = sb.toString();

		removeNavCommands();
		addCommand(exitCommand);

		return newRequestThread(adUrl, query);
	}
	

	/**
	 * With no stored sub id and registration enabled, returns a registration request carrying the
	 * game id; otherwise shows Start Game and returns a load of the start page.
	 */
	public final Thread startGame() {
		subId = loadSubId();
		if(subId == null && registrationEnabled) {
			String url = loginUrl;

			StringBuffer sb = new StringBuffer();
			sb.append("gameid=");
			sb.append(gameId);
			String query = sb.toString();

			return newRequestThread(url, query);
		}
		else {
			removeNavCommands();
			addCommand(startCommand);

			return newLoadThread("/start.html");
		}
	}
	
	
	// Returns the MIDlet associated with this canvas.
	public final MIDlet getMidlet() {
		return midlet;
	}


	// Returns the Browser associated with this canvas, may be null.
	public BrowserAppLifecycle getBrowser() { return browser; }

	// Returns the AdDocument associated with the current page
	public AdDocument getPage() { return page; }
	
	
	public void startForwardLoad() {
		// Starts a selection move on a new thread; a key press is dropped while a move is still
		// running.
		if(loadThread == null) {
			forward = true;
			loadThread = new Thread(this);
			loadThread.start();
		}
	}
	
	
	// Acts on the selected item: text fields and select boxes are edited in a
	// separate screen, links are downloaded and displayed (or opened in the
	// phone's browser for target _blank), submit buttons send their form.
	public void showItem() {
		// This local shadows the page field for the rest of the method.
		AdDocument page = getPage();
		if(page == null) return;

		Widget item = page.getSelectedItem();
		if(item == null) return;

		if(item instanceof TextField) {
			// Display the contents of the text field
			TextField f = (TextField) item;
			pendingItem = f;

			String value = f.getValue();
			// The box holds at least 50 characters, or the current value's length if that is
			// longer, so the value always fits; constraint 0 means any text.
			TextBox box = new TextBox(f.getName(), value, value == null ? 50 : Math.max(50, value.length()), 0);
			box.addCommand(doneCommand);
			box.addCommand(cancelCommand);
			box.setCommandListener(this);
			showDisplayable(box);
		}
		else if(item instanceof SelectBox) {
			// Display the list of options
			SelectBox sb = (SelectBox) item;
			pendingItem = sb;

			// IMPLICIT makes picking a row fire List.SELECT_COMMAND, which commandAction treats
			// like Done.
			List l = new List(sb.getName(), List.IMPLICIT);
			l.addCommand(doneCommand);
			l.addCommand(cancelCommand);
			
			Vector children = sb.getChildren();
			if(children != null) {
				int num = children.size();
				
				for(int i = 0; i < num; i++) {
					Widget w = (Widget) children.elementAt(i); 
					if(w instanceof SelectOption) {
						SelectOption so = (SelectOption) w;
						Vector soChildren = so.getChildren();
						// An empty option still gets a row (one space), so each SelectOption keeps
						// its own row for setSelectedIndex to map back to.
						if(soChildren == null || soChildren.size() <= 0) {
							l.append(" ", null);
						}
						else {
							StringBuffer contents = new StringBuffer();
							so.appendText(contents);
							l.append(contents.toString(), null);
						}
					}
				}
			}
			
			// List.setSelectedIndex throws IndexOutOfBoundsException when the index is not one of
			// the appended rows.
			l.setSelectedIndex(sb.getSelectedIndex(), true);
			
			l.setCommandListener(this);
			
			showDisplayable(l);
		}
		else if(item instanceof LinkItem) {
			LinkItem l = (LinkItem) item;
			String url = l.getUrl();

			// Only link type 0 is followed here; other link types reach the submit check below and
			// then do nothing.
			if(l.getLinkType() == 0) {
				String urlStr = url;
				
				if(page != null) urlStr = page.resolveUrl(urlStr);
				
				String target = l.getTarget();
				if(target != null && AdDocument.sameText(target, "_blank")) {
					openInPhoneBrowser(urlStr);
				}
				else {
					// The action commands go away during the load; setPage adds the right ones for
					// the new page.
					removeActionCommands();
					newLoadThread(urlStr).start();
				}
				return;
			}
		}
		
		if(item instanceof SubmitButton) {
			// The ancestor of type 35 is cast to ImageElement and supplies the action, method and
			// controls; a null ancestor makes submitRequest return, and a failure is ignored.
			ImageElement s = (ImageElement) item.findAncestor(35);
			
			try {
				submitRequest(s);
			} catch (BrowserException e) {
			}
		}
	}
	

	public void startBackLoad() {
		if(loadThread == null) {
			// false to indicate load previous
			forward = false;
			loadThread = new Thread(this);
			loadThread.start();
		}
	}	

	
	/**
	 * Compared by identity; List.SELECT_COMMAND is included because an implicit List sends it on
	 * selection.
	 */
	private final boolean isBrowserCommand(Command c) { 
		return c == callCommand
				|| c == browseCommand
				|| c == selectCommand
				|| c == sendCommand 
				|| c == doneCommand
				|| c == List.SELECT_COMMAND
				|| c == cancelCommand;
	}

	public void keyPressed(int keyCode) {
		// FIRE acts on the selection, DOWN and UP move it, and all other keys are ignored.
		switch(getGameAction(keyCode)) {
			case FIRE:
				showItem();
				break;
			case DOWN:
				startForwardLoad();
				break;
			case UP:
				startBackLoad();
				break;
		}
	}
	
	
	// tell the phone to launch a web browser with the given url.  the midlet
	// quits if the platform asks for it.
	private final void openInPhoneBrowser(String url) {
		// A null url does nothing.
		if(url == null) return;

		try {
			boolean shouldExit = getMidlet().platformRequest(url);
			AdCacheLoader.logAdView("browse_id", page.adId);
			if(shouldExit) {
				midlet.notifyDestroyed();
			}

		}	
		catch(Exception e) {

			StringBuffer msg = new StringBuffer();
			msg.append("The page failed to open in your phone browser.\n\n");
			msg.append(url);
			
			Alert a = new Alert("Browser Failed", msg.toString(), null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			Display d = Display.getDisplay(midlet);
			d.setCurrent(a, this);
		}
	}
	
	
	public void paint(Graphics g) {
		// The white fill covers the clip rectangle, so the background shows only where that
		// rectangle leaves the canvas uncovered.
		if(background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setClip(clipX, clipY, width, height);
		g.setColor(0xffffff);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		
		AdDocument page = getPage();
		if(page == null) return;
		// Layout is set only for pages not yet laid out; setPage already sets the same values.
		if(!page.isLaidOut()) {
			page.setPadding(5);
			page.setX(clipX);
			page.setY(clipY);
			page.setWidth(width);
			page.setHeight(height);
			page.setFontHeight(fontHeight);
			page.setCanvas(this);
		}
		
		// Paint errors are only printed, so the font reset, border and clip restore below still
		// run.
		try {
			page.paint(g);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		g.setFont(Font.getDefaultFont());
		
		if(showBorder) {
			g.setColor(borderColor);
			g.drawRect(clipX, clipY, width-1, height-1);
		}
		
		// Restores the full-canvas clip for any later drawing.
		g.setClip(0, 0, getWidth(), getHeight());
	}


	/**
	 * Removing a command that is not on the canvas does nothing, so these calls can be made in any
	 * state.
	 */
	public final void removeActionCommands() {
		removeCommand(callCommand);
		removeCommand(browseCommand);
		removeCommand(selectCommand);
		removeCommand(sendCommand);
	}


	public final void removeNavCommands() {
		removeCommand(continueCommand);
		removeCommand(startCommand);
		removeCommand(gotoCommand);
		removeCommand(exitCommand);
	}
	
	
	/**
	 * serviceRepaints blocks until the pending paint has finished, so the screen is current when
	 * this returns.
	 */
	private final void repaintNow() {
		repaint();
		serviceRepaints();
	}
	

	/**
	 * Moves the selection one step; exceptions, such as a null page, are swallowed so that
	 * loadThread is always reset and keys are not blocked for good.
	 */
	public final void run() {
		try {
			AdDocument doc = getPage();
			Widget item = null;

			item = forward ? doc.selectNext() : doc.selectPrevious();
			if(item != null) updateCommands(item);
	
			repaintNow();
		}
		catch(Exception ex) {
			// a null pointer could be thrown
		}
		
		loadThread = null;
	}
	
	
	// Shows the action command that fits the given item.
	private final void updateCommands(Widget item) {
		// Mapping: type 28 with link type 2 shows Call, any other type 28 shows Browse; type 36
		// shows Send for a SubmitButton or Select for a TextField; type 39 shows Select; other
		// types show none.
		removeActionCommands();
		if(item != null) {
			int type = item.getType();

			switch(type) {
				case 28:
					switch(((LinkItem) item).getLinkType()) {
						case 2:
							addCommand(callCommand);
							break;
						
						default:
							addCommand(browseCommand);
						break;
					}
					break;
				case 36:
					if(item instanceof SubmitButton) {
						addCommand(sendCommand);
					}
					else if(item instanceof TextField) {
						addCommand(selectCommand);
					}
					break;
				case 39:
					addCommand(selectCommand);
					break;
			}
		}
	}
		

	/** Sets the BrowserAppLifecycle instance associated with this canvas. */
	public void setBrowser(BrowserAppLifecycle browser) {
		this.browser = browser;
	}
	
	
	/**
	 * Overrides the Canvas method: the listener is only stored, and it receives the commands
	 * commandAction does not handle.
	 */
	public void setCommandListener(CommandListener l) {
		listener = l;
	}
	

	public void showDisplayable(Displayable d) {
		Display display = Display.getDisplay(getMidlet());
		display.setCurrent(d);
	}

	
	public void setPage(AdDocument doc) {
		// A null document keeps the current page.
		if(doc == null) return;

		page = doc;
		
		page.setPadding(5);
		page.setX(clipX);
		page.setY(clipY);
		page.setWidth(width);
		page.setHeight(height);
		page.setFontHeight(fontHeight);
		page.setCanvas(this);

		updateCommands(doc.getSelectedItem());
		// Without showContinue, the first type-56 element whose action is "loginsucess" has its
		// subid, hash and username attributes saved and adds Continue; saving does nothing if any
		// attribute is missing or credentials are already stored.
		if(doc.showContinue) {
			addCommand(continueCommand);
		}
		else {
			try {
				Vector fields = doc.findAllByType(56);
				if(fields != null) {
					for(int i = 0; i < fields.size(); i++) {
						HtmlElement btn = (HtmlElement) fields.elementAt(i);
						String action = btn.getAttribute("action");
						if(action != null && AdDocument.sameText(action, "loginsucess")) {
							saveCredentials(btn.getAttribute("subid"), btn.getAttribute("hash"), btn.getAttribute("username"));
							addCommand(continueCommand);
							break;
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		repaintNow();
	}

	
	/**
	 * Builds "name=value&" for each Control whose name and value are both non-null, keeping the
	 * trailing '&'. Example: control q with value "a b" gives "q=a%20b&". POST sends this to
	 * PageLoader; any other method loads "url?q=a%20b&".
	 */
	private final void submitRequest(ImageElement submit) throws BrowserException {
		if(submit == null) return;
		
		String action = submit.getAction();
		String urlStr = null;
		if(action == null) return;
		urlStr = page.resolveUrl(action);
		
		Vector controls = submit.findAllByClass(Control.class);
		StringBuffer queryBuffer = new StringBuffer(100);
		int count = controls.size();
		
		for(int i = 0; i < count; i++) {
			Control sc = (Control) controls.elementAt(i); 
			String name = sc.getName();
			String value = sc.getValue();
			if(name != null && value != null) {
				String key = urlEncode(name);
				value = urlEncode(value);
				queryBuffer.append(key).append('=').append(value).append('&');
			}
		}
		
		String method = submit.getMethod().trim();
		if(method != null && AdDocument.sameText(method, "POST")) {
			newRequestThread(urlStr, queryBuffer.toString()).start();
		}
		else {
			String url = new StringBuffer().append(urlStr).append("?").append(queryBuffer.toString()).toString();
			newLoadThread(url).start();
		}
	}
	

	public final String getGameId() {
		return gameId;
	}
	
	
	public final String getDeviceInfo() {
		if(deviceInfo != null) return deviceInfo;
		// Fallback such as "240x320", from the current canvas size.
		return new StringBuffer().append(getWidth()).append("x").append(getHeight()).toString();
	}
	
	public static final boolean isUnreservedChar(char c) {
		// Letters and digits only; appendEncoded also keeps '.'.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')|| (c >= '0' && c <= '9');
	}
	
	
	public String getVersion() {
		return "AdBrowser 2.0.34 (01-24-2007 21:19:30)";
	}
	
	
	/**
	 * Pairs with null values are skipped. deviceinfo here is always the screen size, never the
	 * DeviceInfo property. Example start: "version=1.0&gameplacement=st&gameid=G1".
	 */
	public String buildAdQuery(String version, String placement) { 
		StringBuffer sb = new StringBuffer(100);
		appendParam(sb, "version", version);
		appendParam(sb, "gameplacement", placement);
		appendParam(sb, "gameid", getGameId());
		appendParam(sb, "subid", loadSubId());		
		
		appendParam(sb, "deviceinfo", new StringBuffer().append(getWidth()).append("x").append(getHeight()).toString());
		
		// If the property read or Manager throws, the remaining pairs are dropped, but pairs
		// already appended stay.
		try {
			String key = "microedition.jtwi.version";
			String value = System.getProperty(key);
			appendParam(sb, key, value);
			
			// A null protocol asks for every supported content type; they are joined with spaces,
			// which appendEncoded turns into %20.
			String[] types = Manager.getSupportedContentTypes(null);
			if(types != null) {
				StringBuffer typesSB = new StringBuffer(types.length * 10);
				
				for(int i = 0; i < types.length; i++) {
					String contentType = types[i];
					if(contentType != null) {
						if(typesSB.length() > 0) typesSB.append(' ');
						typesSB.append(contentType);
					}
				}
				
				appendParam(sb, "supported", typesSB.toString());
			}
		}
		catch(Exception ex) {
		}
		
		return sb.toString();
	}
	
	
	/**
	 * A null value leaves out the whole pair, and '&' is put only between pairs.
	 */
	private final void appendParam(StringBuffer sb, String key, String value) {
		if(value != null) {
            if(sb.length() > 0) {
                sb.append('&');
            }
            appendEncoded(key, sb);
            sb.append('=');
            appendEncoded(value, sb);
		}
	}

	/**
	 * Unlike urlEncode, this works on characters, not UTF-8 bytes, keeps only letters, digits and
	 * '.', and writes uppercase hex: ' ' gives %20, '/' gives %2F, 'é' gives %E9.
	 */
	public static final void appendEncoded(String s, StringBuffer sb) {
		int num = s.length();
		for(int i = 0; i < num; i++) {
			char c = s.charAt(i);
			if(isUnreservedChar(c) || c == '.') {
				sb.append(c);
			}
			else {
				String hex = Integer.toHexString(c).toUpperCase();
				sb.append('%');
				sb.append(hex);
			}
		}
	}

	/**
	 * The AdCaching property decides when it is "true" or "false" in any case; otherwise caching
	 * is on only when more than 3000 bytes of heap are free.
	 */
	private boolean isAdCachingEnabled()  {
		String s = midlet.getAppProperty("AdCaching");
		if(s != null) {
			s = s.toLowerCase();
			if(s.equals("true")) return true;
			if(s.equals("false")) return false;
		}
		
		long freeMemory = Runtime.getRuntime().freeMemory();
		if(freeMemory > 3000) return true;

		return false;
	}	
}
