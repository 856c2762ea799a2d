/*
 * Changes volume, fight sound, level and language in the Options menu, checks that the menu
 * switches to Czech, then reads record 1 of the "op" record store to see the choices stored as
 * bits. Finally it starts a quick fight to confirm that the saved level is used without the level
 * question.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsSetVolumeFightSoundLevelAndLanguageAndKeepThemInTheRecordStore() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.choose("Options");
        phone.waitFor("Volume: IIII|Fight sound: Music|Level: Ask|Language: English|Change|Back");
        // Lowers the volume, moves down, switches the fight sound, moves down, and sets the level,
        // so the next wait can check all three.
        phone.press(Phone.LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        phone.waitFor("Volume: II|Fight sound: Effects|Level: Hard|");
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.waitFor("Hlasitost: II|Zvuk v boji: Efekty|Úroveň: Těžká|Jazyk: Čeština|Změnit|Zpět");
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Rychlý zápas|Trénink");

        RecordStore store = RecordStore.openRecordStore("op", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, saved[0] & 3);          // volume
        assertEquals(0, saved[0] & 64);         // fight sound: effects
        assertEquals(2, (saved[0] & 48) >> 4);  // level
        assertEquals(1, saved[1]);              // language

        // the level is no longer asked for
        phone.choose("Rychlý zápas");
        phone.waitForFight();
        assertEquals(2, phone.getInt("GameManager", "difficulty"));
    }
}
