/*
 * Starts a two-player fight and checks that player 2's fighter moves and punches only when its own
 * keys are pressed. Energy changes only on the side that was hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayersTest {
    @Test
    public void twoPlayersPickBothFightersAndPlayFromOneKeypad() throws Exception {
        Phone phone = TwoPlayersTest.startTwoPlayers();
        assertEquals(4, phone.getInt("GameManager", "mode"));
        assertEquals(1, phone.getInt("GameManager", "rightCharIndex"));

        // no CPU: player 2's fighter stands still until its keys are pressed
        int x = ((Integer) Phone.get(phone.fighter(false), "posX")).intValue();
        Thread.sleep(1500);
        assertEquals(x, ((Integer) Phone.get(phone.fighter(false), "posX")).intValue());
        phone.hold('4', 600);
        assertTrue(((Integer) Phone.get(phone.fighter(false), "posX")).intValue() < x);
        // player 2 punches player 1
        for (int i = 0; i < 20 && phone.energy(true) == 200; i++) {
            phone.hold('4', 100);
            phone.press('5');
        }
        assertTrue(phone.energy(true) < 200);
        assertEquals(200, phone.energy(false));
    }

    /**
     * Shared setup that leaves the phone in a two-player fight of fighter 0 against fighter 1.
     */
    static Phone startTwoPlayers() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.choose("Two players");
        phone.waitFor("Choose your fighter");
        phone.press(Phone.SELECT);
        phone.waitFor("Choose your opponent");
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.waitForFight();
        return phone;
    }
}
