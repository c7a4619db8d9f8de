/**
 * Pair of callbacks for starting and tearing down the browser application.
 */
public interface BrowserAppLifecycle {

	void startBrowserApp();
	void destroyBrowserApp();

}
