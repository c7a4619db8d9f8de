/*
 * Runnable that loads one page for a BrowserCanvas. It shows a form with a running gauge, fetches
 * the URL with any form data, waits for the cache download thread if one exists, then hands the
 * bytes to the canvas for parsing. Caught failures become an error page set on the canvas. After
 * success or a caught exception, the canvas is made the current display again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

public class PageLoader implements Runnable {

	private BrowserCanvas owner;
	private String formData;
	private String url;

	/**
	 * formData is passed to AdDocument.fetch unchanged; url is also the page address given to
	 * loadStream.
	 */
	public PageLoader(BrowserCanvas owner, String url, String formData) {
		this.owner = owner;
		this.url = url;
		this.formData = formData;
	}

	public void run() {
		MIDlet midlet = owner.getMidlet();
		Form form = new Form("Loading Page");
		Gauge gauge = new Gauge("Loading", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		gauge.setLayout(Gauge.LAYOUT_CENTER);
		form.append(gauge);
		Display disp = Display.getDisplay(midlet);
		disp.setCurrent(form);
		// Yields so other threads can run once the loading form is set, before the network fetch
		// starts.
		Thread.yield();
		try {
	        // Fetch from the network
			byte[] b = AdDocument.fetch(gauge, url, formData);

			// Puts the gauge back into indefinite, continuously running mode, with a new label,
			// while any background download finishes.
			gauge.setLabel("Waiting");
			gauge.setMaxValue(Gauge.INDEFINITE);
			gauge.setValue(Gauge.CONTINUOUS_RUNNING);
			Thread downloadThread = AdCacheLoader.downloadThread;
			// join blocks until that thread ends, so parsing starts only after it completes; a
			// null thread means there is nothing to wait for.
			if (downloadThread != null) downloadThread.join();
			gauge.setLabel("Parsing");
			owner.loadStream(url, new ByteArrayInputStream(b));
		}
		catch (SecurityException e) {
			// A SecurityException is taken as network permission being refused, and the canvas's
			// navigation commands are removed as well.
			AdDocument page = AdDocument.createErrorPage("This application requires network access.  Please restart and allow access.");
			owner.setPage(page);
			owner.removeNavCommands();
		}
		catch (Exception e) {
			AdDocument page = AdDocument.createErrorPage("Browser error: " + e.getClass().getName() + " - " + e.getMessage());
			owner.setPage(page);
			e.printStackTrace();
		}
		// Reached after success or any caught exception, switching the display from the loading
		// form back to the canvas.
		Display.getDisplay(midlet).setCurrent(owner);
	}

}
