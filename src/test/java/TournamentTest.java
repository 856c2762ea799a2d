/*
 * Plays a tournament at Easy as fighter 0 and wins two matches. It checks the opponents used, the
 * saved slot after the first win, the ranking row, the ending text and the new unlock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest {
    @Test
    public void tournamentBeatsOpponentsInTurnThenRecordsTheScoreAndUnlocksTheNextFighter() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.fight("Tournament", 0, 0);
        int first = phone.getInt("GameManager", "rightCharIndex");
        assertTrue(first > 0);

        phone.cheat("56*");
        phone.waitFor("OK|Save");
        // usedMask holds the player's bit and the first opponent's; for first 3 that is 1 | 8 = 9.
        assertEquals(1 | 1 << first, phone.getInt("GameManager", "usedMask"));
        assertEquals(1, phone.getInt("Fighter", "AI_DICE"));
        assertNotNull(((byte[][]) Phone.get(phone.canvas(), "savedSlots"))[0]);

        phone.press(Phone.SOFT_LEFT);
        phone.waitForFight();
        int second = phone.getInt("GameManager", "rightCharIndex");
        assertTrue(second != 0 && second != first);
        phone.punchUntilHit();
        phone.cheat("11*");
        phone.waitFor("1: Ryo-Easy- ");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Ryo goes back to his village");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("New fighter unlocked!");
        // 7 sets bits 0 to 2, one fighter more than the 3 in TournamentLossTest.
        assertEquals(7, phone.getInt("MainCanvas", "unlockedMask"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Quick fight|Training");
    }
}
