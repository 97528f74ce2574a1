package io.github.calbevik.scda;

import static io.github.calbevik.scda.Support.elf;
import static io.github.calbevik.scda.Support.game;
import static io.github.calbevik.scda.Support.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GameImport's rules for a game ZIP; a refused ZIP leaves no game folder and no stage. */
public class GameImportTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private File files;

    @Before
    public void setUp() {
        files = temporary.getRoot();
        GameImport.appVersion = Support.VERSION;
    }

    private String refused(boolean allowAssetsOnly, Object... entries) throws IOException {
        byte[] bytes = zip(entries);
        IOException error = assertThrows(IOException.class, () -> GameImport.extract(
                new ByteArrayInputStream(bytes), files, 183, allowAssetsOnly, (m, b) -> { }));
        assertFalse(new File(files, "game").exists());
        assertFalse(new File(files, ".game-import").exists());
        return error.getMessage();
    }

    @Test
    public void gameZipKeepsTheDevicesLibrary() throws IOException {
        GameImport.extract(new ByteArrayInputStream(zip(game(""))), files, 183, (m, b) -> { });
        assertTrue(GameImport.isInstalled(files));
        assertFalse(new File(files, "game/lib").exists());
        assertEquals("game folder is never replaced",
                "The game folder already exists; it has not been overwritten.",
                assertThrows(IOException.class, () -> GameImport.extract(
                        new ByteArrayInputStream(zip(game(""))), files, 183, (m, b) -> { }))
                        .getMessage());
    }

    @Test
    public void unsafeAndUnexpectedNamesAreRefused() throws IOException {
        for (String name : new String[] {"../x", "/abs", "assets/Media/a\\b", "c:x",
                "assets//Media", "assets/Media/./x"}) {
            assertTrue(name, refused(false, game("", name, new byte[1]))
                    .startsWith("Unsafe ZIP path: "));
        }
        assertTrue(refused(false, game("", "readme.txt", new byte[1]))
                .startsWith("Unexpected ZIP path: readme.txt."));
        assertTrue(refused(false, game("", "lib/armeabi-v7a/libscda_code.so", elf(40)))
                .startsWith("Unexpected ZIP path: "));
    }

    @Test
    public void duplicatePathInAnotherCaseIsRefused() throws IOException {
        assertEquals("Duplicate ZIP path: assets/Media/M.BIN",
                refused(false, game("", "assets/Media/M.BIN", new byte[1])));
    }

    @Test
    public void wrongBuilderVersionIsRefused() throws IOException {
        Object[] entries = game("");
        entries[entries.length - 1] = "0.9.0\n".getBytes();
        assertTrue(refused(false, entries).startsWith(
                "This game ZIP was made by Windows builder 0.9.0, but this app is 1.0.0."));
    }

    @Test
    public void libraryForTheWrongMachineIsRefused() throws IOException {
        Object[] entries = game("");
        entries[7] = elf(62);
        assertTrue(refused(false, entries).startsWith("libscda_code.so is not a matching"));
        Object[] oneAbi = {
            "assets/default.xbe", "XBEH".getBytes(), "assets/Default/d", new byte[1],
            "assets/Media/m", new byte[1], "lib/x86_64/libscda_code.so", elf(62)};
        assertTrue(refused(false, oneAbi).startsWith("Game ZIP has no library for this device."));
    }

    @Test
    public void assetsOnlyIsRefusedAtTheDefaultXbeCheck() throws IOException {
        Object[] assets = {
            "assets/default.xbe", "XBEH-modified".getBytes(), "assets/Default/d", new byte[1],
            "assets/Media/m", new byte[1]};
        assertEquals("On-device compilation requires the supported unmodified USA default.xbe.",
                refused(true, assets));
        assertEquals("Missing or incomplete libscda_code.so.", refused(false, assets));
        Object[] notXbe = assets.clone();
        notXbe[1] = "MZ-program".getBytes();
        assertEquals("default.xbe is not an Xbox executable.", refused(true, notXbe));
    }
}
