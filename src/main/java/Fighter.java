/*
 * Implements a fighting-game combatant that reads its per-state damage and special flags from a
 * stream, precomputes where each attack state can strike, and then moves, collides, takes hits
 * and, when computer-driven, chooses moves. Each fighter keeps a reference to its opponent and
 * reads or writes the opponent's position, blocked flag, alreadyHit flag and current hit box
 * directly. updateFighter refreshes the hit box for the current frame, and attack, called on the
 * defender, tests the attacker's box against the defender's body and turns a hit or block into
 * energy loss, reaction states, combos and a score. buildHitBoxes needs the loaded animations and
 * damage table, and think relies on its stored boxes and on opponent being set.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Fighter extends Actor {
    /**
     * Indexed by GameManager.difficulty; think subtracts three times the chosen value from the
     * attack band, so a larger entry makes attacks rarer.
     */
    public static int[] AI_THRESHOLDS = new int[3];

    /**
     * Tuning values for the AI roll bands in think; how they combine is shown there.
     */
    public static int AI_LOW_THRESHOLD;
    public static int AI_RANGE_WIDTH;
    public static int AI_BASE_SCALE;
    public static int AI_ITEM_SCALE;
    public static int AI_BONUS_SCALE;
    /**
     * Percentage of an attack's damage that still gets through a block when the attacking state
     * has attribute 16.
     */
    public static int damageScale;

    /**
     * Per-special flags read in load; entry 0 belongs to state 15 and entry 1 to state 16, see
     * isSpecialReady.
     */
    public boolean[] specialReady;

    /**
     * Bit flags per state, indexed by state number: bit 1 marks an attacking state, bit 2 a state
     * whose boxes count as attack candidates, bit 8 hits push the other way and do not count
     * toward knockdown, bit 16 deals chip damage through a block and is picked less often by the
     * AI.
     */
    public static final int[] STATE_ATTR = {0, 0, 0, 2, 10, 2, 10, 0, 0, 0, 0, 0, 0, 3, 2, 18, 18};

    /**
     * Per state, four ints (x1, y1, x2, y2) for each frame that has a hit box, stored relative to
     * the origin with forcedDirection 1; null when the state never has a box.
     */
    public int[][] hitBoxes = new int[STATE_ATTR.length][];

    private int attackStateCount;
    /**
     * Reused buffer filled by collectCandidates; only the first attackStateCount entries are
     * valid.
     */
    private int[] attackStates = new int[STATE_ATTR.length];

    public short maxEnergy = 200;
    public String fighterName;
    /**
     * Depends on maxEnergy being declared above it, since field initializers run in text order.
     */
    public short energy = maxEnergy;
    public static short livesLost;

    // damage dealt by each state
    public byte[] stateDamage;

    public static int healthBarColor;
    public static int AI_DICE;

    /**
     * Negative or zero means no blinking; a positive value counts down in drawAt.
     */
    public int blinkTimer = -1;
    public boolean active = true;
    public boolean blocked;
    public int state;
    public int prevState;
    /**
     * Horizontal offset applied from prevX each frame while pushTimer is above zero.
     */
    public int pushOffset;
    public int pushTimer;
    public long lastKnockHitTime;
    public int knockHits;
    public long lastHitTime;
    public int comboCount;

    public Fighter opponent;
    /** aktualni snimek nese zasah: jeho obdelnik a sila */
    public boolean hasHitBox, alreadyHit, faceRight;
    /**
     * World coordinates of the current frame's attack box, written by computeHitBox.
     */
    public int hitX1, hitY1, hitX2, hitY2;
    public int damage;

    static {
        healthBarColor = 0x222211;
    }

    @Override
    public final void load(DataInputStream stream) throws IOException {
        this.stateDamage = new byte[stream.readShort()];
        stream.readFully(this.stateDamage);

        this.fighterName = stream.readUTF();
        this.specialReady = new boolean[stream.readShort()];
        for (int i = 0; i < this.specialReady.length; ++i)
            this.specialReady[i] = stream.readByte() != 0;

        short size = stream.readShort();
        while (--size >= 0) {
            switch (stream.readByte()) {
            case 1:
                this.hitHeightPercent = stream.readByte();
                break;
            case 17:
                stream.readByte();
                break;
            }
        }

        super.load(stream);
    }

    /**
     * Runs every state twice: the first pass counts frames with a box to size the array, the
     * second stores the coordinates. A state with three boxed frames gets an array of 12 ints. The
     * loops end when the sequence reaches -1, so every state's sequence must terminate.
     */
    public final void buildHitBoxes() {
        int state, hitBoxIndex, index;
        for (state = 0; state < STATE_ATTR.length; ++state) {
            hitBoxIndex = 0;
            this.setState(state);
            while (sequenceIndex != -1) {
                this.computeHitBox();
                if (this.hasHitBox)
                    ++hitBoxIndex;
                this.update();
            }
            if (hitBoxIndex != 0) {
                this.hitBoxes[state] = new int[hitBoxIndex << 2];

                super.reset();

                // replay the state from the origin so the boxes are stored relative to it
                forcedDirection = 1;
                posY = 0;
                posX = 0;
                index = 0;
                this.setState(state);
                while (sequenceIndex != -1) {
                    this.computeHitBox();
                    if (hasHitBox) {
                        hitBoxes[state][index++] = hitX1;
                        hitBoxes[state][index++] = hitY1;
                        hitBoxes[state][index++] = hitX2;
                        hitBoxes[state][index++] = hitY2;
                    }
                    this.update();
                }
            }
        }
    }

    /**
     * Clears hasHitBox first so callers never see a stale box from an earlier frame or after the
     * sequence ends.
     */
    private final void computeHitBox() {
        hasHitBox = false;

        if (sequenceIndex == -1)
            return;

        // A variant whose entries 1 or 2 are zero carries no attack box.
        if (variants[variant][1] == 0 || variants[variant][2] == 0) {
            return;
        }
        hasHitBox = true;

        // Damage and direction are looked up by sequenceIndex, which matches the state number
        // because setState starts the sequence of the same index.
        damage = stateDamage[sequenceIndex];

        faceRight = (STATE_ATTR[sequenceIndex] & 8) == 0;

        hitX1 = posX + leftDistance();
        hitY1 = posY + upDistance();
        hitX2 = posX + rightDistance();
        hitY2 = posY + downDistance();
    }

    /**
     * Lists the attack states whose stored boxes would reach the opponent from the current
     * positions, for think to choose from.
     */
    public final void collectCandidates() {
        this.attackStateCount = 0;
        for (int i = 0; i < STATE_ATTR.length; ++i) {
            if (!this.checkHit(i))
                continue;

            if ((STATE_ATTR[i] & 2) != 0)
                this.attackStates[this.attackStateCount++] = i;
        }
    }

    /**
     * Tests each stored box at the fighter's current position against the opponent's body. When
     * the opponent is not to the right, the box is mirrored: a stored x range of 10 to 30 becomes
     * -30 to -10, with the corners swapped so x1 stays the smaller value.
     */
    public final boolean checkHit(int state) {
        if (state < 0)
            return false;

        if ((STATE_ATTR[state] & 2) == 0)
            return false;

        int[] boxes;
        if ((boxes = this.hitBoxes[state]) == null)
            return false;

        int hitX1, hitY1, hitX2, hitY2;
        for (int i = 0; i < boxes.length;) {
            if (posX < opponent.posX) {
                hitX1 = boxes[i++];
                hitY1 = boxes[i++];
                hitX2 = boxes[i++];
                hitY2 = boxes[i++];
            } else {
                // opponent on the left: mirror the box horizontally
                hitX2 = -boxes[i++];
                hitY1 = boxes[i++];
                hitX1 = -boxes[i++];
                hitY2 = boxes[i++];
            }
            if (opponent.intersects(posX + hitX1, posY + hitY1,
                    posX + hitX2, posY + hitY2))
                return true;
        }
        return false;
    }

    /**
     * Besides starting the sequence, this changes block state on both fighters: state 12 raises
     * this fighter's block, and any state without bit 2 drops the opponent's block. Velocity and
     * alreadyHit are cleared, so a new attack state can land once again.
     */
    public final void setState(int state) {
        // special moves play a sound
        if (GameManager.gameState != 0 && (state == 15 || state == 16))
            GMIDlet.playSound(MainCanvas.randomInt(3) + 7);

        prevState = this.state;
        if (opponent != null) {
            if (state == 12)
                blocked = true;
            // a starting attack does not lift the opponent's defence
            if ((STATE_ATTR[state] & 2) == 0)
                opponent.blocked = false;
        }

        this.state = state;
        alreadyHit = false;
        velY = 0;
        velX = 0;
        super.setSequence(state, false);

        if (super.currentSequence != null)
            super.currentSequence[5] |= 0x20;

        // Advances once so the first frame of the new sequence is current immediately.
        this.update();
    }

    /**
     * fighterOffset is the fighter's x on screen, with viewX at mid-screen. An offset of 2 moves
     * posX right by 3 to sit at 5; the same margin applies on the right edge. A fighter that is
     * idle or between sequences and still alive is put into state 1 when pushed.
     */
    public final void clampPosition(int viewX) {
        int fighterOffset = 0;
        if ((fighterOffset = posX - viewX + (GameManager.screenWidth >> 1)) < 5) {
            posX += 5 - fighterOffset;
            if (this.sequenceIndex <= 0 && this.energy > 0)
                setState(1);
        }
        if (fighterOffset > GameManager.screenWidth - 5) {
            posX -= fighterOffset - (GameManager.screenWidth - 5);
            if (this.sequenceIndex <= 0 && this.energy > 0)
                setState(1);
        }
    }

    /**
     * Order matters: the animation advances first, facing is then fixed toward the opponent (1
     * right, 3 left) only while idle and not attacking, any push overrides posX, and the hit box
     * is recomputed last so attack sees this frame's box.
     */
    public final void updateFighter() {
        super.update();

        // turn towards the opponent when idle
        if (!this.isAttacking() && this.sequenceIndex < 1)
            forcedDirection = posX < opponent.posX ? 1 : 3;

        if (this.pushTimer > 0) {
            this.pushTimer--;
            posX = prevX + this.pushOffset;
        }

        this.computeHitBox();
    }

    /**
     * Handles the end of a fight and fighter spacing. Zero energy starts state 9 once; when that
     * sequence ends, the state becomes -1 and a still-active opponent is sent to state 11. Any
     * ended sequence otherwise falls back to idle state 0, unless blocking or either fighter is
     * out.
     */
    public final void checkRelations() {
        if (this.active && this.energy == 0) {
            this.active = false;
            this.setState(9);
        }

        if (this.state == 9 && this.sequenceIndex == -1) {
            this.state = -1;
            if (opponent.active)
                opponent.setState(11);
        }
        if (this.state == 11 && this.sequenceIndex == -1)
            this.state = -1;

        if (this.sequenceIndex == -1 && !blocked && this.active && (opponent == null || opponent.active))
            this.setState(0);

        // keep the two fighters from overlapping
        if (!this.isAttacking() && !opponent.isAttacking()) {
            // When neither fighter attacks and they stand closer than 36, an idle opponent is
            // moved to 36 away from this fighter; a busy opponent stays and this fighter moves
            // instead.
            if (this.isNear()) {
                if (opponent.sequenceIndex < 1) {
                    if (opponent.posX > prevX)
                        opponent.posX = posX + 36;
                    else
                        opponent.posX = prevX - 36;
                } else {
                    if (opponent.posX > prevX)
                        posX = opponent.posX - 36;
                    else
                        posX = opponent.posX + 36;
                }
            }
        }
    }

    public final void setOffset(int deltaX, int duration) {
        this.pushOffset = deltaX;
        this.pushTimer = duration;
    }

    /**
     * Called on the defender with two spark actors; returns score points for this exchange.
     * Nothing happens outside game state 2 or while this fighter plays sequence 10. Setting
     * opponent.alreadyHit makes one attack state land at most once.
     */
    public final int attack(Actor hitSpark, Actor blockSpark) {
        if (GameManager.gameState != 2 || sequenceIndex == 10)
            return 0;

        int score = 0;

        if (opponent.hasHitBox && !opponent.alreadyHit) {
            if (this.intersects(opponent.hitX1, opponent.hitY1, opponent.hitX2, opponent.hitY2)) {
                GameManager.trigger = true;

                GMIDlet.playSound(MainCanvas.randomInt(2) + 5);

                if (!blocked) {
                    hitSpark.posX = opponent.hitX1 + opponent.hitX2 >> 1;
                    hitSpark.posY = opponent.hitY1 + opponent.hitY2 >> 1;
                    hitSpark.setSequence(opponent.faceRight ? 0 : 1, false);

                    opponent.alreadyHit = true;

                    // Energy only drops when GameManager.mode is nonzero; at zero it is clamped
                    // and input is blocked.
                    if (GameManager.mode != 0)
                        this.energy -= opponent.damage;
                    if (this.energy <= 0) {
                        this.energy = 0;
                        GameManager.setInputBlocked(true);
                    } else {
                        this.setState(opponent.faceRight ? 8 : 7);

                        int pushDuration;
                        if (opponent.faceRight)
                            pushDuration = 7;
                        else
                            pushDuration = 3;

                        // push the attacker back when this fighter is against the edge
                        if ((forcedDirection == 1) && (this.posX < GameManager.edgeMargin + 10)) {
                            opponent.setOffset(7, pushDuration);
                        } else if ((forcedDirection == 3) && (this.posX > GameManager.worldWidth - GameManager.edgeMargin - 10))
                            opponent.setOffset(-6, pushDuration);
                    }

                    if (this == GameManager.rightPlayer && (opponent.sequenceIndex == 15 || opponent.sequenceIndex == 16))
                        GameManager.flashRed = true;

                    long interval = GameManager.lastUpdateTime - this.lastHitTime;
                    this.lastHitTime = GameManager.lastUpdateTime;

                    // Hits no more than 2000 ms apart build a combo; a longer gap restarts at 1. A
                    // third quick hit on the right player gives comboCount 3, text 18 and 300
                    // points.
                    if (interval <= 2000L)
                        ++this.comboCount;
                    else
                        this.comboCount = 1;

                    if (this == GameManager.rightPlayer && this.comboCount > 1) {
                        GameManager.messageTimer = 25;

                        // combo message text index
                        int textId;
                        if (this.comboCount == 2)
                            textId = 17;
                        else if (this.comboCount == 3)
                            textId = 18;
                        else if (this.comboCount == 4)
                            textId = 19;
                        else if (this.comboCount == 5)
                            textId = 20;
                        else if (this.comboCount == 6)
                            textId = 21;
                        else
                            textId = 22;
                        GameManager.messageLines = ScrollMenu.wrapText(MainCanvas.menuTexts[textId], GameManager.screenWidth, 0);
                        GameManager.subtitle = (new StringBuffer()).append(this.comboCount).append("x ").append(MainCanvas.menuTexts[24]).toString();
                        GameManager.subtitleTimer = 20;
                        GameManager.subtitleX = Integer.MIN_VALUE;

                        score += 100 * this.comboCount;
                    }
                    // Hits from states without bit 8 count toward knockdown: the third such hit,
                    // each within 2000 ms of the previous, sends this fighter to state 10 and
                    // resets the count.
                    if (!opponent.hasAttribute(8)) {
                        interval = GameManager.lastUpdateTime - this.lastKnockHitTime;
                        this.lastKnockHitTime = GameManager.lastUpdateTime;

                        if (interval <= 2000L)
                            ++this.knockHits;
                        else
                            this.knockHits = 1;

                        // three quick hits knock the fighter down
                        if (this.knockHits >= 3) {
                            this.knockHits = 0;
                            this.setState(10);
                        }
                    }
                    // Each landed hit scores ten times its damage, and the first hit after timeUp
                    // is set adds 400 once.
                    score += 10 * opponent.damage;
                    if (GameManager.timeUp) {
                        GameManager.timeUp = false;
                        GameManager.messageLines = ScrollMenu.wrapText(MainCanvas.menuTexts[23], GameManager.screenWidth, 0);
                        GameManager.messageTimer = 25;

                        score += 400;
                    }
                } else {
                    opponent.alreadyHit = true;
                    blockSpark.posX = opponent.hitX1 + opponent.hitX2 >> 1;
                    blockSpark.posY = opponent.hitY1 + opponent.hitY2 >> 1;
                    blockSpark.setSequence(0, false);

                    // some attacks still deal part of their damage through a block
                    if (opponent.hasAttribute(16)) {
                        // With damageScale 25 and damage 20 the block still costs 5 energy,
                        // rounded down by integer division.
                        int chipDamage = (damageScale * opponent.damage) / 100;
                        if (GameManager.mode != 0)
                            this.energy -= chipDamage;
                        if (this.energy <= 0) {
                            this.energy = 0;
                            GameManager.setInputBlocked(true);
                        }
                    }
                }
                // A special whose ready flag is set ends in state 0 as soon as it connects, hit or
                // blocked.
                if (opponent.isSpecialReady())
                    opponent.setState(0);
            }
        }

        return score;
    }

    @Override
    public final boolean drawAt(int x, int y) {
        if (!playing)
            return false;

        if (super.enabled) {
            if (this.blinkTimer > 0 && --this.blinkTimer % 2 == 0)
                return false;

            GMIDlet.graphics.setColor(healthBarColor);
            GMIDlet.graphics.fillArc(posX + x - 22, posY + y - 6, 45,
                    12, 0, 360);

            return super.drawAt(x, y);
        } else {
            return false;
        }
    }

    /**
     * Uses setSequence directly rather than setState, so no sound, block changes or opponent
     * updates happen on reset.
     */
    public final void reset() {
        super.reset();
        this.setSequence(0, false);

        this.active = true;
        this.energy = this.maxEnergy;
    }

    /**
     * False whenever no sequence is playing, so a finished state has no attributes.
     */
    public final boolean hasAttribute(int mask) {
        if (sequenceIndex < 0)
            return false;
        return (STATE_ATTR[sequenceIndex] & mask) != 0;
    }

    public final boolean isAttacking() {
        return sequenceIndex != -1 && this.hasAttribute(1);
    }

    private final boolean isNear() {
        // The same 36-pixel spacing that checkRelations enforces.
        return Math.abs(posX - opponent.posX) < 36;
    }

    public final boolean isSpecialReady() {
        return this.sequenceIndex == 15 && this.specialReady[0] || this.sequenceIndex == 16 && this.specialReady[1];
    }

    /**
     * Clamps posX into minX to maxX; a nearby opponent is shifted by the same amount so the pair
     * keeps its spacing.
     */
    public final void moveWithin(int minX, int maxX) {
        int delta;
        if ((delta = minX - posX) > 0) {
            posX += delta;
            if (this.isNear())
                opponent.posX += delta;
        }
        if ((delta = posX - maxX) > 0) {
            posX -= delta;
            if (this.isNear())
                opponent.posX -= delta;
        }
    }

    /**
     * Chooses a move only when both fighters are alive, this fighter is not blocking, its sequence
     * has ended and no push is running. With no reachable attack the roll picks walk (1), wait (0)
     * or state 2. Otherwise roll bands decide: with base 40, dice 5, threshold 10, item 20 and
     * bonus 20 the bands are attack below 25, state 1 below 45, state 2 below 70, else wait.
     */
    public final void think() {
        int attackBound, roll;
        if (this.energy > 0 && opponent.energy > 0 && this.sequenceIndex <= 0
                && !blocked)
            if (this.sequenceIndex == -1
                    && this.pushTimer == 0) {
                int threshold = AI_THRESHOLDS[GameManager.difficulty];

                roll = MainCanvas.randomInt(100);

                this.collectCandidates();

                // no attack can reach: walk, wait or walk back
                if (this.attackStateCount == 0) {
                    if (roll < AI_LOW_THRESHOLD)
                        this.setState(1);
                    else if (roll < AI_LOW_THRESHOLD + AI_RANGE_WIDTH)
                        this.setState(0);
                    else
                        this.setState(2);
                    return;
                }

                attackBound = AI_BASE_SCALE + 3 * AI_DICE - 3 * threshold;
                int lowerBound = attackBound + AI_ITEM_SCALE;
                int upperBound = lowerBound + AI_BONUS_SCALE + threshold
                        - AI_DICE;

                if (roll < attackBound) {
                    roll = attackStates[MainCanvas.randomInt(this.attackStateCount)];
                    // An attack with bit 16 is kept only when a second roll is under 20; otherwise
                    // the fighter waits instead.
                    if (((STATE_ATTR[roll] & 0x10) != 0)
                            && MainCanvas.randomInt(100) >= 20) {
                        roll = 0;
                    }

                    this.setState(roll);
                } else if (roll < lowerBound) {
                    this.setState(1);
                } else if (roll < upperBound) {
                    this.setState(2);
                } else {
                    this.setState(0);
                }
            }
    }

}
