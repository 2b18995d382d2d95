/*
 * Runs the MIDlet with file record stores, emptying each suite folder under the user's
 * .microemulator folder before every test, then starts a second phone in the same JVM to check
 * that the registration code and saved values come back from the store. One test visits the step 1
 * site, the other exits after setting the values.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** Registration step 1 and the state kept in the record store across starts. */
public class SavedStateTest {

	/**
	 * Host arguments that keep the record stores in files, so that they outlast one Phone.
	 */
	static final String[] FILE_RMS = { "--rms", "file" };

	@Before
	public void clearRecordStores()
	{
		// listFiles returns null when a folder is absent, so the loops stop on null; only files
		// are deleted, the suite folders stay.
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++)
		{
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++)
				stores[j].delete();
		}
	}

	@Test
	public void visitSiteHandsTheStepUrlAndTheNextStartOpensStepTwo() throws Exception
	{
		Phone phone = new Phone(FILE_RMS).stopLoop();
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		assertEquals(9, phone.canvas.screenId);
		assertEquals(0, phone.canvas.stepIndex);
		phone.press(Phone.FIRE);
		assertEquals(1, XmasGifts.savedValue7);
		String url = Phone.url();
		assertTrue(phone.ended());
		String code = XmasGifts.savedText;
		assertEquals(15, code.length());
		// The URL is a fixed prefix with the 15-character code ending at index 69; indexes 70, 73
		// and 75 hold values 2, 3 and 1, and the rest from 77 carries rc.
		assertEquals("http://www.games.example/wap/rjav/stepj.php?imei=" + code + "&try=", url.substring(0, 69));
		assertEquals("" + XmasGifts.savedValue2, url.substring(70, 71));
		assertEquals("" + XmasGifts.savedValue3, url.substring(73, 74));
		assertEquals("" + XmasGifts.savedValue1, url.substring(75, 76));
		assertEquals("&id=j43&ref=xmas&rc=" + XmasGifts.savedValue8, url.substring(77));
		int value1 = XmasGifts.savedValue1, value2 = XmasGifts.savedValue2, value3 = XmasGifts.savedValue3;

		// A second start with the same store reopens registration at step 2, stepIndex 1, since
		// savedValue7 was saved as 1.
		phone = new Phone(FILE_RMS).stopLoop();
		assertEquals(code, XmasGifts.savedText);
		assertEquals(value1, XmasGifts.savedValue1);
		assertEquals(value2, XmasGifts.savedValue2);
		assertEquals(value3, XmasGifts.savedValue3);
		assertEquals(9, phone.canvas.screenId);
		assertEquals(1, phone.canvas.stepIndex);
	}

	@Test
	public void exitSavesTheCodeAndEightValuesForTheNextStart() throws Exception
	{
		Phone phone = new Phone(FILE_RMS).stopLoop();
		String code = XmasGifts.savedText;
		XmasGifts.savedValue1 = 2;
		XmasGifts.savedValue2 = 3;
		XmasGifts.savedValue3 = 4;
		XmasGifts.savedValue4 = 5;
		XmasGifts.savedValue5 = 6;
		XmasGifts.savedValue6 = 7;
		XmasGifts.savedValue7 = 1;
		XmasGifts.savedValue8 = 8;
		phone.press(Phone.LEFT_SOFT);
		assertTrue(phone.ended());

		// Zeroed so that the 8 read back must come from the store.
		XmasGifts.savedValue8 = 0;
		new Phone(FILE_RMS);
		assertEquals(code, XmasGifts.savedText);
		int[] values = { XmasGifts.savedValue1, XmasGifts.savedValue2, XmasGifts.savedValue3, XmasGifts.savedValue4,
				XmasGifts.savedValue5, XmasGifts.savedValue6, XmasGifts.savedValue7, XmasGifts.savedValue8 };
		assertArrayEquals(new int[] { 2, 3, 4, 5, 6, 7, 1, 8 }, values);
	}
}
