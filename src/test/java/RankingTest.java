/*
 * Wins a Normal tournament as fighter 0 and steps past the result screens. It then opens both
 * ranking tables and clears the filled Tournament table through its confirm prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankingTest {
    @Test
    public void rankingShowsBothTablesAndClearsTheOneShownAfterConfirm() throws Exception {
        Phone phone = Phone.startToMenu();
        // The two numbers pick fighter 0, Ryo, and difficulty 1, Normal, which the awaited row "1:
        // Ryo-Normal- " echoes.
        phone.fight("Tournament", 0, 1);
        phone.punchUntilHit();
        phone.cheat("11*");
        phone.waitFor("1: Ryo-Normal- ");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Ryo goes back");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("New fighter unlocked!");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Quick fight");

        phone.choose("Ranking");
        phone.waitFor("Tournament|Survival|Select|Back");
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        // An empty table shows null where the filled Tournament table below shows "Clear records".
        phone.waitFor("Survival|No records yet|null|Back");
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Tournament|Survival");
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitFor("Tournament|1: Ryo-Normal- ");
        assertTrue(phone.shown().endsWith("|Clear records|Back"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Clear this table?|Yes|No");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Tournament|No records yet|null|Back");
        // Index 0 of the score array is read back to confirm the clear reached the stored scores,
        // not just the screen.
        assertEquals(0L, ((long[]) Phone.get(phone.canvas(), "scoreValues"))[0]);
    }
}
