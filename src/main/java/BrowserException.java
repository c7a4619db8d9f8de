/**
 * Checked browser error carrying a message; wrapping another exception copies only that
 * exception's message.
 */
public class BrowserException extends Exception implements Runnable {

	public BrowserException(String s) {
		super(s);
	}

	public BrowserException(Exception e) {
		super(e.getMessage());
	}

	public void run() {
	}

}
