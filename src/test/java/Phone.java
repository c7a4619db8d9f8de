import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: runs a MIDlet in MicroEmulator, headless, in this JVM (system class loader,
// so the tests see the MIDlet's own classes and statics), on the project's device.
public class Phone {

	/** Starts the MIDlet with the descriptor's lines plus the extra "Key: value" lines. */
	public static MIDlet start(String midletClass, String... extraJadLines) throws Exception {
		File jad = File.createTempFile("police", ".jad");
		jad.deleteOnExit();
		StringBuilder sb = new StringBuilder();
		for (String line : java.nio.file.Files.readAllLines(new File("emulator/police.jad").toPath())) {
			// Every descriptor line needs a ':'; without one, indexOf gives -1 and substring
			// throws.
			String key = line.substring(0, line.indexOf(':'));
			boolean replaced = false;
			// Matches key plus colon, so "UrlAd: x" replaces UrlAd but not a longer key starting
			// with the same letters.
			for (String extra : extraJadLines) replaced |= extra.startsWith(key + ":");
			if (!replaced) sb.append(line).append('\n');
		}
		// Extras go after the kept lines, so keys the descriptor lacks are added too.
		for (String extra : extraJadLines) sb.append(extra).append('\n');
		try (FileWriter w = new FileWriter(jad)) {
			w.write(sb.toString());
		}
		Headless.main(new String[] {"--usesystemclassloader", "--device", "emulator/device.xml", "--rms", "memory",
				"--propertiesjad", jad.getPath(), midletClass});
		// The MIDlet that Headless.main left current.
		return MIDletBridge.getCurrentMIDlet();
	}

	public interface Action {
		void run() throws Exception;
	}

	public static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the condition holds (an exception counts as not yet), up to five seconds. */
	public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polled every 20 ms for at most 5000 ms.
		long end = System.currentTimeMillis() + 5000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	private static boolean holds(java.util.concurrent.Callable<Boolean> condition) {
		try {
			// A null answer counts as false.
			return Boolean.TRUE.equals(condition.call());
		} catch (Exception e) {
			return false; // a screen in between, or a page not there yet
		}
	}

	/** The labels of the commands the displayable shows. */
	public static Vector<String> commands(Displayable d) throws Exception {
		Vector<String> labels = new Vector<String>();
		for (Object c : commandList(d)) labels.add(((Command) c).getLabel());
		return labels;
	}

	/** Presses the command with that label, as the soft key does: on the phone's event thread. */
	public static void press(Displayable d, String label) throws Exception {
		for (Object c : commandList(d)) {
			if (((Command) c).getLabel().equals(label)) {
				CommandListener l = (CommandListener) listener(d);
				onEventThread(() -> l.commandAction((Command) c, d));
				return;
			}
		}
		throw new AssertionError("no command " + label + " in " + commands(d));
	}

	/** Runs the action on the phone's event thread, where the phone runs key and command events, and waits for it. */
	public static void onEventThread(Action action) throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// A one-element array, so the lambda on the event thread can hand back its exception.
		Exception[] failure = {null};
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				action.run();
			} catch (Exception e) {
				failure[0] = e;
			} finally {
				done.countDown();
			}
		});
		// Waits ten seconds; past that the event thread is taken to be stuck.
		if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("event thread busy");
		// The action's exception is thrown again here, on the test's thread.
		if (failure[0] != null) throw failure[0];
	}

	private static Object listener(Displayable d) throws Exception {
		// getDeclaredMethod finds the method on Displayable whatever its access.
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		return m.invoke(d);
	}

	private static Vector<?> commandList(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		// A copy, so press loops over a snapshot even if the command changes the displayable's
		// commands.
		return new Vector<Object>((Vector<?>) m.invoke(d));
	}
}
