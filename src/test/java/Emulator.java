import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts PubFunDrunk on MicroEmulator's headless 240x320 device, waits for its
 * screens and reads the fields that the screens draw from.
 */
class Emulator {
    static PubFunDrunk midlet;

    static PubFunDrunk start() {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "PubFunDrunk"});
        midlet = (PubFunDrunk) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the game and dismisses the splash and the warning, as a user does, to the main menu. */
    static List menu() {
        start();
        ((AnimatedCanvas) waitFor("splashScreen")).keyReleased(-5);
        ((AnimatedCanvas) waitFor("warningScreen")).keyReleased(-5);
        return (List) waitFor(List.class);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the screen that the MIDlet holds in this field is shown. */
    static Displayable waitFor(String field) {
        until(() -> get(midlet, field) != null && current() == get(midlet, field));
        return current();
    }

    static void waitFor(Displayable screen) {
        until(() -> current() == screen);
    }

    static Displayable waitFor(Class<?> type) {
        until(() -> type.isInstance(current()));
        return current();
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    static boolean is(Object target, String name) {
        return ((Boolean) get(target, name)).booleanValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls a method without arguments that the target's class, or a superclass, declares. */
    static Object call(Object target, String name) {
        try {
            for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == 0) {
                        method.setAccessible(true);
                        return method.invoke(target);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Every line of the text fits the screen's 240 pixels in the default font. */
    static void assertWrapped(String text) {
        assertTrue(text.indexOf('\n') > 0);
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Font.getDefaultFont().stringWidth(lines[i]) <= 240);
        }
    }

    /**
     * A Graphics that records what is drawn. A bitmap font glyph is recorded as its clip width
     * and the image offset inside the clip, which tell the glyph apart.
     */
    static final class Screen extends Graphics {
        final ArrayList<String> glyphs = new ArrayList<String>();
        final ArrayList<Object> drawn = new ArrayList<Object>();
        private int clipX, clipY, clipWidth = 240, clipHeight = 320;

        /** The text was drawn in this font, glyph after glyph. */
        boolean shows(BitmapFont font, String text) {
            Screen expected = new Screen();
            font.drawText(expected, text, 0, 0);
            return Collections.indexOfSubList(glyphs, expected.glyphs) >= 0;
        }

        public void setClip(int x, int y, int width, int height) {
            clipX = x;
            clipY = y;
            clipWidth = width;
            clipHeight = height;
        }

        public int getClipX() {
            return clipX;
        }

        public int getClipY() {
            return clipY;
        }

        public int getClipWidth() {
            return clipWidth;
        }

        public int getClipHeight() {
            return clipHeight;
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            glyphs.add(clipWidth + ":" + (clipX - x) + ":" + (clipY - y));
            drawn.add(image);
        }

        public void drawString(String text, int x, int y, int anchor) {
            drawn.add(text);
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void fillArc(int x, int y, int width, int height, int start, int arc) {
        }
    }
}
