/*
 * Each test starts a phone with its frame loop stopped and drives the main menu with key presses
 * and frames, checking the menu index, the screen id, the info scroll position and the lives.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The main menu, Info and the licence check in front of New Game. */
public class MenuTest {

	Phone phone;

	SantaGameCanvas canvas;

	@Before
	public void start() throws Exception
	{
		phone = new Phone().stopLoop();
		canvas = phone.canvas;
	}

	@Test
	public void leftAndRightCycleAndWrapAndFireOpensItems()
	{
		// LEFT from item 0 wraps to 4 and RIGHT wraps back to 0, so the menu has five items.
		phone.press(Phone.LEFT);
		assertEquals(4, canvas.menuIndex);
		phone.press(Phone.RIGHT);
		assertEquals(0, canvas.menuIndex);
		int[] screens = { 6, 9, 10 };
		for (int i = 0; i < screens.length; i++)
		{
			phone.press(Phone.RIGHT);
			assertEquals(i + 1, canvas.menuIndex);
			phone.press(Phone.FIRE);
			assertEquals(screens[i], canvas.screenId);
			phone.press(Phone.RIGHT_SOFT);
			phone.press(Phone.UP);
			assertEquals(0, canvas.screenId);
		}
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		assertEquals(0, canvas.menuIndex);
	}

	@Test
	public void infoScrollsAndADirectionKeyReturns()
	{
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertEquals(6, canvas.screenId);
		int x = canvas.scrollX;
		phone.frames(3);
		// Info scrolls left 2 pixels a frame: 3 frames move scrollX by 6.
		assertEquals(x - 6, canvas.scrollX);
		// Once scrolled far off the left edge, one frame puts the text back at the screen width.
		canvas.scrollX = -100000;
		phone.frames(1);
		assertEquals(canvas.width, canvas.scrollX);
		phone.press(Phone.DOWN);
		assertEquals(0, canvas.screenId);
		assertEquals(canvas.width, canvas.scrollX);
	}

	@Test
	public void newGameWhileUnregisteredOpensRegistration()
	{
		phone.press(Phone.FIRE);
		assertEquals(9, canvas.screenId);
		phone.frames(100);
		assertEquals(9, canvas.screenId);
		assertEquals(0, canvas.lives);
	}
}
