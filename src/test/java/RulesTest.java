import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules that the game rests on: the font, the text wrapper, the walk and the jump. */
public class RulesTest extends Emulator {

    @Before
    public void startDevice() {
        start();
    }

    @Test
    public void bitmapFontReadsFourRowsOfWidthsAndMeasuresText() {
        BitmapFont font = new BitmapFont("/fonts/freon_outline");
        assertEquals(16, font.charHeight);
        // A is 11 wide and b 9, 1 is 6 and ! 4, each followed by the spacing of 1; a space is 4
        assertEquals(12 + 10 + 4 + 7 + 5, font.measureText("Ab 1!"));
        // the last glyph of each row: [ { @ /
        assertEquals(7 + 7 + 14 + 9, font.measureText("[{@/"));
        assertEquals(0, font.measureText("~"));

        // each glyph is cut from its row at the running sum of the widths before it, plus gaps
        Screen screen = new Screen();
        font.drawText(screen, "Bb1!", 0, 0);
        assertEquals(Arrays.asList("10:12:0", "9:10:17", "6:10:34", "4:0:51"), screen.glyphs);
    }

    @Test
    public void textWrapperBreaksOnNewlinesAndWidthAndGivesALongWordItsOwnLine() {
        assertEquals("one\ntwo three", TextWrapper.wrapText("one\ntwo three", 240));
        assertEquals("\n\n\na b c", TextWrapper.wrapText("\n\n\na b c", 240));
        // the width of a line is measured with the space before the next word
        int width = Font.getDefaultFont().stringWidth("aaa bbb");
        assertEquals("aaa bbb\nccc", TextWrapper.wrapText("aaa bbb ccc", width));
        assertEquals("aaa\nbbbbbbbbbbbbbbb\nccc", TextWrapper.wrapText("aaa bbbbbbbbbbbbbbb ccc", width));
    }

    @Test
    public void drinkStatementFollowsTheDistanceWalked() {
        DrunkWalkCanvas walk = new DrunkWalkCanvas(midlet);
        BitmapFont font = (BitmapFont) get(walk, "font");
        set(walk, "finished", Boolean.TRUE);
        int[] distances = {24, 25, 49, 50, 74, 75, 100};
        String[] statements = {"Drink 3 Shots", "Drink 2 Shots", "Drink 2 Shots", "Drink 1 Shot", "Drink 1 Shot",
            "No Drinks For You!", "No Drinks For You!"};
        for (int i = 0; i < distances.length; i++) {
            set(walk, "distance", Integer.valueOf(distances[i]));
            set(walk, "gaugeValue", Integer.valueOf(distances[i]));
            Screen screen = new Screen();
            walk.paint(screen);
            assertTrue(statements[i], screen.shows(font, statements[i]));
            assertEquals(distances[i] == 100, screen.shows(font, "Well Done!!"));
            assertEquals(distances[i] < 100, screen.shows(font, "You Walked " + distances[i] + "m"));
        }
    }

    @Test
    public void steeringChangesTheDriftThatGrowsAsTheWalkGoesOn() {
        DrunkWalkCanvas walk = new DrunkWalkCanvas(midlet);
        // no key: the walker drifts on in the direction he leans, 3 faster each frame
        call(walk, "updatePosition");
        assertEquals(103, getInt(walk, "speed"));
        assertEquals(101, getInt(walk, "playerX"));
        // left, by game action: three times the drift against him
        walk.keyPressed(walk.getKeyCode(Canvas.LEFT));
        call(walk, "updatePosition");
        assertEquals(97, getInt(walk, "speed"));
        walk.keyReleased(walk.getKeyCode(Canvas.LEFT));
        // 6 steers right; after 400 frames the drift and the steering are 2 stronger
        set(walk, "frameCount", Integer.valueOf(400));
        walk.keyPressed(Canvas.KEY_NUM6);
        call(walk, "updatePosition");
        assertEquals(97 + 15 + 5, getInt(walk, "speed"));
        // leaning left, the drift pulls further left
        walk.keyReleased(Canvas.KEY_NUM6);
        set(walk, "speed", Integer.valueOf(-100));
        call(walk, "updatePosition");
        assertEquals(-105, getInt(walk, "speed"));
    }

    @Test
    public void bungeeSetUpStaysInItsBoundsAndHittingTheGroundEndsTheRound() {
        BungeeJumpCanvas jump = new BungeeJumpCanvas(midlet, 240, 320);
        jump.restart();
        // after the start-up thread has shown the splash, which would hide the jump
        waitFor("splashScreen");
        Display.getDisplay(midlet).setCurrent(jump);
        int left = jump.getKeyCode(Canvas.LEFT);
        int right = jump.getKeyCode(Canvas.RIGHT);
        int[] bounds = {2000, 200, 22, 1, 4, 0};
        String[] rows = {"height", "beers", "difficulty"};
        for (int row = 0; row < rows.length; row++) {
            for (int i = 0; i < 30; i++) {
                jump.keyPressed(right);
            }
            assertEquals(bounds[row * 2], getInt(jump, rows[row]));
            for (int i = 0; i < 30; i++) {
                jump.keyPressed(left);
            }
            assertEquals(bounds[row * 2 + 1], getInt(jump, rows[row]));
            jump.keyPressed(jump.getKeyCode(Canvas.DOWN));
        }
        jump.keyPressed(jump.getKeyCode(Canvas.UP));
        assertTrue(is(jump, "difficultySelected"));
        jump.keyPressed(jump.getKeyCode(Canvas.UP));
        assertTrue(is(jump, "beersSelected"));
        for (int i = 0; i < 30; i++) {
            jump.keyPressed(right);
        }
        jump.keyPressed(jump.getKeyCode(Canvas.DOWN));
        for (int i = 0; i < 4; i++) {
            jump.keyPressed(right);
        }
        // 200 m, 22 beers, suicidal: the rope is longer than the fall
        int fire = jump.getKeyCode(Canvas.FIRE);
        jump.keyPressed(fire);
        jump.keyPressed(fire);
        assertFalse(jump.inMenu);
        jump.keyPressed(fire);
        until(() -> is(jump, "finished"));
        assertTrue(getInt(jump, "bounceCount") == 5 && getInt(jump, "maxDepth") > getInt(jump, "height"));
    }

    @Test
    public void bungeeScoreIsClampedToFiveToHundred() {
        BungeeJumpCanvas jump = new BungeeJumpCanvas(midlet, 240, 320);
        int[][] rounds = {
            // startHeight, beerLevel, difficultyIndex, balanceOffset, score
            {800, 3, 0, 10, 5},
            {2000, 5, 2, 0, 60},
            {2000, 23, 4, 0, 100},
        };
        for (int i = 0; i < rounds.length; i++) {
            set(jump, "startHeight", Integer.valueOf(rounds[i][0]));
            set(jump, "height", Integer.valueOf(rounds[i][0] * 2 + 160));
            set(jump, "maxDepth", Integer.valueOf(rounds[i][0] * 2 + 160));
            set(jump, "beerLevel", Integer.valueOf(rounds[i][1]));
            set(jump, "difficultyIndex", Integer.valueOf(rounds[i][2]));
            set(jump, "balanceOffset", Integer.valueOf(rounds[i][3]));
            assertEquals(rounds[i][4], ((Integer) call(jump, "calculateScore")).intValue());
        }
    }

    @Test
    public void exitScreenDestroysTheMidletAfterFiveSeconds() {
        List menu = menu();
        PubFunDrunk game = midlet;
        long shown = System.currentTimeMillis();
        select(menu, 5);
        waitFor(SplashCanvas.class);
        until(() -> MIDletBridge.getMIDletContext(game) == null);
        assertTrue(System.currentTimeMillis() - shown >= 5000);
    }
}
