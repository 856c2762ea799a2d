/*
 * Runs the game's single screen: it loads resources behind a timed splash, shows the menus, runs
 * matches, and keeps settings, save slots and two high-score tables in the "op" record store.
 * Control runs through run(), a state machine keyed by runState. State 2 loads everything on a
 * second thread, state 3 polls keys for the current ScrollMenu, and states 4 and 5 start and step
 * a GameManager match. The key callbacks only store pendingKey, or pass the key to the match
 * during play. paint() chooses what to draw from screenState and currentScreen, and menu items
 * call back into handleCommand(), which switches screens through setScreen(). saveRecords() writes
 * the same record layout that run() reads back at start-up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main canvas and application controller for the fighting game.
 * Handles menu navigation, game state management, screen rendering,
 * input processing, and the main game loop thread.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Time after which the menu loop plays sound 0 once. checkResumed sets it one second after the
     * canvas reappears on a menu, and Long.MAX_VALUE turns it off.
     */
    public long idleDeadline = Long.MAX_VALUE;

    public static String[] screenTexts;

    public static GMIDlet midlet;

    public static GameManager gameState;

    public final Display display;

    public Drawable okCommand;

    public Drawable exitItem;

    public Drawable helpItem;

    public Drawable aboutItem;

    public Drawable quitGameItem;

    public Drawable resumeItem;

    public Drawable unlockInfoItem;

    public Drawable soloItem;

    public Drawable playItem;

    public Drawable mode3Item;

    public Drawable mode2Item;

    public Drawable mode4Item;

    public Drawable mode5Item;

    public Drawable level0Item;

    public Drawable level1Item;

    public Drawable level2Item;

    public Drawable primaryScoresItem;

    public Drawable secondaryScoresItem;

    public Drawable rankingItem;

    public Drawable clearRecordsItem;

    public Drawable clearConfirmItem;

    public Drawable optionsItem;
    private Drawable loadSlotsItem;
    private Drawable saveSlotsItem;

    public Drawable screenItem;

    public Drawable charConfirmItem;

    public Drawable levelConfirmItem;
    private Drawable quitConfirmItem;
    private Drawable volumeItem;
    private Drawable fightSoundItem;
    private Drawable levelItem;
    private Drawable closeItem;
    private Drawable languageItem;

    /**
     * Number of usable language codes packed at the front of langCodes after loading has filtered
     * them. It stays -1 until then.
     */
    public static int langIndex = -1;

    /**
     * Index into langCodes of the active text file. A value still negative after the saved record
     * is read marks a first run and triggers locale matching.
     */
    public static int langSelected = -1;

    /**
     * Language codes from /lang. Only the first langIndex entries are valid after filtering.
     */
    public static String[] langCodes;

    /**
     * Five save-slot blobs in the format GameManager.saveProgress writes, with null meaning empty.
     * They are stored scrambled inside the "op" record.
     */
    public byte[][] savedSlots = new byte[5][];

    public ScrollMenu mainMenu;

    public ScrollMenu pauseMenu;

    public ScrollMenu soundMenu;

    public ScrollMenu charMenu;

    public ScrollMenu winnerMenu;

    public ScrollMenu fighterMenu;

    public ScrollMenu rankMenu;

    public ScrollMenu scoreMenu;

    /**
     * Menu that paint() draws and the menu loop feeds keys to while no match is being drawn.
     */
    public ScrollMenu currentScreen;
    private ScrollMenu firstRunMenu;

    public Drawable soundOnItem;

    public Drawable soundOffItem;

    /**
     * Drawing state read by paint(): -2 loading art, -3 splash, -1 logo with progress bar, 1 match
     * drawn by gameState, 2 menus.
     */
    public static int screenState = -1;
    private ScrollMenu loadMenu;
    private ScrollMenu saveMenu;
    private Image logoImage;
    private Image spacerImage;
    private Image legalImage;
    private Image titleImage;
    private Image buttonImage;
    private Image buttonImage2;

    /**
     * Height of the title image. Menu layouts start their content below it.
     */
    public static int titleHeight;
    private int startImageIndex;
    /**
     * Load start plus 5500 ms. Loading keeps the progress screen up at least until this time.
     */
    public long splashEndTime;
    /**
     * Animated title sprite drawn over sliding menus. It is created on the first paint after
     * mainMenu exists.
     */
    private Actor introSprite;

    /**
     * State of run(): 1 start, 2 load, 3 menu loop, 4 start match, 5 match loop. The value -1 ends
     * the loop and destroys the MIDlet.
     */
    public static int runState = 1;

    public static String[] menuTexts;

    public static Random random;

    public long startTime;

    public static int savedCharIndex;

    public static int levelCount = 1;
    /**
     * The two score tables hold five entries each, highest first. A zero value marks an empty
     * entry and ends the visible list.
     */
    private long[] scoreValues;
    private long[] scoreValues2;
    private String[] scoreNames;
    private String[] scoreNames2;
    private ScrollMenu pendingMenu;

    public static byte heroSpriteIndex;

    public static byte initialLives;

    public static byte initialTime;

    public static byte comboWindow;

    public static byte cpuLevel;
    /**
     * Entries of the open slot screen indexed by slot number, so a chosen entry maps back to
     * savedSlots. setScreen drops it when another screen is shown.
     */
    private Drawable[] slotItems;

    public static Actor loadingBar;

    public boolean paused;

    public ScrollMenu optionsMenu;

    public static int loadingScale = 1;
    /**
     * Collects the three keys typed after '#' arms cheat input.
     */
    private StringBuffer cheatBuffer;
    private boolean cheatArmed;

    public static Thread gameThread;

    /**
     * Latest key pressed outside direct match input. The run loop reads it and resets it to 0, so
     * only the most recent press survives between polls.
     */
    public int pendingKey;

    public long lastShownTime;

    /**
     * Set by hideNotify and cleared by checkResumed, which then waits for showNotify to set
     * lastShownTime.
     */
    public long lastHiddenTime;
    /**
     * Item lists for each page of the paged help screen. pageIndex selects the page being shown.
     */
    private Vector[] pageVectors;
    private int pageIndex;

    /**
     * Horizontal offset of a screen sliding in. setScreen sets it to the canvas width, and each
     * paint lowers it by 25 until it reaches 0.
     */
    public static int slideOffset;
    /**
     * Held while reloadTexts swaps the text arrays and while painting screens with flag 0x80, so
     * such a screen never paints in the middle of a swap.
     */
    private final Object drawLock;
    /**
     * Monitor used for the timed 100 ms waits in the menu loop and in checkResumed.
     */
    private final Object waitLock;

    public static int characterCount;

    /**
     * Bit n set means character n can be chosen as the first fighter. Characters 0 and 1 start
     * unlocked, and the saved record overwrites this value.
     */
    public static int unlockedMask = 3;

    /**
     * Copy of unlockedMask shifted left with bit 0 set, built when a mode is chosen. The result
     * screen reads its highest bit.
     */
    public static int menuMask;

    /**
     * Cursor in the character grid, four cells per row, so index 5 is row 1, column 1.
     */
    public int selectedIndex;

    /**
     * Flipped on every paint of the grid, so the red cursor frame shows on alternate frames.
     */
    public boolean blinkOn;

    public static boolean cheatToggle;

    public static boolean[] cheatFlags = new boolean[6];

    /**
     * Value of the "portalURL" key in /lang. When it is present, the main menu gains an entry that
     * opens this address and then ends the app.
     */
    public static String portalUrl = null;
    private Drawable portalItem;
    private ScrollMenu portalMenu;
    /**
     * Canvas height minus one font-1 line and 4 pixels, the area above the bottom text line. It is
     * set during loading.
     */
    private int screenHeight;
    /**
     * Makes the result screen also draw the highest character set in menuMask.
     */
    private boolean showHint;
    public Image borderImage;
    public Image tileImage;

    /**
     * Records the start time, takes the Display and seeds the shared Random from the clock. All
     * resources are loaded later, on the game thread.
     */
    public MainCanvas(GMIDlet gmidlet) {
        startTime = System.currentTimeMillis();
        cheatBuffer = new StringBuffer(3);
        pageIndex = 0;
        drawLock = new Object();
        waitLock = new Object();
        midlet = gmidlet;
        display = Display.getDisplay(gmidlet);
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Called while runState is 1: run() makes this canvas current, starts gameThread and returns
     * at once to the caller.
     */
    public final void start() {
        run();
    }

    /**
     * Draws a 40x48 portrait above text wrapped in font 2, with the block centred vertically in
     * screenHeight. The block height is 53 pixels of portrait and gap plus one line per row. For
     * example, 3 rows of 12 pixels give 89, so with screenHeight 300 the portrait starts at y 105.
     */
    private void drawMessage(int i, String s) {
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (s != null) {
            int j = GMIDlet.getLineHeight(2);
            String[] as = ScrollMenu.wrapText(s, getWidth() - 10, 2);
            int k = 53 + as.length * j;
            int l = screenHeight - k >> 1;
            drawCharCell(getWidth() - 40 >> 1, l, i);
            l += 53;
            for (int i1 = 0; i1 < as.length; i1++) {
                GMIDlet.drawText(2, as[i1], getWidth() >> 1, l, Graphics.HCENTER | Graphics.TOP);
                l += j;
            }

        }
    }

    /**
     * Chooses the drawing from screenState first and currentScreen second. GMIDlet.graphics is
     * replaced on each call so helper draws use this frame's Graphics.
     */
    public final void paint(Graphics graphics) {
        GMIDlet.graphics = graphics;
        int i = getWidth();
        int j = getHeight();
        int k = i >> 1;
        int l = j >> 1;
        // Cancels any translation left by the previous frame, so every branch starts from the
        // canvas origin.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        GMIDlet.graphics.setClip(0, 0, i, j);
        if (screenState == -2) {
            drawLoadingScreen();
            return;
        }
        if (screenState == 1) {
            gameState.draw();
            return;
        }
        // The splash places its images at fixed coordinates over black, with the logo centred and
        // the legal line at the bottom edge. Once logoImage is loaded, nothing else is drawn.
        if (screenState == -3) {
            if (logoImage != null) {
                GMIDlet.graphics.setColor(0);
                GMIDlet.graphics.fillRect(0, 0, i, j);
                GMIDlet.drawImage(logoImage, k, l, Graphics.HCENTER | Graphics.VCENTER);
                GMIDlet.drawImage(spacerImage, k, 0, Graphics.HCENTER | Graphics.TOP);
                GMIDlet.drawImage(legalImage, k, j, Graphics.HCENTER | Graphics.BOTTOM);
                GMIDlet.drawImage(titleImage, 10, 130, Graphics.TOP | Graphics.LEFT);
                GMIDlet.drawImage(buttonImage, 10, 230, Graphics.TOP | Graphics.LEFT);
                GMIDlet.drawImage(buttonImage2, 117, 130, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (screenState == -1 && GMIDlet.images != null && GMIDlet.images[5] != null) {
            drawBackground(false, true);
            if (mainMenu == null) {
                loadingBar.drawAt(k, j - (-loadingBar.upDistance() + loadingBar.downDistance()));
                return;
            }
            screenState = 2;
            if (introSprite == null) {
                introSprite = new Actor(Actor.sprites[startImageIndex]);
                introSprite.loadImages();
                introSprite.play();
                introSprite.posX = introSprite.startX = (short) (getWidth() >> 1);
                introSprite.posY = introSprite.startY = (short) (titleHeight >> 1);
                introSprite.setSequence(0, false);
                introSprite.queueSequence(1);
                return;
            }
        } else if (currentScreen != null) {
            // Menus draw over the black logo background. The pause menu draws the frozen match
            // instead.
            drawBackground(false, currentScreen != pauseMenu);
            if (currentScreen != null) {
                if (currentScreen != mainMenu && currentScreen != rankMenu) {
                    if (currentScreen == pauseMenu) {
                        Graphics graphics2 = GMIDlet.graphics;
                        gameState.draw();
                        graphics2.setColor(0);
                        // Darkens every odd row between the title and the bottom 20 pixels. It
                        // then frames that area with four nested rectangles whose grey steps
                        // through 255, 195, 135 and 75.
                        for (int i1 = titleHeight; i1 < j - 20; i1++) {
                            if (i1 % 2 != 0) {
                                graphics2.drawLine(0, i1, i, i1);
                            }
                        }

                        for (int j1 = 0; j1 < 4; j1++) {
                            int i3 = 255 - 60 * j1;
                            graphics2.setColor(i3 | i3 << 8 | i3 << 16);
                            graphics2.drawRect(j1, titleHeight + j1, i - j1 - j1, j - 20 - titleHeight - j1 - j1);
                        }

                    } else if (currentScreen == winnerMenu) {
                        // Each character owns seven menuTexts entries starting at 29 + 7 * index:
                        // name, three stat values, then the texts used by the loading, winner and
                        // result screens. This uses offset 5.
                        drawMessage(GameManager.winnerChar, menuTexts[29 + 7 * GameManager.winnerChar + 5]);
                    } else if (currentScreen == fighterMenu) {
                        GMIDlet.graphics.setClip(0, 0, getWidth(), getHeight());
                        int i2 = GameManager.leftCharIndex;
                        int n = -1;
                        if (showHint) {
                            // show the highest newly unlocked character beside the winner
                            for (int m = characterCount - 1; m >= 0; m--) {
                                if ((menuMask & 1 << m) != 0) {
                                    n = m;
                                    break;
                                }
                            }

                        }
                        // The left fighter sits just left of centre, and the extra character, if
                        // any, just right of it.
                        drawCharCell(k - 40 - 5, 5, i2);
                        if (n != -1) {
                            drawCharCell(k + 5, 5, n);
                        }
                    }
                } else {
                    // The main and ranking menus get stored image 16 in the bottom-right corner.
                    GMIDlet.drawStoredImage(16, i, j, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            // The character grid has four columns 45 pixels apart and rows 53 apart, centred by
            // its 175-pixel width. On a 240-wide canvas it starts at x 32, and its top leaves two
            // rows plus one font-2 line above the bottom.
            if ((currentScreen.flags & 0x400) != 0) {
                Graphics graphics4 = GMIDlet.graphics;
                int j2 = i - 175 >> 1;
                int k2 = j - GMIDlet.getLineHeight(2) - 106;
                blinkOn = !blinkOn;
                for (int l2 = 0; l2 < characterCount; l2++) {
                    int j3 = j2 + l2 % 4 * 45;
                    int k3 = k2 + l2 / 4 * 53;
                    drawCharCell(j3, k3, l2);
                    boolean flag;
                    // While the first fighter is being chosen, locked cells show image 15 at their
                    // bottom. A yellow double frame marks a left fighter that is already picked.
                    if (flag = GameManager.leftCharIndex == -1 && (unlockedMask & 1 << l2) == 0) {
                        GMIDlet.drawStoredImage(15, j3, k3 + 48, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (GameManager.leftCharIndex == l2) {
                        graphics4.setColor(0xffff00);
                        graphics4.drawRect(j3, k3, 40, 48);
                        graphics4.drawRect(j3 + 1, k3 + 1, 38, 46);
                    }
                    if (selectedIndex == l2 && blinkOn) {
                        graphics4.setColor(0xff0000);
                        graphics4.drawRect(j3, k3, 40, 48);
                        graphics4.drawRect(j3 + 1, k3 + 1, 38, 46);
                        // A locked cell under the cursor is hatched by drawing two rows and
                        // skipping two, down its 48 rows.
                        if (flag) {
                            for (int l3 = 0; l3 < 48; l3++) {
                                if ((l3 / 2) % 2 == 0) {
                                    graphics4.drawLine(j3, k3 + l3, j3 + 40 - 1, k3 + l3);
                                }
                            }

                        }
                    }
                }

                // Shows the name under the cursor at y 60. Below it come three stat lines, each a
                // label from menuTexts 26 to 28 followed by the character's value, centred between
                // y 72 and the grid top.
                GMIDlet.drawText(0, menuTexts[29 + selectedIndex * 7], k, 60, Graphics.HCENTER | Graphics.TOP);
                int i3 = 72 + (k2 - 72 - 36 >> 1);
                for (int i4 = 1; i4 < 4; i4++) {
                    GMIDlet.drawText(1, new StringBuffer().append(menuTexts[25 + i4]).append(menuTexts[29 + selectedIndex * 7 + i4]).toString(), k, i3, Graphics.HCENTER | Graphics.TOP);
                    i3 += GMIDlet.getLineHeight(1);
                }

                GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
                currentScreen.paint(GMIDlet.graphics);
            } else {
                // Flag 0x10 screens do not slide. On their first paint, a negative fixedHeight
                // triggers layout: below the title when flag 1 is set, otherwise 10 pixels from
                // the top.
                if ((currentScreen.flags & 0x10) != 0) {
                    if (currentScreen.fixedHeight < 0) {
                        if ((currentScreen.flags & 1) != 0) {
                            currentScreen.topOffset = 10 + titleHeight;
                        } else {
                            currentScreen.topOffset = 10;
                        }
                        currentScreen.fixedHeight = j - currentScreen.topOffset;
                        currentScreen.refresh();
                    }
                    // Flag 4 marks the match loading screen: progress bar, screenTexts[31] on the
                    // bottom line and, in modes 1, 2, 3 and 5 unless flag 0x1000 is set, the
                    // opponent's portrait with text offset 4.
                    if ((currentScreen.flags & 4) != 0) {
                        loadingBar.drawAt(k, screenHeight);
                        GMIDlet.drawText(1, screenTexts[31], k, j, Graphics.HCENTER | Graphics.BOTTOM);
                        if ((currentScreen.flags & 0x1000) == 0 && (GameManager.mode == 1 || GameManager.mode == 3 || GameManager.mode == 5 || GameManager.mode == 2)) {
                            drawMessage(GameManager.rightCharIndex, menuTexts[29 + 7 * GameManager.rightCharIndex + 4]);
                        }
                    }
                    GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
                    // With flag 0x80, reloadTexts on the game thread may replace labels while this
                    // screen paints, so painting takes drawLock.
                    if ((currentScreen.flags & 0x80) != 0) {
                        synchronized (drawLock) {
                            currentScreen.paint(GMIDlet.graphics);
                        }
                    } else {
                        currentScreen.paint(GMIDlet.graphics);
                    }
                } else {
                    // screens slide in from the right
                    if (slideOffset > 0) {
                        slideOffset -= 25;
                        if (slideOffset < 0) {
                            slideOffset = 0;
                        }
                    }
                    // The title sprite is stepped and drawn for sliding screens other than the
                    // pause, result and winner screens.
                    if (currentScreen != pauseMenu && currentScreen != fighterMenu && currentScreen != winnerMenu) {
                        introSprite.update();
                        introSprite.drawAt(0, 0);
                    }
                    // The 5-pixel margin plus the slide offset moves the menu's own drawing right.
                    GMIDlet.graphics.translate(5 + slideOffset - GMIDlet.graphics.getTranslateX(), 0);
                    if (currentScreen.fixedHeight < 0) {
                        currentScreen.topOffset = titleHeight + 10;
                        currentScreen.fixedHeight = j - currentScreen.topOffset;
                        currentScreen.refresh();
                    }
                    if ((currentScreen.flags & 0x80) != 0) {
                        synchronized (drawLock) {
                            currentScreen.paint(GMIDlet.graphics);
                        }
                    } else {
                        currentScreen.paint(GMIDlet.graphics);
                    }
                }
            }
            // Leaves the graphics untranslated for the next frame and for overlays.
            GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        }
    }

    public final void showNotify() {
        // A non-zero value ends the wait loop in checkResumed.
        lastShownTime = System.currentTimeMillis();
    }

    /**
     * Runs on the system thread when the canvas is hidden. Sound stops and the match pauses right
     * away, and the run loop sees lastHiddenTime on its next pass.
     */
    public final void hideNotify() {
        lastHiddenTime = System.currentTimeMillis();
        lastShownTime = 0L;
        idleDeadline = Long.MAX_VALUE;
        GMIDlet.stopAllSounds();
        if (gameState != null) {
            gameState.pause();
        }
    }

    /**
     * Builds a read-only text page from the active language file. The file is a series of blocks,
     * each a short count followed by that many UTF strings, and offset is the number of blocks
     * skipped. Any failure leaves the current screen as it was.
     */
    private final void loadTextScreen(int offset, ScrollMenu back) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__").append(langCodes[langSelected]).append(".txt").toString()));
            ScrollMenu menu;
            (menu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1)).flags = 0x218;
            menu.textAnchor = Graphics.TOP | Graphics.LEFT;
            menu.centerX = 5;
            menu.backItem = new Drawable(3, 14, back);
            // Each UTF string starts with its own short byte length, so skipping readShort() bytes
            // passes exactly one string.
            for (int i = 0; i < offset; i++) {
                short n = dis.readShort();
                for (int j = 0; j < n; j++) {
                    dis.skipBytes(dis.readShort());
                }
            }
            int j1 = dis.readShort();
            while (j1--  > 0) {
                menu.addEntry(2, dis.readUTF());
            }
            // The help text (offset 2) has a second block that becomes a second page. Both pages
            // go into pageVectors, and the screen starts on page 0 with only the right arrow
            // showing.
            if (offset == 2) {
                menu.flags |= 0x20;
                menu.rightArrow = true;
                pageVectors = new Vector[2];
                pageVectors[0] = menu.items;
                menu.items = new Vector();
                int k1 = dis.readShort();
                for (; k1--  > 0;) {
                    menu.addEntry(2, dis.readUTF());
                }

                pageVectors[1] = menu.items;
                pageIndex = 0;
                menu.items = pageVectors[0];
            }
            dis.close();
            // The about page (offset 4) ends with screenTexts[25] and the MIDlet-Version property.
            if (offset == 4) {
                menu.addEntry(2, new StringBuffer().append(screenTexts[25]).append(": ").append(midlet.getAppProperty("MIDlet-Version")).toString());
            }
            menu.refresh();
            setScreen(menu);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Writes settings, slots and scores as record 1 of "op", adding the record when the store is
     * empty. The layout is: sound flags, language and unlock mask bytes; seed and rotation bytes;
     * five slots, each a short length then scrambled bytes; then five long-and-UTF pairs per score
     * table, with null names written as "".
     */
    public final void saveRecords() {
        try {
            ByteArrayOutputStream _baos = new ByteArrayOutputStream(150);
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(_baos)).writeByte(GMIDlet.soundFlags);
            dataoutputstream.writeByte(langSelected);
            dataoutputstream.writeByte(unlockedMask);
            // slot data is scrambled with a random start key and rotation
            int i = 1 + Math.abs(random.nextInt() % 253);
            int j = 1 + Math.abs(random.nextInt() % 7);
            dataoutputstream.writeByte(i);
            dataoutputstream.writeByte(j);
            int k = savedSlots.length;
            // Slots are written from index 4 down to 0, and each slot's bytes from last to first,
            // which is the order run() reads them. The key rises by one per byte and wraps as a
            // byte, and the rotation cycles modulo 8, so a rotation of 0 leaves that byte
            // unrotated.
            while (k--  > 0) {
                byte x[];
                if ((x = savedSlots[k]) != null) {
                    dataoutputstream.writeShort(x.length);
                    int i1 = x.length;
                    while (i1--  > 0) {
                        dataoutputstream.writeByte(encodeByte(i, j, x[i1]));
                        i = (byte) (i + 1);
                        j = (byte) ((j + 1) % 8);
                    }

                } else {
                    dataoutputstream.writeShort(0);
                }
            }

            // Every table writes all five entries, even empty ones, because the reader expects a
            // fixed count.
            for (int l = 0; l < 5; l++) {
                dataoutputstream.writeLong(scoreValues[l]);
                if (scoreNames[l] != null) {
                    dataoutputstream.writeUTF(scoreNames[l]);
                } else {
                    dataoutputstream.writeUTF("");
                }
            }

            for (int i2 = 0; i2 < 5; i2++) {
                dataoutputstream.writeLong(scoreValues2[i2]);
                if (scoreNames2[i2] != null) {
                    dataoutputstream.writeUTF(scoreNames2[i2]);
                } else {
                    dataoutputstream.writeUTF("");
                }
            }

            _baos.close();
            dataoutputstream.close();
            byte[] byteArray = _baos.toByteArray();
            boolean flag = false;
            RecordStore rs = null;
            // If opening or writing fails, the store is deleted once it is closed, so a damaged
            // record is not read at the next start.
            try {
                if ((rs = RecordStore.openRecordStore("op", true)).getNumRecords() == 0) {
                    rs.addRecord(byteArray, 0, byteArray.length);
                } else {
                    rs.setRecord(1, byteArray, 0, byteArray.length);
                }
            } catch (Exception recordstoreexception) {
                flag = true;
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                    if (flag) {
                        RecordStore.deleteRecordStore("op");
                    }
                } catch (RecordStoreException recordstoreexception1) {
                }
            }
        } catch (IOException ioexception) {
            return;
        }
    }

    /**
     * Moves the splash forward while this thread is busy loading. Elapsed time is measured from
     * the load start l: state -2 becomes -3 after 2 s, and -3 becomes -1 after 4 s, dropping the
     * splash images. The callers here ignore the return value.
     */
    private boolean updateLoading(long l) {
        long l1 = System.currentTimeMillis() - l;
        if (screenState == -2 && l1 > 2000L) {
            screenState = -3;
            repaint();
            serviceRepaints();
            return false;
        }
        if (screenState == -3 && l1 > 4000L) {
            titleImage = null;
            buttonImage = null;
            buttonImage2 = null;
            legalImage = null;
            spacerImage = null;
            System.gc();
            screenState = -1;
            releaseSplash();
            repaint();
            serviceRepaints();
            return true;
        }
        if (screenState == -1) {
            return true;
        }
        return false;
    }

    /**
     * Each case handles one runState. Case 1 runs on the caller and hands the rest to gameThread,
     * which loops until runState is -1 and then ends the MIDlet.
     */
    public final void run() {
        splashEndTime = 0L;
        while (runState != -1) {
            switch (runState) {
                case 1:
                    // Case 1 makes this canvas current, starts a thread that runs this method
                    // again in case 2, and returns.
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }
                    runState = 2;
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;

                case 2:
                    // Loading reads /g, the splash images, /l (key codes, tracks, progress bar,
                    // shared images, level count, sounds), /font and the sprite templates in /spr,
                    // in that order. An exception stops loading quietly, and the code continues
                    // with the saved data.
                    try {
                        loadSplash();
                        // The loading art is read before state -2 so the first paint already has
                        // it.
                        screenState = -2;
                        repaint();
                        serviceRepaints();
                        DataInputStream gData;
                        // The first byte of /g is the shared image count later read from /l. The
                        // following reads must match the file's byte order exactly.
                        byte b = (gData = new DataInputStream(getClass().getResourceAsStream("/g"))).readByte();
                        GMIDlet.allocateImages(b, gData.readByte(), gData.readByte());
                        startImageIndex = gData.readByte();
                        heroSpriteIndex = gData.readByte();
                        initialLives = gData.readByte();
                        initialTime = gData.readByte();
                        comboWindow = gData.readByte();
                        cpuLevel = gData.readByte();
                        characterCount = gData.readByte();
                        Fighter.AI_THRESHOLDS[0] = gData.readByte();
                        Fighter.AI_THRESHOLDS[1] = gData.readByte();
                        Fighter.AI_THRESHOLDS[2] = gData.readByte();
                        Fighter.AI_LOW_THRESHOLD = gData.readByte();
                        Fighter.AI_RANGE_WIDTH = gData.readByte();
                        Fighter.AI_BASE_SCALE = gData.readByte();
                        Fighter.AI_ITEM_SCALE = gData.readByte();
                        Fighter.AI_BONUS_SCALE = gData.readByte();
                        Fighter.damageScale = gData.readByte();
                        gData.close();
                        DataInputStream brStream = new DataInputStream(getClass().getResourceAsStream("/br"));
                        logoImage = GMIDlet.readImage(brStream, -1);
                        brStream.close();
                        DataInputStream titleStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s").append(startImageIndex).toString()));
                        titleImage = GMIDlet.readImage(titleStream, -1);
                        titleStream.close();
                        titleHeight = titleImage.getHeight();
                        DataInputStream buttonStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s").append(startImageIndex + 1).toString()));
                        buttonImage = GMIDlet.readImage(buttonStream, -1);
                        buttonStream.close();
                        DataInputStream button2Stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s").append(startImageIndex + 3).toString()));
                        buttonImage2 = GMIDlet.readImage(button2Stream, -1);
                        button2Stream.close();
                        try {
                            DataInputStream sp = new DataInputStream(getClass().getResourceAsStream("/sp"));
                            spacerImage = GMIDlet.readImage(sp, -1);
                            sp.close();
                            DataInputStream legalLine = new DataInputStream(getClass().getResourceAsStream("/legal_line"));
                            legalImage = GMIDlet.readImage(legalLine, -1);
                            legalLine.close();
                        } catch (Exception splashEx) {
                        }
                        startTime = System.currentTimeMillis();
                        // The splash phases and the progress wait total 2000 + 2000 + 1500 ms
                        // after the start time.
                        splashEndTime = System.currentTimeMillis() + 2000L + 2000L + 1500L;
                        ScrollMenu.canvas = this;
                        // Called between loading steps so the splash changes on time even though
                        // this thread is busy.
                        updateLoading(startTime);
                        DataInputStream dis;
                        (dis = new DataInputStream(getClass().getResourceAsStream("/l"))).readShort();
                        dis.readFully(GMIDlet.keyCodes);
                        GMIDlet.loadTrackData(dis);
                        updateLoading(startTime);
                        loadingBar = new Actor();
                        // The bar's sequences come from /l and its images are loaded right away,
                        // so it can be drawn during the rest of loading.
                        loadingBar.loadSequences(dis);
                        loadingBar.useCount = 1;
                        loadingBar.loadImages();
                        loadingBar.enabled = true;
                        loadingBar.play();
                        loadingBar.selectVariant(0, 0);
                        updateLoading(startTime);
                        int imgIdx = 0;
                        // The first two images load before the bar moves. Each later one selects
                        // variant imgIdx * 6 / b, reaching 6 after the last. For example, with b
                        // 12 the seventh image selects 7 * 6 / 12 = 3.
                        GMIDlet.readImage(dis, imgIdx++);
                        GMIDlet.readImage(dis, imgIdx++);
                        updateLoading(startTime);
                        for (; imgIdx < b;) {
                            GMIDlet.readImage(dis, imgIdx++);
                            loadingBar.selectVariant(0, imgIdx * 6 / b);
                            repaint();
                            updateLoading(startTime);
                        }

                        levelCount = dis.readByte();
                        updateLoading(startTime);
                        loadingBar.selectVariant(0, 7);
                        repaint();
                        SoundPlayer.load(dis);
                        GMIDlet.cache = new Object[12];
                        updateLoading(startTime);
                        dis.close();
                        DataInputStream fontStream = null;
                        try {
                            GMIDlet.loadFont(fontStream = new DataInputStream(getClass().getResourceAsStream("/font")));
                            loadingBar.selectVariant(0, 8);
                            repaint();
                        } catch (Exception loadFontEx) {
                        } finally {
                            try {
                                if (fontStream != null) {
                                    fontStream.close();
                                }
                            } catch (Exception fontEx1) {
                            }
                        }
                        updateLoading(startTime);
                        // Needs the font loaded just above, since it subtracts a line height.
                        screenHeight = getHeight() - GMIDlet.getLineHeight(1) - 4;
                        DataInputStream sprStream = new DataInputStream(getClass().getResourceAsStream("/spr"));
                        short spriteCount = sprStream.readShort();
                        Actor.allocate(spriteCount);
                        // The templates are stored in Actor.sprites by position. The title sprite
                        // and ScrollMenu.hint are built from entries of this array.
                        for (int i = 0; i < spriteCount; i++) {
                            Actor template;
                            (template = new Actor()).loadSequences(sprStream);
                            template.spriteIndex = i;
                            Actor.sprites[i] = template;
                            updateLoading(startTime);
                        }

                        sprStream.close();
                        ScrollMenu.hint = new Actor(Actor.sprites[heroSpriteIndex]);
                        ScrollMenu.hint.loadImages();
                        ScrollMenu.hint.play();
                        ScrollMenu.hint.forcedDirection = 1;
                        ScrollMenu.hint.setSequence(0, false);
                        updateLoading(startTime);
                        updateLoading(startTime);
                        GameManager.setScreenSize(getWidth(), getHeight(), levelCount);
                        ScrollMenu.canvas = this;
                    } catch (Exception loadEx) {
                    }

                    // A missing or unreadable "op" store is deleted and saveData stays null. The
                    // first read below then throws, and the catch applies sound option 2, leaving
                    // both score tables empty.
                    RecordStore rs = null;
                    DataInputStream saveData = null;
                    boolean flag = false;
                    try {
                        rs = RecordStore.openRecordStore("op", false);
                        saveData = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    } catch (Exception recordstoreexception) {
                        flag = true;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.closeRecordStore();
                            } catch (RecordStoreException _ex) {
                            }
                        }
                        if (flag) {
                            try {
                                RecordStore.deleteRecordStore("op");
                            } catch (RecordStoreException ex) {
                            }
                        }
                    }
                    // The tables are allocated before reading, so a partial record still leaves
                    // valid arrays.
                    scoreValues = new long[5];
                    scoreNames = new String[5];
                    scoreValues2 = new long[5];
                    scoreNames2 = new String[5];
                    try {
                        GMIDlet.soundFlags = saveData.readByte();
                        langSelected = saveData.readByte();
                        unlockedMask = saveData.readByte();
                        byte loadSeed = saveData.readByte();
                        byte loadStep = saveData.readByte();
                        // Mirrors saveRecords: the same slot order, the same reversed byte order,
                        // and the same per-byte key and rotation steps. A length of zero leaves
                        // the slot null.
                        for (int i = savedSlots.length; i-- > 0;) {
                            int len = saveData.readShort();
                            byte slotData[] = null;
                            if (len > 0) {
                                slotData = new byte[len];
                                for (int i1 = slotData.length; i1-- > 0;) {
                                    slotData[i1] = (byte) decodeByte(loadSeed, loadStep, saveData.readByte());
                                    loadSeed++;
                                    loadStep = (byte) ((loadStep + 1) % 8);
                                }

                            }
                            savedSlots[i] = slotData;
                        }
                        for (int l = 0; l < 5; l++) {
                            scoreValues[l] = saveData.readLong();
                            scoreNames[l] = saveData.readUTF();
                        }

                        for (int i2 = 0; i2 < 5; i2++) {
                            scoreValues2[i2] = saveData.readLong();
                            scoreNames2[i2] = saveData.readUTF();
                        }

                    } catch (Exception exception) {
                        GMIDlet.setSoundOption(3, 2);
                    } finally {
                        if (saveData != null) {
                            try {
                                saveData.close();
                            } catch (IOException _ex) {
                            }
                        }
                    }
                    // A listed code is kept only if its text file opens. For a missing file the
                    // resource stream is null and the close throws, so that code is dropped. Kept
                    // codes are packed to the front, and langIndex ends as their count.
                    DataInputStream langStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
                    try {
                        langCodes = GMIDlet.readStringArray(langStream);
                        langIndex = 0;
                        for (int id = 0; id < langCodes.length; id++) {
                            try {
                                new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__").append(langCodes[id]).append(".txt").toString())).close();
                                System.gc();
                            } catch (Exception ioexception) {
                                langCodes[id] = null;
                                continue;
                            }
                            langCodes[langIndex++] = langCodes[id];
                            updateLoading(startTime);
                        }

                        // key/value pairs follow until the end of the stream
                        while (true) {
                            String key = langStream.readUTF();
                            String value = langStream.readUTF();
                            if ("portalURL".equals(key)) {
                                portalUrl = value;
                            }
                        }
                    } catch (Exception ex) {
                        try {
                            langStream.close();
                        } catch (IOException closeEx) {
                        }
                    }
                    // With no saved language, the device locale is matched by prefix against the
                    // usable codes, falling back to index 0. A locale of "de-DE" picks the first
                    // code it starts with.
                    boolean firstRun = false;
                    if (langSelected < 0) {
                        String locale;
                        if ((locale = System.getProperty("microedition.locale")) == null) {
                            langSelected = 0;
                        } else {
                            langSelected = 0;
                            while (langSelected < langIndex && !locale.startsWith(langCodes[langSelected])) {
                                langSelected++;
                            }
                            if (langSelected >= langIndex) {
                                langSelected = 0;
                            }
                        }
                        firstRun = true;
                    }
                    reloadTexts();
                    loadingBar.selectVariant(0, 18);
                    repaint();
                    updateLoading(startTime);
                    // The main menu, in display order: play, solo, the four modes, load, options,
                    // ranking, help, about, the optional portal entry, and exit.
                    mainMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
                    mainMenu.flags = 0;
                    mainMenu.textAnchor = Graphics.TOP | Graphics.LEFT;
                    mainMenu.centerX = 25;
                    soloItem = new Drawable(0, 9);
                    playItem = new Drawable(0, 34);
                    mode3Item = new Drawable(0, 35);
                    mode2Item = new Drawable(0, 36);
                    mode4Item = new Drawable(0, 37);
                    mode5Item = new Drawable(0, 38);
                    loadSlotsItem = new Drawable(0, 26);
                    saveSlotsItem = new Drawable(0, 27);
                    optionsItem = new Drawable(0, 3);
                    helpItem = new Drawable(0, 7);
                    aboutItem = new Drawable(0, 8);
                    exitItem = new Drawable(0, 1);
                    screenItem = new Drawable(0, 4);
                    rankingItem = new Drawable(0, 55);
                    clearRecordsItem = new Drawable(0, 56);
                    mainMenu.addItem(playItem);
                    mainMenu.addItem(soloItem);
                    mainMenu.addItem(mode2Item);
                    mainMenu.addItem(mode3Item);
                    mainMenu.addItem(mode4Item);
                    mainMenu.addItem(mode5Item);
                    mainMenu.addItem(loadSlotsItem);
                    mainMenu.addItem(optionsItem);
                    mainMenu.addItem(rankingItem);
                    mainMenu.addItem(helpItem);
                    mainMenu.addItem(aboutItem);
                    if (portalUrl != null) {
                        portalItem = new Drawable(0, 49);
                        mainMenu.addItem(portalItem);
                    }
                    mainMenu.addItem(exitItem);
                    mainMenu.refresh();
                    mainMenu.listener = this;
                    updateLoading(startTime);
                    resumeItem = new Drawable(0, 17);
                    okCommand = new Drawable(0, 6);
                    unlockInfoItem = new Drawable(0, 6);
                    quitGameItem = new Drawable(0, 13);
                    // The sound question appears first after loading. Its parent and back items
                    // are the yes and no answers that handleCommand turns into a sound setting.
                    soundMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
                    soundMenu.listener = this;
                    soundMenu.addEntry(2, screenTexts[47]);
                    soundOnItem = new Drawable(0, 23);
                    soundOffItem = new Drawable(0, 24);
                    soundMenu.parentItem = soundOnItem;
                    soundMenu.backItem = soundOffItem;
                    soundMenu.refresh();
                    pauseMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
                    pauseMenu.addItem(resumeItem);
                    pauseMenu.addItem(optionsItem);
                    pauseMenu.addItem(helpItem);
                    pauseMenu.addItem(quitGameItem);
                    pauseMenu.refresh();
                    pauseMenu.listener = this;
                    // Four volume steps. Step 0 is labelled with screenTexts[22], and the other
                    // steps with bar strings.
                    volumeItem = new Drawable(0, -1, new String[]{screenTexts[22], "II", "IIII", "IIIIII"});
                    volumeItem.dependentIndex = 52;
                    fightSoundItem = new Drawable(0, -1, null);
                    fightSoundItem.dependentIndex = 18;
                    levelItem = new Drawable(0, -1, null);
                    levelItem.dependentIndex = 10;
                    refreshOptionLabels();
                    // The ranking menu is fixed below the title and returns to the main menu.
                    rankMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, 55);
                    primaryScoresItem = new Drawable(0, 35);
                    secondaryScoresItem = new Drawable(0, 38);
                    rankMenu.textAnchor = Graphics.TOP | Graphics.LEFT;
                    rankMenu.centerX = 25;
                    rankMenu.topOffset += 8 + titleHeight;
                    rankMenu.fixedHeight = getHeight() - rankMenu.topOffset;
                    rankMenu.addItem(primaryScoresItem);
                    rankMenu.addItem(secondaryScoresItem);
                    rankMenu.backItem = new Drawable(3, 14, mainMenu);
                    rankMenu.refresh();
                    rankMenu.listener = this;
                    updateLoading(startTime);
                    // The language option exists only when more than one text file is usable.
                    // Every later use checks langIndex > 1 first.
                    if (langIndex > 1) {
                        int[] langLabels = new int[langIndex];
                        for (int i3 = 0; i3 < langIndex; i3++) {
                            langLabels[i3] = 12;
                        }
                        languageItem = new Drawable(0, langLabels, null);
                        languageItem.dependentIndex = 11;
                    }
                    loadingBar.selectVariant(0, 19);
                    repaint();
                    // keep the splash up until its minimum display time has passed
                    long remaining = splashEndTime - System.currentTimeMillis();
                    while (remaining > 0L) {
                        int frame;
                        if ((frame = (int) (19L - remaining / 200L)) < 0) {
                            loadingBar.selectVariant(0, 0);
                        }
                        try {
                            Thread.sleep(200L);
                            remaining -= 200L;
                            updateLoading(startTime);
                            if (frame++ > 0 && frame <= 19) {
                                loadingBar.selectVariant(0, frame);
                                repaint();
                            }
                        } catch (InterruptedException e2) {
                        }
                    }
                    // On a first run with several languages, the language choice comes first. Its
                    // close item then leads to the sound question.
                    if (firstRun && langIndex > 1) {
                        firstRunMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
                        languageItem.index = langSelected;
                        languageItem.focus = 0;
                        firstRunMenu.addItem(languageItem);
                        closeItem = new Drawable(3, 0, soundMenu);
                        firstRunMenu.backItem = closeItem;
                        firstRunMenu.refresh();
                        firstRunMenu.listener = this;
                        firstRunMenu.flags |= 0x80;
                        setScreen(firstRunMenu);
                    } else {
                        setScreen(soundMenu);
                    }
                    // Sound 4 plays only while cache slot 0 is empty and the canvas has not been
                    // paused.
                    if (GMIDlet.cache[0] == null && !paused) {
                        GMIDlet.playSound(4);
                    }
                    runState = 3;
                    continue;

                case 3:
                    // Each pass handles a return from hiding, fires the idle sound once, passes
                    // the latest key to the screen, repaints synchronously, and waits up to 100
                    // ms.
                    while (runState == 3) {
                        checkResumed();
                        if (System.currentTimeMillis() > idleDeadline) {
                            idleDeadline = Long.MAX_VALUE;
                            if (!paused) {
                                GMIDlet.playSound(0);
                            }
                        }
                        int key = pendingKey;
                        pendingKey = 0;
                        if (key != 0 && currentScreen != null) {
                            if ((currentScreen.flags & 0x20) != 0) {
                                // On paged screens, right (keyCodes[10] or 6) moves only while
                                // rightArrow is set, and left only while leftArrow is set. With
                                // two pages, moving right from page 0 reaches the last page, hides
                                // the right arrow and shows the left.
                                if (key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[9] || key == KEY_NUM4 || key == KEY_NUM6) {
                                    if (key == GMIDlet.keyCodes[10] || key == KEY_NUM6) {
                                        if (currentScreen.rightArrow) {
                                            currentScreen.leftArrow = true;
                                            if (++pageIndex == pageVectors.length - 1) {
                                                currentScreen.rightArrow = false;
                                            } else {
                                                currentScreen.rightArrow = true;
                                            }
                                        }

                                    } else if (currentScreen.leftArrow) {
                                        currentScreen.rightArrow = true;
                                        if (--pageIndex == 0) {
                                            currentScreen.leftArrow = false;
                                        } else {
                                            currentScreen.leftArrow = true;
                                        }
                                    }
                                    currentScreen.items = pageVectors[pageIndex];
                                    currentScreen.refresh();
                                } else {
                                    currentScreen.handleKey(key);
                                }
                            } else if ((currentScreen.flags & 0x400) != 0) {
                                // Grid movement: the column wraps within 0 to 3, and other keys go
                                // to the screen.
                                int l1 = selectedIndex % 4;
                                int k2 = selectedIndex / 4;
                                if (key == GMIDlet.keyCodes[9] || key == KEY_NUM4) {
                                    l1--;
                                } else if (key == GMIDlet.keyCodes[10] || key == KEY_NUM6) {
                                    l1++;
                                } else if (key == GMIDlet.keyCodes[7] || key == KEY_NUM2) {
                                    k2--;
                                } else if (key == GMIDlet.keyCodes[8] || key == KEY_NUM8) {
                                    k2++;
                                } else {
                                    currentScreen.handleKey(key);
                                }
                                if (l1 < 0) {
                                    l1 += 4;
                                } else if (l1 >= 4) {
                                    l1 -= 4;
                                }
                                // Since % binds tighter than &, the row is k2 & (255 %
                                // (characterCount / 4)). With 8 characters that is k2 & 1, so rows
                                // stay 0 or 1, and moving up from row 0 (-1 & 1) lands on row 1.
                                selectedIndex = (k2 & 255 % (characterCount / 4)) * 4 + l1;
                            } else {
                                currentScreen.handleKey(key);
                            }
                        }
                        repaint();
                        serviceRepaints();
                        synchronized (waitLock) {
                            try {
                                waitLock.wait(100L);
                            } catch (InterruptedException interruptedexception) {
                            }
                        }
                    }
                    continue;

                case 4:
                    // Case 4 starts the prepared match once, then switches to the match loop.
                    gameState.startMatch();
                    runState = 5;
                    continue;

                case 5:
                    while (runState == 5) {
                        boolean resumed;
                        // Pauses into the pause menu when the canvas came back from hiding, when
                        // keyCodes[0] was pressed, or when the last frame is a second old or more.
                        // A lastFrameTime of 0 never counts as stale.
                        if (!(resumed = checkResumed()) && pendingKey != GMIDlet.keyCodes[0] && (gameState.lastFrameTime == 0L || System.currentTimeMillis() - gameState.lastFrameTime < 1000L)) {
                            // In mode 0, keyCodes[1] leaves the match straight for the main menu.
                            if (GameManager.mode == 0 && pendingKey == GMIDlet.keyCodes[1]) {
                                GMIDlet.stopAllSounds();
                                if (gameState != null) {
                                    gameState.stop();
                                    gameState.release();
                                    setScreen(mainMenu);
                                    gameState = null;
                                    pendingKey = 0;
                                    runState = 3;
                                    break;
                                }
                            }
                            // When step() reports the match is over, the manager is released and
                            // the menu loop resumes with whatever screen is current.
                            if (gameState.step()) {
                                gameState.release();
                                gameState = null;
                                runState = 3;
                                break;
                            }
                        } else {
                            pendingKey = 0;
                            runState = 3;
                            gameState.pause();
                            pauseMenu.refresh();
                            setScreen(pauseMenu);
                            // hideNotify has already stopped sound when the pause comes from
                            // hiding.
                            if (!resumed) {
                                GMIDlet.stopAllSounds();
                            }
                            break;
                        }
                    }
                    continue;

                default:
                    continue;
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * '#' arms cheat input, and the next three key codes are collected as characters. In MIDP,
     * digit and star key codes equal their ASCII values, so "57*" is 5, 7, *. The code is checked
     * once three keys are in, whether or not it matches, and input is then disarmed. Every key,
     * '#' included, still reaches normal handling below.
     */
    public final void keyPressed(int key) {
        // '#' arms the three-key cheat code input
        if (cheatArmed) {
            cheatBuffer.append((char) key);
            if (cheatBuffer.length() == 3) {
                String s;
                if ((s = cheatBuffer.toString()).equals("57*")) {
                    // 57* deletes the "op" store and 58* also deletes "le". 33* cycles the
                    // language, 28* unlocks all characters, and the rest change the running match
                    // or cheat flags.
                    clearStores(0);
                } else if (s.equals("58*")) {
                    clearStores(1);
                } else if (s.equals("00*")) {
                    Fighter.AI_DICE++;
                } else if (s.equals("55*")) {
                    if (GameManager.rightPlayer != null) {
                        GameManager.rightPlayer.energy = 0;
                    }
                } else if (s.equals("11*")) {
                    if (GameManager.rightPlayer != null) {
                        GameManager.rightPlayer.energy = 0;
                    }
                    GameManager.leftWins = 2;
                    GameManager.usedMask = 255;
                } else if (s.equals("22*")) {
                    cheatToggle = !cheatToggle;
                } else if (s.equals("88*")) {
                    GameManager.maxTimer = 5;
                } else if (s.equals("51*")) {
                    cheatFlags[0] = !cheatFlags[0];
                } else if (s.equals("52*")) {
                    cheatFlags[1] = !cheatFlags[1];
                } else if (s.equals("53*")) {
                    cheatFlags[2] = !cheatFlags[2];
                } else if (s.equals("54*")) {
                    cheatFlags[3] = !cheatFlags[3];
                } else if (s.equals("28*")) {
                    System.out.println("CHEAT_UNLOCK_CHARACTER");
                    unlockedMask = 255;
                } else if (s.equals("56*")) {
                    if (GameManager.rightPlayer != null) {
                        GameManager.rightPlayer.energy = 0;
                    }
                    GameManager.leftWins = 2;
                } else if (s.equals("33*")) {
                    if (++langSelected >= langIndex) {
                        langSelected = 0;
                    }
                    reloadTexts();
                }
                cheatBuffer.setLength(0);
                cheatArmed = false;
            }
        } else if (key == KEY_POUND) {
            cheatArmed = true;
        }
        // During a match, keys go straight to gameState except keyCodes[0] and keyCodes[1]. The
        // match loop reads those two from pendingKey to pause or quit.
        if (screenState == 1 && key != GMIDlet.keyCodes[0] && key != GMIDlet.keyCodes[1]) {
            gameState.pressKey(key);
            return;
        }
        pendingKey = key;
    }

    public final void keyReleased(int key) {
        if (screenState == 1) {
            gameState.releaseKey(key);
        }
    }

    /**
     * Replaces any running manager and remembers the opponent index. It then shows a loading
     * screen from createMenuScreen and prepares the new match. runState is not changed here.
     */
    private void startFight() {
        if (gameState != null) {
            gameState.stop();
            gameState.release();
            gameState = null;
        }
        savedCharIndex = GameManager.rightCharIndex;
        gameState = new GameManager(this);
        setScreen(createMenuScreen(false));
        gameState.prepare();
    }

    /**
     * Dispatches a chosen item by comparing it with the item fields. The first chain covers sound,
     * modes, fighter and difficulty choice; the if statements after it cover ranking, exit,
     * quitting, options, slots and language. paused is cleared on every command, so the idle sound
     * can play again.
     */
    public final void handleCommand(Drawable item, ScrollMenu menu) {
        paused = false;
        if ( item == null ) return;
        // The portal confirmation screen is built once and reused until reloadTexts drops it.
        if (item == portalItem) {
            if (portalMenu == null) {
                portalMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
                portalMenu.centerX = getWidth() >> 1;
                portalMenu.textAnchor = Graphics.HCENTER | Graphics.TOP;
                portalMenu.addEntry(2, screenTexts[50]);
                portalMenu.parentItem = new Drawable(0, 23, mainMenu);
                portalMenu.backItem = new Drawable(3, 24, mainMenu);
                portalMenu.refresh();
                portalMenu.listener = this;
            }
            setScreen(portalMenu);
            return;

        }
        // Accepting the portal screen requests the URL and destroys the app, even if the request
        // fails.
        if ( menu == portalMenu && item == portalMenu.parentItem ) {
            try {
                midlet.platformRequest(portalUrl);
            } catch (Exception ex) {

            }
            midlet.destroyApp(true);
            return;
        }
        if (item == screenItem) {
            setScreen(optionsMenu);
        } else if (item != mode3Item && item != mode2Item && item != mode4Item && item != mode5Item) {
            // Turning sound on keeps a non-zero saved volume, or falls back to level 2.
            if (item == soundOnItem) {
                GMIDlet.soundActive = true;
                if (GMIDlet.isOptionEnabled(3) == 0) {
                    GMIDlet.setSoundOption(3, 2);
                } else {
                    GMIDlet.setSoundOption(3, GMIDlet.isOptionEnabled(3));
                }
                setScreen(mainMenu);
            } else if (item == soundOffItem) {
                GMIDlet.soundActive = true;
                GMIDlet.setSoundOption(3, 0);
                setScreen(mainMenu);
            } else if (item != charConfirmItem && item != playItem) {
                if (item == level0Item) {
                    GameManager.difficulty = 0;
                    startFight();
                } else if (item == level1Item) {
                    GameManager.difficulty = 1;
                    startFight();
                } else if (item == level2Item) {
                    GameManager.difficulty = 2;
                    startFight();
                } else if (item == soloItem) {
                    GameManager.mode = 0;
                    GameManager.leftCharIndex = 0;
                    GameManager.rightCharIndex = 1;
                    startFight();
                } else if (item == unlockInfoItem) {
                    showUnlockHint();
                } else if (item == okCommand) {
                    // OK on the result screen returns to the main menu. Elsewhere, for example on
                    // the winner screen or after loading a slot, it starts the next fight.
                    if (currentScreen != null && currentScreen == fighterMenu) {
                        setScreen(mainMenu);
                    } else {
                        startFight();
                    }
                } else if (item == resumeItem) {
                    // Passing null to setScreen returns drawing to the match, and runState 5
                    // restarts the match loop.
                    setScreen(null);
                    runState = 5;
                } else if (item == aboutItem) {
                    loadTextScreen(4, menu);
                } else if (item == helpItem) {
                    loadTextScreen(2, menu);
                } else if (item == clearRecordsItem) {
                    ScrollMenu confirm;
                    (confirm = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1)).addEntryWithIcon(2, 57, null);
                    if (clearConfirmItem == null) {
                        clearConfirmItem = new Drawable(0, 23);
                    }
                    confirm.parentItem = clearConfirmItem;
                    confirm.backItem = new Drawable(3, 24, menu);
                    confirm.listener = this;
                    confirm.refresh();
                    setScreen(confirm);
                } else if (item == clearConfirmItem) {
                    // The score screen's titleId (35 or 38) tells which table to clear. That table
                    // is replaced, saved, and shown again without a clear option.
                    boolean primary = scoreMenu.titleId == 35;
                    System.out.println(new StringBuffer().append("title:").append(scoreMenu.titleId).append(" str:").append(primary).toString());
                    if (primary) {
                        scoreValues = new long[5];
                        scoreNames = new String[5];
                    } else {
                        scoreValues2 = new long[5];
                        scoreNames2 = new String[5];
                        System.out.println("clear");
                    }
                    saveRecords();
                    scoreMenu = null;
                    scoreMenu = buildScoreScreen(-1, -1, primary);
                    scoreMenu.backItem = new Drawable(3, 14, rankMenu);
                    scoreMenu.parentItem = null;
                    setScreen(scoreMenu);
                }
            } else {
                // A locked character cannot be confirmed as the first pick.
                if (item == charConfirmItem && GameManager.leftCharIndex == -1 && (unlockedMask & 1 << selectedIndex) == 0) {
                    return;
                }
                if (item == playItem) {
                    // quick play: random unlocked fighter against a random opponent
                    GameManager.mode = 1;
                    do {
                        GameManager.leftCharIndex = randomInt(characterCount);
                    } while ((unlockedMask & 1 << GameManager.leftCharIndex) == 0);
                    do {
                        GameManager.rightCharIndex = randomInt(characterCount);
                    } while (GameManager.rightCharIndex == GameManager.leftCharIndex);
                    GameManager.score = 0;
                } else if (GameManager.leftCharIndex == -1) {
                    // The first pick is recorded in usedMask, and modes 3 and 5 set up their
                    // opponents. If no opponent is chosen yet, the grid stays open with the prompt
                    // menuTexts[1] for a second pick.
                    GameManager.leftCharIndex = selectedIndex;
                    GameManager.usedMask = 1 << selectedIndex;
                    if (GameManager.mode == 3 || GameManager.mode == 5) {
                        GameManager.setupOpponents();
                    }
                    if (GameManager.rightCharIndex == -1) {
                        charMenu.items.removeAllElements();
                        charMenu.addEntry(2, menuTexts[1]);
                        charMenu.refresh();
                        return;
                    }
                } else {
                    GameManager.rightCharIndex = selectedIndex;
                }
                // Mode 4 always uses difficulty 0. A level option of 3 asks with a difficulty
                // menu, and any other value is used as the difficulty directly.
                if (GameManager.mode == 4) {
                    GameManager.difficulty = 0;
                    startFight();
                } else if (GMIDlet.getLevelOption() == 3) {
                    ScrollMenu levelMenu;
                    (levelMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1)).textAnchor = Graphics.HCENTER | Graphics.TOP;
                    levelMenu.flags = 0x800;
                    level0Item = new Drawable(0, 39);
                    level1Item = new Drawable(0, 40);
                    level2Item = new Drawable(0, 41);
                    levelMenu.addItem(level0Item);
                    levelMenu.addItem(level1Item);
                    levelMenu.addItem(level2Item);
                    if (levelConfirmItem == null) {
                        levelConfirmItem = new Drawable(0, 15);
                    }
                    // Backing out of the difficulty menu returns to the main menu in quick play,
                    // otherwise to the grid.
                    levelMenu.backItem = new Drawable(3, 14, GameManager.mode == 1 ? mainMenu : charMenu);
                    levelMenu.parentItem = levelConfirmItem;
                    levelMenu.refresh();
                    levelMenu.listener = this;
                    setScreen(levelMenu);
                } else {
                    GameManager.difficulty = GMIDlet.getLevelOption();
                    startFight();
                }
            }
        } else {
            // Choosing a mode resets the picks, score, counters and AI dice, then derives
            // menuMask. For example, unlockedMask 3 gives (6 | 1) & 0x3ff = 7.
            selectedIndex = 0;
            GameManager.leftCharIndex = -1;
            GameManager.rightCharIndex = -1;
            GameManager.score = 0;
            GameManager.usedMask = 0;
            GameManager.winCount = 1;
            Fighter.AI_DICE = 0;
            Fighter.livesLost = 0;
            menuMask = (unlockedMask << 1 | 1) & 0x3ff;
            if (item == mode3Item) {
                GameManager.mode = 3;
            } else if (item == mode5Item) {
                GameManager.mode = 5;
            } else if (item == mode2Item) {
                GameManager.mode = 2;
            } else if (item == mode4Item) {
                GameManager.mode = 4;
            }
            charMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
            charMenu.textAnchor = Graphics.HCENTER | Graphics.TOP;
            // Flag 0x400 makes paint() draw the grid and the menu loop move selectedIndex with the
            // direction keys.
            charMenu.flags = 0x400;
            charMenu.addEntry(2, menuTexts[0]);
            if (charConfirmItem == null) {
                charConfirmItem = new Drawable(0, 15);
            }
            charMenu.backItem = new Drawable(3, 14, mainMenu);
            charMenu.parentItem = charConfirmItem;
            charMenu.refresh();
            charMenu.listener = this;
            setScreen(charMenu);
        }
        if (item == rankingItem) {
            setScreen(rankMenu);
        } else if (item == primaryScoresItem || item == secondaryScoresItem) {
            boolean primary = item == primaryScoresItem;
            scoreMenu = null;
            scoreMenu = buildScoreScreen(-1, -1, primary);
            scoreMenu.backItem = new Drawable(3, 14, rankMenu);
            // A score screen offers clearing only when its table has at least one entry.
            if ((primary ? scoreValues[0] : scoreValues2[0]) == 0L) {
                scoreMenu.parentItem = null;
            } else {
                scoreMenu.parentItem = clearRecordsItem;
            }
            setScreen(scoreMenu);
        }
        if (item == exitItem) {
            midlet.stopPlayback();
            return;
        }
        if (item == quitGameItem) {
            ScrollMenu quitConfirm;
            (quitConfirm = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1)).addEntry(2, screenTexts[5]);
            if (quitConfirmItem == null) {
                // Saying yes leaves the match, and saying no returns to the pause menu.
                quitConfirmItem = new Drawable(0, 23, mainMenu);
            }
            quitConfirm.parentItem = quitConfirmItem;
            quitConfirm.backItem = new Drawable(3, 24, pauseMenu);
            quitConfirm.listener = this;
            quitConfirm.refresh();
            setScreen(quitConfirm);
            return;
        }
        if (item == quitConfirmItem) {
            // The item is dropped so the next quit confirmation builds a fresh one.
            quitConfirmItem = null;
            gameState.stop();
            gameState.release();
            gameState = null;
            setScreen(mainMenu);
            return;
        }
        if (item == optionsItem) {
            // Volume and fight sound are always offered. Difficulty and language are offered only
            // outside a match, and language only when several exist. Flag 0x80 is set because
            // changing language reloads texts from this thread while the screen may be painting.
            ScrollMenu settingsMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
            volumeItem.index = GMIDlet.isOptionEnabled(3);
            settingsMenu.addItem(volumeItem);
            fightSoundItem.index = GMIDlet.isOptionEnabled(64);
            settingsMenu.addItem(fightSoundItem);
            if (gameState == null) {
                levelItem.index = GMIDlet.getLevelOption();
                settingsMenu.addItem(levelItem);
            }
            if (gameState == null && langIndex > 1) {
                languageItem.index = langSelected;
                settingsMenu.addItem(languageItem);
                settingsMenu.flags |= 0x80;
            }
            // Closing returns to the menu the options were opened from, and the close branch below
            // saves the settings.
            closeItem = new Drawable(3, 14, menu);
            settingsMenu.backItem = closeItem;
            settingsMenu.listener = this;
            settingsMenu.refresh();
            setScreen(settingsMenu);
            return;
        }
        if (item == levelItem) {
            GMIDlet.setLevelOption(levelItem.index);
            return;
        }
        if (item == volumeItem) {
            GMIDlet.setSoundOption(3, volumeItem.index);
            return;
        }
        if (item == fightSoundItem) {
            GMIDlet.setSoundOption(64, fightSoundItem.index);
            return;
        }
        if (langIndex > 1 && item == languageItem) {
            // Changing language reloads both text arrays and relabels the open screen at once.
            langSelected = (byte) languageItem.index;
            reloadTexts();
            currentScreen.updateLabels();
            return;
        }
        // Closing also rebuilds the sound question in the current language, then saves all
        // records.
        if (item == closeItem) {
            closeItem = null;
            if (languageItem != null) {
                languageItem.focus = 0;
                soundMenu.items.removeAllElements();
                soundMenu.addEntry(2, screenTexts[47]);
                soundMenu.refresh();
            }
            saveRecords();
            return;
        }
        if (item == loadSlotsItem) {
            loadMenu = buildSlotScreen(true, menu);
            setScreen(loadMenu);
            return;
        }
        if (item == saveSlotsItem) {
            // The winner screen loses its back item, so saving is offered only once per win.
            winnerMenu.backItem = null;
            saveMenu = buildSlotScreen(false, menu);
            setScreen(saveMenu);
            return;
        }
        // Finds the slot index of the chosen entry and loads progress from it, ignoring read
        // errors. It then continues as OK, which starts a fight because the slot screen is
        // current.
        if (loadMenu != null && menu == loadMenu && item.kind != 3) {
            int i;
            for (i = 0; item != slotItems[i]; i++) {
            }
            if (item != null) {
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(savedSlots[i]));
                try {
                    GameManager.loadProgress(datainputstream);
                } catch (Exception _ex) {
                } finally {
                    try {
                        datainputstream.close();
                    } catch (IOException ioexception1) {
                    }

                }
                handleCommand(okCommand, menu);
                return;
            }
        } else if (saveMenu != null && menu == saveMenu && item.kind != 3) {
            int j;
            for (j = 0; item != slotItems[j]; j++) {
            }
            if (item != null) {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream);
                try {
                    GameManager.saveProgress(dataoutputstream1);
                    savedSlots[0] = null;
                    savedSlots[j] = bytearrayoutputstream.toByteArray();
                } catch (IOException _ex) {
                } finally {
                    try {
                        dataoutputstream1.close();
                    } catch (IOException ioexception2) {
                    }

                }
                saveRecords();
                setScreen((ScrollMenu) menu.backItem.value);
            }
        }
    }

    /**
     * Replaces the result text with screenTexts[46], makes OK the only action, and turns on
     * drawing of the extra character.
     */
    private void showUnlockHint() {
        fighterMenu.items.removeAllElements();
        fighterMenu.addEntry(2, screenTexts[46]);
        fighterMenu.parentItem = okCommand;
        fighterMenu.refresh();
        showHint = true;
    }

    /**
     * The winner screen is built once. OK continues and the back item offers saving.
     */
    public final void showWinnerScreen() {
        if (winnerMenu == null) {
            winnerMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
            winnerMenu.listener = this;
            winnerMenu.flags = 0x200;
        }
        winnerMenu.parentItem = okCommand;
        winnerMenu.backItem = saveSlotsItem;
        setScreen(winnerMenu);
    }

    public final void showResultScreen(boolean show) {
        if (fighterMenu == null) {
            fighterMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
            fighterMenu.listener = this;
            fighterMenu.flags = 0x200;
            fighterMenu.topOffset = 68;
            fighterMenu.fixedHeight = getHeight() - fighterMenu.topOffset;
        }
        fighterMenu.items.removeAllElements();
        fighterMenu.addEntry(2, menuTexts[29 + 7 * GameManager.leftCharIndex + 6]);
        showHint = false;
        // With 8 characters, menuMask must exceed 256 for OK to be offered directly. Otherwise the
        // unlock info item comes first.
        fighterMenu.parentItem = menuMask > 1 << characterCount ? okCommand : unlockInfoItem;
        fighterMenu.refresh();
        if (GameManager.mode == 5) {
            showUnlockHint();
        }
        if (show) {
            setScreen(fighterMenu);
        }
    }

    public final void returnToMenu() {
        // Prepares the next match before the main menu is shown.
        gameState.prepare();
        setScreen(mainMenu);
    }

    /**
     * Builds the match loading screen with flags 0x15: no slide, laid out below the title, with
     * the progress bar. animate restarts the bar's sequence, otherwise the first variant is shown.
     */
    public final ScrollMenu createMenuScreen(boolean animate) {
        ScrollMenu menu;
        (menu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1)).flags = 0x15;
        ScrollMenu.canvas = this;
        if (animate) {
            loadingBar.setSequence(0, false);
        } else {
            loadingBar.selectVariant(0, 0);
        }
        menu.listener = this;
        menu.refresh();
        return menu;
    }

    public final void setScreen(ScrollMenu screen) {
        // In modes 3 and 5, showing the grid always starts a fresh first pick.
        if (screen != null && screen == charMenu && (GameManager.mode == 3 || GameManager.mode == 5)) {
            GameManager.leftCharIndex = -1;
        }
        if (pendingMenu == screen) {
            pendingMenu = null;
        }
        // Slot entries are only valid while a slot screen is showing.
        if (screen != loadMenu && screen != saveMenu) {
            slotItems = null;
        }
        if (screen != null) {
            // Screens without flag 0x10 slide in from the right edge. Showing any screen ends
            // direct match drawing.
            if ((screen.flags & 0x10) == 0) {
                slideOffset = getWidth();
            } else {
                slideOffset = 0;
            }
            currentScreen = screen;
            if (screenState == 1) {
                screenState = 2;
            }
            currentScreen.updateLabels();
            if (screen == pauseMenu) {
                GameManager.pauseMenuShown = true;
            } else if (screen != loadMenu) {
                loadMenu = null;
            } else if (screen != saveMenu) {
                saveMenu = null;
            } else if (screen == mainMenu) {
                pageVectors = null;
            }
            if ((screen == mainMenu || screen == optionsMenu) && !paused) {
                GMIDlet.playSound(0);
                return;
            }
        } else {
            ScrollMenu.repaintThread = null;
            screenState = 1;
            gameState.resume();
            GMIDlet.playSound(1);
        }
    }

    /**
     * Inserts a score by carrying the displaced value and name down the table, and returns the
     * rank reached or -1. For example, 35 into 50, 40, 30, 20, 10 gives 50, 40, 35, 30, 20 with
     * rank 2. Scores of zero or less, and scores not above a full table's last entry, are ignored.
     */
    public final int insertScore(long score, String name, boolean primary) {
        int rank = Integer.MAX_VALUE;
        long[] values = primary ? scoreValues : scoreValues2;
        String[] names = primary ? scoreNames : scoreNames2;
        if (score > 0L && (score > values[4] || values[4] == 0L)) {
            for (int i1 = 0; i1 < 5; i1++) {
                if (score > values[i1]) {
                    long previous = values[i1];
                    values[i1] = score;
                    score = previous;
                    String previousName = names[i1];
                    names[i1] = name;
                    name = previousName;
                    rank = Math.min(i1, rank);
                }
            }
        }
        if (rank == Integer.MAX_VALUE) {
            return -1;
        }
        return rank;
    }

    /**
     * Builds a score screen for either table. highlight is the rank drawn in font 2, or -1 for
     * none. titleId records the table so the clear command knows which one to empty.
     */
    public final ScrollMenu buildScoreScreen(int highlight, int titleImage, boolean primary) {
        ScrollMenu menu;
        (menu = new ScrollMenu(getWidth() - 10, getHeight(), titleImage, 55)).textAnchor = Graphics.HCENTER | Graphics.TOP;
        menu.flags = 0x200;
        menu.titleId = primary ? 35 : 38;
        menu.centerX = menu.width >> 1;
        menu.topOffset = titleHeight + GMIDlet.getLineHeight(2);
        menu.fixedHeight = menu.height - menu.topOffset;
        Drawable title;
        (title = new Drawable(1, primary ? 35 : 38, (String) null)).fontType = 2;
        menu.addItem(title);
        long[] values = primary ? scoreValues : scoreValues2;
        String[] names = primary ? scoreNames : scoreNames2;
        // An empty table shows a single text entry (58) instead of rows.
        if (values[0] == 0L) {
            menu.addEntryWithIcon(1, 58, null);
        } else {
            for (int i2 = 0; i2 < 5 && values[i2] != 0L; i2++) {
                // the last character of a stored name holds the difficulty level
                String s;
                int length = (s = names[i2]).length();
                int level = s.charAt(length - 1);
                level -= '0';
                if (level < 0 || level > 2) {
                    level = 0;
                }
                String playerName = s.substring(0, length - 1);
                Drawable entry = new Drawable(1, -1,
                        new StringBuffer().append(i2 + 1).append(": ").append(playerName != null ? playerName : "").append("-")
                        .append(screenTexts[39 + level]).append("- ").append(values[i2]).toString());
                if (highlight != -1 && highlight == i2) {
                    entry.fontType = 2;
                } else {
                    entry.fontType = 1;
                }
                menu.addItem(entry);
            }
        }
        menu.refresh();
        menu.listener = this;
        return menu;
    }

    /**
     * Loading lists every slot with readable data. Saving lists slots 1 to 4, with empty or
     * unreadable ones shown as icon entry 20. slotItems keeps each entry at its slot index so
     * handleCommand can map a choice back.
     */
    public final ScrollMenu buildSlotScreen(boolean loading, ScrollMenu back) {
        ScrollMenu menu;
        (menu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1)).flags = 0x203;
        try {
            slotItems = new Drawable[5];
            int used = 0;
            for (int i1 = 0; i1 < 5; i1++) {
                if (savedSlots[i1] != null && (loading || i1 > 0)) {
                    String[] info = new String[2];
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedSlots[i1]));
                    try {
                        GameManager.readSlotInfo(stream, info);
                    } catch (IOException e1) {
                        // A slot whose summary cannot be read is emptied.
                        savedSlots[i1] = null;
                        if (!loading && i1 > 0) {
                            slotItems[i1] = menu.addEntryWithIcon(0, 20, null);
                        }
                        continue;
                    } finally {
                        stream.close();
                    }
                    used++;
                    // Slot 0 is labelled with screenTexts[29], and its first summary field moves
                    // to the second line.
                    if (i1 == 0) {
                        info[1] = info[0];
                        info[0] = screenTexts[29];
                    }
                    slotItems[i1] = menu.addEntry(8, info);
                } else if (!loading && i1 > 0) {
                    slotItems[i1] = menu.addEntryWithIcon(0, 20, null);
                }
            }
            // When loading finds no usable slot, a single message entry stands in.
            if (loading && used == 0) {
                menu.addEntryWithIcon(1, 20, null);
            }
            ((Drawable) menu.items.elementAt(0)).focus = 1;
        } catch (IOException e1) {
        }
        menu.backItem = new Drawable(3, 14, back);
        menu.refresh();
        menu.listener = this;
        return menu;
    }

    /**
     * XORs the value with the key, then rotates its low 8 bits right by shift. For example, key 3,
     * shift 1 and value 5 give 6, rotated to 3.
     */
    public static final int encodeByte(int key, int shift, int value) {
        int mixed = value ^ key;
        return 0xff & ((0xff & mixed) >> shift | mixed << 8 - shift);
    }

    /**
     * Reverses encodeByte: rotates left by shift, then XORs with the key. For example, key 3,
     * shift 1 and value 3 give 6, then 5. Only the low 8 bits matter, since the caller casts to
     * byte.
     */
    public static final int decodeByte(int key, int shift, int value) {
        return (0xff & ((0xff & value) >> 8 - shift | value << shift)) ^ key;
    }

    /**
     * Level 0 deletes the "op" store only, and any higher level also deletes "le". Errors are
     * ignored.
     */
    public static final void clearStores(int level) {
        try {
            RecordStore.deleteRecordStore("op");
        } catch (RecordStoreException e1) {
        }
        if (level > 0) {
            try {
                RecordStore.deleteRecordStore("le");
                return;
            } catch (RecordStoreException e1) {
                return;
            }
        }
    }

    /**
     * Reads screenTexts and menuTexts from the first two arrays of the active language file under
     * drawLock, then relabels the option items and drops the cached portal screen. On failure it
     * retries once with language 0. It does not recurse further, because langSelected is then
     * already 0.
     */
    private final void reloadTexts() {
        try {
            synchronized (drawLock) {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__").append(langCodes[langSelected]).append(".txt").toString()));
                screenTexts = null;
                screenTexts = GMIDlet.readStringArray(stream);
                menuTexts = null;
                menuTexts = GMIDlet.readStringArray(stream);
                stream.close();
                refreshOptionLabels();
                if (volumeItem != null) {
                    volumeItem.value = new String[]{screenTexts[22], "II", "IIII", "IIIIII"};
                }
                portalMenu = null;
            }
            return;
        } catch (Exception e1) {
            // fall back to the first language
            if (langSelected != 0) {
                langSelected = 0;
                reloadTexts();
            }
            return;
        }
    }

    /**
     * Rebuilds option labels from screenTexts after a language change. The difficulty labels are
     * entries 39 to 41 plus 45, and the fight sound labels are 53 and 51.
     */
    private void refreshOptionLabels() {
        if (levelItem != null) {
            levelItem.value = new String[]{screenTexts[39], screenTexts[40], screenTexts[41], screenTexts[45]};
        }
        if (fightSoundItem != null) {
            fightSoundItem.value = new String[]{screenTexts[53], screenTexts[51]};
        }
    }

    /**
     * Fills white, centres borderImage, and tiles tileImage across the top and bottom edges. With
     * either image missing, only the white fill is drawn.
     */
    public final void drawLoadingScreen() {
        int width = getWidth();
        int height = getHeight();
        GMIDlet.graphics.setColor(255, 255, 255);
        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
        if (borderImage != null && tileImage != null) {
            GMIDlet.graphics.setClip(0, 0, width, height);
            int width1 = borderImage.getWidth();
            int height1 = borderImage.getHeight();
            GMIDlet.graphics.drawImage(borderImage, width - width1 >> 1, height - height1 >> 1, Graphics.TOP | Graphics.LEFT);
            int width2 = tileImage.getWidth();
            int height2 = tileImage.getHeight();
            for (int x = 0; x < width; x += width2) {
                GMIDlet.graphics.drawImage(tileImage, x, 0, Graphics.TOP | Graphics.LEFT);
            }
            int bottom = height - height2;
            for (int x = 0; x < width; x += width2) {
                GMIDlet.graphics.drawImage(tileImage, x, bottom, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
    }

    /**
     * Drops the loading art once the splash has moved on, so its memory can be reclaimed.
     */
    public final void releaseSplash() {
        borderImage = null;
        tileImage = null;
    }

    /**
     * Reads the border and tile images one after the other from /lm. A failure leaves them null,
     * and drawLoadingScreen then draws plain white.
     */
    public final void loadSplash() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/lm"));
            borderImage = GMIDlet.readImage(stream, -1);
            tileImage = GMIDlet.readImage(stream, -1);
        } catch (Exception e1) {
            return;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * After the canvas was hidden, this blocks in 100 ms waits until showNotify runs, then reports
     * true. Outside a match it sets paused. In a menu with no match it arms the idle sound one
     * second after the canvas reappears.
     */
    public final boolean checkResumed() {
        if (lastHiddenTime > 0L) {
            lastHiddenTime = 0L;
            if (screenState != 1) {
                paused = true;
            }
            // wait until the canvas is shown again
            while (lastShownTime <= 0L) {
                synchronized (waitLock) {
                    try {
                        waitLock.wait(100L);
                    } catch (InterruptedException e1) {
                    }
                }
            }
            if (screenState == 2 && gameState == null) {
                idleDeadline = lastShownTime + 1000L;
            }
            return true;
        }
        return false;
    }

    /**
     * When fill is set, clears to black and centres the logo. The translation is reset either way.
     */
    public final void drawBackground(boolean unused, boolean fill) {
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int width = getWidth();
        int height = getHeight();
        if (fill) {
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(0, 0, width, height);
            GMIDlet.drawImage(logoImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Image 10 is a strip of 40x48 portraits, so index 3 is taken from x 120.
     */
    public static final void drawCharCell(int x, int y, int index) {
        GMIDlet.drawImageRegion(10, x, y, index * 40, 0, 40, 48, 0);
    }

    /**
     * Takes the absolute value of nextInt() modulo bound. For example, -17 with bound 8 gives 17 %
     * 8 = 1.
     */
    public static final int randomInt(int bound) {
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return value % bound;
    }
}
