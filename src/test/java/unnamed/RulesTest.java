/*
 * Checks the rules that the menu and level flows rest on. It covers codes from CodeGenerator, line
 * wrapping and scroll limits in BitmapTextBox, and the MIDlet's text readers compared with the raw
 * resource files. It also tests the level and mask loaders, saving to a single record, and how the
 * coconut's stopping point sets medal, score and high score. The later tests cover a quest miss,
 * the code at quest level 5, cancelling the name box, and the endings after level 15.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on: codes, text layout, the readers and loaders, saving, results. */
public class RulesTest extends PhoneTestBase {

    /**
     * Decodes as ISO-8859-1 so that each byte of the resource maps to one char, for exact
     * comparison with the readers' output.
     */
    private static String resource(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(RulesTest.class.getResource(name).toURI())), "ISO-8859-1");
    }

    @Test
    public void codeGeneratorGivesEightLettersOfItsAlphabetThatFollowNameLevelAndSeed() {
        CodeGenerator generator = new CodeGenerator();
        String code = generator.generateCode("ANN", 5, 1234);
        assertEquals(8, code.length());
        for (int i = 0; i < 8; i++)
            assertTrue(code, new String(CodeGenerator.ALPHABET).indexOf(code.charAt(i)) >= 0);
        assertEquals(8, generator.generateCode("", 5, 1234).length());
        assertEquals(code, generator.generateCode("ANN", 5, 1234));
        assertNotEquals(code, generator.generateCode("BOB", 5, 1234));
        assertNotEquals(code, generator.generateCode("ANN", 6, 1234));
        assertNotEquals(code, generator.generateCode("ANN", 5, 1235));
    }

    /**
     * Adds up the box's own glyph widths, indexed from the space character (code 32).
     */
    private static int width(BitmapTextBox box, String line) {
        byte[] widths = get(box, "charWidths");
        int width = 0;
        for (char c : line.toCharArray())
            width += widths[c - 32];
        return width;
    }

    @Test
    public void textBoxWrapsAtItsWidthBreaksAtTildesAndScrollsBetweenItsEnds() throws Exception {
        start();
        BitmapTextBox box = new BitmapTextBox(128, 128);
        // A tilde forces a line break, and stored lines are upper-cased.
        box.setText("ab~cd");
        assertArrayEquals(new String[] {"AB", "CD"}, get(box, "lines"));

        String text = "";
        for (int i = 0; i < 12; i++)
            text += "a coconut rolls ";
        box.setText(text.trim());
        String[] lines = get(box, "lines");
        // Each line fits within 128 - 7 pixels. Joining the lines with single spaces rebuilds the
        // text, so the box breaks only at spaces and drops them.
        for (String line : lines)
            assertTrue(line, width(box, line) <= 128 - 7);
        assertEquals(text.trim().toUpperCase(), String.join(" ", lines));

        int visible = get(box, "visibleLines");
        assertTrue(lines.length > visible);
        // Scrolling up at the top stays at 0. Scrolling down stops at lines minus (visible - 2);
        // for example, 20 lines with 8 visible stop at offset 14.
        box.scrollUp();
        assertEquals(0, (int) get(box, "scrollOffset"));
        for (int i = 0; i < 50; i++)
            box.scrollDown();
        assertEquals(lines.length - (visible - 2), (int) get(box, "scrollOffset"));
        box.scrollUp();
        assertEquals(lines.length - (visible - 1), (int) get(box, "scrollOffset"));
    }

    @Test
    public void textReadersPickTheirFieldLineValueAndTwoOtherPets() throws Exception {
        startAtMainMenu();
        // Questions are separated by '|', and index 5 reads the same question as index 2.
        String[] questions = resource("/text/questions.txt").split("\\|");
        for (int i = 0; i < 3; i++)
            assertEquals(questions[i], midlet.loadQuestion(i));
        assertEquals(questions[2], midlet.loadQuestion(5));

        // Physics value 2, 70, is the same value the level holds as dragMud.
        int[] physics = {133, 35, 70, 80};
        for (int i = 0; i < 4; i++)
            assertEquals(physics[i], midlet.loadPhysicsValue(i));
        assertEquals(70, level.dragMud);

        String[] files = {"fail", "yellow", "green", "red"};
        for (int type = 0; type < 4; type++) {
            // Each result file starts with a digit giving its line count, followed by the
            // '|'-separated lines; 20 draws must each be one of those lines.
            String raw = resource("/text/" + files[type] + ".txt");
            List<String> lines = Arrays.asList(raw.substring(1).split("\\|"));
            assertEquals(raw.charAt(0) - '0', lines.size());
            for (int i = 0; i < 20; i++)
                assertTrue(lines.contains(midlet.loadResultText(type)));
        }

        // The story template becomes a regex: each placeholder closes the literal quote, captures
        // a word and reopens it.
        Pattern story = Pattern.compile(Pattern.quote(resource("/text/story7.txt"))
                .replace("RANDOMCHAR1", "\\E(\\w+)\\Q").replace("RANDOMCHAR2", "\\E(\\w+)\\Q"));
        for (int pet = 0; pet < 5; pet++) {
            for (int i = 0; i < 10; i++) {
                Matcher m = story.matcher(midlet.loadStoryText(7, pet));
                assertTrue(m.matches());
                // The two pets filled in differ from each other and from the chosen pet, and each
                // is one of the first five names.
                assertNotEquals(m.group(1), m.group(2));
                for (int g = 1; g <= 2; g++) {
                    assertNotEquals(midlet.petNames[pet], m.group(g));
                    assertTrue(Arrays.asList(midlet.petNames).indexOf(m.group(g)) < 5);
                }
            }
        }
    }

    @Test
    public void levelAndMaskLoadersReadTheirFormats() throws Exception {
        startAtMainMenu();
        // Loading level 3 yields arrays of 40, 39, 0, 3 and 0 entries at indexes 0, 1, 3, 4 and 5.
        // It also sets the start and end columns and the level number.
        byte[][] data = level.loadLevel(3);
        assertEquals(40, data[0].length);
        assertEquals(39, data[1].length);
        assertEquals(0, data[3].length);
        assertEquals(3, data[4].length);
        assertEquals(0, data[5].length);
        assertEquals(20, (int) get(level, "startColumn"));
        assertEquals(30, (int) get(level, "endColumn"));
        assertEquals(3, level.getLevelNumber());

        // The mask loader is private, so it is called through reflection.
        Method loadMask = LevelCanvas.class.getDeclaredMethod("loadMask", String.class);
        loadMask.setAccessible(true);
        byte[][] mask = (byte[][]) loadMask.invoke(level, "coconut2.msk");
        assertEquals(8, mask.length);
        for (byte[] frame : mask) {
            // Each frame holds its first and last row, then a start/end pair for every row. With
            // rows 3 to 6 that makes 4*2+2 = 10 bytes, and each pair lies inside 0..19.
            assertEquals((frame[1] - frame[0] + 1) * 2 + 2, frame.length);
            for (int i = 2; i < frame.length; i += 2)
                assertTrue(0 <= frame[i] && frame[i] <= frame[i + 1] && frame[i + 1] < 20);
        }
        assertNull(loadMask.invoke(level, "none.msk"));
    }

    @Test
    public void progressSavesIntoOneRecordAndLoadsEveryField() throws Exception {
        startAtMainMenu();
        midlet.username = "ZOE";
        midlet.scores[0] = 1000;
        midlet.scores[14] = 7;
        midlet.stage = 15;
        midlet.level = 14;
        midlet.soundEnabled = false;
        // Saving twice still leaves one record, so a save replaces the record rather than adding
        // one.
        level.saveProgress();
        level.saveProgress();
        RecordStore rs = RecordStore.openRecordStore("Neopets", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();

        // Both flags are flipped after the reset, so the load has to overwrite them from the
        // record.
        level.resetProgress();
        midlet.soundEnabled = true;
        midlet.vibrationEnabled = false;
        level.loadProgress();
        assertEquals("ZOE", midlet.username);
        assertEquals(1000, midlet.scores[0]);
        assertEquals(7, midlet.scores[14]);
        assertEquals(15, midlet.stage);
        assertEquals(14, midlet.level);
        assertFalse(midlet.soundEnabled);
        assertTrue(midlet.vibrationEnabled);
    }

    /** Stops the coconut at x on the meter, and comes back to the meter after the result. */
    private int result(int x) throws Exception {
        // Waits for either the code question (11) or Play again (13). It reads the medal before
        // answering, says No to the code, and then Yes to play again.
        stopAt(x);
        waitFor("the result", () -> levelState() == 11 || levelState() == 13);
        // The medal field is a byte, so it is unboxed as a Byte.
        int medal = (Byte) get(level, "medal");
        if (levelState() == 11)
            press(down, fire);
        press(fire);
        waitLevel(5);
        return medal;
    }

    @Test
    public void whereTheCoconutStopsGivesTheResultAndOnlyABetterScoreIsKept() throws Exception {
        startAtMainMenu();
        startLevel(true);
        toMeter();
        // Stops at 599 and 600 earn no score; 900 scores 500. At 750 the score is
        // (750-600)*500/300 = 250, but the high score keeps the better 500, and 1169 raises it to
        // 998.
        int[][] cases = { // centre x, medal, score, high score
            {599, 3, 0, 0}, {600, 2, 0, 0}, {900, 1, 500, 500}, {750, 2, 250, 500}, {1169, 1, 998, 998}};
        for (int[] c : cases) {
            assertEquals("medal at " + c[0], c[1], result(c[0]));
            assertEquals("score at " + c[0], c[2], level.getScore());
            assertEquals(c[3], midlet.scores[0]);
        }
        int mark = OUT.length();
        // A stop at 1170 gives medal 4 and a 500 ms buzz, and the saved high score stays 998 (high
        // byte shifted, low byte masked).
        assertEquals(4, result(1170));
        assertTrue(OUT.substring(mark).contains("DeviceControl.startVibra: strength 100, 500 ms"));
        assertEquals(998, savedRecord()[1] << 8 | savedRecord()[2] & 0xff);
    }

    @Test
    public void aQuestMissAsksTryAgainWhereYesThrowsAgainAndNoGoesToTheMainMenu() throws Exception {
        startAtMainMenu();
        startLevel(false);
        toMeter();
        // Stopping at 300 misses and asks Try again; Yes returns to the meter.
        stopAt(300);
        waitLevel(13);
        waitMessage("Try again?~_Yes^~No");
        press(fire);
        waitLevel(5);
        stopAt(300);
        waitLevel(13);
        // changeState sets the state before it selects Yes; the thread then sleeps until a key.
        Thread thread = get(level, "gameThread");
        waitFor("the question", () -> thread.getState() == Thread.State.TIMED_WAITING);
        // Without the wait, Down could arrive before Yes is selected and be undone, leaving No
        // unanswered.
        press(down, fire);
        showing(menu);
        assertEquals(3, menu.getState());
        assertEquals(0, midlet.stage);
    }

    @Test
    public void questLevelFiveOffersACodeFromNameAndLevelThenGoesOn() throws Exception {
        startAtMainMenu();
        // Level 4 starts the quest at level 5. The name box opens filled with the username, and
        // the code is built from the name with 0 and 5.
        midlet.level = 4;
        midlet.stage = 4;
        midlet.username = "BOB";
        startLevel(false);
        TextBox box = yesToTheCode();
        assertEquals("BOB", box.getString());
        midlet.commandAction((Command) get(midlet, "okCommand"), box);
        assertEquals(new CodeGenerator().generateCode("BOB", 0, 5), midlet.generatedCode);
        assertEquals(12, levelState());
        showing(level);
        readTheCode();
        press(fire);
        // Leaving the code screen goes on to level 6 and stage 5.
        waitFor("level 6", () -> level.getLevelNumber() == 6 && levelState() == 2);
        assertEquals(5, midlet.stage);
    }

    @Test
    public void cancelOrAnEmptyNameGoesBackToTheLevelWithoutACode() throws Exception {
        startAtMainMenu();
        midlet.username = "BOB";
        startLevel(true);
        TextBox box = yesToTheCode();
        box.setString("X");
        // Cancel returns to Play again and leaves the username unchanged, even though "X" was
        // typed.
        midlet.commandAction((Command) get(midlet, "cancelCommand"), box);
        showing(level);
        assertEquals(13, levelState());
        assertEquals("BOB", midlet.username);

        press(fire);
        waitLevel(5);
        box = yesToTheCode();
        // OK with an empty name also returns to Play again and produces no new code.
        box.setString("");
        midlet.commandAction((Command) get(midlet, "okCommand"), box);
        showing(level);
        assertEquals(13, levelState());
        assertEquals("BOGUSCODE", midlet.generatedCode);
    }

    /** Clears quest level 15 and says no to the code. */
    private void clearLevelFifteen(int ending) throws Exception {
        // Stops at 750 and answers No to the code question. The quest then moves to state 16,
        // which shows the given ending text.
        assertEquals(15, level.getLevelNumber());
        toMeter();
        stopAt(750);
        waitLevel(11);
        press(down, fire);
        waitLevel(16);
        waitMessage(midlet.loadStoryEndText(ending));
    }

    @Test
    public void afterLevelFifteenTheEndingsLeadToTheMenuAndStageFifteenUnlocksThePetAndCoconut() throws Exception {
        startAtMainMenu();
        // At stage and level 14 the quest starts level 15. Clearing it raises the stage to 15, and
        // Select steps through ending texts 2 and 3 to the main menu, where the level is reset to
        // 0.
        midlet.stage = 14;
        midlet.level = 14;
        startLevel(false);
        clearLevelFifteen(1);
        assertEquals(15, midlet.stage);
        press(fire);
        assertEquals(midlet.loadStoryEndText(2).toUpperCase(), message());
        press(fire);
        assertEquals(midlet.loadStoryEndText(3).toUpperCase(), message());
        press(fire);
        showing(menu);
        assertEquals(3, menu.getState());
        assertEquals(0, midlet.level);

        midlet.level = 14;
        // Left from pet 0 wraps to the sixth pet, now unlocked. The level's coconut image then has
        // the colour 0xaa7733 at pixel (10, 10).
        press(fire, left, fire);
        waitFor("level 15", () -> current() == level && levelState() == 2);
        int[] pixel = new int[1];
        ((Image) get(level, "coconutImage")).getRGB(pixel, 0, 1, 10, 10, 1, 1);
        assertEquals(0xaa7733, pixel[0] & 0xffffff);
        // This pet gets ending 4, after which the main menu shows again with the level unpaused;
        // choosing Exit from the main menu leaves paused set.
        clearLevelFifteen(4);
        press(fire);
        showing(menu);
        assertEquals(3, menu.getState());
        assertFalse((Boolean) get(level, "paused"));
        press(up, fire);
        assertTrue((Boolean) get(level, "paused"));
    }
}
