/*
 * Follows a first start through the language and sound prompts to the main menu. It then checks
 * that the menu hint is playing and that the title sprite reaches sequence index 1 within five
 * seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals("Language: English|Change|Continue", phone.shown());
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Enable sound?");
        assertTrue(phone.shown().endsWith("|Yes|No"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Quick fight");
        // The full text pins the order of all twelve entries and the soft key labels, Select and
        // null.
        assertEquals("Quick fight|Training|Versus|Tournament|Two players|Survival|Load|Options|Ranking|Help|About|Exit|Select|null",
                phone.shown());
        assertTrue(((Boolean) Phone.get(phone.get("ScrollMenu", "hint"), "playing")).booleanValue());
        Object title = Phone.get(phone.canvas(), "introSprite");
        assertNotNull(title);
        phone.waitUntil(new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return ((Integer) Phone.get(Phone.get(p.canvas(), "introSprite"), "sequenceIndex")).intValue() == 1;
            }
        }, 5000);
    }
}
