/*
 * Runs a side-scrolling platform game with its main menu, info page, download prompt and
 * registration flow, all drawn into one off-screen image that paint copies to the screen. The
 * constructor builds a device code, loads saved state through the midlet, loads images and creates
 * the buffer; startThread then starts run, whose loop calls updateScreen once per frame, and
 * updateScreen hands the frame to one screen method chosen by screenId. Key callbacks only record
 * the last key in keyCode and keyHeld, and each screen method reads and clears those fields on the
 * game thread. Gameplay keeps every object in parallel arrays indexed by slot: level spawners fill
 * slots 0-11 at fixed stepCounter values, slot 12 is the player and slot 13 is an overlay drawn at
 * the player while it dies.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run drives the frame loop on gameThread, while the key callbacks,
 * called by the platform, only write keyCode and keyHeld for that loop to read.
 */
final class SantaGameCanvas extends Canvas implements Runnable {

    /**
     * Used to make this canvas current in startThread and to clear the current displayable in
     * exitApp.
     */
    Display display;
    int width;
    int height;
    Font smallFont;
    Font largeFont;
    /**
     * Off-screen image the size of the canvas; every screen method draws into it through
     * bufferGraphics, and paint only copies it to the screen.
     */
    Image buffer;
    Graphics bufferGraphics;
    /**
     * Shared by all instances; randomBelow is its only user in this class.
     */
    static Random random = new Random();
    /**
     * Loop flag for run: frames continue while it is false, and the constructor sets it false
     * before the thread can start.
     */
    boolean stopped;
    Thread gameThread;
    int centerX;
    int centerY;
    Image background;
    Image titleImage;
    /**
     * Horizontal speed factor set on each gameplay frame: 4 normally, 2 while LEFT is held and 6
     * while RIGHT is held; it scales object motion in advanceXAnimation, the background scroll and
     * the growth of stepCounter.
     */
    int speed;
    /**
     * Counts the rising frames of a jump; updateGameplay lifts the player while it is below 10 and
     * then zeroes it.
     */
    int jumpCounter;
    /**
     * stateGround, stateJump and stateFall hold the constants 0, 1 and 2 that playerState is
     * compared with.
     */
    int stateGround;
    int stateJump;
    int stateFall;
    /**
     * Vertical mode of the player; it starts as falling and startLevel sets it to ground.
     */
    int playerState;
    /**
     * Static handle to the midlet, used for saveState, quit, showScoreForm, platformRequest and
     * notifyDestroyed.
     */
    static XmasGifts midlet;
    /**
     * Best score seen in this process; it is raised when a game ends by game over or by finishing
     * level 12.
     */
    static int highScore = 0;
    /**
     * Fifteen-digit device code: the constructor fixes the first two digits, randomizes the other
     * thirteen and copies the result to XmasGifts.savedText.
     */
    static StringBuffer regCodeBuffer = new StringBuffer("000000000000000");
    /**
     * Left x of the scrolling info text; it is 0 on the first visit and set to width when the info
     * screen is left.
     */
    int scrollX;
    int score;
    /**
     * Score padded to five digits by addScore, drawn by drawHud.
     */
    String scoreText;
    /**
     * View rectangle used for clamping and placement; createBuffer sets it to the full canvas.
     */
    int viewLeft;
    int viewRight;
    int viewTop;
    int viewBottom;
    /**
     * Milliseconds slept after each frame, both in the splash loop and in the main loop of run.
     */
    int frameDelay;
    /**
     * Selects the screen updateScreen runs: 0 menu, 1 level intro, 2 play, 4 game over, 6 info, 7
     * congratulations, 9 registration steps, 10 download prompt, 11 registration status, 12 code
     * entry, 50 new game.
     */
    int screenId;
    /**
     * Frame count on the game-over and congratulations screens, which return to the menu once it
     * reaches 100.
     */
    int screenTimer;
    /**
     * Frame count on the level intro, which switches to play once it reaches 60.
     */
    int introTimer;
    /**
     * Selected main menu entry, 0 to 4: new game, info, registration, download, exit.
     */
    int menuIndex;
    String siteUrl;
    String newGameLabel;
    String infoLabel;
    String congratsText;
    String gameOverText;
    String exitLabel;
    String scrollText;
    String downloadLabel;
    /**
     * Lives left; a new game sets 2 and each death subtracts one, so the second death ends the
     * game.
     */
    int lives;
    /**
     * Current level, 1 to 12; the main menu sets it back to 1 on every frame it is shown.
     */
    int level;
    /**
     * Pixels the background has scrolled; drawBackground wraps it to 0 once it passes width.
     */
    int scrollOffset;
    /**
     * Only slots 0 to groundCount-1 are tested for landing.
     */
    int groundCount;
    /**
     * Number of level object slots, 0-11, that spawners, movement, drawing and startLevel loop
     * over; slots 12 and 13 lie outside this range.
     */
    int spriteCount;
    /**
     * Last key seen: MIDP game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8; 40000 + digit on
     * code entry; -6 and -7 for the left and right soft keys. Handlers zero it after acting so one
     * press acts once.
     */
    int keyCode;
    /**
     * True while a key is down; keyReleased clears it but leaves keyCode set, so handlers that
     * test keyHeld act on the press and ignore the release.
     */
    boolean keyHeld;
    /**
     * Animation sequences: each runs from a frameStart index up to the first -1 and holds image
     * indices into sprites; e.g. sequence 0 shows images 0,0,1,1,2,2 and sequence 50 is the single
     * image 0.
     */
    int frameMap[];
    /**
     * Index into frameMap where each of the 14 slots' current sequence begins; writing it switches
     * a slot to another animation.
     */
    int frameStart[];
    /**
     * Distance travelled in the level: it grows by speed on each play frame, and the spawners act
     * when it equals listed values; startLevel zeroes it.
     */
    int stepCounter;
    /**
     * Images /s0 to /s32, indexed by frameMap entries; image 32 is drawn by drawHud as the life
     * icon.
     */
    Image sprites[];
    int spriteX[];
    int spriteY[];
    int spriteWidth[];
    int spriteHeight[];
    /**
     * Slot state: 0 inactive, 1 active, and 2 for the player while its death animation plays.
     */
    int spriteActive[];
    /**
     * Position within the slot's current frameMap sequence.
     */
    int frameOffset[];
    /**
     * Per-slot horizontal motion through dxTable: start index, end index, current phase and phase
     * step per frame; the y arrays do the same with dyTable.
     */
    int xAnimStart[];
    int xAnimEnd[];
    int xAnimStep[];
    int xAnimPhase[];
    int yAnimStart[];
    int yAnimEnd[];
    int yAnimStep[];
    int yAnimPhase[];
    /**
     * Per-step movement deltas built by initMotionTables; entries 0-255 follow the scaled sinTable
     * curve and entries 256-258 are constant drifts.
     */
    int dxTable[];
    int dyTable[];
    /**
     * Six-value motion presets that addSprite reads at offsets 0, 6, 12, 18, 24 and 30, in the
     * order x start, x end, y start, y end, x step, y step.
     */
    int animParams[];
    /**
     * initMotionTables reads it up to index 319 (ix+64 for ix up to 255), so it must keep at least
     * 320 entries.
     */
    int sinTable[];
    /**
     * Choice on the download prompt: 0 yes, 1 no.
     */
    int menuChoice;
    int colorWhite;
    int colorRed;
    int colorYellow;
    int colorPale;
    int colorOrange;
    int lineColor;
    int buttonColor;
    String cursorText;
    String noLabel;
    String yesLabel;
    String connectPrompt;
    String siteLine;
    String coolLine;
    String contentsLine;
    String freeCodeLine;
    String playLine;
    String visitLine;
    String mobileSiteLine;
    String step1Label;
    String step2Label;
    String regStatusLabel;
    String registeredLabel;
    String unregisteredLabel;
    String registerAgainLabel;
    String insertCodeLabel;
    String backLabel;
    String okLabel;
    String registrationTitle;
    /**
     * 1 when the entered digits match those checkRegCode derives, else 0; it decides whether New
     * Game starts a game and what exiting does.
     */
    int isRegistered;
    /**
     * Cursor on the code-entry screen: 0-2 select a digit, 3 selects the OK button.
     */
    int codeDigitIndex;
    /**
     * Highlighted registration step, 0 or 1; it can be moved down only while it is below
     * XmasGifts.savedValue7.
     */
    int stepIndex;
    /**
     * Incremented once per frame by the highlighted row of a list screen; the cursor is drawn only
     * on even counts, so it blinks every other frame.
     */
    int blinkCounter;
    /**
     * Device key codes of the soft keys found by detectSoftKeys; keyPressed turns a match into the
     * fixed codes -6 and -7 that the screens test.
     */
    int leftSoftKey;
    int rightSoftKey;

    /**
     * Resets the saved values, builds a random device code, loads saved state, derives key digits
     * when none are stored, checks registration and prepares images, fonts, slots, soft keys and
     * the buffer. The do-while ends only through the return inside its index>=15 branch.
     */
    public SantaGameCanvas(Display disp, XmasGifts gifts) {
        speed = 4;
        jumpCounter = 0;
        stateGround = 0;
        stateJump = 1;
        stateFall = 2;
        playerState = stateFall;
        score = 0;
        scoreText = "00000";
        siteUrl = "www.games.example";
        newGameLabel = "New Game";
        infoLabel = "Info";
        congratsText = "Congratulations";
        gameOverText = "Game Over";
        exitLabel = "Exit";
        scrollText = "A platform game where Santa Claus jumps from one platform to the next, avoiding obstacles and collecting gifts. Keys: '4' - Left, '6' - Right', '5' - Jump";
        downloadLabel = "Download";
        lives = 0;
        scrollOffset = 0;
        groundCount = 7;
        spriteCount = 12;
        keyCode = 0;
        keyHeld = false;
        frameMap = (new int[]{ 0, 0, 1, 1, 2, 2, -1, -1, -1, -1, 14, -1, -1, -1, -1, 16, -1, -1, -1, -1, 17, -1, -1, -1, -1, 4, 4, 5, 5,
                6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10,
                11, 12, 12, 12, 12, 12, 11, 10, -1, 18, 18, 19, 19, 20, 20, 21, 21, -1, -1, 13, -1, -1, -1, -1, 22, 22, 22,
                22, 7, 7, 7, 8, 8, 8, 9, 9, 9, 7, 7, 7, 8, 8, 8, 9, 9, 9, 7, 7, -1, 25, -1, -1, -1, -1, 26, -1, -1, -1, -1,
                27, 27, 28, 28, 29, 29, -1, -1, -1, -1, 23, 23, 24, 24, -1, 30, 30, 31, 31, -1
            });
        // Initial sequences per slot: slots 0-6 start at 110, 7-9 at 60, 10-11 at 10, the player
        // at 0 and the overlay at 85.
        frameStart = (new int[]{ 110, 110,
            110, 110, 110, 110, 110, 60, 60, 60, 10, 10, 0, 85});
        stepCounter = 0;
        animParams = (new int[]{
                256, 256, 0, 255, 2, 3, 256, 256, 256, 256,
                0, 0, 257, 257, 257, 257, 0, 0, 258, 258,
                258, 258, 0, 0, 256, 256, 0, 255, 2, 2,
                257, 257, 0, 255, 2, 3
            });
        sinTable = (new int[]{
                0, 6, 13, 19, 25, 31, 37, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 103, 109, 115, 120, 126, 131, 136,
                142, 147, 152, 157, 162, 167, 171, 176, 180, 185, 189, 193, 197, 201, 205, 208, 212, 215, 219, 222, 225,
                228, 231, 233, 236, 238, 240, 242, 244, 246, 247, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 255,
                255, 254, 254, 253, 252, 251, 250, 249, 247, 246, 244, 242, 240, 238, 236, 233, 231, 228, 225, 222, 219,
                215, 212, 208, 205, 201, 197, 193, 189, 185, 180, 176, 171, 167, 162, 157, 152, 147, 142, 136, 131, 126,
                120, 115, 109, 103, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 37, 31, 25, 19, 13, 6, 0, -6, -13, -19, -25,
                -31, -37, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -103, -109, -115, -120, -126, -131, -136, -142,
                -147, -152, -157, -162, -167, -171, -176, -180, -185, -189, -193, -197, -201, -205, -208, -212, -215, -219,
                -222, -225, -228, -231, -233, -236, -238, -240, -242, -244, -246, -247, -249, -250, -251, -252, -253, -254,
                -254, -255, -255, -255, -255, -255, -254, -254, -253, -252, -251, -250, -249, -247, -246, -244, -242, -240,
                -238, -236, -233, -231, -228, -225, -222, -219, -215, -212, -208, -205, -201, -197, -193, -189, -185, -180,
                -176, -171, -167, -162, -157, -152, -147, -142, -136, -131, -126, -120, -115, -109, -103, -98, -92, -86,
                -80, -74, -68, -62, -56, -50, -44, -37, -31, -25, -19, -13, -6, 0, 6, 13, 19, 25, 31, 37, 44, 50, 56, 62,
                68, 74, 80, 86, 92, 98, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 180, 185,
                189, 193, 197, 201, 205, 208, 212, 215, 219, 222, 225, 228, 231, 233, 236, 238, 240, 242, 244, 246, 247,
                249, 250, 251, 252, 253, 254, 254, 255, 255
            });
        menuChoice = 0;
        colorWhite = 0xffffff;
        colorRed = 0xff0000;
        colorYellow = 0xffff00;
        colorPale = 0xffffcf;
        colorOrange = 0xffcf00;
        lineColor = 0xffffff;
        buttonColor = 0xcfffff;
        cursorText = ">";
        noLabel = "No";
        yesLabel = "Yes";
        connectPrompt = "Do you want to connect to";
        siteLine = "games.example wap site";
        coolLine = "to download other cool";
        contentsLine = "mobile contents?";
        freeCodeLine = "To get a FREE RegCode";
        playLine = "and to play with this";
        visitLine = "game please visit our";
        mobileSiteLine = "mobile site.";
        step1Label = "STEP 1: Visit our site";
        step2Label = "STEP 2: Insert RegCode";
        regStatusLabel = "Registration Status:";
        registeredLabel = "Registered";
        unregisteredLabel = "Unregistered";
        registerAgainLabel = "Please register again!";
        insertCodeLabel = "Insert your RegCode:";
        backLabel = "Back";
        okLabel = "OK";
        registrationTitle = "Registration";
        isRegistered = 0;
        codeDigitIndex = 0;
        stepIndex = 0;
        blinkCounter = 0;
        midlet = gifts;
        display = disp;
        // These seven values are zero before loadState runs, so any of them that loadState leaves
        // unchanged stays zero.
        XmasGifts.savedValue7 = 0;
        XmasGifts.savedValue4 = 0;
        XmasGifts.savedValue5 = 0;
        XmasGifts.savedValue6 = 0;
        XmasGifts.savedValue1 = 0;
        XmasGifts.savedValue2 = 0;
        XmasGifts.savedValue3 = 0;
        // The code always begins with the digits 3 and 5; each pass of the loop below fills one of
        // indices 2-14 with a random digit, and the pass with index 15 takes the branch above.
        regCodeBuffer.setCharAt(0, '3');
        regCodeBuffer.setCharAt(1, '5');
        int index = 2;
        do
        {
            if(index >= 15)
            {
                XmasGifts.savedText = regCodeBuffer.toString();
                // Runs after savedText is set and before the zero test, so what loadState leaves
                // in savedValue1-3 decides whether new key digits are drawn.
                gifts.loadState();
                if(XmasGifts.savedValue1 == 0 && XmasGifts.savedValue2 == 0 && XmasGifts.savedValue3 == 0)
                {
                    // Each key digit is a random digit plus one code digit, mod 10; e.g. random 6
                    // with code digit '9' gives (6+9)%10 = 5. Code positions 14, 12 and 13 feed
                    // savedValue1, 2 and 3.
                    XmasGifts.savedValue1 = (randomBelow(10) + (XmasGifts.savedText.charAt(14) - 48)) % 10;
                    XmasGifts.savedValue2 = (randomBelow(10) + (XmasGifts.savedText.charAt(12) - 48)) % 10;
                    XmasGifts.savedValue3 = (randomBelow(10) + (XmasGifts.savedText.charAt(13) - 48)) % 10;
                }
                // Needs savedText and savedValue1-6 in place, so it follows the load and the
                // derivation.
                checkRegCode();
                stepIndex = XmasGifts.savedValue7;
                try
                {
                    // A failed load leaves titleImage as it was; a null image later makes
                    // scaleImage catch the error and return null.
                    titleImage = Image.createImage("/t");
                }
                catch(Exception exception) { }
                smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                frameDelay = 20;
                screenTimer = 0;
                // A stored step of 1 reopens the registration screen on its second step instead of
                // the menu.
                if(XmasGifts.savedValue7 == 0)
                    screenId = 0;
                else
                {
                    stepIndex = XmasGifts.savedValue7;
                    screenId = 9;
                }
                introTimer = 0;
                menuIndex = 0;
                // Fourteen slots (0-11 level objects, 12 player, 13 overlay) and images /s0 to
                // /s32.
                loadSprites(14, 33);
                detectSoftKeys();
                // Comes last because it reads the canvas size and builds the motion tables.
                createBuffer();
                stopped = false;
                return;
            }
            regCodeBuffer.setCharAt(index, (char)(randomBelow(10) + 48));
            index++;
        } while(true);
    }

    final void createBuffer()
    {
        // Drops the reference to the old image before allocating the new one, so both need not be
        // held at once.
        buffer = null;
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        // Halves by shift; e.g. a 176x208 canvas gives the centre (88,104).
        centerX = width >> 1;
        centerY = height >> 1;
        viewLeft = 0;
        viewRight = width;
        viewTop = 0;
        viewBottom = height;
        // Must follow the centre and view assignments, since the tables are scaled by centerX and
        // viewBottom.
        initMotionTables();
    }

    protected final void paint(Graphics graphics)
    {
        // Anchor 20 is TOP|LEFT, so the buffer covers the canvas from its corner; while no buffer
        // exists nothing is drawn.
        if(buffer != null)
            graphics.drawImage(buffer, 0, 0, 20);
    }

    final void startThread()
    {
        try
        {
            display.setCurrent(this);
            // The thread is created once and started only when it is not already running.
            if(gameThread == null)
                gameThread = new Thread(this);
            if(!gameThread.isAlive())
                gameThread.start();
        }
        catch(Exception exception) { }
    }

    final void updateScreen()
    {
        // Checked before the dispatch, so the left soft key works on every screen: an unregistered
        // player's state is saved and the midlet quits, a registered player gets the score form.
        if(keyHeld && keyCode == -6)
        {
            keyCode = 0;
            if(isRegistered == 0)
            {
                midlet.saveState();
                midlet.quit();
            } else
            {
                midlet.showScoreForm();
            }
            return;
        }
        if(screenId == 0)
        {
            showMainMenu();
            return;
        }
        if(screenId == 50)
        {
            startNewGame();
            return;
        }
        if(screenId == 6)
        {
            showInfoScreen();
            return;
        }
        if(screenId == 10)
        {
            showYesNoMenu();
            return;
        }
        if(screenId == 9)
        {
            showRegistrationInfo();
            return;
        }
        if(screenId == 11)
        {
            showRegStatus();
            return;
        }
        if(screenId == 12)
        {
            showRegCodeEntry();
            return;
        }
        if(screenId == 4)
        {
            showGameOver();
            return;
        }
        if(screenId == 7)
        {
            showCongrats();
            return;
        }
        // A screenId not listed here draws nothing, and the buffer keeps showing its last frame.
        if(screenId == 2)
            playLevel();
        else
        if(screenId == 1)
            showLevelIntro();
    }

    final void showGameOver() {
        // Drawn over the last play frame, since nothing clears the buffer here; anchor 17 is
        // TOP|HCENTER, so the text is centred horizontally with its top half a line above the
        // centre.
        drawOutlinedText(gameOverText, largeFont, 0, 0xffffff, centerX, centerY - (largeFont.getHeight() >> 1), 17);
        // The post-increment compares before counting, so without FIRE the screen lasts 101
        // frames, about two seconds of 20 ms sleeps plus drawing time.
        if((keyHeld && keyCode == FIRE) || screenTimer++ == 100) {
            screenTimer = 0;
            keyCode = 0;
            screenId = 0;
            try {
                titleImage = Image.createImage("/t");
            } catch(Exception exception) { }
            // Reloads the title image, which startLevel replaced with a level background, and
            // scales it for the menu.
            background = scaleImage(titleImage, width, height, 1);
        }
    }

    final void showCongrats() {
        // A dark fill replaces the play frame; the rest works as in showGameOver.
        bufferGraphics.setColor(0x3f0f);
        bufferGraphics.fillRect(0, 0, width, height);
        drawOutlinedText(congratsText, largeFont, 0, 0xffffff, centerX, centerY - (largeFont.getHeight() >> 1), 17);
        if((keyHeld && keyCode == FIRE) || screenTimer++ == 100) {
            screenTimer = 0;
            keyCode = 0;
            screenId = 0;
            try {
                titleImage = Image.createImage("/t");
            } catch(Exception exception) { }
            background = scaleImage(titleImage, width, height, 1);
        }
    }

    final void showMainMenu() {
        // Reset on every menu frame, so each new game starts at level 1.
        level = 1;
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        bufferGraphics.drawImage(background, viewLeft, viewTop, 20);
        // Only the selected entry is shown, framed by << and >>, centred one line above the bottom
        // edge.
        if(menuIndex == 0)
            drawOutlinedText((new StringBuffer()).append("<< ").append(newGameLabel).append(" >>").toString(), smallFont, 0, 0xffff7f, centerX, (viewBottom - smallFont.getHeight()) - 2, 17);
        else
        if(menuIndex == 1)
            drawOutlinedText((new StringBuffer()).append("<< ").append(infoLabel).append(" >>").toString(), smallFont, 0, 0xffff7f, centerX, (viewBottom - smallFont.getHeight()) - 2, 17);
        else
        if(menuIndex == 2)
            drawOutlinedText((new StringBuffer()).append("<< ").append(registrationTitle).append(" >>").toString(), smallFont, 0, 0xffff7f, centerX, (viewBottom - smallFont.getHeight()) - 2, 17);
        else
        if(menuIndex == 3)
            drawOutlinedText((new StringBuffer()).append("<< ").append(downloadLabel).append(" >>").toString(), smallFont, 0, 0xffff7f, centerX, (viewBottom - smallFont.getHeight()) - 2, 17);
        else
        if(menuIndex == 4)
            drawOutlinedText((new StringBuffer()).append("<< ").append(exitLabel).append(" >>").toString(), smallFont, 0, 0xffff7f, centerX, (viewBottom - smallFont.getHeight()) - 2, 17);
        if(keyHeld) {
            if(keyCode == LEFT) {
                keyCode = 0;
                // Adding 5 before the modulo keeps the result non-negative: from 0, (0-1+5)%5 = 4.
                menuIndex = (menuIndex - 1 + 5) % 5;
            } else
            if(keyCode == RIGHT) {
                keyCode = 0;
                menuIndex = ++menuIndex % 5;
            } else
            if(keyCode == FIRE && menuIndex == 0) {
                keyCode = 0;
                // Unregistered players are sent to the registration steps instead of a game.
                if(isRegistered == 0) {
                    screenId = 9;
                } else {
                    screenId = 50;
                }
            } else
            if(keyCode == FIRE && menuIndex == 1)
            {
                keyCode = 0;
                screenId = 6;
            } else
            if(keyCode == FIRE && menuIndex == 2)
            {
                keyCode = 0;
                screenId = 9;
            } else
            if(keyCode == FIRE && menuIndex == 3)
            {
                keyCode = 0;
                screenId = 10;
            } else
            if(keyCode == FIRE && menuIndex == 4)
            {
                keyCode = 0;
                // Same exit rule as the left soft key in updateScreen.
                if(isRegistered == 0) {
                    midlet.saveState();
                    midlet.quit();
                } else {
                    midlet.showScoreForm();
                }
            }
        }
    }

    /**
     * Lasts one frame: it resets lives and score, and startLevel moves on to the level intro.
     */
    final void startNewGame() {
        lives = 2;
        score = 0;
        scoreText = "00000";
        startLevel();
    }

    final void showInfoScreen() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        bufferGraphics.drawImage(background, viewLeft, viewTop, 20);
        bufferGraphics.setColor(0xffffff);
        // Two nested boxes, the outer one pixel larger and the inner one pixel smaller than the
        // text, frame the site text drawn below the centre line.
        bufferGraphics.fillRect(centerX - (smallFont.stringWidth(siteUrl) >> 1) - 2, (centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1)) - 3, smallFont.stringWidth(siteUrl) + 3, smallFont.getHeight() + 3);
        bufferGraphics.setColor(0xff);
        bufferGraphics.fillRect(centerX - (smallFont.stringWidth(siteUrl) >> 1) - 1, (centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1)) - 2, smallFont.stringWidth(siteUrl) + 1, smallFont.getHeight() + 1);
        bufferGraphics.setColor(0xffff00);
        bufferGraphics.drawString(siteUrl, centerX, centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1), 17);
        // Moves 2 px per frame; once the text plus a two-character margin has fully left on the
        // left, it restarts at the right edge.
        scrollX -= 2;
        if(scrollX < -largeFont.stringWidth((new StringBuffer()).append("xx").append(scrollText).toString()))
            scrollX = width;
        bufferGraphics.setColor(0);
        // The black band hides the background behind the scrolling line.
        bufferGraphics.fillRect(0, centerY - (largeFont.getHeight() >> 1) - 2, width, largeFont.getHeight() + 2);
        bufferGraphics.setFont(largeFont);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.drawString(scrollText, scrollX, centerY - (largeFont.getHeight() >> 1), 20);
        bufferGraphics.setFont(smallFont);
        // Direction codes are accepted here without keyHeld, so the code left by releasing a
        // direction key also leaves the screen; FIRE needs a press.
        if((keyHeld && keyCode == FIRE) || keyCode == LEFT || keyCode == RIGHT || keyCode == UP || keyCode == DOWN) {
            // Reset so the next visit starts the text from the right edge.
            scrollX = width;
            keyCode = 0;
            screenId = 0;
        }
    }

    /**
     * Draws the text at the eight one-pixel neighbours in outlineColor and then in the middle in
     * fillColor, giving a one-pixel outline; it leaves the font and fillColor set on
     * bufferGraphics.
     */
    final void drawOutlinedText(String text, Font font, int outlineColor, int fillColor, int x, int y, int anchor) {
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(outlineColor);
        bufferGraphics.drawString(text, x - 1, y - 1, anchor);
        bufferGraphics.drawString(text, x - 1, y, anchor);
        bufferGraphics.drawString(text, x - 1, y + 1, anchor);
        bufferGraphics.drawString(text, x, y - 1, anchor);
        bufferGraphics.drawString(text, x, y + 1, anchor);
        bufferGraphics.drawString(text, x + 1, y - 1, anchor);
        bufferGraphics.drawString(text, x + 1, y, anchor);
        bufferGraphics.drawString(text, x + 1, y + 1, anchor);
        bufferGraphics.setColor(fillColor);
        bufferGraphics.drawString(text, x, y, anchor);
    }

    public final void run() {
        // Splash of ten white frames, about 200 ms at the 20 ms delay, before the real buffer is
        // built.
        for(int counter = 0; counter < 10; counter++) {
            bufferGraphics.setColor(0xffffff);
            bufferGraphics.fillRect(0, 0, width, height);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch(InterruptedException interruptedexception) { }
        }

        // Rebuilt once the canvas is current, so the buffer and motion tables use the size the
        // canvas reports at this point.
        createBuffer();
        // Quality 1 selects the averaging path of scaleImage.
        background = scaleImage(titleImage, width, height, 1);
        while(!stopped) {
            Runtime runtime;
            // Forces a collection when fewer than 5000 bytes are free, before the frame allocates
            // its strings and images.
            if((runtime = Runtime.getRuntime()).freeMemory() < 5000L)
                runtime.gc();
            updateScreen();
            repaint();
            // serviceRepaints waits for paint to copy the buffer before the loop sleeps and draws
            // the next frame into the same image.
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch(InterruptedException interruptedexception) { }
        }
    }

    /**
     * Records the released key with keyHeld false: handlers that need keyHeld ignore it, while
     * showInfoScreen still reacts to direction codes.
     */
    public final void keyReleased(int key) {
        switch(getGameAction(key)) {
        case UP:
            keyCode = UP;
            keyHeld = false;
            break;

        case LEFT:
            keyCode = LEFT;
            keyHeld = false;
            break;

        case RIGHT:
            keyCode = RIGHT;
            keyHeld = false;
            break;

        case DOWN:
            keyCode = DOWN;
            keyHeld = false;
            break;

        case FIRE:
            keyCode = FIRE;
            keyHeld = false;
            break;
        }
        // On code entry, number keys are tested after the game-action switch and override it, so a
        // key that the device also maps to a direction enters its digit instead.
        if(screenId == 12) {
            if(key == KEY_NUM0) {
                keyCode = 40000;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM1) {
                keyCode = 40001;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM2) {
                keyCode = 40002;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM3) {
                keyCode = 40003;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM4) {
                keyCode = 40004;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM5) {
                keyCode = 40005;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM6) {
                keyCode = 40006;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM7) {
                keyCode = 40007;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM8) {
                keyCode = 40008;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM9) {
                keyCode = 40009;
                keyHeld = false;
            }
        } else {
            // On other screens the keys 4, 6, 2, 8 and 5 stand for LEFT, RIGHT, UP, DOWN and FIRE.
            if(key == KEY_NUM4) {
                keyCode = LEFT;
                keyHeld = false;
            } else
            if(key == KEY_NUM6) {
                keyCode = RIGHT;
                keyHeld = false;
            } else
            if(key == KEY_NUM2) {
                keyCode = UP;
                keyHeld = false;
            } else
            if(key == KEY_NUM8) {
                keyCode = DOWN;
                keyHeld = false;
            } else
            if(key == KEY_NUM5) {
                keyCode = FIRE;
                keyHeld = false;
            }
        }
    }

    /**
     * Repeats keep directions held, so movement and scrolling continue while a key stays down, but
     * FIRE and digits are recorded as not held, so holding them does not repeat a selection or a
     * digit.
     */
    public final void keyRepeated(int key) {
        switch(getGameAction(key)) {
        case UP:
            keyCode = UP;
            keyHeld = true;
            break;

        case LEFT:
            keyCode = LEFT;
            keyHeld = true;
            break;

        case RIGHT:
            keyCode = RIGHT;
            keyHeld = true;
            break;

        case DOWN:
            keyCode = DOWN;
            keyHeld = true;
            break;

        case FIRE:
            keyCode = FIRE;
            keyHeld = false;
            break;
        }
        if(screenId == 12) {
            if(key == KEY_NUM0) {
                keyCode = 40000;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM1) {
                keyCode = 40001;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM2) {
                keyCode = 40002;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM3) {
                keyCode = 40003;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM4) {
                keyCode = 40004;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM5) {
                keyCode = 40005;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM6) {
                keyCode = 40006;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM7) {
                keyCode = 40007;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM8) {
                keyCode = 40008;
                keyHeld = false;
                return;
            }
            if(key == KEY_NUM9) {
                keyCode = 40009;
                keyHeld = false;
            }
        } else {
            if(key == KEY_NUM4) {
                keyCode = LEFT;
                keyHeld = true;
            } else
            if(key == KEY_NUM6) {
                keyCode = RIGHT;
                keyHeld = true;
            } else
            if(key == KEY_NUM2) {
                keyCode = UP;
                keyHeld = true;
            } else
            if(key == KEY_NUM8) {
                keyCode = DOWN;
                keyHeld = true;
            } else
            if(key == KEY_NUM5) {
                keyCode = FIRE;
                keyHeld = false;
            }
        }
    }

    /**
     * Every press is recorded as held, so the screen handlers act on it during the next frame.
     */
    public final void keyPressed(int key) {
        switch(getGameAction(key)) {
        case UP:
            keyCode = UP;
            keyHeld = true;
            break;

        case LEFT:
            keyCode = LEFT;
            keyHeld = true;
            break;

        case RIGHT:
            keyCode = RIGHT;
            keyHeld = true;
            break;

        case DOWN:
            keyCode = DOWN;
            keyHeld = true;
            break;

        case FIRE:
            keyCode = FIRE;
            keyHeld = true;
            break;
        }
        // Same digit override as in keyReleased, here marked as held so that showRegCodeEntry
        // stores the digit.
        if(screenId == 12) {
            if(key == KEY_NUM0) {
                keyCode = 40000;
                keyHeld = true;
            } else
            if(key == KEY_NUM1) {
                keyCode = 40001;
                keyHeld = true;
            } else
            if(key == KEY_NUM2) {
                keyCode = 40002;
                keyHeld = true;
            } else
            if(key == KEY_NUM3) {
                keyCode = 40003;
                keyHeld = true;
            } else
            if(key == KEY_NUM4) {
                keyCode = 40004;
                keyHeld = true;
            } else
            if(key == KEY_NUM5) {
                keyCode = 40005;
                keyHeld = true;
            } else
            if(key == KEY_NUM6) {
                keyCode = 40006;
                keyHeld = true;
            } else
            if(key == KEY_NUM7) {
                keyCode = 40007;
                keyHeld = true;
            } else
            if(key == KEY_NUM8) {
                keyCode = 40008;
                keyHeld = true;
            } else
            if(key == KEY_NUM9) {
                keyCode = 40009;
                keyHeld = true;
            }
        } else {
            if(key == KEY_NUM4) {
                keyCode = LEFT;
                keyHeld = true;
            } else
            if(key == KEY_NUM6) {
                keyCode = RIGHT;
                keyHeld = true;
            } else
            if(key == KEY_NUM2) {
                keyCode = UP;
                keyHeld = true;
            } else
            if(key == KEY_NUM8) {
                keyCode = DOWN;
                keyHeld = true;
            } else
            if(key == KEY_NUM5) {
                keyCode = FIRE;
                keyHeld = true;
            }
        }
        // Soft keys are tested last so they override any mapping above; '#' acts as the right soft
        // key.
        if(key == rightSoftKey || key == KEY_POUND) {
            keyCode = -7;
            keyHeld = true;
        }
        if(key == leftSoftKey) {
            keyCode = -6;
            keyHeld = true;
        }
    }

    // Scales an image in 13-bit fixed point; quality 0 samples nearest pixels, otherwise box-averages each channel.
    final Image scaleImage(Image unscaledImage, int newWidth, int newHeight, int quality) {
        try {
            int rowPixels[] = new int[unscaledImage.getWidth()];
            int buf[] = new int[newWidth * newHeight];
            // Source step per destination pixel in 13-bit fixed point; e.g. 176 source columns
            // scaled to 128 give (176<<13)/128 = 11264, so destination column 1 maps to 11264>>13
            // = 1 and column 2 to 22528>>13 = 2.
            int xStep = (unscaledImage.getWidth() << 13) / newWidth;
            int yStep = (unscaledImage.getHeight() << 13) / newHeight;
            // Quality 0 reads one source row per destination row and picks one source pixel per
            // destination column.
            if(quality == 0) {
                int k = 0;
                for(int row = 0; row < newHeight; row++) {
                    unscaledImage.getRGB(rowPixels, 0, unscaledImage.getWidth(), 0, row * yStep >> 13, unscaledImage.getWidth(), 1);
                    for(int i = 0; i < newWidth; i++)
                        buf[k++] = rowPixels[i * xStep >> 13];
                }

            } else {
                // Three byte planes hold the horizontally averaged channels, one row of newWidth
                // values per source row; the vertical pass reads them back with & 0xff to undo the
                // sign of the byte cast.
                byte redBuffer[] = new byte[newWidth * unscaledImage.getHeight()];
                byte greenBuffer[] = new byte[redBuffer.length];
                byte blueBuffer[] = new byte[redBuffer.length];
                int planeIndex = 0;
                for(int l = 0; l < unscaledImage.getHeight(); l++) {
                    unscaledImage.getRGB(rowPixels, 0, unscaledImage.getWidth(), 0, l, unscaledImage.getWidth(), 1);
                    for(int j = 0; j < newWidth; j++) {
                        int cnt = 0;
                        int b = 0;
                        int r = 0;
                        int g = 0;
                        // The box runs from minx to maxx inclusive, clamped to the last column;
                        // minx never exceeds the last column, so each box holds at least one pixel
                        // and cnt is never zero. E.g. with xStep 11264, column 0 averages source
                        // pixels 0 and 1.
                        int minx = j * xStep >> 13;
                        int maxx;
                        if((maxx = (j + 1) * xStep >> 13) >= unscaledImage.getWidth())
                            maxx = unscaledImage.getWidth() - 1;
                        for(int ix = minx; ix <= maxx; ix++) {
                            int pix = rowPixels[ix];
                            r += pix >> 16 & 0xff;
                            g += pix >> 8 & 0xff;
                            b += pix & 0xff;
                            cnt++;
                        }

                        redBuffer[planeIndex] = (byte)(r / cnt);
                        greenBuffer[planeIndex] = (byte)(g / cnt);
                        blueBuffer[planeIndex] = (byte)(b / cnt);
                        planeIndex++;
                    }
                }

                // bufIndex steps down each destination column by newWidth per destination row.
                for(int column = 0; column < newWidth; column++) {
                    int row = 0;
                    for(int bufIndex = column; row < newHeight; bufIndex += newWidth)
                    {
                        // Same box rule down each column: rows miny to maxy inclusive, clamped to
                        // the last source row.
                        int miny = row * yStep >> 13;
                        int maxy;
                        if((maxy = (row + 1) * yStep >> 13) >= unscaledImage.getHeight())
                            maxy = unscaledImage.getHeight() - 1;
                        int cnt = 0;
                        int b = 0;
                        int r = 0;
                        int g = 0;
                        for(int sampleIndex = column + miny * newWidth; miny <= maxy; sampleIndex += newWidth)
                        {
                            r += redBuffer[sampleIndex] & 0xff;
                            g += greenBuffer[sampleIndex] & 0xff;
                            b += blueBuffer[sampleIndex] & 0xff;
                            cnt++;
                            miny++;
                        }

                        // Alpha bits stay zero, which is harmless because createRGBImage is called
                        // with processAlpha false and treats every pixel as opaque.
                        buf[bufIndex] = (r / cnt << 16 | g / cnt << 8 | b / cnt);
                        row++;
                    }
                }

            }
            return Image.createRGBImage(buf, newWidth, newHeight, false);
        }
        catch(Exception exception)
        {
            // Any exception, such as from a null source image or a zero target size, is printed
            // and the method returns null.
            exception.printStackTrace();
        }
        return null;
    }

    final void startLevel()
    {
        // level%4 picks the background: 1 gives /b1, 2 /b2, 3 /b3 and 0 /b4, so levels 5 and 9
        // reuse /b1. It is stored in titleImage, which the end screens reload afterwards.
        if(level % 4 == 0)
        {
            try
            {
                titleImage = Image.createImage("/b4");
            }
            catch(Exception exception) { }
        } else
        if(level % 4 == 1)
        {
            try
            {
                titleImage = Image.createImage("/b1");
            }
            catch(Exception exception) { }
        } else
        if(level % 4 == 2)
        {
            try
            {
                titleImage = Image.createImage("/b2");
            }
            catch(Exception exception) { }
        } else
        {
            try
            {
                titleImage = Image.createImage("/b3");
            }
            catch(Exception exception) { }
        }
        background = scaleImage(titleImage, width, height, 1);
        stepCounter = 0;
        playerState = stateGround;
        jumpCounter = 0;
        // The player starts at the left edge, vertically centred using the height of the first
        // frame of its current sequence.
        spriteX[12] = 0;
        spriteY[12] = centerY - (sprites[frameMap[frameStart[12]]].getHeight() >> 1);
        spriteWidth[12] = sprites[frameMap[frameStart[12]]].getWidth();
        spriteHeight[12] = sprites[frameMap[frameStart[12]]].getHeight();
        spriteActive[12] = 1;
        frameOffset[12] = 0;
        frameStart[12] = 0;
        // Clears slots 0-11 only, so the player keeps the active state set above.
        for(int index = 0; index < spriteCount; index++)
        {
            spriteActive[index] = 0;
            frameOffset[index] = 0;
        }

        // Called from startNewGame and again from the intro; the first call leads to the intro,
        // which calls it once more just before play starts.
        screenId = 1;
        keyCode = 0;
    }

    final void showLevelIntro() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        drawOutlinedText((new StringBuffer()).append("Level ").append(level).toString(), largeFont, 0xff0000, 0xffffff, centerX, centerY - (largeFont.getHeight() >> 1), 17);
        // Post-increment: the 61st frame resets the level and switches to play. Deaths with lives
        // left and finished levels also pass through here, so every level and every retry starts
        // from startLevel.
        if(introTimer++ == 60) {
            startLevel();
            introTimer = 0;
            bufferGraphics.setFont(smallFont);
            screenId = 2;
        }
    }

    final void playLevel()
    {
        // While the player is dying (state 2) the world freezes: objects are drawn at their
        // current frame without moving or animating, and only the player and the overlay advance.
        if(spriteActive[12] == 2)
        {
            drawBackground();
            for(int ix = 0; ix < spriteCount; ix++)
                if(spriteActive[ix] == 1)
                {
                    int sp = frameStart[ix] + frameOffset[ix];
                    bufferGraphics.drawImage(sprites[frameMap[sp]], spriteX[ix], spriteY[ix], 20);
                }

            // True on the last frame of the death sequence; the game then ends when no lives
            // remain, otherwise the intro restarts the level.
            if(drawAnimatedSprite(12, spriteX[12], spriteY[12]))
                if(lives == 0)
                {
                    if(score > highScore)
                        highScore = score;
                    screenId = 4;
                } else
                {
                    screenId = 1;
                }
            // The overlay sequence at 85 and the death sequence at 25 are each 24 entries long, so
            // the overlay ends on the same frame.
            drawAnimatedSprite(13, spriteX[12], spriteY[12]);
            drawHud();
            return;
        } else
        {
            updateGameplay();
            return;
        }
    }

    final void updateGameplay()
    {
        // Spawning runs first, against the stepCounter value reached at the end of the previous
        // frame; levels above 12 spawn nothing.
        switch(level)
        {
        case 1:
            spawnLevel1();
            break;

        case 2:
            spawnLevel2();
            break;

        case 3:
            spawnLevel3();
            break;

        case 4:
            spawnLevel4();
            break;

        case 5:
            spawnLevel5();
            break;

        case 6:
            spawnLevel6();
            break;

        case 7:
            spawnLevel7();
            break;

        case 8:
            spawnLevel8();
            break;

        case 9:
            spawnLevel9();
            break;

        case 10:
            spawnLevel10();
            break;

        case 11:
            spawnLevel11();
            break;

        case 12:
            spawnLevel12();
            break;

        default:
            break;
        }
        // Reset every frame; a held direction below changes it to 2 or 6.
        speed = 4;
        if(playerState == stateFall)
        {
            spriteY[12] += 4;
        } else
        if(playerState == stateJump)
        {
            // Ten frames rise 4 px each, 40 px in all; the eleventh zeroes the counter and turns
            // the jump into a fall without moving the player.
            if(jumpCounter++ < 10)
                spriteY[12] -= 4;
            else
            {
                jumpCounter = 0;
                playerState = stateFall;
            }
        }
        // Landing is not tested while rising, so the player passes upward through surfaces.
        if(playerState != stateJump)
            landOnPlatforms();
        checkCollectibles();
        if(keyHeld)
            if(keyCode == LEFT)
            {
                // LEFT stops at the view's left edge and slows the scroll; RIGHT moves the player
                // only while it is left of centerX-32 and speeds the scroll up.
                if(spriteX[12] > viewLeft)
                    spriteX[12] -= 4;
                speed = 2;
            } else
            if(keyCode == RIGHT)
            {
                if(spriteX[12] < centerX - 32)
                    spriteX[12] += 4;
                speed = 6;
            } else
            if(keyCode == UP || keyCode == FIRE)
                if(playerState == stateGround && spriteY[12] > viewTop)
                {
                    frameOffset[12] = 0;
                    playerState = stateJump;
                    frameStart[12] = 50;
                }
        // Objects whose right edge has passed the left edge are deactivated; the others move along
        // their motion presets.
        for(int index = 0; index < spriteCount; index++)
            if(spriteX[index] < -spriteWidth[index])
                spriteActive[index] = 0;
            else
            if(spriteActive[index] == 1)
            {
                advanceXAnimation(index);
                advanceYAnimation(index);
            }

        // The background moves speed-1 px while stepCounter moves speed, e.g. 3 px and 4 per frame
        // at speed 4. Since speed is always 2, 4 or 6 and stepCounter starts at 0, it stays even
        // and grows by at most 6, so each triple of spawn values such as 288, 290, 292 is matched
        // at least once.
        scrollOffset += speed - 1;
        stepCounter += speed;
        drawBackground();
        if(spriteActive[12] == 1)
            drawAnimatedSprite(12, spriteX[12], spriteY[12]);
        // Falling below the bottom starts the same death as a hazard hit: state 2, one life lost,
        // and the death and overlay sequences restarted from their first entries.
        if(spriteY[12] > (viewBottom - spriteHeight[12]))
        {
            spriteActive[12] = 2;
            lives--;
            frameOffset[12] = 0;
            frameStart[12] = 25;
            spriteActive[13] = 1;
            frameOffset[13] = 0;
            frameStart[13] = 85;
        }
        // Objects are drawn after the player, so they cover it where they overlap.
        for(int index = 0; index < spriteCount; index++)
            if(spriteActive[index] == 1)
                drawAnimatedSprite(index, spriteX[index], spriteY[index]);

        drawHud();
        return;
    }

    final void drawHud()
    {
        // The score is drawn black one pixel down and right, then red on top, giving a drop
        // shadow; the life icon shows only while both lives remain.
        bufferGraphics.setColor(0);
        bufferGraphics.drawString(scoreText, 4, viewTop + 2, 20);
        bufferGraphics.setColor(0xff0000);
        bufferGraphics.drawString(scoreText, 3, viewTop + 1, 20);
        if(lives == 2)
            bufferGraphics.drawImage(sprites[32], viewRight - 10, viewTop + 2, 20);
    }

    final void drawBackground()
    {
        // Two copies side by side cover the screen for any offset from 0 to width; beyond that the
        // offset wraps to 0 before drawing, e.g. with width 128 an offset of 130 becomes 0.
        if(scrollOffset > width)
            scrollOffset = 0;
        bufferGraphics.drawImage(background, -scrollOffset, 0, 20);
        bufferGraphics.drawImage(background, -scrollOffset + width, 0, 20);
    }

    /**
     * Draws the current entry, advances, and returns true when the next entry is -1, resetting the
     * offset so the sequence loops. E.g. sequence 0 returns true on every sixth call, and
     * one-entry sequences such as 10 return true on every call.
     */
    final boolean drawAnimatedSprite(int idx, int x, int y)
    {
        int sp = frameStart[idx] + frameOffset[idx];
        bufferGraphics.drawImage(sprites[frameMap[sp]], x, y, 20);
        frameOffset[idx]++;
        if(frameMap[sp + 1] == -1)
        {
            frameOffset[idx] = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Starts slot idx on sequence startF at (x,y) with preset animIdx and activates it, taking its
     * size from the sequence's first image; calling it on an active slot restarts that slot.
     * Preset 6 drifts left by speed px per frame, 12 by twice speed, 18 by speed px left and 1 px
     * down; presets 0, 24 and 30 drift left by speed, speed and twice speed while walking dyTable
     * in steps of 3, 2 and 3.
     */
    final void addSprite(int idx, int startF, int x, int y, int animIdx)
    {
        frameStart[idx] = startF;
        spriteWidth[idx] = sprites[frameMap[frameStart[idx]]].getWidth();
        spriteHeight[idx] = sprites[frameMap[frameStart[idx]]].getHeight();
        spriteX[idx] = x;
        spriteY[idx] = y;
        frameOffset[idx] = 0;
        xAnimPhase[idx] = 0;
        yAnimPhase[idx] = 0;
        xAnimStart[idx] = animParams[animIdx];
        xAnimEnd[idx] = animParams[animIdx + 1];
        yAnimStart[idx] = animParams[animIdx + 2];
        yAnimEnd[idx] = animParams[animIdx + 3];
        xAnimStep[idx] = animParams[animIdx + 4];
        yAnimStep[idx] = animParams[animIdx + 5];
        spriteActive[idx] = 1;
    }

    final void loadSprites(int count, int maxImages)
    {
        // Each image is loaded separately; a missing one leaves a null entry and loading
        // continues.
        sprites = new Image[maxImages];
        for(int i = 0; i < maxImages; i++)
            try
            {
                sprites[i] = Image.createImage((new StringBuffer()).append("/s").append(i).toString());
            }
            catch(Exception exception) { }

        // count slots, all starting inactive.
        spriteX = new int[count];
        spriteY = new int[count];
        spriteWidth = new int[count];
        spriteHeight = new int[count];
        spriteActive = new int[count];
        frameOffset = new int[count];
        xAnimStart = new int[count];
        yAnimStart = new int[count];
        xAnimEnd = new int[count];
        yAnimEnd = new int[count];
        xAnimStep = new int[count];
        yAnimStep = new int[count];
        xAnimPhase = new int[count];
        yAnimPhase = new int[count];
        for(int index = 0; index < count; index++)
            spriteActive[index] = 0;
    }

    final void checkCollectibles() {
        // Slots 7-9 kill the player on contact, slots 10-11 disappear and give 100 points. After
        // the first hazard hit the player's state is 2, so collides fails for the remaining
        // hazards and only one life is lost here.
        for(int hazard = 7; hazard < 10; hazard++)
            if(collides(12, hazard)) {
                spriteActive[12] = 2;
                lives--;
                frameOffset[12] = 0;
                frameStart[12] = 25;
                spriteActive[13] = 1;
                frameOffset[13] = 0;
                frameStart[13] = 85;
            }
        for(int pickup = 10; pickup < 12; pickup++)
            if(collides(12, pickup)) {
                spriteActive[pickup] = 0;
                addScore(100);
            }
    }

    /**
     * Both slots must be active, and each box, shortened by 6 px at every edge, must reach the
     * other's shortened edge, so the boxes need about 12 px of overlap on each axis; e.g. player
     * at x 0 width 20 and hazard at x 10 width 20 overlap 10 px, 10+6 = 16 > 14, so there is no
     * hit.
     */
    final boolean collides(int sprt1, int sprt2) {
        if(spriteActive[sprt1] == 1 && spriteActive[sprt2] == 1) {
            int right = (spriteX[sprt1] + spriteWidth[sprt1]) - 6;
            int xright = (spriteX[sprt2] + spriteWidth[sprt2]) - 6;
            int bottom = (spriteY[sprt1] + spriteHeight[sprt1]) - 6;
            int ybottom = (spriteY[sprt2] + spriteHeight[sprt2]) - 6;
            if(xright < spriteX[sprt1] + 6)
                return false;
            if(spriteX[sprt2] + 6 > right)
                return false;
            if(ybottom < spriteY[sprt1] + 6)
                return false;
            if(spriteY[sprt2] + 6 > bottom)
                return false;
            else
                return true;
        } else {
            return false;
        }
    }

    /**
     * Starts from falling and switches to ground, walking sequence 0 and a snapped y when any of
     * slots 0-6 holds the player; the snap leaves the player's bottom row one pixel below the
     * surface top.
     */
    final void landOnPlatforms() {
        playerState = stateFall;
        for(int ix = 0; ix < groundCount; ix++)
            if(landsOn(12, ix)) {
                spriteY[12] = (spriteY[ix] - spriteHeight[12]) + 1;
                playerState = stateGround;
                frameStart[12] = 0;
            }
    }

    /**
     * The horizontal test uses full widths; vertically the surface top must lie between 2 px above
     * the player's top and 2 px above its bottom, e.g. a 20 px player at y 100 lands on tops from
     * 98 to 118.
     */
    final boolean landsOn(int sprt1, int sprt2) {
        if(spriteActive[sprt1] == 1 && spriteActive[sprt2] == 1) {
            int xright = spriteX[sprt1] + spriteWidth[sprt1];
            int xright2 = spriteX[sprt2] + spriteWidth[sprt2];
            int ybottom = (spriteY[sprt1] + spriteHeight[sprt1]) - 2;
            int ytop = spriteY[sprt2] + 2;
            if(xright2 < spriteX[sprt1])
                return false;
            if(spriteX[sprt2] > xright)
                return false;
            if(ytop < spriteY[sprt1])
                return false;
            if(spriteY[sprt2] > ybottom)
                return false;
            // Each successful test adds a point, so points accrue for every frame and every
            // surface the player lands on.
            addScore(1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pads to five digits: 7 becomes "00007" and 123 "00123"; from 10000 up the number is shown
     * unpadded.
     */
    final void addScore(int points) {
        score += points;
        if(score < 10) {
            scoreText = (new StringBuffer()).append("0000").append(score).toString();
            return;
        }
        if(score >= 10 && score < 100)
        {
            scoreText = (new StringBuffer()).append("000").append(score).toString();
            return;
        }
        if(score >= 100 && score < 1000)
        {
            scoreText = (new StringBuffer()).append("00").append(score).toString();
            return;
        }
        if(score >= 1000 && score < 10000)
        {
            scoreText = (new StringBuffer()).append("0").append(score).toString();
            return;
        } else
        {
            scoreText = (new StringBuffer()).append(score).toString();
            return;
        }
    }

    /**
     * Each entry is the difference of two consecutive scaled table values, so adding the entries
     * from one index to another moves an object by the scaled change between them; x uses index
     * ix+64 and y uses ix. E.g. height 160 gives h = 136 and dyTable[1] = (6*136>>8) - (0*136>>8)
     * = 3. The 300 entries cover indices 0-258.
     */
    final void initMotionTables()
    {
        dxTable = new int[300];
        dyTable = new int[300];
        int mx = centerX + 16;
        int h = (viewBottom - viewTop) - 24;
        dxTable[0] = sinTable[0] * mx >> 8;
        dyTable[0] = sinTable[0] * h >> 8;
        for(int ix = 1; ix < 256; ix++)
        {
            dxTable[ix] = (sinTable[ix + 64] * mx >> 8) - (sinTable[(ix + 64) - 1] * mx >> 8);
            dyTable[ix] = (sinTable[ix] * h >> 8) - (sinTable[ix - 1] * h >> 8);
        }

        // Constant drifts for the presets: 256 is one pixel left, 257 two left, 258 one left and
        // one down; the x part is multiplied by speed when applied.
        dxTable[256] = -1;
        dyTable[256] = 0;
        dxTable[257] = -2;
        dyTable[257] = 0;
        dxTable[258] = -1;
        dyTable[258] = 1;
    }

    /**
     * Applies the delta at start+phase times speed, then advances the phase by step; once the
     * index used reaches end-1 or beyond, the phase resets and it returns true. With start and end
     * both 256 the index is 256 every frame. updateGameplay ignores the result.
     */
    final boolean advanceXAnimation(int idx)
    {
        int ix = xAnimStart[idx] + xAnimPhase[idx];
        spriteX[idx] += dxTable[ix] * speed;
        xAnimPhase[idx] += xAnimStep[idx];
        if(ix + 1 >= xAnimEnd[idx])
        {
            xAnimPhase[idx] = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Same walk without the speed factor; e.g. start 0, end 255, step 3 uses indices 0, 3, ...,
     * 255 and resets after 255, 86 frames per cycle.
     */
    final boolean advanceYAnimation(int idx)
    {
        int iy = yAnimStart[idx] + yAnimPhase[idx];
        spriteY[idx] += dyTable[iy];
        yAnimPhase[idx] += yAnimStep[idx];
        if(iy + 1 >= yAnimEnd[idx])
        {
            yAnimPhase[idx] = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Spawns on exact stepCounter values: 0 at the start, then triples around 288, 900, 1550, 2120
     * and 2600, with objects placed up to 1040 px right of the screen to drift in; from 3200 the
     * level ends.
     */
    final void spawnLevel1() {
        // The 1500 split only divides the schedule into two switches; values between spawn points
        // spawn nothing.
        if(stepCounter < 1500) {
            switch(stepCounter) {
            case 288:
            case 290:
            case 292:
                addSprite(4, 110, 228, centerY + 40, 6);
                addSprite(5, 110, 442, centerY + 40, 6);
                addSprite(6, 115, 698, centerY - 20, 0);
                addSprite(7, 120, 580, centerY + 8, 12);
                addSprite(11, 10, 610, centerY + 14, 6);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 110, 220, centerY + 20, 6);
                addSprite(1, 115, 480, centerY, 0);
                addSprite(2, 115, 560, centerY + 20, 6);
                addSprite(3, 115, 680, centerY + 20, 6);
                // Slot 8 uses sequence 80 at the top edge with preset 18, so it drifts down one
                // pixel per frame while moving left.
                addSprite(8, 80, 270, viewTop, 18);
                break;

            case 0:
                addSprite(0, 110, 0, centerY + 20, 6);
                addSprite(11, 10, 140, centerY - 6, 6);
                addSprite(1, 115, 240, centerY, 0);
                addSprite(2, 115, 320, centerY + 20, 6);
                addSprite(3, 115, 460, centerY + 20, 6);
                break;
            }
            return;
        }
        if(stepCounter < 3200) {
            switch(stepCounter) {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 110, 228, centerY + 40, 6);
                addSprite(5, 110, 442, centerY + 40, 6);
                addSprite(6, 115, 698, centerY - 20, 0);
                addSprite(7, 130, 620, centerY + 18, 12);
                addSprite(10, 10, 480, centerY + 15, 6);
                addSprite(11, 10, 600, centerY + 15, 6);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 110, 228, centerY, 6);
                addSprite(1, 110, 442, centerY, 6);
                addSprite(8, 130, 620, centerY - 22, 12);
                addSprite(9, 130, 790, centerY - 22, 12);
                addSprite(10, 10, 630, centerY - 25, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 115, 228, centerY + 20, 6);
                addSprite(4, 110, 442, centerY + 30, 6);
                addSprite(11, 10, 243, centerY - 5, 6);
                addSprite(9, 120, 1040, centerY - 2, 12);
                break;
            }
            return;
        } else {
            // Advancing goes through the intro, which calls startLevel to clear the slots before
            // the next level.
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same schedule as level 1; surfaces here use the single-image sequences 15 and 20, and
     * hazards the looping sequences 60 and 70, instead of 110/115 and 120/130.
     */
    final void spawnLevel2()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(4, 15, 228, centerY + 40, 6);
                addSprite(5, 15, 442, centerY + 40, 6);
                addSprite(6, 20, 698, centerY - 20, 0);
                addSprite(9, 60, 690, centerY + 5, 12);
                addSprite(11, 10, 560, centerY + 14, 6);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 20, 220, centerY + 20, 0);
                addSprite(1, 20, 340, centerY - 20, 0);
                addSprite(2, 15, 490, centerY + 20, 6);
                addSprite(10, 10, 520, centerY - 6, 6);
                addSprite(11, 10, 650, centerY - 6, 6);
                break;

            case 0:
                addSprite(0, 15, 0, centerY + 20, 6);
                addSprite(7, 60, 185, centerY - 16, 12);
                addSprite(1, 15, 270, centerY, 6);
                addSprite(10, 10, 310, centerY - 26, 6);
                addSprite(8, 70, 690, centerY - 26, 12);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 15, 228, centerY + 40, 6);
                addSprite(5, 15, 442, centerY + 40, 6);
                addSprite(6, 20, 698, centerY - 20, 0);
                addSprite(7, 70, 620, centerY + 15, 12);
                addSprite(10, 10, 480, centerY + 15, 6);
                addSprite(11, 10, 600, centerY + 15, 6);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 15, 228, centerY, 6);
                addSprite(1, 15, 442, centerY, 6);
                addSprite(8, 70, 620, centerY - 26, 12);
                addSprite(10, 10, 570, centerY - 25, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 20, 228, centerY + 20, 0);
                addSprite(4, 15, 420, centerY + 30, 6);
                addSprite(9, 60, 1040, centerY - 6, 12);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same schedule as level 1; at step 0 slot 8 starts 80 px above the centre on preset 18, and
     * several later objects use preset 24, which also moves them vertically.
     */
    final void spawnLevel3() {
        if(stepCounter < 1500) {
            switch(stepCounter) {
            case 0:
                addSprite(0, 110, 0, centerY + 20, 0);
                addSprite(8, 80, 180, centerY - 80, 18);
                addSprite(10, 10, 140, centerY - 6, 0);
                addSprite(2, 115, 300, centerY + 10, 6);
                addSprite(11, 10, 316, centerY - 16, 6);
                addSprite(3, 110, 440, centerY, 6);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 110, 220, centerY + 20, 6);
                addSprite(1, 115, 500, centerY, 6);
                addSprite(2, 115, 580, centerY + 10, 0);
                addSprite(3, 115, 700, centerY, 24);
                addSprite(8, 120, 570, centerY - 12, 12);
                break;

            case 288:
            case 290:
            case 292:
                addSprite(5, 110, 442, centerY + 40, 6);
                addSprite(6, 115, 698, centerY - 20, 0);
                addSprite(7, 130, 500, centerY - 22, 12);
                addSprite(10, 10, 460, centerY + 14, 6);
                addSprite(11, 10, 610, centerY + 14, 6);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 110, 228, centerY + 40, 6);
                addSprite(5, 110, 442, centerY + 40, 6);
                addSprite(6, 115, 698, centerY - 20, 0);
                addSprite(7, 120, 620, centerY + 8, 12);
                addSprite(8, 130, 800, centerY + 18, 12);
                addSprite(10, 10, 480, centerY + 15, 6);
                addSprite(11, 10, 600, centerY + 15, 6);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 110, 228, centerY + 10, 6);
                addSprite(1, 110, 442, centerY + 10, 6);
                addSprite(8, 130, 620, centerY - 12, 12);
                addSprite(9, 130, 800, centerY - 12, 12);
                addSprite(7, 130, 980, centerY - 12, 12);
                addSprite(10, 10, 636, centerY - 16, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 115, 290, centerY, 24);
                addSprite(4, 110, 430, centerY, 6);
                addSprite(11, 10, 306, centerY - 26, 24);
                addSprite(9, 120, 1040, centerY - 32, 12);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same schedule with the 15/20 surfaces and 60/70 hazards; at step 0 hazard slot 7 starts at
     * the top edge on preset 18 and drifts down.
     */
    final void spawnLevel4()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(4, 15, 228, centerY + 40, 6);
                addSprite(5, 15, 440, centerY + 40, 6);
                addSprite(6, 20, 698, centerY - 20, 0);
                addSprite(10, 10, 230, centerY + 14, 6);
                addSprite(11, 10, 560, centerY + 14, 6);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 20, 240, centerY + 20, 0);
                addSprite(1, 20, 360, centerY - 10, 0);
                addSprite(2, 20, 500, centerY + 20, 0);
                addSprite(3, 20, 640, centerY, 0);
                break;

            case 0:
                addSprite(0, 15, 0, centerY + 20, 6);
                addSprite(7, 80, 120, viewTop, 18);
                addSprite(1, 20, 300, centerY + 20, 0);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 15, 220, centerY + 40, 6);
                addSprite(5, 20, 520, centerY, 6);
                addSprite(6, 20, 670, centerY, 0);
                addSprite(7, 70, 620, centerY + 15, 12);
                addSprite(10, 10, 536, centerY - 26, 6);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 15, 228, centerY, 6);
                addSprite(1, 15, 442, centerY, 6);
                addSprite(8, 60, 620, centerY - 36, 12);
                addSprite(9, 70, 840, centerY - 26, 12);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 20, 280, centerY, 0);
                addSprite(4, 15, 420, centerY, 6);
                addSprite(10, 10, 470, centerY - 26, 6);
                addSprite(11, 10, 580, centerY - 26, 6);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same schedule with 110/115 surfaces and 120/130 hazards; in the 900 wave a surface and the
     * pickup above it share preset 24, so they move together.
     */
    final void spawnLevel5()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(5, 115, 540, centerY + 30, 6);
                addSprite(6, 115, 640, centerY, 0);
                addSprite(7, 130, 530, centerY - 22, 12);
                addSprite(10, 10, 556, centerY + 4, 6);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 110, 220, centerY + 20, 6);
                addSprite(11, 10, 526, centerY - 16, 24);
                addSprite(1, 115, 510, centerY + 10, 24);
                addSprite(2, 115, 690, centerY + 20, 6);
                addSprite(8, 120, 560, centerY - 12, 12);
                break;

            case 0:
                addSprite(0, 110, 0, centerY + 20, 6);
                addSprite(8, 120, 180, centerY - 12, 12);
                addSprite(10, 10, 160, centerY - 6, 6);
                addSprite(2, 115, 600, centerY + 20, 12);
                addSprite(3, 115, 440, centerY + 40, 6);
                addSprite(4, 110, 540, centerY, 6);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 110, 228, centerY + 40, 6);
                addSprite(5, 110, 442, centerY + 40, 6);
                addSprite(7, 120, 620, centerY + 8, 12);
                addSprite(8, 130, 800, centerY + 18, 12);
                addSprite(10, 10, 480, centerY + 15, 6);
                addSprite(11, 10, 640, centerY + 15, 6);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 110, 228, centerY + 40, 6);
                addSprite(1, 110, 442, centerY + 40, 6);
                addSprite(8, 130, 620, centerY + 18, 12);
                addSprite(9, 130, 800, centerY + 18, 12);
                addSprite(7, 130, 980, centerY + 18, 12);
                addSprite(10, 10, 636, centerY + 14, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 115, 290, centerY, 6);
                addSprite(4, 110, 430, centerY, 6);
                addSprite(11, 10, 306, centerY - 26, 6);
                addSprite(9, 130, 1040, centerY - 22, 12);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same schedule with 15/20 surfaces; the surfaces alternate between presets 24 and 0, which
     * walk dyTable in steps of 2 and 3.
     */
    final void spawnLevel6()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(5, 15, 350, centerY, 6);
                addSprite(6, 15, 640, centerY - 20, 0);
                addSprite(10, 10, 740, centerY - 46, 0);
                addSprite(8, 60, 860, centerY - 36, 12);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 20, 320, centerY, 24);
                addSprite(1, 20, 440, centerY - 10, 0);
                addSprite(11, 10, 456, centerY - 36, 0);
                addSprite(2, 20, 580, centerY, 24);
                addSprite(3, 20, 700, centerY, 0);
                break;

            case 0:
                addSprite(0, 15, 0, centerY + 20, 6);
                addSprite(7, 70, 190, centerY - 6, 12);
                addSprite(1, 20, 300, centerY + 10, 0);
                addSprite(2, 20, 410, centerY + 10, 24);
                addSprite(3, 20, 520, centerY, 0);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 15, 220, centerY + 40, 6);
                addSprite(5, 20, 520, centerY, 6);
                addSprite(6, 20, 670, centerY, 0);
                addSprite(7, 70, 620, centerY + 15, 12);
                addSprite(10, 10, 536, centerY - 26, 6);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 15, 228, centerY + 20, 6);
                addSprite(1, 15, 442, centerY + 20, 6);
                addSprite(8, 60, 620, centerY - 16, 12);
                addSprite(9, 70, 840, centerY - 6, 12);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 20, 280, centerY, 0);
                addSprite(4, 15, 420, centerY + 20, 6);
                addSprite(10, 10, 470, centerY - 6, 6);
                addSprite(8, 70, 980, centerY - 6, 12);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same schedule; several hazards use preset 30, moving left at twice speed while walking
     * dyTable in steps of 3.
     */
    final void spawnLevel7()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(7, 130, 560, centerY - 12, 30);
                addSprite(10, 10, 410, centerY - 16, 0);
                addSprite(4, 110, 220, centerY + 10, 0);
                addSprite(5, 115, 520, centerY, 24);
                addSprite(6, 115, 680, centerY, 0);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 110, 220, centerY + 20, 6);
                addSprite(1, 115, 540, centerY + 10, 0);
                addSprite(2, 115, 660, centerY, 24);
                addSprite(8, 120, 570, centerY - 12, 12);
                break;

            case 0:
                addSprite(0, 110, 0, centerY + 20, 0);
                addSprite(8, 120, 180, centerY - 12, 30);
                addSprite(1, 110, 214, centerY + 20, 0);
                addSprite(9, 120, 600, centerY - 12, 30);
                addSprite(10, 10, 180, centerY - 6, 0);
                addSprite(11, 10, 310, centerY - 6, 0);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 110, 228, centerY + 40, 6);
                addSprite(5, 110, 442, centerY + 40, 6);
                addSprite(7, 130, 620, centerY + 18, 12);
                addSprite(8, 130, 646, centerY + 18, 12);
                addSprite(10, 10, 620, centerY + 15, 6);
                addSprite(9, 120, 826, centerY + 8, 12);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 110, 228, centerY + 10, 6);
                addSprite(1, 110, 442, centerY + 10, 6);
                addSprite(7, 130, 620, centerY - 12, 12);
                addSprite(8, 130, 760, centerY - 12, 12);
                addSprite(9, 120, 1000, centerY - 22, 12);
                addSprite(11, 10, 600, centerY - 16, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 110, 340, centerY + 20, 6);
                addSprite(4, 115, 590, centerY + 30, 6);
                addSprite(7, 130, 850, centerY - 2, 12);
                addSprite(8, 130, 876, centerY - 2, 12);
                addSprite(10, 10, 606, centerY + 4, 6);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same schedule with mostly 15/20 surfaces and 60/70 hazards; the 288 wave places only three
     * objects.
     */
    final void spawnLevel8()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(5, 20, 600, centerY, 0);
                addSprite(7, 70, 530, centerY - 26, 12);
                addSprite(11, 10, 616, centerY - 26, 0);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 15, 220, centerY + 20, 6);
                addSprite(11, 10, 526, centerY - 16, 24);
                addSprite(1, 20, 510, centerY + 10, 24);
                addSprite(2, 20, 640, centerY + 20, 6);
                addSprite(8, 60, 560, centerY - 16, 12);
                break;

            case 0:
                addSprite(0, 20, 0, centerY + 20, 6);
                addSprite(10, 10, 416, centerY - 6, 12);
                addSprite(2, 20, 400, centerY + 20, 12);
                addSprite(3, 20, 440, centerY + 40, 6);
                addSprite(4, 15, 540, centerY, 6);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 15, 228, centerY + 20, 6);
                addSprite(5, 15, 442, centerY + 20, 6);
                addSprite(7, 60, 620, centerY - 16, 12);
                addSprite(8, 70, 800, centerY - 6, 12);
                addSprite(10, 10, 480, centerY - 6, 6);
                addSprite(11, 10, 640, centerY - 6, 6);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 15, 228, centerY + 40, 6);
                addSprite(1, 15, 442, centerY + 40, 6);
                addSprite(8, 70, 620, centerY + 14, 12);
                addSprite(9, 70, 800, centerY + 14, 12);
                addSprite(7, 70, 980, centerY + 14, 12);
                addSprite(10, 10, 636, centerY + 14, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 20, 290, centerY, 24);
                addSprite(4, 15, 430, centerY, 6);
                addSprite(11, 10, 306, centerY - 26, 24);
                addSprite(9, 70, 1040, centerY - 26, 12);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same schedule; at step 0 surfaces sit at three heights at x 0 and 80, with pickups placed 66
     * px above the centre.
     */
    final void spawnLevel9()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(7, 130, 560, centerY - 12, 30);
                addSprite(10, 10, 410, centerY - 16, 0);
                addSprite(4, 110, 220, centerY + 10, 0);
                addSprite(5, 115, 520, centerY, 24);
                addSprite(6, 115, 680, centerY, 0);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 110, 260, centerY - 40, 6);
                addSprite(1, 110, 220, centerY + 20, 6);
                addSprite(8, 130, 570, centerY - 62, 12);
                addSprite(9, 130, 610, centerY - 62, 12);
                addSprite(11, 10, 328, centerY - 66, 6);
                addSprite(3, 110, 500, centerY, 24);
                break;

            case 0:
                addSprite(0, 115, 0, centerY + 20, 6);
                addSprite(1, 110, 80, centerY + 40, 6);
                addSprite(2, 110, 80, centerY - 40, 6);
                addSprite(8, 130, 160, centerY + 18, 12);
                addSprite(9, 130, 200, centerY + 18, 12);
                addSprite(10, 10, 140, centerY - 66, 6);
                addSprite(11, 10, 240, centerY - 66, 6);
                addSprite(3, 115, 350, centerY, 24);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 110, 228, centerY + 40, 6);
                addSprite(5, 110, 442, centerY + 40, 6);
                addSprite(7, 130, 620, centerY + 18, 12);
                addSprite(8, 130, 646, centerY + 18, 12);
                addSprite(10, 10, 620, centerY + 15, 6);
                addSprite(9, 120, 826, centerY + 8, 12);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 110, 228, centerY + 10, 6);
                addSprite(1, 110, 442, centerY + 10, 6);
                addSprite(7, 120, 620, centerY - 22, 12);
                addSprite(8, 130, 760, centerY - 12, 12);
                addSprite(9, 120, 1000, centerY - 22, 12);
                addSprite(11, 10, 600, centerY - 16, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 110, 340, centerY + 40, 6);
                addSprite(4, 115, 590, centerY, 24);
                addSprite(7, 130, 850, centerY + 18, 12);
                addSprite(8, 130, 876, centerY + 18, 12);
                addSprite(10, 10, 606, centerY - 26, 24);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same schedule; the 900 wave puts two surfaces and the pickups above them on preset 12,
     * moving left at twice speed.
     */
    final void spawnLevel10()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(11, 10, 260, centerY - 16, 6);
                addSprite(7, 60, 570, centerY - 26, 12);
                addSprite(4, 15, 250, centerY + 10, 6);
                addSprite(5, 20, 540, centerY, 24);
                addSprite(6, 20, 700, centerY, 0);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 20, 520, centerY + 10, 12);
                addSprite(1, 15, 700, centerY + 10, 12);
                addSprite(11, 10, 536, centerY - 16, 12);
                addSprite(10, 10, 726, centerY - 16, 12);
                addSprite(3, 20, 680, centerY + 40, 6);
                break;

            case 0:
                addSprite(0, 20, 0, centerY + 10, 24);
                addSprite(2, 15, 100, centerY - 30, 6);
                addSprite(3, 20, 340, centerY - 10, 6);
                addSprite(10, 10, 356, centerY - 36, 6);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 15, 228, centerY + 20, 6);
                addSprite(5, 15, 442, centerY + 20, 6);
                addSprite(7, 70, 620, centerY - 6, 12);
                addSprite(8, 120, 646, centerY - 12, 12);
                addSprite(10, 10, 620, centerY - 6, 6);
                addSprite(9, 120, 826, centerY - 12, 12);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 15, 228, centerY + 10, 6);
                addSprite(1, 15, 442, centerY + 10, 6);
                addSprite(7, 120, 620, centerY - 22, 12);
                addSprite(8, 70, 760, centerY - 16, 12);
                addSprite(9, 120, 1000, centerY - 22, 12);
                addSprite(11, 10, 600, centerY - 16, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 20, 540, centerY, 12);
                addSprite(4, 20, 420, centerY, 24);
                addSprite(10, 10, 436, centerY - 26, 24);
                addSprite(5, 20, 550, centerY, 0);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Same positions and sequences as level 7; the first three waves swap presets 0 and 24 on most
     * objects.
     */
    final void spawnLevel11()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(7, 130, 560, centerY - 12, 30);
                addSprite(10, 10, 410, centerY - 16, 24);
                addSprite(4, 110, 220, centerY + 10, 24);
                addSprite(5, 115, 520, centerY, 0);
                addSprite(6, 115, 680, centerY, 24);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 110, 220, centerY + 20, 6);
                addSprite(1, 115, 540, centerY + 10, 24);
                addSprite(2, 115, 660, centerY, 0);
                addSprite(8, 120, 570, centerY - 12, 12);
                break;

            case 0:
                addSprite(0, 110, 0, centerY + 20, 24);
                addSprite(8, 120, 180, centerY - 12, 30);
                addSprite(1, 110, 214, centerY + 20, 24);
                addSprite(9, 120, 600, centerY - 12, 30);
                addSprite(10, 10, 180, centerY - 6, 24);
                addSprite(11, 10, 310, centerY - 6, 24);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 110, 228, centerY + 40, 6);
                addSprite(5, 110, 442, centerY + 40, 6);
                addSprite(7, 130, 620, centerY + 18, 12);
                addSprite(8, 130, 646, centerY + 18, 12);
                addSprite(10, 10, 620, centerY + 15, 6);
                addSprite(9, 120, 826, centerY + 8, 12);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 110, 228, centerY + 10, 6);
                addSprite(1, 110, 442, centerY + 10, 6);
                addSprite(7, 130, 620, centerY - 12, 12);
                addSprite(8, 130, 760, centerY - 12, 12);
                addSprite(9, 120, 1000, centerY - 22, 12);
                addSprite(11, 10, 600, centerY - 16, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 110, 340, centerY + 20, 6);
                addSprite(4, 115, 590, centerY + 30, 6);
                addSprite(7, 130, 850, centerY - 2, 12);
                addSprite(8, 130, 876, centerY - 2, 12);
                addSprite(10, 10, 606, centerY + 4, 6);
                break;
            }
            return;
        } else
        {
            level++;
            screenId = 1;
            return;
        }
    }

    /**
     * Largely the layout of level 9, with some presets changed and one pickup fewer at step 0;
     * finishing it ends the game instead of advancing.
     */
    final void spawnLevel12()
    {
        if(stepCounter < 1500)
        {
            switch(stepCounter)
            {
            case 288:
            case 290:
            case 292:
                addSprite(7, 130, 560, centerY - 12, 30);
                addSprite(10, 10, 410, centerY - 16, 0);
                addSprite(4, 110, 220, centerY + 10, 0);
                addSprite(5, 115, 520, centerY, 24);
                addSprite(6, 115, 680, centerY, 0);
                break;

            case 900:
            case 902:
            case 904:
                addSprite(0, 110, 260, centerY - 40, 6);
                addSprite(1, 110, 220, centerY + 20, 6);
                addSprite(8, 130, 570, centerY - 62, 12);
                addSprite(9, 130, 610, centerY - 62, 12);
                addSprite(11, 10, 328, centerY - 66, 6);
                addSprite(3, 110, 500, centerY, 0);
                break;

            case 0:
                addSprite(0, 115, 0, centerY + 20, 6);
                addSprite(1, 110, 80, centerY + 40, 6);
                addSprite(2, 110, 80, centerY - 40, 6);
                addSprite(8, 130, 160, centerY + 18, 12);
                addSprite(9, 130, 200, centerY + 18, 12);
                addSprite(11, 10, 240, centerY - 66, 6);
                addSprite(3, 115, 350, centerY, 24);
                break;
            }
            return;
        }
        if(stepCounter < 3200)
        {
            switch(stepCounter)
            {
            case 1550:
            case 1552:
            case 1554:
                addSprite(4, 110, 228, centerY + 40, 6);
                addSprite(5, 110, 442, centerY + 40, 6);
                addSprite(7, 130, 620, centerY + 18, 12);
                addSprite(8, 130, 646, centerY + 18, 12);
                addSprite(10, 10, 620, centerY + 15, 6);
                addSprite(9, 120, 826, centerY + 8, 12);
                break;

            case 2120:
            case 2122:
            case 2124:
                addSprite(0, 110, 228, centerY + 10, 6);
                addSprite(1, 110, 442, centerY + 10, 6);
                addSprite(7, 120, 620, centerY - 22, 12);
                addSprite(8, 130, 760, centerY - 12, 12);
                addSprite(9, 120, 1000, centerY - 22, 12);
                addSprite(11, 10, 600, centerY - 16, 6);
                break;

            case 2600:
            case 2602:
            case 2604:
                addSprite(3, 110, 340, centerY + 40, 6);
                addSprite(4, 115, 590, centerY, 0);
                addSprite(7, 130, 850, centerY + 18, 12);
                addSprite(8, 130, 876, centerY + 18, 12);
                addSprite(10, 10, 606, centerY - 26, 0);
                break;
            }
            return;
        }
        // Completing the last level records the high score and shows the congratulations screen.
        if(score > highScore)
            highScore = score;
        screenId = 7;
        return;
    }

    /**
     * UP and DOWN (1 and 6, the MIDP game-action values) move between steps 0 and 1; step 1
     * becomes reachable only after step 0 has set savedValue7 to 1.
     */
    final void showRegistrationInfo() {
        if(keyHeld)
            if(keyCode == 1) {
                keyCode = 0;
                if(stepIndex > 0)
                    stepIndex--;
            } else
            if(keyCode == 6) {
                keyCode = 0;
                if(stepIndex < XmasGifts.savedValue7)
                    stepIndex++;
            }
        bufferGraphics.setColor(0);
        // Row 0 is filled separately because the loop's first fill has height 0 and draws nothing.
        bufferGraphics.fillRect(0, 0, width, 1);
        // Row k gets colour (k, k, 200+k/4), each part capped at 255, e.g. k=100 gives
        // (100,100,225); each fill is k rows tall, but later rows paint over all but its top line.
        for(int k = 0; k < height; k++) {
            int red = k;
            if(k > 255)
                red = 255;
            int blue = 200 + (k >> 2);
            if(blue > 255)
                blue = 255;
            bufferGraphics.setColor(red, red, blue);
            bufferGraphics.fillRect(0, k, width, k);
        }

        // lineY is one text line plus 2 px; x leaves room for the cursor at the left.
        int lineY = smallFont.getHeight() + 2;
        int x = smallFont.stringWidth(cursorText) + 4;
        drawOutlinedText(registrationTitle, smallFont, 0, colorWhite, x, 2, 20);
        bufferGraphics.setColor(lineColor);
        // Separator fixed at y 20, below the title.
        bufferGraphics.drawLine(0, 20, width, 20);
        drawOutlinedText(freeCodeLine, smallFont, 0, colorPale, x, 30, 20);
        drawOutlinedText(playLine, smallFont, 0, colorPale, x, 30 + lineY, 20);
        drawOutlinedText(visitLine, smallFont, 0, colorPale, x, 30 + lineY * 2, 20);
        drawOutlinedText(mobileSiteLine, smallFont, 0, colorPale, x, 30 + lineY * 3, 20);
        int idx = 30 + lineY * 5;
        int color;
        if(stepIndex == 0) {
            color = colorRed;
            if(++blinkCounter % 2 == 0)
                drawOutlinedText(cursorText, smallFont, 0, color, 1, idx, 20);
            // FIRE on step 1 records the step, draws new key digits and saves before opening the
            // site, since openUrl then ends the midlet.
            if(keyHeld && keyCode == 8)
            {
                keyCode = 0;
                XmasGifts.savedValue7 = 1;
                regenerateCode();
                midlet.saveState();
                // The placeholder digit runs in this text are overwritten by fixed character
                // positions below, so any change to the text before them shifts those positions.
                StringBuffer sb = new StringBuffer((new StringBuffer()).append("http://www.games.example/wap/rjav/stepj.php?imei=").append("123456789012345").append("&try=").append("12345678").append("&id=j43").append("&ref=").append((Object) XmasGifts.resourceText).append("&rc=").append(XmasGifts.savedValue8).toString());
                // Replace the imei placeholder with the device code and the try placeholder with random and key digits
                for(int i = 0; i < 15; i++)
                    sb.setCharAt(49 + i, XmasGifts.savedText.charAt(i));

                // Positions 69-76 hold the eight try digits: 70, 73 and 75 carry savedValue2,
                // savedValue3 and savedValue1, and the other five are random.
                sb.setCharAt(69, (char)(randomBelow(10) + 48));
                sb.setCharAt(70, (char)(XmasGifts.savedValue2 + 48));
                sb.setCharAt(71, (char)(randomBelow(10) + 48));
                sb.setCharAt(72, (char)(randomBelow(10) + 48));
                sb.setCharAt(73, (char)(XmasGifts.savedValue3 + 48));
                sb.setCharAt(74, (char)(randomBelow(10) + 48));
                sb.setCharAt(75, (char)(XmasGifts.savedValue1 + 48));
                sb.setCharAt(76, (char)(randomBelow(10) + 48));
                openUrl(sb.toString());
            }
        } else {
            color = colorYellow;
        }
        drawOutlinedText(step1Label, smallFont, 0, color, x, idx, 20);
        idx += lineY;
        if(stepIndex == 1) {
            color = colorRed;
            if(++blinkCounter % 2 == 0)
                drawOutlinedText(cursorText, smallFont, 0, color, 1, idx, 20);
            if(keyHeld && keyCode == 8) {
                keyCode = 0;
                // Re-checks the stored digits first; a match goes to the status screen, otherwise
                // to code entry.
                checkRegCode();
                if(isRegistered == 1) {
                    screenId = 11;
                } else {
                    screenId = 12;
                }
            }
        } else {
            color = colorYellow;
        }
        drawOutlinedText(step2Label, smallFont, 0, color, x, idx, 20);
        drawBackButton();
        // The right soft key or '#' returns to the menu.
        if(keyHeld && keyCode == -7) {
            keyCode = 0;
            screenId = 0;
        }
    }

    /**
     * Black box, then a white box one pixel smaller, then the label in black, flush with the
     * bottom-right corner.
     */
    final void drawBackButton() {
        int boxHeight = smallFont.getHeight() - 2;
        int boxWidth = smallFont.stringWidth(backLabel);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect((width - boxWidth) - 3, (height - boxHeight) - 3, boxWidth + 3, boxHeight + 3);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect((width - boxWidth) - 2, (height - boxHeight) - 2, boxWidth + 1, boxHeight + 1);
        bufferGraphics.setColor(0);
        bufferGraphics.drawString(backLabel, (width - boxWidth) - 1, (height - boxHeight) - 1, 20);
    }

    final void showRegCodeEntry() {
        // Key handling runs before drawing: LEFT and RIGHT (2 and 5) move the cursor between 0 and
        // 3, and a digit key sets the digit under the cursor and moves right; on OK a digit key is
        // dropped.
        if(keyHeld) {
            if(keyCode == 2) {
                keyCode = 0;
                if(codeDigitIndex > 0)
                    codeDigitIndex--;
            } else
            if(keyCode == 5) {
                keyCode = 0;
                if(codeDigitIndex < 3)
                    codeDigitIndex++;
            } else
            if(keyCode >= 40000 && keyCode <= 40009) {
                switch(codeDigitIndex) {
                case 0:
                    XmasGifts.savedValue4 = keyCode - 40000;
                    codeDigitIndex++;
                    break;

                case 1:
                    XmasGifts.savedValue5 = keyCode - 40000;
                    codeDigitIndex++;
                    break;

                case 2:
                    XmasGifts.savedValue6 = keyCode - 40000;
                    codeDigitIndex++;
                    break;
                }
                // Cleared after any digit key, so the per-digit checks below see no key in the
                // same frame.
                keyCode = 0;
            }
        }
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);
        for(int y = 0; y < height; y++) {
            int red = y;
            if(y > 255)
                red = 255;
            int blue = 200 + (y >> 2);
            if(blue > 255)
                blue = 255;
            bufferGraphics.setColor(red, red, blue);
            bufferGraphics.fillRect(0, y, width, y);
        }
        int lineY = smallFont.getHeight() + 2;
        int x = smallFont.stringWidth(cursorText) + 4;
        // Digits are spaced by the width of "X" plus 4 px; OK sits four steps past the third
        // digit.
        int digitStep = smallFont.stringWidth("X") + 4;
        drawOutlinedText(registrationTitle, smallFont, 0, colorWhite, x, 2, 20);
        bufferGraphics.setColor(lineColor);
        bufferGraphics.drawLine(0, 20, width, 20);
        drawOutlinedText(insertCodeLabel, smallFont, 0, colorPale, x, 30, 20);
        int rowY = 30 + lineY;
        int color;
        if(codeDigitIndex == 0) {
            color = colorRed;
            if(keyHeld)
                if(keyCode == 8 || keyCode == 6) {
                    keyCode = 0;
                    // FIRE or DOWN raises the selected digit and UP lowers it, both wrapping, e.g.
                    // 0 lowered gives (0-1+10)%10 = 9.
                    XmasGifts.savedValue4 = (XmasGifts.savedValue4 + 1) % 10;
                } else
                if(keyCode == 1) {
                    keyCode = 0;
                    XmasGifts.savedValue4 = (XmasGifts.savedValue4 - 1 + 10) % 10;
                }
        } else {
            color = colorYellow;
        }
        drawOutlinedText((new StringBuffer()).append("").append((char)(XmasGifts.savedValue4 + 48)).toString(), smallFont, 0, color, x, rowY, 20);
        int xpos = x + digitStep;
        if(codeDigitIndex == 1) {
            color = colorRed;
            if(keyHeld)
                if(keyCode == 8 || keyCode == 6) {
                    keyCode = 0;
                    XmasGifts.savedValue5 = (XmasGifts.savedValue5 + 1) % 10;
                } else
                if(keyCode == 1) {
                    keyCode = 0;
                    XmasGifts.savedValue5 = (XmasGifts.savedValue5 - 1 + 10) % 10;
                }
        } else {
            color = colorYellow;
        }
        drawOutlinedText((new StringBuffer()).append("").append((char)(XmasGifts.savedValue5 + 48)).toString(), smallFont, 0, color, xpos, rowY, 20);
        xpos += digitStep;
        if(codeDigitIndex == 2) {
            color = colorRed;
            if(keyHeld)
                if(keyCode == 8 || keyCode == 6) {
                    keyCode = 0;
                    XmasGifts.savedValue6 = (XmasGifts.savedValue6 + 1) % 10;
                } else
                if(keyCode == 1) {
                    keyCode = 0;
                    XmasGifts.savedValue6 = (XmasGifts.savedValue6 - 1 + 10) % 10;
                }
        } else {
            color = colorYellow;
        }
        drawOutlinedText((new StringBuffer()).append("").append((char)(XmasGifts.savedValue6 + 48)).toString(), smallFont, 0, color, xpos, rowY, 20);
        xpos += digitStep * 4;
        if(codeDigitIndex == 3) {
            color = colorRed;
            // On OK, FIRE saves the digits, re-checks them and shows the status screen.
            if(keyCode == 8) {
                keyCode = 0;
                midlet.saveState();
                checkRegCode();
                screenId = 11;
                codeDigitIndex = 0;
            }
        } else {
            color = buttonColor;
        }
        drawOutlinedText(okLabel, smallFont, 0, color, xpos, rowY, 20);
        drawBackButton();
        // Back leaves without checking and resets the cursor to the first digit.
        if(keyHeld && keyCode == -7) {
            keyCode = 0;
            screenId = 0;
            codeDigitIndex = 0;
        }
    }

    final void showRegStatus() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);
        for(int y = 0; y < height; y++) {
            int red = y;
            if(y > 255)
                red = 255;
            int blue = 200 + (y >> 2);
            if(blue > 255)
                blue = 255;
            bufferGraphics.setColor(red, red, blue);
            bufferGraphics.fillRect(0, y, width, y);
        }
        int lineY = smallFont.getHeight() + 2;
        int x = smallFont.stringWidth(cursorText) + 4;
        drawOutlinedText(registrationTitle, smallFont, 0, colorWhite, x, 2, 20);
        bufferGraphics.setColor(lineColor);
        bufferGraphics.drawLine(0, 20, width, 20);
        drawOutlinedText(regStatusLabel, smallFont, 0, colorPale, x, 30, 20);
        // Shows the result of the last checkRegCode call.
        if(isRegistered == 0) {
            drawOutlinedText(unregisteredLabel, smallFont, 0, colorOrange, x, 30 + lineY, 20);
            drawOutlinedText(registerAgainLabel, smallFont, 0, colorOrange, x, 30 + lineY * 2, 20);
        } else {
            drawOutlinedText(registeredLabel, smallFont, 0, colorRed, x, 30 + lineY, 20);
        }
        drawOutlinedText(backLabel, smallFont, 0, colorRed, x, 30 + lineY * 3, 20);
        // FIRE clears the entered digits, draws new key digits, returns to the menu at step 0 and
        // saves; a registered player's savedValue8, sent as rc in the site addresses, grows by
        // one. isRegistered is not recomputed here.
        if(keyHeld && keyCode == 8) {
            XmasGifts.savedValue4 = 0;
            XmasGifts.savedValue5 = 0;
            XmasGifts.savedValue6 = 0;
            regenerateCode();
            keyCode = 0;
            screenId = 0;
            XmasGifts.savedValue7 = 0;
            stepIndex = 0;
            if(isRegistered == 1)
                XmasGifts.savedValue8++;
            midlet.saveState();
        }
    }

    final void showYesNoMenu() {
        if(keyHeld) {
            // The choice is clamped to 0..1.
            if(keyCode == UP) {
                keyCode = 0;
                if(menuChoice > 0)
                    menuChoice--;
            } else
            if(keyCode == DOWN) {
                keyCode = 0;
                if(menuChoice < 1)
                    menuChoice++;
            }
        }
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);
        for(int y = 0; y < height; y++) {
            int red = y;
            if(y > 255)
                red = 255;
            int blue = 200 + (y >> 2);
            if(blue > 255)
                blue = 255;
            bufferGraphics.setColor(red, red, blue);
            bufferGraphics.fillRect(0, y, width, y);
        }

        int lineY = smallFont.getHeight() + 2;
        int x = smallFont.stringWidth(cursorText) + 4;
        int rowY;
        drawOutlinedText(downloadLabel, smallFont, 0, colorWhite, x, 2, 20);
        bufferGraphics.setColor(lineColor);
        bufferGraphics.drawLine(0, 20, width, 20);
        drawOutlinedText(connectPrompt, smallFont, 0, colorPale, x, 30, 20);
        drawOutlinedText(siteLine, smallFont, 0, colorPale, x, rowY = 30 + lineY, 20);
        drawOutlinedText(coolLine, smallFont, 0, colorPale, x, rowY += lineY, 20);
        drawOutlinedText(contentsLine, smallFont, 0, colorPale, x, rowY += lineY, 20);
        rowY += lineY;
        int color;
        if(menuChoice == 0) {
            color = colorRed;
            if(++blinkCounter % 2 == 0)
                drawOutlinedText(cursorText, smallFont, 0, color, 1, rowY, 20);
            // Yes opens the download address; openUrl then ends the midlet.
            if(keyHeld && keyCode == FIRE) {
                keyCode = 0;
                openUrl((new StringBuffer()).append("http://www.games.example/wap.php?").append("id=j43").append("&ref=").append((Object) XmasGifts.resourceText).append("&rc=").append(XmasGifts.savedValue8).toString());
            }
        } else {
            color = colorYellow;
        }
        drawOutlinedText(yesLabel, smallFont, 0, color, x, rowY, 20);
        rowY += lineY;
        if(menuChoice == 1) {
            color = colorRed;
            if(++blinkCounter % 2 == 0)
                drawOutlinedText(cursorText, smallFont, 0, color, 1, rowY, 20);
            // No resets the choice so the next visit starts on Yes.
            if(keyHeld && keyCode == FIRE) {
                keyCode = 0;
                screenId = 0;
                menuChoice = 0;
            }
        } else {
            color = colorYellow;
        }
        drawOutlinedText(noLabel, smallFont, 0, color, x, rowY, 20);
        drawBackButton();
        if(keyHeld && keyCode == -7) {
            keyCode = 0;
            screenId = 0;
            menuChoice = 0;
        }
    }

    /**
     * Each expected digit is a saved key digit plus one device-code digit, mod 10: code positions
     * 11, 10 and 9 pair with savedValue1, 2 and 3, and the results are compared with the entered
     * savedValue4, 5 and 6. E.g. key 7 with code digit '5' expects (7+5)%10 = 2.
     */
    final void checkRegCode() {
        int key7 = (XmasGifts.savedValue1 + XmasGifts.savedText.charAt(11) - 48) % 10;
        int key4 = (XmasGifts.savedValue2 + XmasGifts.savedText.charAt(10) - 48) % 10;
        int key6 = (XmasGifts.savedValue3 + XmasGifts.savedText.charAt(9) - 48) % 10;
        if(XmasGifts.savedValue4 == key7 && XmasGifts.savedValue5 == key4 && XmasGifts.savedValue6 == key6) {
            isRegistered = 1;
        } else {
            isRegistered = 0;
        }
    }

    /**
     * Same derivation as in the constructor; the entered digits stop matching unless the new draws
     * give the same values.
     */
    final void regenerateCode() {
        XmasGifts.savedValue1 = (randomBelow(10) + (XmasGifts.savedText.charAt(14) - 48)) % 10;
        XmasGifts.savedValue2 = (randomBelow(10) + (XmasGifts.savedText.charAt(12) - 48)) % 10;
        XmasGifts.savedValue3 = (randomBelow(10) + (XmasGifts.savedText.charAt(13) - 48)) % 10;
    }

    final int randomBelow(int bound) {
        // The remainder of nextInt lies between -(bound-1) and bound-1, and abs folds it into
        // 0..bound-1; e.g. -13 % 10 = -3 becomes 3.
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Both branches call platformRequest and exitApp, in opposite order; a
     * ConnectionNotFoundException is printed and the midlet exits anyway.
     */
    final void openUrl(String url) {
        String phone;
        // Nokia devices exit before issuing the platform request
        if((phone = System.getProperty("microedition.platform")) != null && phone.length() > 1 && phone.charAt(0) == 'N' && phone.charAt(1) == 'o') {
            exitApp();
            try
            {
                midlet.platformRequest(url);
            }
            catch(ConnectionNotFoundException connectionnotfoundexception)
            {
                connectionnotfoundexception.printStackTrace();
            }
            return;
        }
        try {
            midlet.platformRequest(url);
        } catch(ConnectionNotFoundException connectionnotfoundexception) {
            connectionnotfoundexception.printStackTrace();
        }
        exitApp();
    }

    /**
     * notifyDestroyed does not invoke destroyApp, so anything to keep must be saved before this
     * call, as the step-1 handler does.
     */
    private final void exitApp() {
        display.setCurrent(null);
        midlet.notifyDestroyed();
    }

    // Guesses the soft key codes from the platform name, vendor classes and key names
    final void detectSoftKeys()
    {
        String phone;
        // Platform names beginning with "No" or "So" take -6 and -7 directly and skip the probes.
        if((phone = System.getProperty("microedition.platform")) != null && phone.length() > 1 && (phone.charAt(0) == 'N' && phone.charAt(1) == 'o' || phone.charAt(0) == 'S' && phone.charAt(1) == 'o'))
        {
            leftSoftKey = -6;
            rightSoftKey = -7;
            return;
        }
        // Zero marks "not found" for the fallback in the scan below.
        leftSoftKey = 0;
        rightSoftKey = 0;
        try
        {
            // If this vendor class loads, -1 and -4 are used and detection stops.
            Class.forName("com.siemens.mp.lcdui.Image");
            leftSoftKey = -1;
            rightSoftKey = -4;
            return;
        }
        catch(ClassNotFoundException classnotfoundexception) { }
        try
        {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            // For this vendor class the name of key -21 decides between the negative and positive
            // codes 21 and 22.
            if(getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0)
            {
                leftSoftKey = -21;
                rightSoftKey = -22;
            } else
            {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            return;
        }
        catch(ClassNotFoundException classnotfoundexception) { }
        try
        {
            // Generic probes; the -6 test runs second, so its match overrides the 21 match.
            if(getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
            {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            if(getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0)
            {
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
        }
        catch(Exception exception) { }
        // The full scan overrides the guesses above: a name containing "SOFT" with "1" sets left,
        // and with "2" sets right. A getKeyName exception sets -6 and -7 only where no code was found.
        for(int j = -127; j < 127; j++)
            try
            {
                // Upper-casing applies only to the SOFT test; the digit tests read the name as
                // returned, and the last matching code in -127..126 wins.
                if(getKeyName(j).toUpperCase().indexOf("SOFT") >= 0)
                {
                    if(getKeyName(j).indexOf("1") >= 0)
                        leftSoftKey = j;
                    if(getKeyName(j).indexOf("2") >= 0)
                        rightSoftKey = j;
                }
            }
            catch(Exception exception)
            {
                if(leftSoftKey == 0)
                    leftSoftKey = -6;
                if(rightSoftKey == 0)
                    rightSoftKey = -7;
            }

    }

}
