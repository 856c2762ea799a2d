/*
 * Starts training from the menu and checks that it pairs fighter 0 with fighter 1, that a landed
 * punch leaves both energies at 200, and that the right soft key returns straight to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrainingTest {
    @Test
    public void trainingIsFighterZeroAgainstOneWithoutDamageAndTheRightSoftKeyQuits() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.choose("Training");
        phone.waitForFight();
        assertEquals(0, phone.getInt("GameManager", "mode"));
        assertEquals(0, phone.getInt("GameManager", "leftCharIndex"));
        assertEquals(1, phone.getInt("GameManager", "rightCharIndex"));
        phone.punchUntilHit();
        assertEquals(200, phone.energy(false));
        assertEquals(200, phone.energy(true));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Quick fight|Training");
    }
}
