/*
 * Opens Help and pages between its two screens, checks the About text, then chooses Exit and
 * expects runState -1 with the game thread no longer alive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
    @Test
    public void helpHasTwoPagesAboutShowsTheVersionAndExitEndsTheMidlet() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.choose("Help");
        phone.waitFor("CONTROLS|");
        // RIGHT and LEFT page forward and back inside Help, and SOFT_RIGHT leaves it for the main
        // menu.
        phone.press(Phone.RIGHT);
        phone.waitFor("RULES|");
        phone.press(Phone.LEFT);
        phone.waitFor("CONTROLS|");
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Quick fight");

        phone.choose("About");
        phone.waitFor("FIGHTER|A fighting game for mobile |phones.|Version: 1.0.0|null|Back");
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Quick fight");

        phone.choose("Exit");
        Thread.sleep(1000);
        assertEquals(-1, phone.getInt("MainCanvas", "runState"));
        assertTrue(!((Thread) phone.get("MainCanvas", "gameThread")).isAlive());
    }
}
