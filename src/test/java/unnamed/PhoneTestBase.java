package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanredex.neopets.client.midp.NeopetsMIDlet;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and presses keys as the device sends them. */
abstract class PhoneTestBase {
    /** Everything printed, the stand-ins' lines among it. */
    static final StringBuffer OUT = new StringBuffer();

    static {
        final PrintStream real = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                real.write(b);
                OUT.append((char) b);
            }
        }, true));
    }

    static final int BACK = -6, BIO = -7;
    int up, down, left, right, fire;

    NeopetsMIDlet midlet;
    GameCanvas menu;
    LevelCanvas level;

    void start(String... hostArgs) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(hostArgs));
        args.addAll(Arrays.asList("--appclassloader", "system", "--resizableDevice", "128", "128",
                NeopetsMIDlet.class.getName()));
        Headless.main(args.toArray(new String[0]));
        midlet = (NeopetsMIDlet) MIDletBridge.getCurrentMIDlet();
        menu = get(midlet, "gameCanvas");
        level = get(midlet, "levelScreen");
        up = menu.getKeyCode(Canvas.UP);
        down = menu.getKeyCode(Canvas.DOWN);
        left = menu.getKeyCode(Canvas.LEFT);
        right = menu.getKeyCode(Canvas.RIGHT);
        fire = menu.getKeyCode(Canvas.FIRE);
        showing(menu);
    }

    /** Starts and skips the splash with Select. */
    void startAtMainMenu() throws Exception {
        start();
        waitFor("splash", () -> menu.getState() == 2);
        press(fire);
    }

    @After
    public void stopThreads() {
        if (menu != null) {
            menu.exit();
            set(level, "state", 255);
            set(level, "paused", false);
        }
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The display changes screens after setCurrent returns. */
    void showing(Displayable d) throws InterruptedException {
        waitFor(d.getClass().getSimpleName(), () -> current() == d);
    }

    void press(int... keys) {
        for (int key : keys) {
            Displayable d = current();
            if (d instanceof LevelCanvas)
                ((LevelCanvas) d).keyPressed(key);
            else
                ((GameCanvas) d).keyPressed(key);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    int levelState() {
        return (Integer) get(level, "state");
    }

    void waitLevel(int state) throws InterruptedException {
        waitFor("level state " + state, () -> levelState() == state);
    }

    /** The open dialog's text on the menu canvas, upper-cased as the text box keeps it. */
    String dialog() {
        return get(get(menu, "dialog"), "text");
    }

    /** The message drawn over the level. */
    String message() {
        return get(midlet.textRenderer, "text");
    }

    /** The level's thread sets a state before the message that goes with it. */
    void waitMessage(String text) throws InterruptedException {
        waitFor(text, () -> message().equals(text.toUpperCase()));
    }

    /** From the main menu: Quest or QuickPlay, the first pet, and in QuickPlay level 1. */
    void startLevel(boolean quickPlay) throws Exception {
        press(quickPlay ? down : fire);
        if (quickPlay)
            press(fire);
        press(fire);
        if (quickPlay)
            press(fire);
        waitFor("the level", () -> current() == level && levelState() == (quickPlay ? 3 : 2));
    }

    /** Skips the story and the pan, up to the meter's start. */
    void toMeter() throws Exception {
        if (levelState() == 2)
            press(fire);
        if (levelState() == 3)
            press(fire);
        waitLevel(5);
    }

    void startMeter() throws Exception {
        toMeter();
        press(fire);
    }

    /** Throws when the meter stands between low and high. */
    void throwAt(int low, int high) throws Exception {
        waitFor("power " + low + ".." + high, () -> {
            int power = get(level, "powerLevel");
            return power >= low && power <= high;
        });
        press(fire);
    }

    /** Lets the coconut's centre stop at x, as a roll that ends there. */
    void stopAt(int x) {
        set(level, "scrollX", x - 10);
        set(level, "velocity", 0);
        level.changeState(10);
    }

    /** Stops the coconut in the yellow zone, at x 750, and says yes to the code question. */
    TextBox yesToTheCode() throws Exception {
        toMeter();
        stopAt(750);
        waitLevel(11);
        assertEquals((midlet.loadQuestion(1) + "~_Yes^~No").toUpperCase(), message());
        press(fire);
        waitFor("the name box", () -> current() instanceof TextBox);
        return (TextBox) current();
    }

    /** Waits on the code screen as a player does while writing the code down. */
    static void readTheCode() throws InterruptedException {
        Thread.sleep(2000);
    }

    static byte[] savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Neopets", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            return (T) field(o, name).get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }
}
