package io.github.calbevik.scda;

import static io.github.calbevik.scda.Support.button;
import static io.github.calbevik.scda.Support.click;
import static io.github.calbevik.scda.Support.screen;
import static io.github.calbevik.scda.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The setup screen's jobs, from the launcher as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {
    private Application app;
    private File files;

    @Before
    public void setUp() {
        app = StandInPhone.set();
        files = app.getExternalFilesDir(null);
        SDLActivity.mCurrentNativeState = null;
    }

    private Activity launch() {
        return Robolectric.buildActivity(OnDeviceSetupActivity.class).setup().get();
    }

    @Test
    public void startShowsSetupScreenWithVersion() {
        String screen = screen(launch());
        for (String text : new String[] {"SCDA - Android", "SETUP", "Import game file",
                "Extracted folder", "Check for updates", "Requirements", "Licenses",
                "Share device report", "1.0.0\nSCDA Android"}) {
            assertTrue(text + " in\n" + screen, screen.contains(text));
        }
    }

    @Test
    public void readyInstallShowsPlayAndLiveSessionReturnsToGame() throws Exception {
        Support.install(files);
        Activity menu = launch();
        assertTrue(screen(menu).contains("MAIN MENU"));
        click(menu, "Play");
        assertEquals(SDLActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());

        SDLActivity.mCurrentNativeState = SDLActivity.NativeState.RUNNING;
        Activity again = Robolectric.buildActivity(OnDeviceSetupActivity.class).create().get();
        assertEquals(SDLActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** The base SetupActivity is the form without a local compiler: a prebuilt game ZIP. */
    @Test
    public void pickedGameZipIsImportedAndStartsTheGame() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(setup);
        File zip = Support.write(new File(app.getCacheDir(), "game.zip"),
                Support.zip(Support.game("")));
        click(setup, "Import game ZIP");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        until(() -> setup.isFinishing());
        assertEquals(SDLActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(GameImport.isInstalled(files));
    }

    @Test
    public void badZipStopsWithItsMessageAndChooseAnotherFileReturns() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(setup);
        File zip = Support.write(new File(app.getCacheDir(), "bad.zip"),
                Support.zip(Support.game("", "../evil.so", new byte[1])));
        click(setup, "Import game ZIP");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
        until(() -> screen(setup).contains("Setup stopped: Unsafe ZIP path: ../evil.so"));
        assertFalse(new File(files, "game").exists());
        click(setup, "Choose another file");
        assertTrue(screen(setup).contains("Import game ZIP"));
        assertFalse(setup.isFinishing());
    }

    @Test
    public void cancelWhileImportingStopsAndLeavesNoGame() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(setup);
        Uri slow = Uri.parse("content://slow/game.zip");
        java.io.PipedOutputStream writer = new java.io.PipedOutputStream();
        shadowOf(app.getContentResolver()).registerInputStream(slow,
                new java.io.PipedInputStream(writer));
        click(setup, "Import game ZIP");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(slow));
        assertTrue(screen(setup).contains("Importing game"));
        click(setup, "Back / cancel");
        until(() -> screen(setup).contains("Setup stopped"));
        assertTrue(screen(setup).contains("Choose another file"));
        assertFalse(new File(files, "game").exists());
    }

    @Test
    public void updateCheckAgainstLocalReleases() throws Exception {
        String[] tag = {"v1.2.0"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/repos/example-user/example-repo/releases/latest", exchange -> {
            byte[] body = ("{\"tag_name\":\"" + tag[0] + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("scda.githubApi", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Activity setup = launch();
            click(setup, "Check for updates");
            until(() -> screen(setup).contains("Update available"));
            assertTrue(screen(setup).contains("Version 1.2.0 is available. You have 1.0.0."));
            click(setup, "Open release page");
            Intent view = shadowOf(setup).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://github.com/example-user/example-repo/releases/tag/v1.2.0",
                    view.getDataString());

            click(setup, "Back");
            tag[0] = "v1.0.0";
            click(setup, "Check for updates");
            until(() -> screen(setup).contains("You have the newest version (1.0.0)."));

            click(setup, "Back");
            server.stop(0);
            click(setup, "Check for updates");
            until(() -> screen(setup).contains("Could not reach GitHub."));
        } finally {
            server.stop(0);
            System.clearProperty("scda.githubApi");
        }
    }

    @Test
    public void requirementsAndLicensesPages() {
        Activity setup = launch();
        click(setup, "Requirements");
        String page = screen(setup);
        assertTrue(page.contains("Formats / setup"));
        assertTrue(page.contains("Your own supported original Xbox copy is required."));
        click(setup, "Formats / setup");
        assertTrue(screen(setup).contains("Import ISO/XISO, ZIP, 7z, RAR or TAR"));
        setup.onBackPressed();
        assertTrue(screen(setup).contains("Import game file"));

        click(setup, "Licenses");
        assertTrue(screen(setup).contains("No packaged notices found."));
    }

    @Test
    public void deviceReportSharesAndOpensIssueForm() throws Exception {
        Files.write(new File(app.getFilesDir(), "last-vulkan-report.txt").toPath(),
                "GPU: stand-in\n".getBytes());
        Activity setup = launch();
        click(setup, "Share device report");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Support.screen(dialog).contains("GPU: stand-in"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("SCDA Android device report\n\nApp: 1.0.0"));
        assertTrue(text, text.contains("Turnip eligibility: Supported match"));

        click(setup, "Share device report");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Uri issue = shadowOf(setup).getNextStartedActivity().getData();
        assertEquals("/example-user/example-repo/issues/new", issue.getPath());
        assertTrue(issue.getQueryParameter("body").contains("Player result: Not tested"));
    }

    @Test
    public void footerSelectPerformsLastFocusedRowAndBackReturns() {
        Activity setup = launch();
        button(setup, "Requirements").requestFocus();
        click(setup, "\u24b6 Select");
        assertTrue(screen(setup).contains("Formats / setup"));
        click(setup, "\u24b7 Back");
        assertTrue(screen(setup).contains("Import game file"));
    }
}
