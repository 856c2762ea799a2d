/*
 * Drives a quick fight from the main menu through the difficulty choice and one landed punch, then
 * back to the menu. Along the way it reads game fields by name to check the mode, the difficulty
 * and the two fighters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickFightTest {
    @Test
    public void quickFightPitsAnUnlockedFighterAgainstAnotherAndEndsInTheMenu() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press(Phone.SELECT);
        phone.waitFor("Easy|Normal|Hard");
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForFight();
        assertEquals(1, phone.getInt("GameManager", "mode"));
        assertEquals(1, phone.getInt("GameManager", "difficulty"));
        int left = phone.getInt("GameManager", "leftCharIndex");
        // Shift binds tighter than &, so this tests bit left of the mask; for left 2 that is mask
        // & 4.
        assertTrue((phone.getInt("MainCanvas", "unlockedMask") & 1 << left) != 0);
        assertNotEquals(left, phone.getInt("GameManager", "rightCharIndex"));

        phone.punchUntilHit();
        assertTrue(phone.energy(false) < 200);

        phone.cheat("56*");
        phone.waitFor("Quick fight|Training");
    }
}
