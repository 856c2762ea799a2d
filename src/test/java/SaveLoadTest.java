/*
 * Saves a tournament from the winner screen into the first slot, then starts and quits the next
 * fight. It reloads the save from the main menu and checks that the loaded fight keeps the mode,
 * the player's fighter and the opponent noted before saving.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void aTournamentSavedFromTheWinnerScreenLoadsFromTheMainMenu() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.fight("Tournament", 1, 0);
        phone.cheat("56*");
        phone.waitFor("OK|Save");
        int next = phone.getInt("GameManager", "rightCharIndex");

        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Empty slot|Empty slot|Empty slot|Empty slot|");
        phone.press(Phone.SELECT);
        phone.waitFor("OK|null");

        // on to the next fight, then quit it
        phone.press(Phone.SOFT_LEFT);
        phone.waitForFight();
        phone.press(Phone.SOFT_LEFT);
        // Resume is first in this menu, so UP wraps the cursor to Quit fight.
        phone.waitFor("Resume|Options|Help|Quit fight");
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitFor("Quit the fight?");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Quick fight|Training");

        phone.choose("Load");
        // The load list names fighter 1 as Lena, matching the fight("Tournament", 1, 0) call
        // above.
        phone.waitFor("Lena Tournament 2/7");
        phone.press(Phone.SELECT);
        phone.waitForFight();
        assertEquals(3, phone.getInt("GameManager", "mode"));
        assertEquals(1, phone.getInt("GameManager", "leftCharIndex"));
        assertEquals(next, phone.getInt("GameManager", "rightCharIndex"));
    }
}
