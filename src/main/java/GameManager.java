/*
 * Runs one fight between two fighters in an arena. prepare loads both fighters and the arena
 * resource while moving the loading bar, then sets MainCanvas.runState to 4; startMatch resets the
 * round wins and starts round one. step is then called once per frame: it updates the fighters and
 * sparks, applies held walk keys or the computer's moves, resolves attacks, moves the camera, and
 * ends rounds and the match, pacing each frame to about 70 ms. The static fields hold match state
 * shared with the canvas and the save slots, and pressKey and releaseKey turn key codes into
 * fighter states through keyAction.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Zapas: dva bojovnici v arene, kola, casovac, skore a postup turnajem.
 */
public final class GameManager {
    /** 0 - nacitani, 2 - kolo se bojuje, 3 - konec kola, 4 - konec zapasu */
    public static int gameState;
    /**
     * edgeMargin keeps each fighter at least 20 px from either world edge in step, and worldWidth
     * comes from the arena resource read in prepare.
     */
    public static int screenWidth, screenHeight, edgeMargin = 20, worldWidth;
    /**
     * prepare picks the arena resource by rightCharIndex % levelCount, so this must not be zero;
     * with the default of 1 every opponent gets "/a0".
     */
    public static int levelCount = 1;
    /** 0 trenink, 1 rychly zapas, 2 souboj, 3 turnaj, 4 dva hraci, 5 preziti */
    public static int mode;
    public static int difficulty;
    /**
     * -1 means no fighter has been chosen yet.
     */
    public static int leftCharIndex = -1, rightCharIndex = -1;
    public static Fighter leftPlayer, rightPlayer;
    /**
     * Round wins in the current match; the first side to reach 2 takes it.
     */
    public static int leftWins, rightWins;
    /**
     * Round length in whole seconds, counted down by timeLeft.
     */
    public static int maxTimer;
    /**
     * Grows each frame by the value returned from rightPlayer.attack; what leftPlayer.attack
     * returns is not added.
     */
    public static long score;
    /**
     * Bit c of usedMask is set when character c is beaten in a run, winCount counts those wins,
     * and winnerChar is the character endMatch passes on for the winner screen.
     */
    public static int winCount, usedMask, winnerChar;
    /**
     * draw consumes trigger and flashRed for a single frame each; timeUp records that time ran out
     * with equal energy, so that message is shown only once.
     */
    public static boolean trigger, flashRed, timeUp;
    public static long lastUpdateTime;
    public static String[] messageLines;
    public static int messageTimer;
    public static String subtitle;
    /**
     * When subtitleX is Integer.MIN_VALUE, draw restarts the subtitle at the right screen edge.
     */
    public static int subtitleTimer, subtitleX;
    public static boolean pauseMenuShown;
    /**
     * While set, pressKey and walk ignore input; step sets it when a round ends, and startRound
     * clears it.
     */
    private static boolean inputBlocked;

    public long lastFrameTime;
    private final MainCanvas canvas;
    /** aktery, ktere se aktualizuji a kresli (jiskry zasahu) */
    private final Vector actors = new Vector();
    private Actor hitSpark, blockSpark;
    /**
     * floorY is set to screenHeight - 30 in prepare, and each round starts the fighters on it.
     */
    private int skyColor, groundColor, floorY;
    private int viewX, round;
    /**
     * pausedAt is 0 whenever the fight is not paused.
     */
    private long roundStart, pausedAt;
    /** drzene klavesy chuze: [hrac][0 vlevo, 1 vpravo] */
    private final boolean[][] walking = new boolean[2][2];

    /** smerove klavesy (index v GMIDlet.keyCodes) a stav; ve hre dvou hracu patri hraci 1 */
    private static final int[] ARROWS = {9, -1, 10, -2, 7, 13, 8, 14, 3, 6};
    /** cislice: kod, stav jednoho hrace, pak hrac a stav ve hre dvou hracu (-1 chuze vlevo, -2 vpravo) */
    private static final int[] KEYS = {
        '4', -1, 1, -1,  '6', -2, 1, -2,  '2', 13, 1, 13,  '8', 14, 1, 14,  '5', 6, 1, 6,
        '1', 5, 0, 4,    '3', 3, 1, 4,    '9', 4, 1, 12,   '7', 12, 0, 12,  '0', 15, 1, 15,  '*', 16, 0, 15};

    public GameManager(MainCanvas canvas) {
        this.canvas = canvas;
        // Each new manager takes the round length from MainCanvas.initialTime.
        maxTimer = MainCanvas.initialTime;
    }

    public static final void setScreenSize(int width, int height, int levels) {
        screenWidth = width;
        screenHeight = height;
        levelCount = levels;
    }

    public static final void setInputBlocked(boolean blocked) {
        inputBlocked = blocked;
    }

    /** Dalsi souper turnaje: nahodny z tech, kteri jeste nebojovali */
    public static final void setupOpponents() {
        // First counts the characters whose bit is still clear, then draws a random position among
        // them, and the second loop walks to that position.
        int free = 0;
        for (int c = 0; c < MainCanvas.characterCount; c++)
            if ((usedMask & 1 << c) == 0)
                free++;
        // With no free character left, rightCharIndex keeps its old value.
        if (free == 0)
            return;
        // Example: with usedMask 0b0101 and 4 characters, free is 2; if randomInt returns 1, the
        // count is not yet 0 at character 1 and reaches 0 at character 3, so 3 is chosen.
        free = MainCanvas.randomInt(free);
        for (int c = 0; c < MainCanvas.characterCount; c++)
            if ((usedMask & 1 << c) == 0 && free-- == 0)
                rightCharIndex = c;
    }

    /**
     * The write order must match loadProgress and readSlotInfo. Each byte field must fit a signed
     * byte, because readByte sign-extends it on the way back.
     */
    public static final void saveProgress(DataOutputStream out) throws IOException {
        out.writeByte(mode);
        out.writeByte(leftCharIndex);
        out.writeByte(rightCharIndex);
        out.writeByte(winCount);
        out.writeByte(difficulty);
        out.writeShort(usedMask);
        out.writeLong(score);
        out.writeByte(Fighter.AI_DICE);
        out.writeShort(Fighter.livesLost);
        out.writeShort(MainCanvas.menuMask);
    }

    /**
     * Reads the fields in exactly the order saveProgress wrote them.
     */
    public static final void loadProgress(DataInputStream in) throws IOException {
        mode = in.readByte();
        leftCharIndex = in.readByte();
        rightCharIndex = in.readByte();
        winCount = in.readByte();
        difficulty = in.readByte();
        usedMask = in.readShort();
        score = in.readLong();
        Fighter.AI_DICE = in.readByte();
        Fighter.livesLost = in.readShort();
        MainCanvas.menuMask = in.readShort();
    }

    /** Dva radky pozice: bojovnik a postup */
    public static final void readSlotInfo(DataInputStream in, String[] info) throws IOException {
        // Only the first four saved bytes are read, and the third one, the opponent, is skipped.
        int slotMode = in.readByte();
        int fighter = in.readByte();
        in.readByte();
        int wins = in.readByte();
        // Takes the fighter's text from menuTexts[29 + 7 * fighter]; for example, fighter 2 gives
        // index 43.
        info[0] = MainCanvas.menuTexts[29 + 7 * fighter];
        // The label depends on whether the slot is a tournament (mode 3). The progress shown is
        // wins out of characterCount - 1, for example "3/7" with 8 characters.
        info[1] = new StringBuffer().append(MainCanvas.screenTexts[slotMode == 3 ? 35 : 38]).append(' ')
                .append(wins).append('/').append(MainCanvas.characterCount - 1).toString();
    }

    /** Nacte bojovniky a arenu, posouva nahravaci pruh; pak predava smycce runState 4 */
    public final void prepare() {
        // gameState 0 marks loading, and step's round logic acts only from 2 on.
        gameState = 0;
        progress(2);
        Fighter left = loadFighter(leftCharIndex);
        progress(8);
        Fighter right = loadFighter(rightCharIndex);
        // Each fighter keeps a link to the other one as its opponent.
        left.opponent = right;
        right.opponent = left;
        progress(12);
        try {
            // For example, opponent 5 with 3 levels reads "/a2". The resource holds the sky
            // colour, ground colour, world width, and then the hit spark and block spark, in that
            // order.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/a" + rightCharIndex % levelCount));
            skyColor = in.readInt();
            groundColor = in.readInt();
            worldWidth = in.readShort();
            hitSpark = new Actor();
            hitSpark.load(in);
            blockSpark = new Actor();
            blockSpark.load(in);
            in.close();
        } catch (IOException e) {
        }
        // The spark images are loaded after the stream is closed, from what Actor.load read.
        hitSpark.loadImages();
        blockSpark.loadImages();
        hitSpark.play();
        blockSpark.play();
        progress(16);
        left.buildHitBoxes();
        right.buildHitBoxes();
        leftPlayer = left;
        rightPlayer = right;
        floorY = screenHeight - 30;
        progress(19);
        // Handing control to runState 4 lets the canvas loop start calling startMatch and step.
        MainCanvas.runState = 4;
    }

    private final Fighter loadFighter(int index) {
        Fighter fighter = new Fighter();
        try {
            // Each fighter's data is read from the resource "/f" followed by its index.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/f" + index));
            fighter.load(in);
            in.close();
        } catch (IOException e) {
        }
        fighter.loadImages();
        fighter.play();
        return fighter;
    }

    /**
     * Shows the given loading-bar frame and forces an immediate repaint, because loading runs on
     * the painting thread's caller and would otherwise show nothing until it ends.
     */
    private final void progress(int frame) {
        MainCanvas.loadingBar.selectVariant(0, frame);
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void startMatch() {
        leftWins = rightWins = 0;
        round = 0;
        startRound();
        // Clearing the screen removes the menu so that the fight is drawn.
        canvas.setScreen(null);
    }

    private final void startRound() {
        round++;
        // Sparks left from the previous round are dropped; show adds them back when they start
        // again.
        actors.removeAllElements();
        // The fighters start 80 px apart around the world centre. Direction 3 makes walk treat the
        // right fighter as facing left.
        placeFighter(leftPlayer, (worldWidth >> 1) - 40, 1);
        placeFighter(rightPlayer, (worldWidth >> 1) + 40, 3);
        viewX = worldWidth >> 1;
        timeUp = false;
        inputBlocked = false;
        // timeLeft measures the round from this moment.
        roundStart = System.currentTimeMillis();
        messageLines = new String[] {MainCanvas.screenTexts[30] + " " + round, MainCanvas.screenTexts[32]};
        // 25 frames at about 70 ms each keep the message up for roughly 1.75 s.
        messageTimer = 25;
        gameState = 2;
    }

    private final void placeFighter(Fighter fighter, int x, int direction) {
        fighter.startX = (short) x;
        fighter.startY = (short) floorY;
        // startX and startY are set before reset, presumably so reset can place the fighter there.
        fighter.reset();
        fighter.blocked = false;
        fighter.comboCount = fighter.knockHits = 0;
        fighter.setState(0);
        fighter.forcedDirection = direction;
    }

    /** Jeden snimek; true, kdyz zapas skoncil a je nastavene menu */
    public final boolean step() {
        long now = System.currentTimeMillis();
        lastFrameTime = lastUpdateTime = now;
        Fighter left = leftPlayer, right = rightPlayer;
        left.updateFighter();
        right.updateFighter();
        // Runs backwards, so that an actor removed from the vector during its update does not make
        // the loop skip the next one.
        for (int i = actors.size(); --i >= 0;)
            ((Actor) actors.elementAt(i)).update();
        // Walking and the computer's moves happen only while the round is fought; in mode 4 the
        // right fighter follows the second player's keys instead of think.
        if (gameState == 2) {
            walk(left, 0);
            if (mode == 4)
                walk(right, 1);
            else
                right.think();
        }
        left.checkRelations();
        right.checkRelations();
        score += right.attack(hitSpark, blockSpark);
        left.attack(hitSpark, blockSpark);
        show(hitSpark);
        show(blockSpark);
        left.moveWithin(edgeMargin, worldWidth - edgeMargin);
        right.moveWithin(edgeMargin, worldWidth - edgeMargin);
        // The camera follows the midpoint of the two fighters, clamped so the screen stays inside
        // the world. Example: with screen 176 and world 400 the range is 88 to 312; fighters at
        // 100 and 140 give 120.
        viewX = Math.max(screenWidth >> 1, Math.min(worldWidth - (screenWidth >> 1), left.posX + right.posX >> 1));
        left.clampPosition(viewX);
        right.clampPosition(viewX);
        if (messageTimer > 0)
            messageTimer--;
        if (subtitleTimer > 0)
            subtitleTimer--;
        boolean over = false;
        if (gameState == 2) {
            // Training (mode 0) has no clock. When time runs out, the round ends at once unless
            // the energies are equal.
            if (mode != 0 && timeLeft() <= 0) {
                // cas vyprsel: prohrava ten s mene energie, pri rovnosti rozhodne dalsi zasah
                if (left.energy < right.energy)
                    left.energy = 0;
                else if (right.energy < left.energy)
                    right.energy = 0;
                else if (!timeUp) {
                    timeUp = true;
                    messageLines = new String[] {MainCanvas.screenTexts[42]};
                    messageTimer = 25;
                }
            }
            // A round ends as soon as either energy reaches 0, and the message then tells a
            // time-out from a knock-out.
            if (left.energy == 0 || right.energy == 0) {
                gameState = 3;
                inputBlocked = true;
                messageLines = new String[] {MainCanvas.screenTexts[mode != 0 && timeLeft() <= 0 ? 42 : 33]};
                messageTimer = 25;
            }
        } else if (gameState == 3 && left.state == -1 && right.state == -1) {
            // step gets here only after both fighters reach state -1. A round counts for a side
            // only if that side's fighter still has energy; if both are at 0, nobody scores and
            // the round is replayed.
            if (right.energy == 0 && left.energy > 0)
                leftWins++;
            else if (left.energy == 0 && right.energy > 0)
                rightWins++;
            // The match is best of three, so 2 round wins end it.
            over = leftWins >= 2 || rightWins >= 2;
            if (over)
                endMatch(leftWins >= 2);
            else
                startRound();
        }
        canvas.repaint();
        canvas.serviceRepaints();
        // Sleeps for whatever remains of a 70 ms frame; a slower frame gets no sleep.
        long wait = now + 70 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        return over;
    }

    /** Konec zapasu podle modu; nastavi dalsi obrazovku */
    private final void endMatch(boolean won) {
        // gameState 4 stops the round logic in step.
        gameState = 4;
        GMIDlet.stopAllSounds();
        // Only a tournament (3) or survival (5) goes on after a match; every other mode returns to
        // the menu.
        if (mode != 3 && mode != 5) {
            canvas.returnToMenu();
            return;
        }
        if (won) {
            // The beaten opponent's bit is set, so setupOpponents will not pick that opponent
            // again.
            usedMask |= 1 << rightCharIndex;
            winCount++;
            Fighter.AI_DICE++;
            // The run is won once every character's bit is set, including the player's own; for
            // example, with 4 characters the mask must be 15.
            if (usedMask == (1 << MainCanvas.characterCount) - 1) {
                endRun(true);
                return;
            }
            setupOpponents();
            winnerChar = leftCharIndex;
        } else if (mode == 5 && ++Fighter.livesLost < MainCanvas.initialLives) {
            // preziti: zivot je pryc, stejny souper znovu
            winnerChar = rightCharIndex;
        } else {
            // Reached on a tournament loss, or in survival once livesLost reaches initialLives.
            endRun(false);
            return;
        }
        try {
            // The progress goes into save slot 0 and is written out by saveRecords, so the run can
            // be continued.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            saveProgress(out);
            out.close();
            canvas.savedSlots[0] = bytes.toByteArray();
        } catch (IOException e) {
        }
        canvas.saveRecords();
        canvas.showWinnerScreen();
    }

    /** Konec turnaje nebo preziti: odemceni, zapis skore a tabulka */
    private final void endRun(boolean won) {
        if (won)
            MainCanvas.unlockedMask = MainCanvas.menuMask & (1 << MainCanvas.characterCount) - 1;
        // The score is entered under the fighter's name with the difficulty digit appended; the
        // last argument tells tournament from survival.
        int rank = canvas.insertScore(score, leftPlayer.fighterName + difficulty, mode == 3);
        // The finished run can no longer be continued, so its save slot is cleared.
        canvas.savedSlots[0] = null;
        canvas.saveRecords();
        ScrollMenu table = canvas.buildScoreScreen(rank, -1, mode == 3);
        // After a win the result screen comes first, and leaving the table goes to the fighter
        // menu; after a loss it goes to the main menu.
        if (won) {
            canvas.showResultScreen(false);
            table.parentItem = new Drawable(3, 6, canvas.fighterMenu);
        } else {
            table.parentItem = new Drawable(3, 6, canvas.mainMenu);
        }
        canvas.setScreen(table);
    }

    private final int timeLeft() {
        // While paused, the clock is frozen at pausedAt. The result is in whole seconds and never
        // below 0; for example, 60 s with 61.5 s elapsed gives 0.
        long now = pausedAt != 0 ? pausedAt : System.currentTimeMillis();
        return Math.max(0, maxTimer - (int) ((now - roundStart) / 1000));
    }

    /** Jiskra, ktera prave zacala, se vraci mezi kreslene aktery */
    private final void show(Actor spark) {
        // The contains check keeps a spark that is already listed from being drawn twice.
        if (spark.sequenceIndex != -1 && !actors.contains(spark))
            actors.addElement(spark);
    }

    public final void remove(Actor actor) {
        actors.removeElement(actor);
    }

    private final void walk(Fighter fighter, int player) {
        // Walking is refused during any sequence above 0, after a knock-out, or while input is
        // blocked.
        if (fighter.sequenceIndex > 0 || fighter.energy <= 0 || inputBlocked)
            return;
        // The two walk keys swap with facing: the left key gives state 2 when facing right and
        // state 1 when facing left.
        boolean facingRight = fighter.forcedDirection != 3;
        if (walking[player][0])
            fighter.setState(facingRight ? 2 : 1);
        else if (walking[player][1])
            fighter.setState(facingRight ? 1 : 2);
    }

    public final void pressKey(int key) {
        key = keyAction(key);
        if (key == -1 || gameState != 2 || inputBlocked)
            return;
        // The high byte is the player and the low byte, read signed, is the state. Example: '3' in
        // two-player mode gives 260, which is player 1 and state 4; a walk value of -2 sets
        // walking[p][1].
        int player = key >> 8, action = (byte) key;
        Fighter fighter = player == 0 ? leftPlayer : rightPlayer;
        if (action < 0) {
            walking[player][-action - 1] = true;
            walk(fighter, player);
        } else if (fighter.sequenceIndex <= 2 && fighter.energy > 0) {
            // A new state is taken only while the fighter's sequence index is at most 2.
            fighter.setState(action);
        }
    }

    public final void releaseKey(int key) {
        key = keyAction(key);
        // Releasing a key only stops walking; other states are left to finish on their own.
        if (key != -1 && (byte) key < 0)
            walking[key >> 8][-(byte) key - 1] = false;
    }

    /** hrac << 8 | stav (-1, -2 chuze), nebo -1 */
    private static final int keyAction(int key) {
        // Arrow keys are checked first and always belong to player 0. The & 0xFF keeps a walk code
        // such as -2 as 254, which the signed-byte read turns back into -2, so it cannot be
        // mistaken for the -1 that means no match.
        for (int i = 0; i < ARROWS.length; i += 2)
            if (key == GMIDlet.keyCodes[ARROWS[i]])
                return ARROWS[i + 1] & 0xFF;
        for (int i = 0; i < KEYS.length; i += 4)
            if (key == KEYS[i])
                return mode != 4 ? KEYS[i + 1] & 0xFF : KEYS[i + 2] << 8 | KEYS[i + 3] & 0xFF;
        return -1;
    }

    public final void draw() {
        Graphics g = GMIDlet.graphics;
        int w = screenWidth;
        // Offset that turns world x into screen x, so that viewX lands at the screen centre.
        int x = (w >> 1) - viewX;
        if (trigger) {
            trigger = false;
            // trigger shifts the whole scene 2 px for one frame.
            x += 2;
        }
        g.setColor(flashRed ? 0xff0000 : skyColor);
        flashRed = false;
        g.fillRect(0, 0, w, screenHeight);
        g.setColor(groundColor);
        // The ground band reaches from 12 px above floorY to the bottom of the screen.
        g.fillRect(0, floorY - 12, w, screenHeight - floorY + 12);
        leftPlayer.drawAt(x, 0);
        rightPlayer.drawAt(x, 0);
        for (int i = 0; i < actors.size(); i++)
            ((Actor) actors.elementAt(i)).drawAt(x, 0);
        // energie, jmena, kola, cas
        drawBar(g, 4, leftPlayer, leftWins, 20);
        drawBar(g, w - 74, rightPlayer, rightWins, w - 74);
        if (mode != 0)
            GMIDlet.drawText(0, String.valueOf(timeLeft()), w >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        if (mode != 0 && mode != 4)
            GMIDlet.drawText(1, String.valueOf(score), 4, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        if (mode == 5)
            GMIDlet.drawText(1, new StringBuffer().append(MainCanvas.screenTexts[54]).append(": ")
                    .append(MainCanvas.initialLives - Fighter.livesLost).toString(), w - 4, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        if (messageTimer > 0 && messageLines != null) {
            int y = 70;
            for (int i = 0; i < messageLines.length; i++) {
                GMIDlet.drawText(0, messageLines[i], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
                y += GMIDlet.getLineHeight(0);
            }
        }
        if (subtitleTimer > 0 && subtitle != null) {
            // Starts at the right edge and moves 16 px left each frame until it reaches the
            // centre; for example, with w = 176 it goes 176, 160, ... and stops at 88.
            subtitleX = subtitleX == Integer.MIN_VALUE ? w : Math.max(w >> 1, subtitleX - 16);
            GMIDlet.drawText(2, subtitle, subtitleX, 100, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private final void drawBar(Graphics g, int x, Fighter fighter, int wins, int winsX) {
        g.setColor(0xffffff);
        g.drawRect(x, 4, 70, 6);
        // The bar turns red once energy is at or below a quarter of maxEnergy.
        g.setColor(fighter.energy > fighter.maxEnergy / 4 ? 0x20c020 : 0xe02020);
        // The fill width is proportional to energy; for example, 100 of 200 gives 69 * 100 / 200 =
        // 34 px.
        g.fillRect(x + 1, 5, 69 * fighter.energy / fighter.maxEnergy, 5);
        GMIDlet.drawText(1, fighter.fighterName, x, 13, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffc020);
        for (int i = 0; i < wins; i++)
            g.fillRect(winsX + 44 + 8 * i, 15, 6, 6);
    }

    public final void pause() {
        // A repeated pause keeps the time of the first one, so the paused span is not shortened.
        if (pausedAt == 0)
            pausedAt = System.currentTimeMillis();
    }

    public final void resume() {
        if (pausedAt != 0) {
            // Moves the round start forward by the paused span, so 5 s of pause does not use up 5
            // s of the clock.
            roundStart += System.currentTimeMillis() - pausedAt;
            pausedAt = 0;
        }
        pauseMenuShown = false;
        lastFrameTime = 0;
        // Walk keys released during the pause never reach releaseKey, so they are cleared here to
        // keep fighters from walking on.
        walking[0][0] = walking[0][1] = walking[1][0] = walking[1][1] = false;
    }

    public final void stop() {
        GMIDlet.stopAllSounds();
        // With gameState 0, step's round logic no longer runs.
        gameState = 0;
        leftPlayer.stop();
        rightPlayer.stop();
    }

    /**
     * Frees the fighters' and sparks' images; after this, prepare must run again before another
     * fight.
     */
    public final void release() {
        leftPlayer.releaseImages();
        rightPlayer.releaseImages();
        hitSpark.releaseImages();
        blockSpark.releaseImages();
        actors.removeAllElements();
    }
}
