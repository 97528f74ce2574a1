/*
 * Builds test fixtures for the app's install paths and drives its UI under Robolectric. elf and
 * game assemble the contents of a prebuilt game ZIP and zip packs such name and content pairs into
 * an archive, while install lays out an already installed game directly under a files folder.
 * until runs the main looper while background work finishes, and screen, button and click read and
 * press the views that are shown.
 */
package io.github.calbevik.scda;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helpers: game inputs, screen texts, and waiting for the worker thread. */
final class Support {
    /**
     * The same string game writes as scda-version.txt, so a test can pass a matching or a
     * different version file.
     */
    static final String VERSION = "1.0.0";

    /** A 64-bit little-endian ELF shared-object header for the machine. */
    static byte[] elf(int machine) {
        // Only the identification bytes, the file type and the low machine byte are set;
        // everything else stays zero.
        byte[] header = new byte[64];
        header[0] = 127; header[1] = 'E'; header[2] = 'L'; header[3] = 'F';
        // Byte 4 = 2 selects the 64-bit class, byte 5 = 1 little-endian, offset 16 = 3 the
        // shared-object type, and offset 18 is the low byte of the machine field, so a machine
        // above 255 is cut by the byte cast; 183 and 62, used by game, are the ELF numbers for
        // AArch64 and x86-64.
        header[4] = 2; header[5] = 1; header[16] = 3; header[18] = (byte) machine;
        return header;
    }

    /** A ZIP of name and content pairs; a name ending in / is a directory. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name and content pairs, so an odd count or wrong types throw; a
            // directory still needs a byte array, an empty one, because every pair is written.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        // Read only after the try has closed the stream, since closing writes the ZIP's central
        // directory.
        return bytes.toByteArray();
    }

    /** The entries of a prebuilt game ZIP, under prefix, with more entries after them. */
    static Object[] game(String prefix, Object... more) {
        // With prefix "" the game sits at the archive root; a prefix such as "pack/" puts it under
        // a top folder.
        Object[] game = {
            prefix + "assets/default.xbe", "XBEH-test".getBytes(),
            prefix + "assets/Default/d.bin", new byte[] {1},
            prefix + "assets/Media/m.bin", new byte[] {2},
            prefix + "lib/arm64-v8a/libscda_code.so", elf(183),
            prefix + "lib/x86_64/libscda_code.so", elf(62),
            prefix + "scda-version.txt", VERSION.getBytes(),
        };
        // Extra entries go after the game's; reusing one of its names makes ZipOutputStream throw
        // a duplicate entry error rather than replace it.
        Object[] all = new Object[game.length + more.length];
        System.arraycopy(game, 0, all, 0, game.length);
        System.arraycopy(more, 0, all, game.length, more.length);
        return all;
    }

    /**
     * Overwrites any existing file; the parent folder must already exist.
     */
    static File write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A ready install: game/assets and game/libscda_code.so. */
    static void install(File files) throws IOException {
        // The folders are made first because write creates no parents, and default.xbe lands in
        // game/assets, which exists once these are made.
        for (String folder : new String[] {"game/assets/Default", "game/assets/Media"}) {
            new File(files, folder).mkdirs();
        }
        write(new File(files, "game/assets/default.xbe"), "XBEH".getBytes());
        write(new File(files, "game/libscda_code.so"), elf(183));
    }

    /** Runs the main looper until the condition holds, while the worker thread goes on. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one already true returns at once; each
        // pass runs the main thread's posted tasks and then sleeps so the worker thread can go on,
        // failing after 60 seconds.
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The texts shown on the activity's screen, one a line. */
    static String screen(Activity activity) {
        return screen(activity.getWindow());
    }

    static String screen(android.app.Dialog dialog) {
        return screen(dialog.getWindow());
    }

    private static String screen(android.view.Window window) {
        StringBuilder out = new StringBuilder();
        // The decor view is the window's root, so activity and dialog texts are gathered the same
        // way.
        Start.texts(window.getDecorView(), out);
        return out.toString();
    }

    /** The shown button whose text starts with the label. */
    static Button button(Activity activity, String label) {
        // find returns null when nothing matches, which the assertion turns into a failure that
        // prints the screen.
        Button found = find(activity.getWindow().getDecorView(), label);
        assertNotNull("No button " + label + " in\n" + screen(activity), found);
        return found;
    }

    private static Button find(View view, String label) {
        // isShown is false for a view whose ancestor is hidden, so a hidden subtree is skipped
        // whole; the search is depth-first in child order and matches on a prefix, so the first
        // match wins.
        if (!view.isShown()) return null;
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String label) {
        button(activity, label).performClick();
        // Running the looper after the click lets the handlers the click posted run before the
        // test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
