/*
 * Holds the MIDlet and its single game canvas in static fields; startApp creates the canvas, shows
 * it and starts its game thread, and shutdown, called when that thread ends, hands the MIDlet to
 * WRAPPER.NOTIFY_DESTROYED_REPLACEMENT.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

public static GameCanvas canvas;
public static GameMidlet instance;

public GameMidlet() {
	instance = this;
}

public void destroyApp(boolean unconditional) {}
public void pauseApp() {}

public static void shutdown() {
	instance.destroyApp(true);
	WRAPPER.NOTIFY_DESTROYED_REPLACEMENT(instance);
	instance = null;
}

/** creates the game canvas and starts its thread on the first call */
public void startApp() {
	try {
		if (canvas == null) {
			canvas = new GameCanvas();
			
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	} catch (Exception e) {
		destroyApp(false);
		WRAPPER.NOTIFY_DESTROYED_REPLACEMENT(this);
	}
}

}
