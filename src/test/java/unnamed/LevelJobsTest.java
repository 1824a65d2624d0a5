/*
 * Drives the level canvas in the headless emulator and checks the results. Each test reaches the
 * main menu through PhoneTestBase and enters a level with key presses. It then polls the level's
 * state field, the text renderer's message, the saved record and the lines printed by the sound
 * and device-control classes. A test takes a mark on OUT before an action and searches only the
 * text printed after it, so earlier sounds cannot satisfy a later check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 6 to 9, 11 and 12: the quest, QuickPlay, the code, the pause menu, sounds and host calls. */
public class LevelJobsTest extends PhoneTestBase {

    /**
     * The level 1 story must name exactly two of these four pets; the test counts the matches, so
     * any pair passes.
     */
    private static final String[] OTHER_PETS = {"TURCHA", "XARTHRON", "SINSI", "MELVIN"};

    @Test
    public void questTellsTheStoryPansThrowsRollsAndGoesOnToTheNextLevel() throws Exception {
        startAtMainMenu();
        startLevel(false);
        // The menu canvas may still paint its soft-key labels through the shared text renderer
        // while the display changes screens, so the story is set up again once the level shows.
        level.changeState(2);
        // The story arrives upper-cased, and neither placeholder may be left in it.
        String story = message();
        assertTrue(story, story.startsWith("LEVEL 1"));
        assertFalse(story.contains("RANDOMCHAR"));
        int named = 0;
        for (String pet : OTHER_PETS)
            named += story.contains(pet) ? 1 : 0;
        assertEquals(2, named);

        // Select in state 2 moves straight to state 3, the pan, so the next line can assert at
        // once; scrollX then grows on the level's own thread, so it has to be polled.
        press(fire);
        assertEquals(3, levelState());
        waitFor("the camera to pan", () -> (Integer) get(level, "scrollX") > 200);
        press(fire);
        waitLevel(5);
        press(fire);
        // A power between 6200 and 6900 lands the coconut in the yellow zone; the result line is
        // read from a list, so either of two yellow messages is accepted.
        throwAt(6200, 6900);
        waitFor("the roll", () -> levelState() == 9);
        waitFor("the yellow zone", () -> message().equals("IN THE YELLOW ZONE!") || message().equals("MADE IT INTO THE ZONE."));
        // After the result, the quest loads level 2 on its own. Stage and level both become 1, and
        // byte 31 of the record holds the stage.
        waitFor("level 2", () -> level.getLevelNumber() == 2 && levelState() == 2);
        assertEquals(1, midlet.stage);
        assertEquals(1, midlet.level);
        assertEquals(1, savedRecord()[31]);
    }

    @Test
    public void quickPlayOpensUnlockedLevelsScoresAndKeepsTheHighScore() throws Exception {
        startAtMainMenu();
        // Down and Select choose QuickPlay, and Select picks the first pet, which opens level
        // choice (state 6) at level 1.
        press(down, fire, fire);
        assertEquals(6, menu.getState());
        // Left from level 1 wraps round to level 15.
        press(left);
        assertEquals(15, (int) get(menu, "level"));
        press(fire);
        assertEquals(14, menu.getState());
        assertEquals("THAT LEVEL IS NOT UNLOCKED", dialog());
        // Select closes the locked-level dialog, and Right wraps back to level 1. QuickPlay then
        // starts at the pan (state 3) with no story.
        press(fire, right);
        assertEquals(6, menu.getState());
        press(fire);
        waitFor("the level", () -> current() == level && levelState() == 3);

        startMeter();
        // A power between 7700 and 8400 scores between 500 and 1000; state 11 is the code
        // question. The score goes into the high-score table and into record bytes 1 and 2, high
        // byte first.
        throwAt(7700, 8400);
        waitLevel(11);
        int score = level.getScore();
        assertTrue("score " + score, score >= 500 && score <= 1000);
        assertEquals(score, midlet.scores[0]);
        byte[] saved = savedRecord();
        assertEquals(score, ((saved[1] & 0xff) << 8) | (saved[2] & 0xff));
        assertEquals((midlet.loadQuestion(1) + "~_Yes^~No").toUpperCase(), message());

        // Down then Select answers No. The code question gives way to Play again (state 13), and a
        // second No returns to level choice.
        press(down, fire);
        assertEquals(13, levelState());
        assertEquals("PLAY AGAIN?~_YES^~NO", message());
        press(down, fire);
        assertEquals(6, menu.getState());
        showing(menu);
    }

    @Test
    public void yesToTheCodeQuestionOpensTheNameBoxAndOkShowsTheCode() throws Exception {
        startAtMainMenu();
        startLevel(true);
        // The stored score for this slot is added into the code's seed below.
        midlet.scores[4] = 40;
        TextBox box = yesToTheCode();
        box.setString("ANN");
        midlet.commandAction((Command) get(midlet, "okCommand"), box);

        // The stop at x 750 in the 600..900 band scores (750-600)*500/300 = 250. The seed is then
        // 40 + 250 + (250<<14) = 4096290, which is passed with level 1 for QuickPlay.
        int score = (750 - 600) * 500 / 300;
        String code = new CodeGenerator().generateCode("ANN", 1, 40 + score + (score << 14));
        assertEquals(code, midlet.generatedCode);
        assertEquals(12, levelState());
        assertTrue(message().contains(code));
        showing(level);
        readTheCode();
        // After the code screen, Select gives Play again (state 13), and Yes goes back to the
        // meter (state 5).
        press(fire);
        assertEquals(13, levelState());
        press(fire);
        waitLevel(5);
    }

    @Test
    public void backPausesTheLevelAndThePauseMenuResumesSetsOptionsHelpsAndQuits() throws Exception {
        startAtMainMenu();
        startLevel(false);
        // Back in a level opens the pause menu (state 18) on the menu canvas and sets the level's
        // paused flag.
        press(BACK);
        assertEquals(18, menu.getState());
        showing(menu);
        assertTrue((Boolean) get(level, "paused"));

        // From the pause menu, Options is state 5 rather than the main menu's 4. Its first Select
        // turns sound off and stops the 2-byte level tune, and the second Select restarts it.
        press(down, fire);
        assertEquals(5, menu.getState());
        int mark = OUT.length();
        press(fire);
        assertFalse(midlet.soundEnabled);
        assertTrue(OUT.substring(mark).contains("Sound.stop: 2 bytes"));
        press(fire);
        assertTrue(OUT.substring(mark).contains("Sound.play: 2 bytes, loop 0"));
        // The fourth option opens the credits. Select returns to options, and Back returns to the
        // pause menu.
        press(down, down, fire);
        assertEquals(midlet.loadCreditsText().toUpperCase(), dialog());
        press(fire);
        assertEquals(5, menu.getState());
        press(BACK);
        assertEquals(18, menu.getState());

        press(down, fire);
        assertTrue(menu.getDialogVisible());
        assertEquals(midlet.loadHelpText().toUpperCase(), dialog());
        press(fire);
        assertFalse(menu.getDialogVisible());

        // Up twice from Help reaches Resume, which shows the level again, unpaused, in its story
        // state.
        press(up, up, fire);
        showing(level);
        assertFalse((Boolean) get(level, "paused"));
        assertEquals(2, levelState());

        press(BACK);
        showing(menu);
        // Up from the first pause item wraps to Quit, which asks question 2. Yes returns to the
        // main menu and restarts the 8-byte menu tune.
        press(up, fire);
        assertEquals(19, menu.getState());
        assertEquals((midlet.loadQuestion(2) + "~_Yes^~No").toUpperCase(), dialog());
        mark = OUT.length();
        press(fire);
        assertEquals(3, menu.getState());
        showing(menu);
        assertTrue(OUT.substring(mark).contains("Sound.play: 8 bytes, loop 0"));
    }

    @Test
    public void theMenuTuneStopsAtTheLevelAndLevelSoundsAndBuzzesFollowThePlay() throws Exception {
        int mark = OUT.length();
        startAtMainMenu();
        startLevel(false);
        String out = OUT.substring(mark);
        // The menu tune must stop before the 2-byte level tune starts.
        int tune = out.indexOf("Sound.play: 8 bytes, loop 0");
        int tuneStop = out.indexOf("Sound.stop: 8 bytes", tune);
        assertTrue(tune >= 0 && tuneStop > tune);
        assertTrue(out.indexOf("Sound.play: 2 bytes, loop 0") > tuneStop);

        mark = OUT.length();
        startMeter();
        // A weak throw of 1000..1500 misses (state 13). The 3-byte roll sound plays first, then a
        // 100 ms buzz on landing, then the looping 4-byte sound.
        throwAt(1000, 1500);
        waitLevel(13);
        out = OUT.substring(mark);
        int roll = out.indexOf("Sound.play: 3 bytes, loop 0");
        int landing = out.indexOf("DeviceControl.startVibra: strength 100, 100 ms");
        assertTrue(roll >= 0 && landing > roll);
        assertTrue(out.indexOf("Sound.play: 4 bytes, loop 1") > landing);

        // With vibration off, a roll stopped at 1200 plays the 2-byte and looping 7-byte sounds
        // and never calls startVibra.
        midlet.vibrationEnabled = false;
        mark = OUT.length();
        press(fire);
        waitLevel(5);
        stopAt(1200);
        waitLevel(13);
        out = OUT.substring(mark);
        assertTrue(out.contains("Sound.play: 2 bytes, loop 0"));
        assertTrue(out.contains("Sound.play: 7 bytes, loop 1"));
        assertFalse(out.contains("startVibra"));
    }

    @Test
    public void hostPausesTheLevelIntoThePauseMenuStartsTheMenuCanvasAndDestroysWithTheLightOff() throws Exception {
        startAtMainMenu();
        startLevel(false);
        // A host pause acts like Back: the level pauses into the pause menu. Select on its first
        // item resumes the level.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue((Boolean) get(level, "paused"));
        assertEquals(18, menu.getState());
        showing(menu);
        press(fire);
        showing(level);

        // A host start shows the menu canvas, and destroying the MIDlet sets the lights to level
        // 0.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        showing(menu);
        int mark = OUT.length();
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertTrue(OUT.substring(mark).contains("DeviceControl.setLights: light 0, level 0"));
    }
}
