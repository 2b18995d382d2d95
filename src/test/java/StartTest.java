/*
 * Starts the MIDlet under the default device and checks the canvas, its loop and the menu; then a
 * MIDP-1.0 profile, a missing platform name and a second startApp. Tests that change system
 * properties set them back in finally, since later tests share the same JVM.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, an incompatible phone, resume. */
public class StartTest {

	@Test
	public void startShowsMenuOverTitle() throws Exception
	{
		Phone phone = new Phone();
		assertSame(phone.canvas, phone.current());
		assertTrue(phone.canvas.gameThread.isAlive());
		phone.stopLoop();
		assertEquals("xmas", XmasGifts.resourceText.toString());
		assertEquals(176, phone.canvas.width);
		assertEquals(220, phone.canvas.height);
		// The menu's background is the title image, scaled to the screen.
		int[] pixel = new int[1];
		// Reads the bottom-right pixel of the 176 by 220 background, alpha masked off below.
		phone.canvas.background.getRGB(pixel, 0, 1, 175, 219, 1, 1);
		assertEquals(0x14286e, pixel[0] & 0xffffff);
		assertEquals(0, phone.canvas.screenId);
		assertEquals(0, phone.canvas.menuIndex);
	}

	@Test
	public void midp1PhoneGetsErrorFormWhoseExitEnds() throws Exception
	{
		System.setProperty("microedition.profiles", "MIDP-1.0");
		try
		{
			Phone phone = new Phone();
			assertNull(phone.canvas);
			Form form = (Form) phone.current();
			assertEquals("Error", form.getTitle());
			assertEquals("Your phone is not compatible!", ((StringItem) form.get(0)).getText());
			phone.command("Exit");
			assertTrue(phone.ended());
		}
		finally
		{
			System.setProperty("microedition.profiles", "MIDP-2.0");
		}
	}

	@Test
	public void phoneWithNoPlatformNameStartsAndHandsOnPages() throws Exception
	{
		System.clearProperty("microedition.platform");
		System.setProperty("http.proxyHost", "127.0.0.1");
		// A port with no listener, so the high score submission does not depend on HighScoreTest's
		// server being up.
		System.setProperty("http.proxyPort", "" + HighScoreTest.freePort());
		try
		{
			Phone phone = new Phone().stopLoop();
			assertSame(phone.canvas, phone.current());
			phone.press(Phone.LEFT);
			phone.press(Phone.LEFT);
			// Two FIREs on the Download item open it and accept, which hands the site URL and ends
			// the MIDlet.
			phone.press(Phone.FIRE);
			phone.press(Phone.FIRE);
			assertTrue(Phone.url().startsWith("http://www.games.example/wap.php?id=j43"));
			assertTrue(phone.ended());

			phone = HighScoreTest.submit("Ann");
			phone.command("Ok");
			assertTrue(Phone.url().endsWith("XmasGifts_h.php"));
			assertTrue(phone.ended());
		}
		finally
		{
			System.setProperty("microedition.platform", "MicroEmulator");
		}
	}

	@Test
	public void resumeKeepsCanvasAndLoopOrTheForm() throws Exception
	{
		Phone phone = new Phone();
		Thread loop = phone.canvas.gameThread;
		// startApp again, as a host does on resume, must keep the canvas and its running loop.
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		assertSame(phone.canvas, phone.current());
		assertSame(loop, phone.canvas.gameThread);
		assertTrue(loop.isAlive());
		phone.stopLoop();

		phone.canvas.isRegistered = 1;
		phone.press(Phone.LEFT_SOFT);
		Form scoreForm = phone.midlet.scoreForm;
		phone.waitForCurrent(scoreForm);
		// With the score form current, a resume leaves the form showing.
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		assertSame(scoreForm, phone.current());
	}
}
