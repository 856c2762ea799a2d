/*
 * Pauses a quick fight with the left soft key, checks that the fight's pausedAt is set and that
 * Resume clears it, then tries Quit fight twice. Answering No returns to the pause menu, and
 * answering Yes returns to the main menu with no fight left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void leftSoftKeyPausesTheFightWhichResumesOrQuitsAfterConfirm() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press(Phone.SELECT);
        phone.waitFor("Easy|Normal|Hard");
        phone.press(Phone.SELECT);
        phone.waitForFight();
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Resume|Options|Help|Quit fight|Select|null");
        // MainCanvas.gameState holds the fight's manager object, whose pausedAt shows whether the
        // clock is stopped.
        Object fight = phone.get("MainCanvas", "gameState");
        assertTrue(((Long) Phone.get(fight, "pausedAt")).longValue() != 0);

        phone.press(Phone.SELECT);
        phone.waitForFight();
        assertEquals(0L, ((Long) Phone.get(fight, "pausedAt")).longValue());

        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Resume|Options");
        phone.choose("Quit fight");
        phone.waitFor("Quit the fight?|Yes|No");
        // SOFT_RIGHT answers No, so the pause menu comes back.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Resume|Options");
        phone.choose("Quit fight");
        phone.waitFor("Quit the fight?");
        // SOFT_LEFT answers Yes, which ends the fight.
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Quick fight|Training");
        assertEquals(null, phone.get("MainCanvas", "gameState"));
    }
}
