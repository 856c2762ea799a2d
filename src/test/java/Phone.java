/*
 * Drives the game in a headless MicroEmulator for tests. start launches the emulator on its own
 * thread and polls until the GMIDlet reaches its first menu. press, hold, pressBoth and cheat send
 * key events through the emulator's display access, while get, shown and text read the game's
 * static and instance fields by reflection through the MIDlet's class loader. waitUntil is the
 * polling loop behind waitFor, waitForFight and the tests' own checks.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The built game (target/fighter.jad) running in MicroEmulator without a window:
 * keys go in through the emulator's display, and what the game shows is read back
 * from its own objects (it is loaded by the emulator's class loader, so by reflection).
 */
public class Phone {
    /**
     * Negative codes are the emulator's arrow, select and soft keys; digit keys are sent as their
     * character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final ClassLoader loader;

    private Phone(MIDlet midlet) {
        loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet and waits for its first menu */
    public static Phone start() throws Exception {
        // The game.jad system property can point the tests at another descriptor.
        final String jad = System.getProperty("game.jad", "target/fighter.jad");
        new Thread(new Runnable() {
            public void run() {
                // Runs on a separate thread so that start can go on polling for the MIDlet.
                org.microemu.app.Headless.main(new String[] {jad});
            }
        }).start();
        MIDlet midlet = null;
        // Polls every 100 ms, up to 300 times (about 30 s), until the current MIDlet is GMIDlet.
        for (int i = 0; i < 300 && (midlet == null || !midlet.getClass().getName().equals("GMIDlet")); i++) {
            Thread.sleep(100);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        Phone phone = new Phone(midlet);
        phone.waitUntil(new Check() {
            public boolean ok(Phone p) throws Exception {
                // runState 3 marks the game's first menu.
                return ((Integer) p.get("MainCanvas", "runState")).intValue() == 3;
            }
        }, 20000);
        return phone;
    }

    /** From start to the main menu: language (first run), then sound Yes */
    public static Phone startToMenu() throws Exception {
        Phone phone = start();
        // SOFT_RIGHT accepts the language screen, and SOFT_LEFT answers Yes to the sound question.
        phone.press(SOFT_RIGHT);
        phone.waitFor("Enable sound?");
        phone.press(SOFT_LEFT);
        phone.waitFor("Quick fight");
        return phone;
    }

    public void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // The pause gives the game's own thread time to react before the next key.
        Thread.sleep(250);
    }

    public void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
    }

    /** Two keys pressed at once (one for each player) */
    public void pressBoth(int first, int second) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(first);
        display.keyPressed(second);
        // Both keys are held before either is released, so the game sees the two presses together.
        display.keyReleased(first);
        display.keyReleased(second);
        Thread.sleep(250);
    }

    /** '#' and three keys */
    public void cheat(String code) throws Exception {
        press('#');
        for (int i = 0; i < code.length(); i++)
            press(code.charAt(i));
    }

    public Object get(String className, String field) throws Exception {
        // Game classes come from the emulator's loader, so the class is looked up through it; the
        // field is static, hence the null target.
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static Object get(Object object, String field) throws Exception {
        // Walks up the superclass chain and rethrows the NoSuchFieldException only once the class
        // without a superclass has been searched.
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    public int getInt(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    public Object canvas() throws Exception {
        return get("GMIDlet", "gameCanvas");
    }

    public Object screen() throws Exception {
        return get(canvas(), "currentScreen");
    }

    /** The texts of the menu on screen, soft key labels last */
    public String shown() throws Exception {
        StringBuilder b = new StringBuilder();
        Object screen = screen();
        // An empty string means there is no menu, or the fight is on screen (screenState 1).
        if (screen == null || getInt("MainCanvas", "screenState") == 1)
            return "";
        Vector<?> items = (Vector<?>) get(screen, "items");
        for (int i = 0; i < items.size(); i++)
            b.append(text(items.elementAt(i))).append('|');
        b.append(get(screen, "leftLabel")).append('|').append(get(screen, "rightLabel"));
        return b.toString();
    }

    private String text(Object item) throws Exception {
        String[] texts = (String[]) get("MainCanvas", "screenTexts");
        StringBuilder b = new StringBuilder();
        int label = ((Integer) get(item, "dependentIndex")).intValue();
        // Rebuilds an item's text as the game shows it: an optional label from dependentIndex,
        // then a plain string, a kind-8 string array joined with spaces, the array entry at index,
        // or a text picked through valueIndices. For example, label -1 with value "Help" gives
        // "Help".
        if (label != -1)
            b.append(texts[label]).append(": ");
        Object value = get(item, "value");
        int index = ((Integer) get(item, "index")).intValue();
        int[] indexes = (int[]) get(item, "valueIndices");
        if (value instanceof String)
            b.append(value);
        else if (value instanceof String[] && ((Integer) get(item, "kind")).intValue() == 8)
            for (int i = 0; i < Array.getLength(value); i++)
                b.append(i == 0 ? "" : " ").append(((String[]) value)[i]);
        else if (value instanceof String[])
            b.append(((String[]) value)[index]);
        else if (indexes != null)
            b.append(texts[indexes[indexes.length > 1 && index < indexes.length ? index : 0]]);
        return b.toString();
    }

    /** Moves down the menu to the item with this text and selects it */
    public void choose(String item) throws Exception {
        // Moves down at most 20 times looking for the item, then selects whatever is selected at
        // that point.
        for (int i = 0; i < 20 && !text(get(screen(), "selectedItem")).equals(item); i++)
            press(DOWN);
        press(SELECT);
    }

    /** Chooses a mode, the fighter that many places right of the first, the level that many places down */
    public void fight(String mode, int fighter, int level) throws Exception {
        choose(mode);
        waitFor("Choose your fighter");
        for (int i = 0; i < fighter; i++)
            press(RIGHT);
        press(SELECT);
        waitFor("Easy|Normal|Hard");
        for (int i = 0; i < level; i++)
            press(DOWN);
        press(SELECT);
        waitForFight();
    }

    public interface Check {
        boolean ok(Phone phone) throws Exception;
    }

    public void waitUntil(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok(this)) {
            // On timeout the error includes the current screen's text for diagnosis; otherwise it
            // checks again every 100 ms.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; on screen: " + shown());
            Thread.sleep(100);
        }
    }

    public void waitFor(final String text) throws Exception {
        waitUntil(new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.shown().contains(text);
            }
        }, 10000);
    }

    /** Waits until a round is being fought */
    public void waitForFight() throws Exception {
        waitUntil(new Check() {
            public boolean ok(Phone p) throws Exception {
                // A fight counts as running when the fight screen is up (screenState 1) and a
                // round is being fought (gameState 2).
                return p.getInt("MainCanvas", "screenState") == 1 && p.getInt("GameManager", "gameState") == 2;
            }
        }, 20000);
    }

    /** Walks the player's fighter up to the CPU and punches until a hit scores */
    public void punchUntilHit() throws Exception {
        long score = ((Long) get("GameManager", "score")).longValue();
        // A change in score is taken as the sign that a hit landed; each of up to 40 tries walks
        // right for 150 ms and presses '5'.
        for (int i = 0; i < 40 && ((Long) get("GameManager", "score")).longValue() == score; i++) {
            hold(RIGHT, 150);
            press('5');
        }
        if (((Long) get("GameManager", "score")).longValue() == score)
            throw new AssertionError("no hit landed");
    }

    public Object fighter(boolean left) throws Exception {
        return get("GameManager", left ? "leftPlayer" : "rightPlayer");
    }

    public int energy(boolean left) throws Exception {
        // Read through Number, so the field's exact numeric type does not matter.
        return ((Number) get(fighter(left), "energy")).intValue();
    }
}
