/*
 * Picks both fighters in Versus and shows that selecting a locked fighter leaves the left index at
 * -1, while any index may be the opponent. It then checks the mode, opponent and difficulty of the
 * fight.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersusTest {
    @Test
    public void versusPicksFighterThenOpponentAndRefusesLockedFighters() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.choose("Versus");
        phone.waitFor("Choose your fighter");
        phone.press(Phone.DOWN);           // fighter 4: locked
        phone.press(Phone.SELECT);
        assertEquals(-1, phone.getInt("GameManager", "leftCharIndex"));
        phone.press(Phone.UP);
        // A DOWN moves four indexes, so from fighter 4, UP and RIGHT reach 4 - 4 + 1 = 1.
        phone.press(Phone.RIGHT);          // fighter 1
        phone.press(Phone.SELECT);
        phone.waitFor("Choose your opponent");
        assertEquals(1, phone.getInt("GameManager", "leftCharIndex"));
        phone.press(Phone.DOWN);
        // Four on from fighter 1 plus one more gives 6, the index asserted below.
        phone.press(Phone.RIGHT);          // fighter 6: any fighter may be the opponent
        phone.press(Phone.SELECT);
        phone.waitFor("Easy|Normal|Hard");
        // The asserted difficulty 2 shows that UP lands on Hard, the third entry.
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitForFight();
        assertEquals(2, phone.getInt("GameManager", "mode"));
        assertEquals(6, phone.getInt("GameManager", "rightCharIndex"));
        assertEquals(2, phone.getInt("GameManager", "difficulty"));
    }
}
