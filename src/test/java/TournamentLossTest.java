/*
 * Loses a tournament match and checks that the run ends at once. The table shows, slot 0 is empty,
 * only fighters 0 and 1 are unlocked, and the soft key returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TournamentLossTest {
    @Test
    public void aLostTournamentMatchEndsTheRunWithTheTableThenTheMenu() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.fight("Tournament", 0, 2);
        // five-second rounds; the player stands still and loses both on energy
        phone.cheat("88*");
        phone.waitUntil(new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.shown().startsWith("Tournament|");
            }
        }, 90000);
        assertEquals(2, phone.getInt("GameManager", "rightWins"));
        // Unlike a won match in TournamentTest, a loss leaves slot 0 null.
        assertNull(((byte[][]) Phone.get(phone.canvas(), "savedSlots"))[0]);
        assertEquals(3, phone.getInt("MainCanvas", "unlockedMask"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Quick fight|Training");
    }
}
