package io.github.calbevik.scda;

import static io.github.calbevik.scda.Support.click;
import static io.github.calbevik.scda.Support.elf;
import static io.github.calbevik.scda.Support.screen;
import static io.github.calbevik.scda.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Import with the local compiler present: ISO, archives, an extracted folder, and compiling. */
@RunWith(RobolectricTestRunner.class)
public class OnDeviceImportTest {
    private Application app;
    private File files;
    private Activity setup;

    @Before
    public void setUp() {
        app = StandInPhone.set();
        files = app.getExternalFilesDir(null);
        SDLActivity.mCurrentNativeState = null;
        GameImport.appVersion = Support.VERSION;
    }

    private Activity launch() {
        setup = Robolectric.buildActivity(OnDeviceSetupActivity.class).setup().get();
        return setup;
    }

    /** A game folder as a player has it: default.xbe, Default/, Media/ and lib/ABI/. */
    private Path gameFolder(String name) throws IOException {
        Path game = app.getCacheDir().toPath().resolve(name);
        Files.createDirectories(game.resolve("Default"));
        Files.createDirectories(game.resolve("Media"));
        Files.createDirectories(game.resolve("lib/arm64-v8a"));
        Files.write(game.resolve("default.xbe"), "XBEH-test".getBytes());
        Files.write(game.resolve("Default/d.bin"), new byte[] {1});
        Files.write(game.resolve("Media/m.bin"), new byte[] {2});
        Files.write(game.resolve("lib/arm64-v8a/libscda_code.so"), elf(183));
        return game;
    }

    /** Picks the file through "Import game file", then waits for the game or a stop. */
    private String importFile(String name, byte[] bytes) throws Exception {
        if (setup == null) launch();
        File input = Support.write(new File(app.getCacheDir(), name), bytes);
        click(setup, "Import game file");
        return pick(Uri.fromFile(input));
    }

    private String pick(Uri input) throws Exception {
        ShadowActivity shadow = shadowOf(setup);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(input));
        until(() -> setup.isFinishing() || screen(setup).contains("Setup stopped"));
        return screen(setup);
    }

    private void assertGameStarted(String screen) {
        assertTrue(screen, setup.isFinishing());
        assertEquals(SDLActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(GameImport.isInstalled(files));
    }

    @Test
    public void xisoImageReachesTheGame() throws Exception {
        assertGameStarted(importFile("game.iso", Xiso.of(gameFolder("game"))));
    }

    @Test
    public void gameZipGoesThroughTheArchiveTool() throws Exception {
        assertGameStarted(importFile("game.zip", Support.zip(Support.game(""))));
    }

    @Test
    public void archiveHoldingOneIsoIsExtractedTwice() throws Exception {
        byte[] iso = Xiso.of(gameFolder("game"));
        assertGameStarted(importFile("game.zip", Support.zip("disc/Game.ISO", iso)));
    }

    @Test
    public void extractedFolderIsCopiedFromTheTree() throws Exception {
        gameFolder("game");
        FolderDocuments.root = app.getCacheDir();
        Robolectric.setupContentProvider(FolderDocuments.class, "test.documents");
        launch();
        click(setup, "Extracted folder");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(setup).peekNextStartedActivityForResult().intent.getAction());
        assertGameStarted(pick(DocumentsContract.buildTreeDocumentUri("test.documents", "game")));
    }

    @Test
    public void refusedInputsStopWithTheirReasons() throws Exception {
        Path assetsOnly = gameFolder("assets-only");
        CompileCache.delete(assetsOnly.resolve("lib"));
        assertTrue(importFile("assets.iso", Xiso.of(assetsOnly)).contains("Setup stopped: "
                + "On-device compilation requires the supported unmodified USA default.xbe."));

        click(setup, "Choose another file");
        byte[] beside = Support.zip(Support.game("", "other.iso", new byte[70_000]));
        assertTrue(importFile("beside.zip", beside).contains(
                "Setup stopped: Select one Xbox ISO or one game folder/archive"));

        click(setup, "Choose another file");
        byte[] broken = Xiso.of(gameFolder("broken"));
        broken[32 * 2048 + 20] = 0x7F;
        assertTrue(importFile("broken.iso", broken).contains(
                "Setup stopped: Extraction failed: xiso: entry outside the image"));
        assertFalse(new File(files, "game").exists());
    }

    @Test
    public void compileResumeIsHeldToTheSupportedDefaultXbe() throws Exception {
        Support.install(files);
        Files.delete(new File(files, "game/libscda_code.so").toPath());
        Files.write(new File(files, "game/assets/Media/m.bin").toPath(), new byte[1]);
        launch();
        click(setup, "Compile / resume");
        until(() -> screen(setup).contains("Setup stopped"));
        assertTrue(screen(setup).contains("Setup stopped: Unsupported default.xbe"));
        click(setup, "Compile / resume");
        until(() -> screen(setup).contains("Setup stopped"));
        assertTrue(screen(setup).contains("Resume when ready."));
        assertFalse(GameImport.isInstalled(files));
    }
}
