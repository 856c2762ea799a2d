import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight's rules, played by two players so that nothing is left to chance */
public class FightRulesTest {
    private Phone phone;

    private int state(boolean left) throws Exception {
        return ((Integer) Phone.get(phone.fighter(left), "state")).intValue();
    }

    /** Waits until both stand, then player 2 walks up to player 1 */
    private void closeIn() throws Exception {
        // Both fighters must be idle before walking, or the held key would be ignored.
        phone.waitUntil(new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return ((Integer) Phone.get(p.fighter(true), "sequenceIndex")).intValue() <= 0
                        && ((Integer) Phone.get(p.fighter(false), "sequenceIndex")).intValue() <= 0;
            }
        }, 5000);
        for (int i = 0; i < 20 && Math.abs(((Integer) Phone.get(phone.fighter(false), "posX")).intValue()
                - ((Integer) Phone.get(phone.fighter(true), "posX")).intValue()) > 40; i++)
            phone.hold('4', 150);
    }

    @Test
    public void hitsComboKnockDownBlockChipDamageKnockOutAndTimeOut() throws Exception {
        phone = TwoPlayersTest.startTwoPlayers();
        closeIn();

        // three quick high kicks: a combo on the second, a knock-down on the third
        phone.press(Phone.UP);
        // hit(n) waits until player 2's energy drops below n; each later threshold follows from
        // the damage already dealt.
        phone.waitUntil(hit(200), 2000);
        closeIn();
        phone.press(Phone.UP);
        phone.waitUntil(hit(186), 2000);
        assertEquals("2x combo", phone.get("GameManager", "subtitle"));
        assertEquals("Double hit!", ((String[]) phone.get("GameManager", "messageLines"))[0]);
        closeIn();
        phone.press(Phone.UP);
        phone.waitUntil(hit(172), 2000);
        // State 10 is expected after the third hit.
        assertEquals(10, state(false));
        Thread.sleep(2000);

        // defence taken as the punch starts: no damage
        closeIn();
        int energy = phone.energy(false);
        // The order of the two key presses decides which action starts first in the same frame.
        phone.pressBoth(Phone.SELECT, '9');
        Thread.sleep(1000);
        assertEquals(energy, phone.energy(false));
        // defence taken before the punch starts: the punch does not lift it
        phone.pressBoth('9', Phone.SELECT);
        Thread.sleep(1000);
        assertEquals(energy, phone.energy(false));
        // a special goes through the defence with a quarter of its damage (24 -> 6)
        phone.pressBoth('*', '9');
        Thread.sleep(1000);
        assertEquals(energy - 6, phone.energy(false));

        // knock-out: the round goes to player 1, the next starts with full energy
        phone.cheat("55*");
        phone.waitUntil(new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt("GameManager", "leftWins") == 1 && p.getInt("GameManager", "gameState") == 2;
            }
        }, 10000);
        assertEquals(200, phone.energy(false));

        // time out: the fighter with less energy loses, two rounds take the match
        closeIn();
        phone.press(Phone.SELECT);
        phone.waitUntil(hit(199), 2000);
        phone.cheat("88*");
        // After the second lost round the match ends and the main menu returns.
        phone.waitFor("Quick fight|Training");
    }

    private Phone.Check hit(final int below) {
        return new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.energy(false) < below;
            }
        };
    }
}
