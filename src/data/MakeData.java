/*
 * Generates the game's binary data files, PNG images and 8-bit WAV tones into an output directory,
 * drawing all art from filled shapes and reading glyph patterns and texts from text files in a
 * source directory. main sets both directories, then builds every sprite template first, each
 * adding its image regions to one shared Track, and only then writes the files, since /l carries
 * the finished Track. Each writer opens its file through file() and writes big-endian values with
 * DataOutputStream. Images go out as records of a zero byte, a short length and PNG bytes. Glyph
 * patterns are parsed once into a static map shared by the font writer and the big-letter drawing.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the jar's root, laid out as their readers
 * (MainCanvas, GMIDlet, Actor, Fighter, SoundPlayer, GameManager) read them.
 * Art is plain shapes, sound plain tones; texts come from text_*.txt beside this file.
 * Run by the build: java MakeData.java src/data target/classes
 */
public class MakeData {
    /**
     * CHARACTERS sizes the template array, COLORS, the portrait strip and the f0..f7 files; LEVELS
     * is the number of arena files and is also written into /l.
     */
    static final int CHARACTERS = 8, LEVELS = 3;
    // images in /l; fonts; sprite images /s0../s14
    static final int IMAGES = 17, FONTS = 3, SPRITE_IMAGES = 15;
    // sprite templates in /spr: fighters 0..7, then these
    static final int TITLE = 8, CURSOR = 9, HIT_SPARK = 10, BLOCK_SPARK = 11, TEMPLATES = 12;
    // sprite image numbers
    static final int IMG_TITLE = 8, IMG_BUTTON = 9, IMG_CURSOR = 10, IMG_BUTTON2 = 11, IMG_HIT = 12, IMG_BLOCK = 13, IMG_BAR = 14;
    /**
     * One fighter pose fills a 48x64 cell. CX is the x of the body's centre inside a cell;
     * variants shift by -CX so that centre sits on the sprite's anchor.
     */
    static final int CELL_W = 48, CELL_H = 64, CX = 18;

    /**
     * Set once by main before any file() or lines() call: file() writes under out, lines() reads
     * under src.
     */
    static File src, out;
    /**
     * Indexed by character; each value is 0xRRGGBB as taken by the Color constructor.
     */
    static final int[][] COLORS = { // body, trousers, skin
        {0xd02020, 0x202020, 0xf0c090}, {0x2060e0, 0xf0f0f0, 0xf0c8a0}, {0x30a030, 0x604020, 0xc08050},
        {0xe0a000, 0x303080, 0xf0d0b0}, {0x8040c0, 0x202020, 0xd0a070}, {0x20b0b0, 0x804000, 0xf0c090},
        {0xf0f0f0, 0xa02020, 0xa06040}, {0x404040, 0x101010, 0x808080}};
    // damage of each of the 17 states, per fighter kind (punchy, kicky)
    static final byte[][] DAMAGE = {
        {0, 0, 0, 7, 12, 6, 11, 0, 0, 0, 0, 0, 0, 14, 6, 24, 28},
        {0, 0, 0, 8, 14, 5, 10, 0, 0, 0, 0, 0, 0, 16, 7, 26, 24}};

    /**
     * args[0] is the source directory and args[1] the output directory; with fewer arguments this
     * throws before anything is written.
     */
    public static void main(String[] args) throws Exception {
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        Track track = new Track();
        // The bar is built first, so its 20 regions take track indexes 0..19 and each fighter's 13
        // regions follow. Each builder adds all regions of its image before the next starts, as
        // Track.add requires.
        Sprite bar = barSprite(track);
        Sprite[] templates = new Sprite[TEMPLATES];
        // Template c is fighter c, matching the template byte written into file f<c>.
        for (int c = 0; c < CHARACTERS; c++)
            templates[c] = fighterSprite(track, c);
        templates[TITLE] = titleSprite(track);
        templates[CURSOR] = cursorSprite(track);
        templates[HIT_SPARK] = sparkSprite(track, IMG_HIT, 2);
        templates[BLOCK_SPARK] = sparkSprite(track, IMG_BLOCK, 1);

        // The Track is complete here, so writeL can serialize it; the writers after this point add
        // no more regions.
        writeG();
        writeL(track, bar);
        writeSprites(templates);
        writeFont();
        writeTexts();
        writeFightData();
        writeSplash();
    }

    // ---- settings ----
    static void writeG() throws IOException {
        // File g is 19 bytes read by position, so inserting or reordering one value shifts every
        // value after it.
        DataOutputStream d = file("g");
        d.writeByte(IMAGES);
        d.writeByte(FONTS);
        d.writeByte(SPRITE_IMAGES);
        d.writeByte(TITLE);       // startImageIndex
        d.writeByte(CURSOR);      // heroSpriteIndex
        d.writeByte(3);           // initialLives
        d.writeByte(60);          // initialTime: seconds a round
        d.writeByte(20);          // comboWindow
        d.writeByte(1);           // cpuLevel
        d.writeByte(CHARACTERS);
        // This byte and the next two are the easy, normal and hard thresholds: 12, 6 and 0.
        d.writeByte(12);          // AI_THRESHOLDS: easy, normal, hard
        d.writeByte(6);
        d.writeByte(0);
        d.writeByte(60);          // AI_LOW_THRESHOLD
        d.writeByte(25);          // AI_RANGE_WIDTH
        d.writeByte(50);          // AI_BASE_SCALE
        d.writeByte(15);          // AI_ITEM_SCALE
        d.writeByte(15);          // AI_BONUS_SCALE
        d.writeByte(25);          // chip damage percent
        d.close();
    }

    // ---- /l: keys, track data, loading bar, images, level count, sounds ----
    static void writeL(Track track, Sprite bar) throws IOException {
        DataOutputStream d = file("l");
        // A zero short comes before the key table.
        d.writeShort(0);
        // MicroEmulator key codes: 0 pause, 1 quit training, 3/4 select, 7 up, 8 down, 9 left, 10 right, 11/12 soft keys
        byte[] keys = {-6, -7, 0, -5, -5, 0, 0, -1, -2, -3, -4, -6, -7, 0, 0};
        // Written raw with no length, so the reader must expect exactly 15 bytes; negative codes
        // go out as two's complement, e.g. -6 as 0xFA.
        d.write(keys);
        // Order inside /l: key table, track data, loading bar sprite, 17 image records, level
        // count, sounds.
        track.write(d);
        bar.write(d);
        // Only slots 5, 10, 15 and 16 get pictures; every other slot is written as an empty record
        // through imageRecord(d, null).
        for (int i = 0; i < IMAGES; i++) {
            BufferedImage img = null;
            switch (i) {
            case 5: img = arrows(); break;
            case 10: img = portraits(); break;
            case 15: img = lock(); break;
            case 16: img = corner(); break;
            default: break;
            }
            imageRecord(d, img);
        }
        d.writeByte(LEVELS);
        writeSounds(d);
        d.close();
    }

    static void writeSounds(DataOutputStream d) throws IOException {
        // The sounds are 1000 ms of silence, 120 ms at 880 Hz and 150 ms at 220 Hz. ids[i] lists
        // the sound ids served by sound i: 0..11 in all, each id once.
        byte[][] sounds = {wav(0, 1000), wav(880, 120), wav(220, 150)};
        int[][] ids = {{0, 1}, {2, 3, 4}, {5, 6, 7, 8, 9, 10, 11}};
        d.writeShort(sounds.length);
        for (int i = 0; i < sounds.length; i++) {
            // A sound record is a zero byte, a short length, the WAV bytes, a type byte, a short
            // count of ids, one byte per id and a closing zero short.
            d.writeByte(0);
            d.writeShort(sounds[i].length);
            d.write(sounds[i]);
            d.writeByte(1); // "x-wav"
            d.writeShort(ids[i].length);
            for (int j = 0; j < ids[i].length; j++)
                d.writeByte(ids[i][j]);
            d.writeShort(0);
        }
    }

    /** 8 kHz 8-bit mono tone; 0 Hz is silence */
    static byte[] wav(int hz, int ms) throws IOException {
        // 8000 samples a second is 8 samples per ms, one byte each: 120 ms gives n = 960, so the
        // file holds 44 header bytes plus 960.
        int n = 8 * ms;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("RIFF".getBytes());
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus n
        // data bytes.
        le(b, 36 + n, 4);
        b.write("WAVEfmt ".getBytes());
        // fmt chunk: size 16, PCM format 1, one channel, 8000 samples/s, 8000 bytes/s, block align
        // 1, 8 bits per sample.
        le(b, 16, 4); le(b, 1, 2); le(b, 1, 2); le(b, 8000, 4); le(b, 8000, 4); le(b, 1, 2); le(b, 8, 2);
        b.write("data".getBytes());
        le(b, n, 4);
        for (int i = 0; i < n; i++)
            b.write(hz == 0 ? 128 : (int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        return b.toByteArray();
    }

    /**
     * Little-endian as RIFF needs, low byte first: v = 8000 (0x1F40) with 4 bytes writes 0x40,
     * 0x1F, 0, 0.
     */
    static void le(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++)
            b.write(v >> (8 * i) & 0xff);
    }

    // ---- sprites ----
    /** Track data: regions of sprite images, grouped by image */
    static class Track {
        /**
         * images[g] is the sprite image number of group g; groups[g] holds that image's regions as
         * {x, y, w, h}; count is the total number of regions, and so the next index to hand out.
         */
        List<Integer> images = new ArrayList<Integer>();
        List<List<int[]>> groups = new ArrayList<List<int[]>>();
        int count;

        /**
         * Returns a global index in the order of adding, across all groups. Sprite variants refer
         * to regions by this index.
         */
        int add(int image, int x, int y, int w, int h) {
            int g = images.indexOf(image);
            if (g < 0) {
                images.add(image);
                groups.add(new ArrayList<int[]>());
                g = images.size() - 1;
            }
            // indexes run group after group, so a region joins the last group only
            if (g != images.size() - 1)
                throw new IllegalStateException("regions of image " + image + " must be added together");
            groups.get(g).add(new int[] {x, y, w, h});
            return count++;
        }

        /**
         * Writes the region count, the group count, then per group its size, its image number and
         * four bytes per region. writeByte keeps only the low 8 bits, so each of x, y, w and h
         * must fit 0..255; the widest region here is 120 and the largest x is 192.
         */
        void write(DataOutputStream d) throws IOException {
            d.writeShort(count);
            d.writeShort(groups.size());
            for (int g = 0; g < groups.size(); g++) {
                d.writeShort(groups.get(g).size());
                d.writeByte(images.get(g));
                for (int[] r : groups.get(g))
                    for (int v : r)
                        d.writeByte(v);
            }
        }
    }

    /**
     * One template: variants are frames built from image regions, and sequences are animations
     * that play variants.
     */
    static class Sprite {
        List<byte[]> variants = new ArrayList<byte[]>();
        List<short[]> sequences = new ArrayList<short[]>();

        /** header: type, right, up, left, down+1; parts: dx, dy, track index */
        int variant(int[] header, int... parts) {
            // 5 header bytes plus 4 bytes per part; parts come in triples, e.g. 2 parts make an
            // 13-byte variant.
            byte[] v = new byte[5 + parts.length / 3 * 4];
            for (int i = 0; i < 5; i++)
                v[i] = (byte) header[i];
            for (int p = 0, i = 5; p < parts.length; p += 3) {
                // dx and dy are each one signed byte (-128..127), e.g. -60 is stored as 0xC4.
                v[i++] = (byte) parts[p];
                v[i++] = (byte) parts[p + 1];
                // The track index is split high byte first, so it can reach 65535.
                v[i++] = (byte) (parts[p + 2] >> 8);
                v[i++] = (byte) parts[p + 2];
            }
            variants.add(v);
            // The returned index is what sequences put into their frames.
            return variants.size() - 1;
        }

        /** type, repeats (0 = endless), options, then frames: (duration, variant) for type 4, else (duration, dx, dy, variant) */
        void sequence(int type, int repeats, int options, int... frames) {
            // Three header shorts, then the frame values as given; grouping into frames happens
            // only in write.
            short[] s = new short[3 + frames.length];
            s[0] = (short) type;
            s[1] = (short) repeats;
            s[2] = (short) options;
            for (int i = 0; i < frames.length; i++)
                s[3 + i] = (short) frames[i];
            sequences.add(s);
        }

        void write(DataOutputStream d) throws IOException {
            d.writeShort(variants.size());
            for (byte[] v : variants) {
                // The part count is rebuilt from the array length: a 13-byte variant gives (13 -
                // 5) / 4 = 2.
                d.writeShort((v.length - 5) / 4);
                d.write(v);
            }
            d.writeShort(sequences.size());
            for (short[] s : sequences) {
                // Type 4 frames are 2 values, others 4: a type 0x10 sequence with 12 frame values
                // gives 3 frames.
                int perFrame = s[0] == 4 ? 2 : 4;
                d.writeShort((s.length - 3) / perFrame);
                // Type, repeats and options are stored as shorts but written as single bytes;
                // 0x10, 0x28 and the repeat counts used here all fit.
                d.writeByte(s[0]);
                d.writeByte(s[1]);
                d.writeByte(s[2]);
                for (int i = 3; i < s.length; i++)
                    d.writeShort(s[i]);
            }
        }
    }

    static void writeSprites(Sprite[] templates) throws IOException {
        DataOutputStream d = file("spr");
        // Templates are written in array order, so a template's index is its array position, which
        // g and the arena files refer to.
        d.writeShort(templates.length);
        for (Sprite s : templates)
            s.write(d);
        d.close();
    }

    /** Loading bar: sequence 0 has 20 frames, each a longer bar */
    static Sprite barSprite(Track track) throws IOException {
        // The green channel climbs from 0x40 to 0x40 + 119 * 3 / 2 = 242 across the 120 columns,
        // fading red to yellow.
        BufferedImage img = image(120, 8);
        Graphics2D g = img.createGraphics();
        for (int x = 0; x < 120; x++) {
            g.setColor(new Color(0xff, 0x40 + x * 3 / 2, 0));
            g.fillRect(x, 0, 1, 8);
        }
        spriteImage(IMG_BAR, img);
        Sprite s = new Sprite();
        int[] frames = new int[40];
        for (int f = 0; f < 20; f++) {
            // Frame f shows the leftmost 6 * (f + 1) pixels: 6 px at f = 0, the full 120 px at f =
            // 19.
            int t = track.add(IMG_BAR, 0, 0, 6 * (f + 1), 8);
            frames[2 * f] = 1;
            // Offset (-60, -12) centres the 120-px bar horizontally on the anchor and puts its 8
            // rows above it.
            frames[2 * f + 1] = s.variant(new int[] {0, 0, 0, 0, 1}, -60, -12, t);
        }
        // Type 4, so frames are (duration, variant) pairs; repeats 1 plays the 20 one-tick frames
        // once.
        s.sequence(4, 1, 0, frames);
        return s;
    }

    // poses of a fighter's sheet
    static final int STAND = 0, WALK = 1, PUNCH = 2, KICK = 3, HIGH = 4, CROUCH = 5, SWEEP = 6, HURT = 7,
            LYING = 8, WIN = 9, GUARD = 10, SPECIAL = 11, JUMP = 12, POSES = 13;

    static Sprite fighterSprite(Track track, int c) throws IOException {
        // 5 columns by 3 rows give 15 cells, of which the 13 poses use the first 13.
        BufferedImage sheet = image(5 * CELL_W, 3 * CELL_H);
        Graphics2D g = sheet.createGraphics();
        int[] t = new int[POSES];
        int[] top = new int[POSES];
        for (int p = 0; p < POSES; p++) {
            // Pose p sits in column p % 5, row p / 5: JUMP (12) is at x = 96, y = 128.
            int x = p % 5 * CELL_W, y = p / 5 * CELL_H;
            drawPose(g, p, x, y, COLORS[c]);
            // a crouching or lying fighter is lower: only the bottom of the cell counts
            top[p] = p == CROUCH || p == SWEEP ? 24 : p == LYING ? 44 : 0;
            // Fighter c uses sprite image number c, so images 0..7 are the fighter sheets. For
            // CROUCH the region starts 24 rows down and is 40 rows high.
            t[p] = track.add(c, x, y + top[p], CELL_W, CELL_H - top[p]);
        }
        // Written after all poses are drawn, as file s<c>.
        spriteImage(c, sheet);
        Sprite s = new Sprite();
        int[] none = {2, 0, 0, 0, 1};
        int[] v = new int[POSES];
        // dy = top[p] - CELL_H puts the bottom of each region on the anchor (the feet): CROUCH
        // gets -40 for a 40-row region, LYING -20 for 20 rows.
        for (int p = 0; p < POSES; p++)
            v[p] = s.variant(none, -CX, top[p] - CELL_H, t[p]);
        // attack frames: the header holds the hit box (right, up, left, down+1) from the feet
        int punch = s.variant(new int[] {2, 28, -48, 12, -39}, -CX, -CELL_H, t[PUNCH]);
        int kick = s.variant(new int[] {2, 32, -30, 14, -19}, -CX, -CELL_H, t[KICK]);
        int high = s.variant(new int[] {2, 30, -56, 12, -43}, -CX, -CELL_H, t[HIGH]);
        // The sweep frame uses the cropped crouch-height region, so its dy is 24 - CELL_H = -40,
        // like the plain sweep variant.
        int sweep = s.variant(new int[] {2, 32, -8, 14, 1}, -CX, 24 - CELL_H, t[SWEEP]);
        int special = s.variant(new int[] {2, 38, -52, 16, -37}, -CX, -CELL_H, t[SPECIAL]);
        int jump = s.variant(new int[] {2, 32, -36, 14, -25}, -CX, -CELL_H, t[JUMP]);
        int set = 0x10; // frames set the speed and choose the variant
        // Each sequence's position is its index, named by the trailing comments; frames are
        // (duration, dx, dy, variant), so WALK moves 3 px on each of its two frames.
        s.sequence(set, 1, 0, 6, 0, 0, v[STAND]);                                                // WAIT
        s.sequence(set, 1, 0, 3, 3, 0, v[WALK], 3, 3, 0, v[STAND]);                              // WALK
        s.sequence(set, 1, 0, 3, -3, 0, v[WALK], 3, -3, 0, v[STAND]);                            // WALK_BACK
        s.sequence(set, 1, 0, 1, 0, 0, v[STAND], 3, 0, 0, kick, 2, 0, 0, v[KICK]);               // KICK_S
        s.sequence(set, 1, 0, 2, 0, 0, v[WALK], 4, 0, 0, kick, 3, 0, 0, v[KICK]);                // KICK
        s.sequence(set, 1, 0, 1, 0, 0, v[STAND], 2, 0, 0, punch, 1, 0, 0, v[PUNCH]);             // PUNCH_S
        s.sequence(set, 1, 0, 2, 0, 0, v[GUARD], 3, 0, 0, punch, 2, 0, 0, v[PUNCH]);             // PUNCH
        s.sequence(set, 1, 0, 4, -2, 0, v[HURT]);                                                // HURTED
        s.sequence(set, 1, 0, 3, -4, 0, v[HURT], 3, 0, 0, v[HURT]);                              // HURTED2
        s.sequence(set, 1, 0, 3, -3, 0, v[HURT], 20, 0, 0, v[LYING]);                            // LOSE
        s.sequence(set, 1, 0, 3, -4, 0, v[HURT], 12, 0, 0, v[LYING], 4, 0, 0, v[CROUCH]);        // FALL
        s.sequence(set, 1, 0, 20, 0, 0, v[WIN]);                                                 // VICTORY
        s.sequence(set, 1, 0, 8, 0, 0, v[GUARD]);                                                // DEFENCE
        s.sequence(set, 1, 0, 2, 0, 0, v[KICK], 4, 0, 0, high, 3, 0, 0, v[HIGH]);                // HIGH_KICK
        s.sequence(set, 1, 0, 2, 0, 0, v[CROUCH], 3, 0, 0, sweep, 3, 0, 0, v[CROUCH]);           // DUCK
        s.sequence(set, 1, 0, 3, 0, 0, v[GUARD], 4, 2, 0, special, 3, 0, 0, v[SPECIAL]);         // SPECIAL
        // The jump rises 6 px on the first frame and comes back down 6 on the last, moving 2 + 3 +
        // 0 = 5 px forward.
        s.sequence(set, 1, 0, 2, 2, -6, v[JUMP], 3, 3, 0, jump, 2, 0, 6, v[JUMP]);               // SPECIAL2
        return s;
    }

    /**
     * Draws one pose into the 48x64 cell whose top-left corner is (x, y), with the body's centre
     * line at x + CX.
     */
    static void drawPose(Graphics2D g, int pose, int x, int y, int[] col) {
        Color body = new Color(col[0]), legs = new Color(col[1]), skin = new Color(col[2]);
        int cx = x + CX;
        switch (pose) {
        // Crouch and sweep are drawn from row 27 down, inside the bottom 40 rows that their 24-row
        // crop keeps.
        case CROUCH:
        case SWEEP:
            g.setColor(skin); g.fillOval(cx - 4, y + 27, 10, 10);
            g.setColor(body); g.fillRect(cx - 6, y + 37, 12, 14);
            g.setColor(legs); g.fillRect(cx - 8, y + 51, 16, 12);
            if (pose == SWEEP) g.fillRect(cx + 2, y + 58, 28, 5);
            g.setColor(skin); g.fillRect(cx + 4, y + 40, 10, 3);
            return;
        // Lying spans rows 53..62, inside the bottom 20 rows kept by its 44-row crop.
        case LYING:
            g.setColor(skin); g.fillOval(x + 2, y + 53, 10, 10);
            g.setColor(body); g.fillRect(x + 12, y + 54, 18, 9);
            g.setColor(legs); g.fillRect(x + 30, y + 55, 17, 8);
            return;
        case JUMP:
            g.setColor(skin); g.fillOval(cx - 7, y + 6, 10, 10);
            g.setColor(body); g.fillRect(cx - 8, y + 16, 12, 16);
            g.setColor(legs); g.fillRect(cx + 2, y + 30, 26, 5); g.fillRect(cx - 8, y + 32, 5, 16);
            g.setColor(skin); g.fillRect(cx - 12, y + 18, 4, 10);
            return;
        default:
            break;
        }
        // HURT leans back: the head and arms move 4 px left and the torso 2.
        int lean = pose == HURT ? -4 : 0;
        g.setColor(skin); g.fillOval(cx - 5 + lean, y + 4, 10, 10);
        g.setColor(body); g.fillRect(cx - 6 + lean / 2, y + 15, 12, 20);
        // Legs differ by pose; poses without their own branch, STAND included, get two straight
        // legs.
        g.setColor(legs);
        if (pose == WALK) { g.fillRect(cx - 9, y + 35, 5, 28); g.fillRect(cx + 4, y + 35, 5, 28); }
        else if (pose == KICK) { g.fillRect(cx - 6, y + 35, 5, 28); g.fillRect(cx + 2, y + 36, 26, 5); }
        else if (pose == HIGH) { g.fillRect(cx - 6, y + 35, 5, 28); g.fillRect(cx + 4, y + 12, 22, 5); g.fillRect(cx + 1, y + 17, 5, 18); }
        else { g.fillRect(cx - 6, y + 35, 5, 28); g.fillRect(cx + 1, y + 35, 5, 28); }
        g.setColor(skin);
        // Arms differ by pose; the default pair hangs at the sides and follows the hurt lean.
        switch (pose) {
        case PUNCH: g.fillRect(cx - 9, y + 16, 3, 14); g.fillRect(cx + 6, y + 18, 18, 4); break;
        case WIN: g.fillRect(cx - 9, y, 3, 16); g.fillRect(cx + 6, y, 3, 16); break;
        case GUARD: g.fillRect(cx + 4, y + 16, 4, 14); g.fillRect(cx + 8, y + 14, 4, 12); break;
        case SPECIAL:
            g.fillRect(cx + 6, y + 17, 14, 4); g.fillRect(cx + 6, y + 23, 14, 4);
            g.setColor(new Color(0xffff60)); g.fillOval(cx + 20, y + 14, 12, 12);
            break;
        default: g.fillRect(cx - 9 + lean, y + 16, 3, 16); g.fillRect(cx + 6 + lean, y + 16, 3, 16); break;
        }
    }

    /** Title: drops in (sequence 0), then stays with a small hop now and then (sequence 1) */
    static Sprite titleSprite(Track track) throws IOException {
        // The title is a 176x40 image: a dark bar under the word.
        BufferedImage img = image(176, 40);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x602000));
        g.fillRect(20, 30, 136, 4);
        // The x expression evaluates to 88 - 61 + 1 = 28.
        text(img, "FIGHTER", 88 - 3 * 41 / 2 + 1, 6, 3, 0xffc020);
        spriteImage(IMG_TITLE, img);
        // The image is split into a 120-px and a 56-px region; placing them at dx -88 and -88 +
        // 120 = 32 rebuilds it centred on the anchor.
        int t = track.add(IMG_TITLE, 0, 0, 120, 40);
        int t2 = track.add(IMG_TITLE, 120, 0, 56, 40);
        Sprite s = new Sprite();
        int[] drop = new int[10];
        for (int f = 0; f < 5; f++) {
            // Frames f = 0..4 put the title at dy -60, -50, -40, -30 and -20, dropping 10 px a
            // tick to rest at -20.
            int dy = -20 - (4 - f) * 10;
            drop[2 * f] = 1;
            drop[2 * f + 1] = s.variant(new int[] {0, 0, 0, 0, 1}, -88, dy, t, 32, dy, t2);
        }
        // The hop variant lies 2 px above the resting position.
        int hop = s.variant(new int[] {0, 0, 0, 0, 1}, -88, -22, t, 32, -22, t2);
        s.sequence(4, 1, 0, drop);
        // Repeats 0 makes this loop endlessly: the resting variant drop[9] (frame 4's variant) for
        // 30 ticks, then the hop for 2.
        s.sequence(4, 0, 0, 30, drop[9], 2, hop);
        return s;
    }

    /** Menu cursor: a fist pointing right, moving to and fro */
    static Sprite cursorSprite(Track track) throws IOException {
        // A 14x10 fist: an 8-px wrist bar with a 6x8 knuckle block at its right end.
        BufferedImage img = image(14, 10);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xffc020));
        g.fillRect(0, 3, 8, 4);
        g.fillRect(7, 1, 6, 8);
        spriteImage(IMG_CURSOR, img);
        int t = track.add(IMG_CURSOR, 0, 0, 14, 10);
        Sprite s = new Sprite();
        // The two variants differ only by a 3-px shift in dx; alternating them every 3 ticks,
        // endlessly, gives the to-and-fro motion.
        int a = s.variant(new int[] {0, 0, -5, 0, 6}, 0, -5, t);
        int b = s.variant(new int[] {0, 0, -5, 0, 6}, 3, -5, t);
        s.sequence(4, 0, 0, 3, a, 3, b);
        return s;
    }

    /** Hit or block spark: a growing star; it vanishes when done (option 8) */
    static Sprite sparkSprite(Track track, int image, int sequences) throws IOException {
        // The left 16x16 half holds the small dot, the right half the star with its centre dot.
        BufferedImage img = image(32, 16);
        Graphics2D g = img.createGraphics();
        // The colour depends only on which image number is passed: IMG_HIT is yellow, anything
        // else blue.
        g.setColor(new Color(image == IMG_HIT ? 0xffff40 : 0x80c0ff));
        g.fillOval(4, 4, 8, 8);
        g.fillRect(17, 7, 14, 2);
        g.fillRect(23, 1, 2, 14);
        g.fillOval(20, 4, 8, 8);
        spriteImage(image, img);
        int small = track.add(image, 0, 0, 16, 16);
        int big = track.add(image, 16, 0, 16, 16);
        Sprite s = new Sprite();
        int a = s.variant(new int[] {0, 0, 0, 0, 1}, -8, -8, small);
        int b = s.variant(new int[] {0, 0, 0, 0, 1}, -8, -8, big);
        int c = s.variant(new int[] {0, 0, 0, 0, 1}, -6, -10, big);
        // Two ticks of the small spark, then three of the big one, played once.
        s.sequence(4, 1, 0x28, 2, a, 3, b);
        // Only the hit spark, called with 2, gets a second sequence, whose star sits 2 px right
        // and 2 px up from the first.
        if (sequences > 1)
            s.sequence(4, 1, 0x28, 2, a, 3, c);
        return s;
    }

    // ---- /l images ----
    static BufferedImage arrows() {
        // a diamond: its halves are the up/down (1x2 cells) and left/right (2x1 cells) arrows
        BufferedImage img = image(16, 16);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xffc020));
        // The vertices are the midpoints of the four edges.
        g.fillPolygon(new int[] {8, 16, 8, 0}, new int[] {0, 8, 16, 8}, 4);
        return img;
    }

    static BufferedImage portraits() {
        // A 320x48 strip with one 40-px cell per character: backdrop, body, face, then a band in
        // the trouser colour over the forehead.
        BufferedImage img = image(40 * CHARACTERS, 48);
        Graphics2D g = img.createGraphics();
        for (int c = 0; c < CHARACTERS; c++) {
            int x = 40 * c;
            g.setColor(new Color(0x303040));
            g.fillRect(x, 0, 40, 48);
            g.setColor(new Color(COLORS[c][0]));
            g.fillRect(x + 6, 32, 28, 16);
            g.setColor(new Color(COLORS[c][2]));
            g.fillOval(x + 11, 8, 18, 22);
            g.setColor(new Color(COLORS[c][1]));
            g.fillRect(x + 11, 6, 18, 6);
        }
        return img;
    }

    static BufferedImage lock() {
        // A 16x18 padlock: grey shackle in rows 0..8, gold body in rows 8..17, dark keyhole.
        BufferedImage img = image(16, 18);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xc0c0c0));
        g.fillRect(3, 0, 10, 3);
        g.fillRect(3, 0, 3, 9);
        g.fillRect(10, 0, 3, 9);
        g.setColor(new Color(0xffc020));
        g.fillRect(0, 8, 16, 10);
        g.setColor(new Color(0));
        g.fillRect(7, 11, 2, 4);
        return img;
    }

    static BufferedImage corner() {
        // Reuses character 0's HIGH pose drawn at the image origin.
        BufferedImage img = image(CELL_W, CELL_H);
        drawPose(img.createGraphics(), HIGH, 0, 0, COLORS[0]);
        return img;
    }

    // ---- font ----
    static final String SIGNS = "0123456789.,!?:;-'\"()/%+*#=";
    /**
     * ACCENTED and PLAIN run in parallel, 30 characters each, matching ACCENT: ACCENTED[i] is
     * drawn as PLAIN[i] with mark ACCENT[i], e.g. 'č' at index 1 is 'c' with mark 4 (caron).
     */
    static final String ACCENTED = "áčďéěíňóřšťúůýžÁČĎÉĚÍŇÓŘŠŤÚŮÝŽ";
    static final String PLAIN = "acdeeinorstuuyzACDEEINORSTUUYZ";
    // 1 acute, 2 acute moved right (d', t'), 4 caron, 6 ring
    static final byte[] ACCENT = {1, 4, 2, 1, 4, 1, 4, 1, 4, 4, 2, 1, 6, 1, 4, 1, 4, 4, 1, 4, 1, 4, 1, 4, 4, 4, 1, 6, 1, 4};
    /**
     * Glyph rows are plotted from row 1, so a pattern may use at most 9 rows.
     */
    static final int FONT_H = 10;
    /**
     * One colour per font, so FONTS must not exceed this array's length.
     */
    static final int[] FONT_COLORS = {0xff8020, 0xe0e0e0, 0xffd040};

    /**
     * Cache for glyphs(); null until first use, then shared by writeFont and text.
     */
    static java.util.Map<Character, String[]> glyphs;

    /** font.txt, read once */
    static java.util.Map<Character, String[]> glyphs() throws IOException {
        // Reads font.txt only on the first call.
        if (glyphs != null)
            return glyphs;
        java.util.Map<Character, String[]> m = new java.util.HashMap<Character, String[]>();
        for (String line : lines("font.txt")) {
            // Lines starting with "## " and blank lines are skipped.
            if (line.startsWith("## ") || line.length() == 0)
                continue;
            // A line is the character, a space, then rows separated by spaces: "A .#. #.# ###"
            // maps 'A' to three rows of width 3. A later line for the same character replaces the
            // earlier one.
            String[] rows = line.substring(2).split(" ");
            m.put(line.charAt(0), rows);
        }
        return glyphs = m;
    }

    static void writeFont() throws IOException {
        java.util.Map<Character, String[]> glyphs = glyphs();
        // Glyph order is A-Z, a-z, then the 27 signs, n = 79 in all; every one must be in
        // font.txt, or the get below returns null and the length call throws.
        StringBuilder order = new StringBuilder();
        for (char ch = 'A'; ch <= 'Z'; ch++) order.append(ch);
        for (char ch = 'a'; ch <= 'z'; ch++) order.append(ch);
        order.append(SIGNS);
        int n = order.length();
        // Each width is the length of the glyph's first row; four 5-px accent slots are appended
        // after the 79 glyphs.
        byte[] widths = new byte[n + 4];
        int total = 0;
        for (int i = 0; i < n; i++) {
            widths[i] = (byte) glyphs.get(order.charAt(i))[0].length();
            total += widths[i];
        }
        for (int i = n; i < n + 4; i++) {
            widths[i] = 5;
            total += 5;
        }
        // accent marks, bottom rows of the upper half: slot 4 acute, 3 caron, 2 ring, 1 unused
        String[][] accents = {{"..#..", "...#.", "..#.."}, {"#...#", ".#.#.", "..#.."}, {".....", ".###.", ".#.#.", ".###."}, {}};
        DataOutputStream d = file("font");
        for (int f = 0; f < FONTS; f++) {
            // One image per font, total pixels wide: the glyphs side by side, then the accent
            // slots.
            BufferedImage img = image(total, FONT_H);
            int x = 0;
            for (int i = 0; i < n; i++) {
                String[] rows = glyphs.get(order.charAt(i));
                plot(img, rows, x, 1, 1, FONT_COLORS[f]);
                x += widths[i];
            }
            for (int a = 0; a < 4; a++) {
                // y = 5 - rows ends every mark on row 4: the 3-row acute fills rows 2..4, the
                // 4-row ring rows 1..4, and the empty slot draws nothing.
                plot(img, accents[a], x, 5 - accents[a].length, 1, FONT_COLORS[f]);
                x += 5;
            }
            imageRecord(d, img);
        }
        // The accent tables are written once, shared by all fonts.
        d.writeUTF(ACCENTED);
        d.writeUTF(PLAIN);
        d.writeShort(ACCENT.length);
        d.write(ACCENT);
        d.writeShort(0);
        d.writeShort(0);
        // The per-font blocks written here are identical; only the images differ in colour.
        for (int f = 0; f < FONTS; f++) {
            d.writeUTF(SIGNS);
            d.writeShort(6);
            d.writeByte(1);
            d.writeShort(widths.length);
            d.write(widths);
            d.writeByte(2); d.writeByte(1);   // spacing
            d.writeByte(3); d.writeByte(2);   // accent line over capitals
            d.writeByte(6); d.writeByte(4);   // accent line over small letters
            d.writeByte(8); d.writeByte(3);   // space width
            d.writeByte(4); d.writeByte(14);  // line height
        }
        d.close();
    }

    /**
     * Each '#' becomes a scale x scale block of opaque pixels, other characters leave pixels
     * untouched; with scale 3, i runs 0..8 with column i % 3 and row i / 3. A pixel outside the
     * image makes setRGB throw.
     */
    static void plot(BufferedImage img, String[] rows, int x, int y, int scale, int rgb) {
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length(); c++)
                if (rows[r].charAt(c) == '#')
                    for (int i = 0; i < scale * scale; i++)
                        img.setRGB(x + c * scale + i % scale, y + r * scale + i / scale, 0xff000000 | rgb);
    }

    /** Big letters drawn with the font's capitals */
    static void text(BufferedImage img, String s, int x, int y, int scale, int rgb) throws IOException {
        // Advances by the width of each glyph's first row plus one blank column, times scale: a
        // 3-wide glyph at scale 2 moves x by 8. Characters missing from font.txt, a space
        // included, make the lookup null and throw.
        java.util.Map<Character, String[]> glyphs = glyphs();
        for (int i = 0; i < s.length(); i++) {
            String[] rows = glyphs.get(s.charAt(i));
            plot(img, rows, x, y, scale, rgb);
            x += (rows[0].length() + 1) * scale;
        }
    }

    // ---- languages and texts ----
    static final String[] LANGUAGES = {"en", "cs"};

    static void writeTexts() throws IOException {
        // File lang lists the language codes in order; one text file per code follows.
        DataOutputStream d = file("lang");
        d.writeShort(LANGUAGES.length);
        for (String code : LANGUAGES)
            d.writeUTF(code);
        d.close();
        for (String code : LANGUAGES) {
            List<List<String>> arrays = new ArrayList<List<String>>();
            // A line starting with "== " opens a new array; a text file must begin with one, or
            // the first text line has no array to join and get(-1) throws.
            for (String line : lines("text_" + code + ".txt")) {
                if (line.startsWith("== ")) {
                    arrays.add(new ArrayList<String>());
                    continue;
                }
                // A literal backslash-n in the source becomes a real line break.
                arrays.get(arrays.size() - 1).add(line.replace("\\n", "\n"));
            }
            // Each array is written as a short count and its strings; writeUTF rejects a string
            // longer than 65535 encoded bytes.
            d = file("text__" + code + ".txt");
            for (List<String> a : arrays) {
                d.writeShort(a.size());
                for (String s : a)
                    d.writeUTF(s);
            }
            d.close();
        }
    }

    // ---- the fight: fighters (Fighter.load) and arenas ----
    static void writeFightData() throws IOException {
        String[] names = {"Ryo", "Lena", "Boris", "Mia", "Karel", "Zora", "Viktor", "Stin"};
        for (int c = 0; c < CHARACTERS; c++) {
            DataOutputStream d = file("f" + c);
            // Even characters take damage row 0, odd ones row 1.
            byte[] damage = DAMAGE[c % 2];
            // 17 damage bytes, one per state.
            d.writeShort(damage.length);
            d.write(damage);
            d.writeUTF(names[c]);
            d.writeShort(2);     // a special stops once it hits
            d.writeByte(1);
            d.writeByte(0);
            d.writeShort(0);
            // Template c is this fighter's sprite, built by fighterSprite(track, c).
            d.writeByte(c);      // sprite template
            d.writeShort(0);
            d.close();
        }
        // Each arena is sky colour, ground colour and width in pixels.
        int[][] arenas = {{0x203060, 0x605030, 320}, {0x402020, 0x505050, 288}, {0x103020, 0x306020, 352}};
        for (int a = 0; a < LEVELS; a++) {
            DataOutputStream d = file("a" + a);
            // writeInt stores the colour as four bytes, 0x00RRGGBB.
            d.writeInt(arenas[a][0]);   // sky
            d.writeInt(arenas[a][1]);   // ground
            d.writeShort(arenas[a][2]); // width
            // Template indexes 10 and 11, each followed by a zero short.
            d.writeByte(HIT_SPARK);     // the hit spark, then the block spark (Actor.load)
            d.writeShort(0);
            d.writeByte(BLOCK_SPARK);
            d.writeShort(0);
            d.close();
        }
    }

    // ---- splash, loading screen, title images ----
    static void writeSplash() throws IOException {
        // The logo is two concentric dark discs, written as br.
        BufferedImage logo = image(120, 120);
        Graphics2D g = logo.createGraphics();
        g.setColor(new Color(0x301010));
        g.fillOval(0, 0, 120, 120);
        g.setColor(new Color(0x502018));
        g.fillOval(20, 20, 80, 80);
        single("br", logo);

        // File lm holds two records: the 100x60 LOADING panel, then a 16x8 tile with a gold
        // stroke.
        DataOutputStream d = file("lm");
        BufferedImage border = image(100, 60);
        g = border.createGraphics();
        g.setColor(new Color(0x802010));
        g.fillRect(0, 0, 100, 60);
        text(border, "LOADING", 8, 23, 2, 0xffffff);
        imageRecord(d, border);
        BufferedImage tile = image(16, 8);
        g = tile.createGraphics();
        g.setColor(new Color(0x802010));
        g.fillRect(0, 0, 16, 8);
        g.setColor(new Color(0xffc020));
        g.fillRect(0, 3, 8, 2);
        imageRecord(d, tile);
        d.close();

        // Two plain strips, 4 px gold and 2 px grey, each in its own file.
        BufferedImage spacer = image(176, 4);
        fill(spacer, 0xffc020);
        single("sp", spacer);
        BufferedImage legal = image(176, 2);
        fill(legal, 0x808080);
        single("legal_line", legal);

        BufferedImage button = image(40, 16);
        fill(button, 0x802010);
        // Sprite images 9 and 11 are written here; they add no track regions.
        spriteImage(IMG_BUTTON, button);
        BufferedImage button2 = image(50, 50);
        // Drawing at y = -14 puts the pose's rows 14..63 into the 50-row image; rows above are
        // clipped.
        drawPose(button2.createGraphics(), WIN, 0, -14, COLORS[1]);
        spriteImage(IMG_BUTTON2, button2);
    }

    /**
     * Sets every pixel opaque, unlike plot, which touches only marked cells.
     */
    static void fill(BufferedImage img, int rgb) {
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                img.setRGB(x, y, 0xff000000 | rgb);
    }

    // ---- files ----
    static BufferedImage image(int w, int h) {
        // ARGB, so pixels never drawn stay transparent in the PNG.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** one image record: byte, short length, PNG (length 0: no image) */
    static void imageRecord(DataOutputStream d, BufferedImage img) throws IOException {
        // A null image gives length 0 and no PNG bytes; the length goes out as a short, so a PNG
        // must stay under 65536 bytes.
        byte[] data = img == null ? new byte[0] : png(img);
        d.writeByte(0);
        d.writeShort(data.length);
        d.write(data);
    }

    /**
     * A file holding one image record.
     */
    static void single(String name, BufferedImage img) throws IOException {
        DataOutputStream d = file(name);
        imageRecord(d, img);
        d.close();
    }

    /**
     * The file name is s plus the number: IMG_BAR becomes s14.
     */
    static void spriteImage(int number, BufferedImage img) throws IOException {
        single("s" + number, img);
    }

    /**
     * Creates or overwrites the named file under out; the caller must close the stream.
     */
    static DataOutputStream file(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<String>();
        // Read as UTF-8 so the accented letters in text files survive; readLine strips the line
        // terminators.
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(src, name)), "UTF-8"));
        for (String line; (line = r.readLine()) != null;)
            result.add(line);
        r.close();
        return result;
    }
}
