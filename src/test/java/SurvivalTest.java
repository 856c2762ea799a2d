/*
 * Loses a survival match on purpose and checks that the run charges one life, records the right
 * fighter as winner and sends the same opponent again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SurvivalTest {
    @Test
    public void aLostSurvivalMatchCostsALifeAndRepeatsThatOpponent() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.fight("Survival", 0, 2);
        // Mode 5 is what the Survival entry sets, next to 3 for Tournament in SaveLoadTest.
        assertEquals(5, phone.getInt("GameManager", "mode"));
        int opponent = phone.getInt("GameManager", "rightCharIndex");
        // five-second rounds; the player stands still and loses both on energy
        phone.cheat("88*");
        phone.waitUntil(new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.shown().equals("OK|Save");
            }
        }, 90000);
        assertEquals(2, phone.getInt("GameManager", "rightWins"));
        assertEquals(1, phone.getInt("Fighter", "livesLost"));
        assertEquals(opponent, phone.getInt("GameManager", "winnerChar"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitForFight();
        assertEquals(opponent, phone.getInt("GameManager", "rightCharIndex"));
    }
}
