/*
 * Exercises the menu canvas from launch to exit. It checks the timed splash, loading progress
 * saved in a file-backed record store, the main-menu cursor and hint, and the about and help
 * dialogs with scrolling. It also covers the options screen, pet choice with its bio, and exit.
 * Private fields such as menuIndex, showHint and petIndex are read through PhoneTestBase's
 * reflection helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 5 and 10: the start, the menus, the options, the pets and the exit. */
public class MenuJobsTest extends PhoneTestBase {

    /**
     * Cursor position on the main menu; 0 is Quest and 5 is Exit, as the wrap tests show.
     */
    private int menuIndex() {
        return get(menu, "menuIndex");
    }

    @Test
    public void startShowsTheSplashThenTheMenuReadsSavedProgressAndPlaysTheTune() throws Exception {
        int mark = OUT.length();
        long begin = System.currentTimeMillis();
        start();
        waitFor("splash", () -> menu.getState() == 2);
        waitFor("main menu", () -> menu.getState() == 3);
        // Left alone, the splash lasts more than 2.5 s before the main menu appears, and the menu
        // tune plays.
        assertTrue(System.currentTimeMillis() - begin > 2500);
        assertTrue(OUT.substring(mark).contains("Sound.play: 8 bytes, loop 0"));
        // Stops the first run's threads before the second start, which keeps records in a file so
        // the third start can read what this run saves.
        stopThreads();

        start("--rms", "file");
        midlet.username = "ANN";
        midlet.scores[2] = 450;
        midlet.stage = 4;
        midlet.level = 3;
        midlet.soundEnabled = false;
        midlet.vibrationEnabled = false;
        level.saveProgress();
        stopThreads();

        mark = OUT.length();
        start("--rms", "file");
        // The saved fields are already loaded before the splash ends. Because sound was saved as
        // off, nothing is played.
        assertEquals("ANN", midlet.username);
        assertEquals(450, midlet.scores[2]);
        assertEquals(4, midlet.stage);
        assertEquals(3, midlet.level);
        assertFalse(midlet.soundEnabled);
        assertFalse(midlet.vibrationEnabled);
        waitFor("splash", () -> menu.getState() == 2);
        press(fire);
        assertEquals(3, menu.getState());
        assertFalse(OUT.substring(mark).contains("Sound.play"));
    }

    @Test
    public void mainMenuCursorWrapsAndTheFirstSelectHidesTheHint() throws Exception {
        startAtMainMenu();
        // Up from the first item wraps to the last, index 5, and Down wraps back to 0.
        press(up);
        assertEquals(5, menuIndex());
        press(down);
        assertEquals(0, menuIndex());
        // The hint stays up until the first selection, here Options, which opens state 4.
        press(down, down);
        assertTrue((Boolean) get(menu, "showHint"));
        press(fire);
        assertFalse((Boolean) get(menu, "showHint"));
        assertEquals(4, menu.getState());
    }

    @Test
    public void aboutAndHelpOpenScrollAndClose() throws Exception {
        startAtMainMenu();
        // Up three times from Quest reaches About, index 3, and the next item down is Help.
        press(up, up, up, fire);
        assertTrue(menu.getDialogVisible());
        assertEquals(midlet.loadAboutText().toUpperCase(), dialog());
        press(fire);
        assertFalse(menu.getDialogVisible());

        press(down, fire);
        assertEquals(midlet.loadHelpText().toUpperCase(), dialog());
        Object box = get(menu, "dialog");
        // While a dialog is open, Up and Down scroll its text instead of moving the cursor, which
        // stays at 4.
        press(down, down);
        assertEquals(2, (int) get(box, "scrollOffset"));
        assertEquals(4, menuIndex());
        press(up);
        assertEquals(1, (int) get(box, "scrollOffset"));
        press(BACK);
        assertFalse(menu.getDialogVisible());
        assertEquals(3, menu.getState());
    }

    @Test
    public void optionsToggleMusicAndVibrateResetAllShowCreditsAndSaveOnBack() throws Exception {
        startAtMainMenu();
        midlet.username = "ANN";
        midlet.stage = 7;
        midlet.scores[0] = 300;
        press(down, down, fire);
        assertEquals(4, menu.getState());

        int mark = OUT.length();
        // The first option toggles music: off stops the 8-byte menu tune, and on starts it again.
        press(fire);
        assertFalse(midlet.soundEnabled);
        assertTrue(OUT.substring(mark).contains("Sound.stop: 8 bytes"));
        mark = OUT.length();
        press(fire);
        assertTrue(midlet.soundEnabled);
        assertTrue(OUT.substring(mark).contains("Sound.play: 8 bytes, loop 0"));

        mark = OUT.length();
        // Turning vibration off gives no buzz, but turning it back on buzzes for 250 ms.
        press(down, fire);
        assertFalse(midlet.vibrationEnabled);
        assertFalse(OUT.substring(mark).contains("startVibra"));
        press(fire);
        assertTrue(midlet.vibrationEnabled);
        assertTrue(OUT.substring(mark).contains("DeviceControl.startVibra: strength 100, 250 ms"));

        // Reset asks question 0. Yes clears the name, stage and first score and writes the cleared
        // record: byte 0, bytes 1 and 2 for the score, and byte 31 for the stage.
        press(down, fire);
        assertEquals(12, menu.getState());
        assertEquals((midlet.loadQuestion(0) + "~_Yes^~No").toUpperCase(), dialog());
        press(fire);
        assertEquals("", midlet.username);
        assertEquals(0, midlet.stage);
        assertEquals(0, midlet.scores[0]);
        byte[] saved = savedRecord();
        assertEquals(0, saved[0]);
        assertEquals(0, saved[1] | saved[2] | saved[31]);
        press(fire);
        assertEquals(4, menu.getState());

        // Credits is option 4 and opens state 10.
        press(down, fire);
        assertEquals(10, menu.getState());
        assertEquals(midlet.loadCreditsText().toUpperCase(), dialog());
        press(fire);
        assertEquals(4, menu.getState());

        // Up three times returns to music and turns it off. Back saves on the way to the main
        // menu, so record byte 33 holds the sound flag as 0.
        press(up, up, up, fire);
        assertFalse(midlet.soundEnabled);
        press(BACK);
        assertEquals(3, menu.getState());
        assertEquals(0, savedRecord()[33]);
    }

    @Test
    public void petSelectionMovesLocksTheSixthAndShowsTheBio() throws Exception {
        startAtMainMenu();
        // Select on Quest opens pet choice (state 7) with the bio hint shown.
        press(fire);
        assertEquals(7, menu.getState());
        assertTrue((Boolean) get(menu, "showPetBio"));
        // From pet 0, Right then Up lands on index 4, and Down, Left, Left lands on index 5, the
        // sixth pet, which is locked here.
        press(right);
        press(up);
        assertEquals(4, (int) get(menu, "petIndex"));
        press(down, left, left);
        assertEquals(5, (int) get(menu, "petIndex"));
        press(fire);
        assertEquals(13, menu.getState());
        assertEquals("THAT CHARACTER IS NOT UNLOCKED", dialog());
        press(fire);
        assertEquals(7, menu.getState());

        // Right wraps from pet 5 to pet 0. The Bio soft key opens its bio (state 9) and hides the
        // hint, and closing the bio with Select or Back brings the hint back.
        press(right, BIO);
        assertEquals(9, menu.getState());
        assertEquals(midlet.loadPetBioText(0).toUpperCase(), dialog());
        assertFalse((Boolean) get(menu, "showPetBio"));
        press(fire);
        assertEquals(7, menu.getState());
        press(BIO, BACK);
        assertEquals(7, menu.getState());
        assertTrue((Boolean) get(menu, "showPetBio"));
        press(BACK);
        assertEquals(3, menu.getState());
    }

    @Test
    public void exitSavesProgressAndEndsTheMidlet() throws Exception {
        startAtMainMenu();
        midlet.stage = 3;
        int mark = OUT.length();
        // Up from Quest wraps to Exit. Exit saves stage 3 into record byte 31, stops the menu tune
        // and ends the MIDlet, so the host no longer reports it as current.
        press(up, fire);
        assertEquals(17, menu.getState());
        assertEquals(3, savedRecord()[31]);
        assertTrue(OUT.substring(mark).contains("Sound.stop: 8 bytes"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
