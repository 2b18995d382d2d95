import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts XmasGifts in MicroEmulator headless, stops the canvas's own loop and then
 * drives its frames and keys from the test. Key codes are the default device's.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** URLs the MIDlet handed to the phone through platformRequest. */
	static final Vector urls = new Vector();

	static
	{
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				String prefix = "MIDlet requests that the device handle the following URL: ";
				if (text != null && text.startsWith(prefix))
					urls.addElement(text.substring(prefix.length()));
			}
		});
	}

	final XmasGifts midlet;

	final SantaGameCanvas canvas;

	/** Starts a new MIDlet in a new host, with the given host arguments before the class name. */
	Phone(String[] hostArgs) throws InterruptedException
	{
		String[] args = new String[hostArgs.length + 3];
		System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
		args[hostArgs.length] = "--appclassloader";
		args[hostArgs.length + 1] = "system";
		args[hostArgs.length + 2] = "XmasGifts";
		Headless.main(args);
		midlet = (XmasGifts) MIDletBridge.getCurrentMIDlet();
		// The host sets the current screen on its event thread.
		for (int i = 0; i < 500 && current() == null; i++)
			Thread.sleep(10);
		canvas = current() instanceof SantaGameCanvas ? (SantaGameCanvas) current() : null;
	}

	Phone() throws InterruptedException
	{
		this(new String[0]);
	}

	Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Ends the canvas's own frame loop, so that the test runs the frames. */
	Phone stopLoop() throws InterruptedException
	{
		canvas.stopped = true;
		canvas.gameThread.join();
		return this;
	}

	void frames(int count)
	{
		for (int i = 0; i < count; i++)
			canvas.updateScreen();
	}

	/** One press as the phone sends it: down for one frame, then up. */
	void press(int key)
	{
		canvas.keyPressed(key);
		canvas.updateScreen();
		canvas.keyReleased(key);
	}

	/** Waits for the host's event thread to make the given screen current. */
	void waitForCurrent(Displayable displayable) throws InterruptedException
	{
		for (int i = 0; i < 500 && current() != displayable; i++)
			Thread.sleep(10);
	}

	/** Chooses the command with this label on the current screen, as the phone's soft key does. */
	void command(String label)
	{
		DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		Vector commands = access.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
		{
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label))
			{
				access.commandAction(command, current());
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Waits for the next URL that the MIDlet hands to the phone; the host reports it on a thread of its own. */
	static String url() throws InterruptedException
	{
		for (int i = 0; i < 500 && urls.isEmpty(); i++)
			Thread.sleep(10);
		String url = (String) urls.firstElement();
		urls.removeElementAt(0);
		return url;
	}

	/** True once the MIDlet has ended and the host has gone back to its launcher. */
	boolean ended()
	{
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}
}
