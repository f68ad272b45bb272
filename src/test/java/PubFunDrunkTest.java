/*
 * Drives the game in the headless emulator as a user would, one test per feature. Each test
 * reaches the main menu through the inherited start() or menu(), selects entries or sends key and
 * pointer events, then polls with until() and waitFor() until the expected screen is current or a
 * field has changed. Game state is read by reflection through get(), getInt() and is(). The
 * recording Screen lets a paint() call be compared glyph by glyph with text drawn in the same
 * BitmapFont. The static midlet field is shared, and each test replaces it with a fresh start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing the game does, each run as a user runs it, through its own screens. */
public class PubFunDrunkTest extends Emulator {

    /**
     * Spins the board with a key release and waits until it has stopped and blinked. Returns the
     * number of steps: one a delay from 10 ms, 10 ms longer each time.
     */
    private static int spin(BoardCanvas board) {
        board.keyReleased(Canvas.KEY_NUM5);
        // Waiting on the running flag rather than on a fixed time keeps the test independent of
        // how long the randomly sized spin takes.
        until(() -> !is(board, "running"));
        // A final delay of 330 ms gives (330 - 10) / 10 = 32 steps.
        return (getInt(board, "delay") - 10) / 10;
    }

    private static String printed(BoardCanvas board) {
        // The real stream is kept so that the finally block can restore it even if the spin times
        // out, so later tests still print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            // Only output written during this spin is captured, so the caller can tell whether
            // this spin alone printed something.
            spin(board);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void startShowsSplashWarningAndTheMainMenu() throws Exception {
        // start() rather than menu() leaves the loading screen in view, so its animation thread
        // can still be observed.
        start();
        AnimatedCanvas loading = (AnimatedCanvas) get(midlet, "loadingScreen");
        // Waiting for the first frame means the animation thread is running before its reference
        // is taken.
        until(() -> getInt(loading, "currentFrame") > 0);
        Thread animation = (Thread) get(loading, "animThread");
        ((AnimatedCanvas) waitFor("splashScreen")).keyReleased(-5);
        // hidden, the loading animation ends; shown again, it goes on
        animation.join(1000);
        assertFalse(animation.isAlive());
        ((AnimatedCanvas) waitFor("warningScreen")).pointerPressed(120, 160);
        List menu = (List) waitFor(List.class);
        assertEquals("PubFun Drunk", menu.getTitle());
        // The other tests select entries by these positions, from 0 for Start Game to 5 for Exit.
        String[] entries = {"Start Game", "Challenges: On", "Sound: On", "Instructions", "About", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
        Display.getDisplay(midlet).setCurrent(loading);
        int frame = getInt(loading, "currentFrame");
        // A changing frame counter proves that showing the loading canvas again restarts its
        // animation.
        until(() -> getInt(loading, "currentFrame") != frame);
    }

    @Test
    public void spinSlowsDownStopsBlinksAndReportsTheEntry() {
        select(menu(), 0);
        BoardCanvas board = (BoardCanvas) waitFor(BoardCanvas.class);
        Screen screen = new Screen();
        board.paint(screen);
        // The board draws its labels with its own bitmap font, so the text is matched as a run of
        // glyphs.
        assertTrue(screen.shows((BitmapFont) get(board, "font"), "Exit"));

        // the delay grows up to 310 to 400 ms; the steps go round the eleven entries
        int steps = spin(board);
        // The bounds follow from the final delay: (310 - 10) / 10 = 30 and (400 - 10) / 10 = 39.
        assertTrue(steps >= 30 && steps <= 39);
        assertEquals(0, getInt(board, "frameCounter"));
        int entry = getInt(board, "index");
        // With 31 steps, the spin stops on entry 30 % 11 = 8.
        assertEquals((steps - 1) % 11, entry);
        // Only entries 4 and 9 open a challenge; any other entry leaves the board showing.
        if (entry == 4) {
            waitFor(BungeeJumpCanvas.class);
        } else if (entry == 9) {
            waitFor(DrunkWalkCanvas.class);
        } else {
            assertSame(board, current());
        }
    }

    @Test
    public void rightSoftKeyLeavesTheBoardAndStartGameGoesBack() throws Exception {
        List menu = menu();
        select(menu, 0);
        BoardCanvas board = (BoardCanvas) waitFor(BoardCanvas.class);
        // left mid-spin, the spin ends and starts no challenge from the menu
        board.keyReleased(Canvas.KEY_NUM5);
        // The worker thread is taken right after the spin starts, while it is still running.
        Thread spin = (Thread) get(board, "worker");
        board.keyReleased(-7);
        waitFor(menu);
        spin.join(1000);
        assertFalse(spin.isAlive());
        select(menu, 0);
        // Start Game shows the same board instance again rather than a new one.
        waitFor(board);
    }

    @Test
    public void challengesOffStepsOverFourAndNine() {
        List menu = menu();
        select(menu, 1);
        assertEquals("Challenges: Off", menu.getString(1));
        select(menu, 0);
        BoardCanvas board = (BoardCanvas) waitFor(BoardCanvas.class);
        // the steps go round the nine entries left, from 10 back to 0
        int[] entries = {0, 1, 2, 3, 5, 6, 7, 8, 10};
        int steps = spin(board);
        // With 32 steps, the spin stops on entries[31 % 9], which is entry 5.
        assertEquals(entries[(steps - 1) % 9], getInt(board, "index"));
        assertSame(board, current());

        board.keyReleased(-7);
        waitFor(menu);
        select(menu, 1);
        assertEquals("Challenges: On", menu.getString(1));
    }

    @Test
    public void soundOnRingsTheBellWhenASpinStopsAndOffDoesNot() {
        List menu = menu();
        // Challenges are turned off first, so neither spin can open a challenge screen and the
        // board stays current for the second spin.
        select(menu, 1);
        select(menu, 2);
        assertEquals("Sound: Off", menu.getString(2));
        select(menu, 0);
        BoardCanvas board = (BoardCanvas) waitFor(BoardCanvas.class);
        // The test takes the emulator's printed mime-type message as the sign that the bell was
        // played.
        assertFalse(printed(board).contains("Unsupported mime-type: audio/mpeg"));

        board.keyReleased(-7);
        waitFor(menu);
        select(menu, 2);
        assertEquals("Sound: On", menu.getString(2));
        select(menu, 0);
        waitFor(board);
        assertTrue(printed(board).contains("Unsupported mime-type: audio/mpeg"));
    }

    @Test
    public void instructionsShowWrappedTextAndGoBack() {
        List menu = menu();
        select(menu, 3);
        List titles = (List) waitFor("instructionsMenu");
        assertEquals(4, titles.size());
        assertEquals("Bungee Challenge", titles.getString(2));
        select(titles, 1);
        Form form = (Form) waitFor(Form.class);
        assertEquals("Drunk Challenge", form.getTitle());
        // The text must contain at least one line break, and every line must fit in 240 pixels.
        assertWrapped(((StringItem) form.get(0)).getText());

        // The same back command leads from a page to the list of titles and from the titles to the
        // menu.
        Command back = (Command) get(midlet, "backCommand");
        midlet.commandAction(back, form);
        waitFor(titles);
        midlet.commandAction(back, titles);
        waitFor(menu);
    }

    @Test
    public void aboutShowsWrappedTextAndDismissesToTheMenu() {
        List menu = menu();
        select(menu, 4);
        Alert about = (Alert) waitFor(Alert.class);
        assertEquals("About", about.getTitle());
        assertWrapped(about.getString());
        ((CommandListener) call(about, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, about);
        waitFor(menu);
    }

    @Test
    public void exitShowsTheExitScreenThenAKeyDestroysTheMidlet() {
        select(menu(), 5);
        SplashCanvas exit = (SplashCanvas) waitFor(SplashCanvas.class);
        Screen screen = new Screen();
        exit.paint(screen);
        // The exit screen draws exactly these two images, in this order, and nothing else.
        assertEquals(Arrays.asList(get(exit, "titleImage"), get(exit, "messageImage")), screen.drawn);

        PubFunDrunk game = midlet;
        exit.keyPressed(Canvas.KEY_NUM5);
        // A null context shows that the MIDlet has been destroyed.
        until(() -> MIDletBridge.getMIDletContext(game) == null);
    }

    @Test
    public void drunkWalkPausesFallsAndGoesBackToTheBoard() throws Exception {
        menu();
        // The challenge is started directly, so the test does not depend on a spin landing on
        // entry 9.
        midlet.startChallenge(9);
        DrunkWalkCanvas walk = (DrunkWalkCanvas) waitFor(DrunkWalkCanvas.class);
        BitmapFont font = (BitmapFont) get(walk, "font");
        Screen screen = new Screen();
        walk.paint(screen);
        assertTrue(screen.shows(font, "Get Ready!!"));

        // The key press starts the walk; frames are only counted from then on.
        walk.keyPressed(Canvas.KEY_NUM4);
        until(() -> getInt(walk, "frameCount") > 0);
        walk.hideNotify();
        // The first sleep lets a frame already in progress finish before the count is taken.
        Thread.sleep(100);
        int frames = getInt(walk, "frameCount");
        Thread.sleep(300);
        assertEquals(frames, getInt(walk, "frameCount"));
        walk.showNotify();
        until(() -> getInt(walk, "frameCount") > frames);

        until(() -> is(walk, "finished"));
        assertTrue(getInt(walk, "playerX") < 100);
        screen = new Screen();
        walk.paint(screen);
        assertTrue(screen.shows(font, "Game Over!!"));
        assertTrue(screen.shows(font, "You Walked " + getInt(walk, "distance") + "m"));
        // With no steering the walk ends early, and RulesTest ties this statement to distances
        // below 25.
        assertTrue(screen.shows(font, "Drink 3 Shots"));

        walk.keyReleased(Canvas.KEY_NUM1);
        waitFor(BoardCanvas.class);
    }

    @Test
    public void bungeeSetsUpJumpsPausesScoresAndGoesBack() {
        menu();
        midlet.startChallenge(4);
        BungeeJumpCanvas jump = (BungeeJumpCanvas) waitFor(BungeeJumpCanvas.class);
        int fire = jump.getKeyCode(Canvas.FIRE);
        // Height is the first setup row, so one press to the right changes it.
        jump.keyPressed(jump.getKeyCode(Canvas.RIGHT));
        assertEquals(900, getInt(jump, "height"));
        // Four presses of fire leave the setup menu and start the round.
        for (int i = 0; i < 4; i++) {
            jump.keyPressed(fire);
        }
        assertFalse(jump.inMenu);
        assertEquals(jump.getWidth() / 2, jump.centerX);
        assertEquals(jump.getHeight() / 2, jump.centerY);
        int marker = getInt(jump, "balanceOffset");
        // A changing balance offset shows that the game thread is running before the jump starts.
        until(() -> getInt(jump, "balanceOffset") != marker);

        jump.keyPressed(fire);
        until(() -> is(jump, "falling"));
        // Showing another screen hides the canvas, which pauses the game and clears its thread.
        Display.getDisplay(midlet).setCurrent(new Form("Call"));
        until(() -> jump.paused && jump.gameThread == null);
        Display.getDisplay(midlet).setCurrent(jump);
        waitFor(jump);
        jump.keyPressed(fire);
        assertFalse(jump.paused);

        // The round is over once a score is set and the jumper is no longer falling.
        until(() -> jump.score > 0 && !is(jump, "falling"));
        assertEquals(5, getInt(jump, "bounceCount"));
        Screen screen = new Screen();
        jump.paint(screen);
        assertTrue(screen.drawn.contains("Your score: " + jump.score + "/100"));
        // The first fire after the score shows the menu image; the second returns to the board.
        jump.keyPressed(fire);
        screen = new Screen();
        jump.paint(screen);
        assertEquals(Arrays.asList(get(jump, "menuImage")), screen.drawn);
        jump.keyPressed(fire);
        waitFor(BoardCanvas.class);
    }
}
