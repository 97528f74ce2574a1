/*
 * A setup activity decides on start whether the game is already usable. If it is and SDLActivity
 * already holds a native state, the activity launches the game directly. Otherwise it builds a
 * SetupView, wires its buttons, and sends a picked file or folder, or a resume request, to
 * importZip. That method runs a background worker that imports the input and then compiles when a
 * build is pending, posting throttled progress to the UI thread. On success the worker launches
 * the game; on failure it shows a retry page. The picking and worker fields track the pending
 * picker and background work, and they are saved across recreation. Back and cancel interrupt the
 * worker. Local compilation is off in this class: supportsLocalCompilation returns false and
 * compileGame does nothing unless a subclass overrides them.
 */
package io.github.calbevik.scda;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * Setup screen: imports or resumes one user-supplied original Xbox game and
 * then starts the game.
 */
public class SetupActivity extends Activity {
    /**
     * Request code for the file picker; the folder picker uses request code 2.
     */
    private static final int PICK_ZIP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            GameImport.appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            GameImport.appVersion = null;
        }
        File documents = getExternalFilesDir(null);
        // ready() is only consulted when external storage exists, since every check inside it
        // needs that directory.
        boolean checked = documents != null && ready(documents);
        if (checked && SDLActivity.mCurrentNativeState != null) { launchGame(); return; }
        setup = new SetupView(this, supportsLocalCompilation(),
                this::showRequirements, this::showImportLicenses, this::cancelSetup);
        setup.version(GameImport.appVersion != null ? GameImport.appVersion : "unknown version");
        DriverChoice.attach(setup.driver);
        setup.report.setOnClickListener(v -> DeviceReport.show(this));
        setup.update.setOnClickListener(v -> checkUpdates());
        setup.play.setOnClickListener(v -> launchGame());
        select = setup.select;
        folder = setup.folder;
        progress = setup.progress;
        status = setup.status;
        // The label reflects the state at creation, but the click handler checks pendingBuild
        // again at click time. A click starts a resume when a build is pending and opens the file
        // picker otherwise.
        select.setText(pendingBuild(documents) ? "Compile / resume"
                : importLabel());
        select.setOnClickListener(v -> {
            File current = getExternalFilesDir(null);
            if (pendingBuild(current)) importZip(null);
            else pickZip();
        });
        if (folder != null) {
            folder.setOnClickListener(v -> pickFolder());
            folder.setVisibility(pendingBuild(documents) ? View.GONE
                    : View.VISIBLE);
        }
        if (pendingBuild(documents)) setup.phase("02  COMPILE / RESUME");
        // On Android 11 and newer, the window draws edge to edge and the listener pads the content
        // by the system-bar and cutout insets. Older versions fall back to fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Draw edge to edge and pad the content away from bars and cutouts.
            getWindow().setDecorFitsSystemWindows(false);
            setup.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return insets;
            });
        } else {
            setup.setFitsSystemWindows(true);
        }
        setContentView(setup);
        // Requests an inset pass so the listener pads the first layout, not only later inset
        // changes.
        setup.requestApplyInsets();
        // A picker result may still arrive after recreation, so the selection stays disabled while
        // the saved flag says a picker was open.
        picking = savedInstanceState != null
                && savedInstanceState.getBoolean("picking");
        setSelectionEnabled(!picking && documents != null);
        if (documents == null) {
            status.setText("App storage is unavailable. Check storage and restart SCDA.");
        } else if (savedInstanceState != null
                && savedInstanceState.getBoolean("importing")) {
            // The recreated activity has no worker of its own, so an import running before
            // recreation is reported as interrupted.
            status.setText("The previous import was interrupted. Select the input again to retry.");
        }
        select.requestFocus();
        if (checked) setup.showReady();
    }

    /**
     * Runs the network request on a background thread and disables the button until the result is
     * shown, so checks cannot overlap. The tag is kept for the release-page link. For example, a
     * latest tag of "v1.3" is shown to the user as "1.3".
     */
    private void checkUpdates() {
        setup.update.setEnabled(false);
        setup.update.setText("Checking…");
        String current = GameImport.appVersion;
        new Thread(() -> {
            String message, newest = null;
            try {
                String latest = UpdateCheck.newest(UpdateCheck.fetch(current));
                if (latest != null && UpdateCheck.isNewer(latest, current)) {
                    newest = latest;
                    message = "Version " + latest.replaceFirst("^v", "")
                            + " is available. You have " + current
                            + ".\n\nDownload the APK and the Windows builder of that version"
                            + " from its release page. Install the APK over this app; do not"
                            + " uninstall it, or saves and settings are deleted.";
                } else message = "You have the newest version (" + current + ").";
            } catch (IOException | RuntimeException error) {
                Log.w("SCDAUpdate", "Update check failed", error);
                message = "Could not reach GitHub. Check the internet connection and try again.";
            }
            String text = message;
            String tag = newest;
            runOnUiThread(() -> {
                // The activity may have been closed while the request was running; in that case
                // the result is dropped.
                if (isDestroyed() || isFinishing()) return;
                setup.update.setEnabled(true);
                setup.update.setText("Check for updates");
                setup.message(tag != null ? "Update available" : "Updates", text,
                        tag != null ? "Open release page" : null,
                        () -> {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(UpdateCheck.page(tag))));
                            } catch (ActivityNotFoundException missingBrowser) {
                                status.setText("No browser available. Open "
                                        + UpdateCheck.page(tag));
                            }
                        });
            });
        }, "SCDA update check").start();
    }

    private SetupView setup;

    /**
     * If a worker is running, it is interrupted and its completion callback shows the outcome. If
     * a build is pending, it resumes; otherwise the view returns to the import page with selection
     * re-enabled.
     */
    private void cancelSetup() {
        if (worker != null) {
            worker.interrupt();
            setup.workProgress("Cancelling… Verified compiler work will be retained.", -1);
        } else if (pendingBuild(getExternalFilesDir(null))) {
            importZip(null);
        } else {
            setup.showImportPage();
            setSelectionEnabled(true);
        }
    }

    private void showRequirements() {
        String source = supportsLocalCompilation()
                ? "Use your own supported original Xbox game, not PC or Xbox 360.\n\nImport ISO/XISO, ZIP, 7z, RAR or TAR, or an extracted folder with default.xbe, Default/ and Media/. Archives may contain one ISO or one game folder. Encrypted/split archives and CHD/CSO/CCI are unsupported.\n\nAllow about 3.5 GB for campaign files, plus the input copy, temporary extraction and at least 512 MiB for compilation. Compilation took 6–8 minutes on the tested ARM64 phone, excluding import; other devices may differ. Keep setup open; Back cancels.\n\nMatching prebuilt-library ZIPs also work. Saves and settings are not changed. Controller recommended; touch controls are available."
                : "Use a ZIP from the matching Windows builder. ZIP root: lib/arm64-v8a/libscda_code.so, lib/x86_64/libscda_code.so and assets/. Inside assets/: default.xbe, Default/ and Media/.\n\nAllow space for the extracted game in addition to the ZIP. Keep setup open; Back cancels. Saves and settings are not changed. Controller recommended; touch controls are available.";
        String[] headings = {"Game", "Formats / setup", "Storage", "Device", "Controls", "Your data"};
        String[] bodies = {"Your own supported original Xbox copy is required. "
                + "Not PC or Xbox 360. The importer checks the executable hash. "
                + "No game content is included.",
                source,
                "Allow about 3.5 GB for campaign files, plus the input copy "
                + "and temporary extraction. Local compilation requires at "
                + "least 512 MiB free. A working installation does not need "
                + "reimporting after a normal app update.",
                "Android 10 or newer (Android 10 experimental). Vulkan 1.1. ARM64 and x86_64 support local compilation; a ZIP from the matching Windows builder also works. Compatibility depends on the GPU and driver.",
                "Controller recommended; touch controls are available. Optional "
                + "phone gyro aiming is configured in the in-game controller settings.",
                "Install updates over the existing app with the same signing "
                + "certificate. Do not uninstall or clear app data: saves and "
                + "settings would be deleted."};
        setup.browse("Requirements", headings, i -> bodies[i], false);
    }

    /**
     * Because this returns false, pendingBuild is always false, the folder-picker result is
     * ignored and the label reads "Import game ZIP".
     */
    protected boolean supportsLocalCompilation() {
        return false;
    }

    /**
     * Notice names are sorted to give a stable list order. Each notice's text is read only when
     * its entry is requested. A read error becomes the notice text, while an empty or missing
     * directory is shown as a message.
     */
    protected void showImportLicenses() {
        try {
            String[] names = getAssets().list("licenses");
            if (names == null || names.length == 0) throw new IOException("No packaged notices found.");
            Arrays.sort(names);
            setup.browse("Licenses", names, i -> {
                try (Reader input = new InputStreamReader(getAssets().open("licenses/" + names[i]), StandardCharsets.UTF_8)) {
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[4096];
                    // Reads 4096-character chunks until read returns -1 at the end of the stream.
                    for (int n; (n = input.read(buffer)) != -1;) text.append(buffer, 0, n);
                    return text.toString();
                } catch (IOException error) {
                    return "Cannot read notice: " + error.getMessage();
                }
            }, true);
        } catch (IOException error) { setup.message("Licenses", error.getMessage(), null, null); }
    }

    protected void compileGame(File documents, GameImport.Progress progress) throws IOException {}

    /**
     * A null stream from the content resolver becomes an IOException, so the worker reports it
     * like any other import failure.
     */
    protected void importSource(Uri source, File documents, int expectedMachine,
            GameImport.Progress progress) throws IOException {
        try (InputStream zipStream = getContentResolver().openInputStream(source)) {
            if (zipStream == null) throw new IOException("Cannot open the selected ZIP.");
            GameImport.extract(zipStream, documents, expectedMachine,
                    supportsLocalCompilation(), progress);
        }
    }

    private TextView status;
    private ProgressBar progress;
    private Button select;
    private Button folder;
    private boolean picking;
    private Thread worker;

    private String importLabel() {
        return supportsLocalCompilation()
                ? "Import game file\nISO / XISO · ZIP · 7z · RAR · TAR"
                : "Import game ZIP";
    }

    private void setSelectionEnabled(boolean enabled) {
        select.setEnabled(enabled);
        if (folder != null) folder.setEnabled(enabled);
    }

    private void pickFolder() {
        try {
            picking = true;
            setSelectionEnabled(false);
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 2);
        } catch (ActivityNotFoundException error) {
            picking = false;
            setSelectionEnabled(true);
            status.setText("No system folder picker is available on this device.");
        }
    }

    /**
     * True when extracted game assets exist under game/assets but no installation is recorded yet,
     * which means compilation still has to run or resume.
     */
    private boolean pendingBuild(File documents) {
        return supportsLocalCompilation() && documents != null
                && GameImport.hasAssets(new File(documents, "game/assets"))
                && !GameImport.isInstalled(documents);
    }

    /**
     * The game is ready if it is installed, or if assets exist and libscda_code.so is found in
     * external storage, internal files or the native library directory.
     */
    private boolean ready(File documents) {
        if (GameImport.isInstalled(documents)) return true;
        return GameImport.hasAssets(new File(documents, "assets"))
                && (new File(documents, "libscda_code.so").isFile()
                || new File(getFilesDir(), "libscda_code.so").isFile()
                || new File(getApplicationInfo().nativeLibraryDir,
                        "libscda_code.so").isFile());
    }

    private void pickZip() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // Archives and CD-image formats usually have no reliable MIME type.
        pick.setType("*/*");
        try {
            picking = true;
            setSelectionEnabled(false);
            startActivityForResult(pick, PICK_ZIP);
        } catch (ActivityNotFoundException error) {
            picking = false;
            setSelectionEnabled(true);
            status.setText("No system file picker is available on this device.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file-picker result is always handled. The folder result, request code 2, is handled
        // only when local compilation is supported.
        if (requestCode != PICK_ZIP
                && !(requestCode == 2 && supportsLocalCompilation())) return;
        // Selection is re-enabled even when the user cancels the picker.
        picking = false;
        setSelectionEnabled(true);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            status.setText("No input selected. You can try again.");
            return;
        }
        importZip(data.getData());
    }

    protected void importZip(Uri initialZip) {
        // Keep selection disabled while an input is imported or compiled.
        setSelectionEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // Captured before any work starts. It picks the first phase label and the retry wording in
        // the failure message.
        boolean pendingAtStart = pendingBuild(getExternalFilesDir(null));
        setup.showWorkPage(pendingAtStart || initialZip == null,
                initialZip == null ? "Preparing to resume…" : "Opening input…", true);
        setup.phase(pendingAtStart || initialZip == null ? "02  COMPILE"
                : "01  IMPORT");
        // Keeps the screen on during long import or compilation; the final UI callback clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        worker = new Thread(() -> {
            String error = null;
            try {
                File documents = getExternalFilesDir(null);
                if (documents == null) throw new IOException("App storage is unavailable.");
                // Only the primary ABI is checked: "x86_64" selects 62, and any other value, such
                // as "arm64-v8a", selects 183.
                int expected = Build.SUPPORTED_ABIS[0].equals("x86_64")
                        ? 62  // x86-64: EM_X86_64
                        : 183; // AArch64: EM_AARCH64
                // A one-element array, because the anonymous class can only capture effectively
                // final locals yet must update the time of its last publish.
                final long[] lastPublish = { 0 };
                GameImport.Progress publish = new GameImport.Progress() {
                            @Override public void update(String message, long done) {
                                publish(message, done, -1);
                            }

                            @Override
                            public void updatePercent(String message, int percent) {
                                publish(message, -1, percent);
                            }

                            private void publish(String message, long done, int percent) {
                                long now = SystemClock.elapsedRealtime();
                                // Only byte-count updates (done ≥ 0) are throttled; percentage
                                // updates pass done = -1 and are always shown. For example, after
                                // a publish at 0 ms, a byte update at 100 ms is dropped and one at
                                // 300 ms is shown. 5242880 bytes appears as "Processed 5.0 MiB ·
                                // message".
                                if (done >= 0 && now - lastPublish[0] < 250) return;
                                lastPublish[0] = now;
                                // Byte updates carry no percentage; they are
                                // throttled to one UI update per 250 ms.
                                String text = done < 0 ? message : String.format(Locale.ROOT,
                                        "Processed %.1f MiB · %s", done / 1_048_576d, message);
                                runOnUiThread(() -> {
                                    if (!isDestroyed()) setup.workProgress(text, percent);
                                });
                            }
                        };
                // A null URI means resume, so nothing is imported and the worker goes straight to
                // the pending-build check.
                if (initialZip != null) importSource(initialZip, documents,
                        expected, publish);
                // Checked after the import, so a fresh input that leaves unbuilt assets continues
                // to compilation in the same run.
                if (pendingBuild(documents)) {
                    runOnUiThread(() -> {
                        if (!isDestroyed()) {
                            setup.phase("02  COMPILE");
                            setup.showWorkPage(true, "Starting compilation…", true);
                        }
                    });
                    compileGame(documents, publish);
                }
            } catch (IOException | RuntimeException failure) {
                // Some exceptions have no message, so the exception's string form is used instead.
                error = failure.getMessage() != null ? failure.getMessage() : failure.toString();
                Log.e("SCDAImport", "Import failed", failure);
            }
            String failure = error;
            runOnUiThread(() -> {
                // Cleared on the UI thread before the destroyed check, so onSaveInstanceState and
                // Back see that no work is running any more.
                worker = null;
                if (isDestroyed() || isFinishing()) return;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progress.setVisibility(View.GONE);
                if (failure == null) launchGame();
                else {
                    // Checked again after the failure, so the cancel button resumes a build that
                    // is still pending and otherwise returns to the import page.
                    boolean pending = pendingBuild(getExternalFilesDir(null));
                    setup.showWorkPage(pending,
                            "Setup stopped: " + failure
                            + "\n\nYour saves and settings were not changed. "
                            + (pendingAtStart ? "Verified objects are retained. Resume when ready."
                                    : "Choose another file to retry."),
                            false);
                    setSelectionEnabled(true);
                    if (pending) setup.cancel.setOnClickListener(v -> importZip(null));
                    else setup.cancel.setOnClickListener(v -> {
                        setup.showImportPage();
                        setSelectionEnabled(true);
                    });
                }
            });
        }, "SCDA game import");
        worker.start();
    }

    private void launchGame() {
        startActivity(new Intent(this, SDLActivity.class));
        // The setup activity finishes, so leaving the game does not return to it.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("picking", picking);
        outState.putBoolean("importing", worker != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While work runs, Back cancels it. Otherwise Back first lets the setup view go back a
        // page, then cancels from the work page, and only then closes the activity.
        if (worker != null) cancelSetup();
        else if (setup != null && setup.back()) return;
        else if (setup != null && setup.isWorkPageVisible()) cancelSetup();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The worker is interrupted on destroy; its completion callback then sees isDestroyed()
        // and leaves the UI untouched.
        Thread active = worker;
        if (active != null) active.interrupt();
        super.onDestroy();
    }
}
