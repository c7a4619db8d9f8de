import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// WRAPPER: the MIDlet entry point. It extends GameMidlet and shows a browser screen
// before the game starts and again when the game exits.
public class WRAPPER extends GameMidlet implements BrowserAppLifecycle {

    private boolean started;           // Tracks whether the MIDlet has been started
    private Displayable savedDisplayable; // Stores the original screen before switching to browser

    /**
     * Static, so the exit path in NOTIFY_DESTROYED_REPLACEMENT and startApp see the same flag.
     */
    private static boolean exiting;     // True while the browser screen is showing

    public WRAPPER() throws Exception
    {
    	super();
    }

 	//  Use this method in place of notifyDestroyed() so the browser screen is shown before quitting.
 	public static void NOTIFY_DESTROYED_REPLACEMENT(MIDlet midlet)
 	{
 		// Only a WRAPPER gets the browser screen before quitting; the actual quit then happens in
 		// destroyBrowserApp. Any other MIDlet quits at once.
 		if (midlet instanceof WRAPPER){
 			exiting = true;
 			BrowserCanvas canvas = new BrowserCanvas(midlet);
 			canvas.setGameId("YOUR_GAME_ID");
 			canvas.saveCredentials(midlet);
 			canvas.setBrowser((WRAPPER)midlet);
 			Thread t = canvas.startAdLoad();
 			t.start();
 		} else {
 			midlet.notifyDestroyed();
 		}
 	}

 	public void destroyBrowserApp() {
 		exiting = false;
 		System.out.println("destroyBrowserApp");
 		notifyDestroyed();
 	}

    // The first start shows the browser screen; later starts restore the saved screen
    // and run the game.
    public void startApp() {
    	// While the browser screen is showing, resume calls do nothing, so the game canvas is not
    	// created yet.
    	if (started) { // Subsequent times the midlet was run
    		if (!exiting) // The game is not started while the browser screen is showing
    		{
    			if (savedDisplayable != null) {
	        	Display.getDisplay(this).setCurrent(savedDisplayable);
	        }
	        try { super.startApp();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    		}
    	} else { // First time the midlet was called
      	exiting = true;
      	started = true;
  			// This screen is restored on later starts, before the game starts.
  			savedDisplayable = Display.getDisplay(this).getCurrent();

		BrowserCanvas canvas = new BrowserCanvas(this);
		canvas.setGameId("YOUR_GAME_ID");
		canvas.saveCredentials(this);
		canvas.setBrowser(this);
		Display.getDisplay(this).setCurrent(canvas);
		Thread t = canvas.startGame();
		t.start();
      }
    }

    /**
     * exiting must be cleared first, or startApp would ignore the call. started is already true,
     * so this takes the game branch. A failure is rethrown as an Error that keeps only the
     * message.
     */
    public void startBrowserApp() {
    	exiting = false;
    	try {
    		startApp();
    	} catch (Exception e) {
    		throw new Error(e.getMessage());
    	}
    }

}
