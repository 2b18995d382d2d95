import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Registration step 2, code entry, the status screen, Download and Exit. The RegCode
 * check stays in force: the registered branches are reached by setting the canvas's isRegistered.
 */
public class RegistrationTest {

	Phone phone;

	SantaGameCanvas canvas;

	@Before
	public void start() throws Exception
	{
		// A fixed seed makes the drawn device code and values, and so the outcome of the check, the same every run.
		SantaGameCanvas.random.setSeed(2026);
		phone = new Phone().stopLoop();
		canvas = phone.canvas;
	}

	/** Opens code entry as a player does: Registration, step 2 (after step 1 was visited). */
	void openCodeEntry()
	{
		XmasGifts.savedValue7 = 1;
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		assertEquals(1, canvas.stepIndex);
		phone.press(Phone.FIRE);
	}

	@Test
	public void stepTwoWhileUnregisteredOpensCodeEntry()
	{
		openCodeEntry();
		assertEquals(0, canvas.isRegistered);
		assertEquals(12, canvas.screenId);
	}

	@Test
	public void codeEntryTakesDigitsMovesAndGoesBack()
	{
		openCodeEntry();
		phone.press('7');
		assertEquals(7, XmasGifts.savedValue4);
		assertEquals(1, canvas.codeDigitIndex);
		phone.press(Phone.UP);
		assertEquals(9, XmasGifts.savedValue5);
		phone.press(Phone.DOWN);
		assertEquals(0, XmasGifts.savedValue5);
		phone.press(Phone.LEFT);
		assertEquals(0, canvas.codeDigitIndex);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		assertEquals(3, canvas.codeDigitIndex);
		phone.press('#');
		assertEquals(0, canvas.screenId);
		assertEquals(0, canvas.codeDigitIndex);

		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertEquals(12, canvas.screenId);
		phone.press('1');
		phone.press('2');
		phone.press('3');
		phone.press(Phone.FIRE);
		assertEquals(11, canvas.screenId);
		assertEquals(0, canvas.isRegistered);
		XmasGifts.savedValue4 = XmasGifts.savedValue5 = XmasGifts.savedValue6 = 0;
		phone.midlet.loadState();
		assertEquals(1, XmasGifts.savedValue4);
		assertEquals(2, XmasGifts.savedValue5);
		assertEquals(3, XmasGifts.savedValue6);
	}

	/** Fire on the status screen: the digits cleared, new values drawn, step reset, rc bumped by the given amount, all saved. */
	void fireOnStatus(int rcBump)
	{
		assertEquals(11, canvas.screenId);
		int rc = XmasGifts.savedValue8;
		int values = XmasGifts.savedValue1 * 100 + XmasGifts.savedValue2 * 10 + XmasGifts.savedValue3;
		phone.press(Phone.FIRE);
		assertEquals(0, canvas.screenId);
		assertEquals(0, canvas.stepIndex);
		assertTrue(values != XmasGifts.savedValue1 * 100 + XmasGifts.savedValue2 * 10 + XmasGifts.savedValue3);
		XmasGifts.savedValue8 = -1;
		phone.midlet.loadState();
		assertEquals(0, XmasGifts.savedValue4);
		assertEquals(0, XmasGifts.savedValue7);
		assertEquals(rc + rcBump, XmasGifts.savedValue8);
	}

	@Test
	public void statusFireResetsSavesAndBumpsRcOnlyWhenRegistered()
	{
		openCodeEntry();
		phone.press('1');
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		fireOnStatus(0);

		// Only a valid RegCode leads here registered; the test sets the outcome of the check instead.
		XmasGifts.savedValue4 = 1;
		XmasGifts.savedValue7 = 1;
		canvas.isRegistered = 1;
		canvas.screenId = 11;
		fireOnStatus(1);
	}

	@Test
	public void downloadYesHandsTheSiteNoAndBackReturn() throws Exception
	{
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		assertEquals(10, canvas.screenId);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, canvas.screenId);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(0, canvas.screenId);
		assertEquals(0, canvas.menuChoice);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertEquals("http://www.games.example/wap.php?id=j43&ref=xmas&rc=" + XmasGifts.savedValue8, Phone.url());
		assertTrue(phone.ended());
	}

	@Test
	public void exitItemEndsUnregisteredAndShowsScoreFormRegistered() throws Exception
	{
		phone.press(Phone.LEFT);
		canvas.isRegistered = 1;
		phone.press(Phone.FIRE);
		phone.waitForCurrent(phone.midlet.scoreForm);
		assertSame(phone.midlet.scoreForm, phone.current());
		assertFalse(phone.ended());

		start();
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		assertTrue(phone.ended());
	}
}
