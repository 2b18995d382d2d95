/*
 * Each test starts a game on a registered canvas by pressing FIRE on the menu, checks two lives,
 * score 00000, level 1 and screen 1, then runs the 61 frames to screen 2. Tests then place sprites
 * or set counters directly and run frames to check scoring, jumps, lost lives, game over and the
 * level end.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Play, behind the licence check (the test registers the canvas, no RegCode is made). */
public class PlayTest {

	static final int PLAYER = 12;

	Phone phone;

	SantaGameCanvas canvas;

	@Before
	public void newGame() throws Exception
	{
		phone = new Phone().stopLoop();
		canvas = phone.canvas;
		canvas.isRegistered = 1;
		phone.press(Phone.FIRE);
		phone.frames(1);
		assertEquals(2, canvas.lives);
		assertEquals("00000", canvas.scoreText);
		assertEquals(1, canvas.screenId);
		assertEquals(1, canvas.level);
		phone.frames(61);
		assertEquals(2, canvas.screenId);
	}

	@Test
	public void landingScoresAndUpAndFiveJump()
	{
		int[] jumpKeys = { Phone.UP, '5' };
		for (int i = 0; i < jumpKeys.length; i++)
		{
			// The player drops onto the first platform in the third frame.
			phone.frames(2);
			assertEquals(canvas.stateFall, canvas.playerState);
			assertEquals("00000", canvas.scoreText);
			phone.press(jumpKeys[i]);
			assertEquals("00001", canvas.scoreText);
			assertEquals(canvas.stateJump, canvas.playerState);
			int y = canvas.spriteY[PLAYER];
			phone.frames(1);
			assertEquals(y - 4, canvas.spriteY[PLAYER]);
			// Resets the score and restarts the level so that the second jump key starts from the
			// same state.
			canvas.score = 0;
			canvas.scoreText = "00000";
			canvas.startLevel();
			phone.frames(61);
		}
	}

	@Test
	public void giftScoresAndHazardCostsALife()
	{
		phone.frames(2);
		// A sprite put on the player in slot 10 is taken in the next frame: 1 point for the
		// landing plus 100 gives 00101.
		canvas.addSprite(10, 10, canvas.spriteX[PLAYER], canvas.spriteY[PLAYER], 6);
		phone.frames(1);
		assertEquals(0, canvas.spriteActive[10]);
		assertEquals("00101", canvas.scoreText);

		// A sprite in slot 7 on the player costs a life: lives go from 2 to 1, the player's slot
		// goes to state 2 and slot 13 becomes active; 24 frames later the game is back on screen
		// 1.
		canvas.addSprite(7, 120, canvas.spriteX[PLAYER], canvas.spriteY[PLAYER], 12);
		phone.frames(1);
		assertEquals(2, canvas.spriteActive[PLAYER]);
		assertEquals(25, canvas.frameStart[PLAYER]);
		assertEquals(1, canvas.spriteActive[13]);
		assertEquals(1, canvas.lives);
		phone.frames(24);
		assertEquals(1, canvas.screenId);
	}

	@Test
	public void fallsCostLivesUntilGameOverKeepsTheHighScore()
	{
		for (int life = 1; life >= 0; life--)
		{
			// Runs up to 200 frames until the player's slot turns 2, as after a fall.
			for (int i = 0; i < 200 && canvas.spriteActive[PLAYER] != 2; i++)
				phone.frames(1);
			assertEquals(life, canvas.lives);
			phone.frames(24);
			if (life > 0)
			{
				assertEquals(1, canvas.screenId);
				phone.frames(61);
			}
		}
		assertEquals(4, canvas.screenId);
		assertEquals(canvas.score, SantaGameCanvas.highScore);
		assertTrue(SantaGameCanvas.highScore > 0);
		phone.frames(101);
		assertEquals(0, canvas.screenId);
	}

	@Test
	public void stepThirtyTwoHundredEndsTheLevelAndLevelTwelveCongratulates()
	{
		// A stepCounter of 3200 ends the level in one frame; at level 12 that leads to screen 7
		// rather than the next level.
		canvas.stepCounter = 3200;
		phone.frames(1);
		assertEquals(2, canvas.level);
		assertEquals(1, canvas.screenId);
		phone.frames(61);
		assertEquals(2, canvas.screenId);
		assertEquals(0, canvas.stepCounter);

		canvas.level = 12;
		canvas.stepCounter = 3200;
		phone.frames(1);
		assertEquals(7, canvas.screenId);
		phone.press(Phone.FIRE);
		assertEquals(0, canvas.screenId);
	}
}
