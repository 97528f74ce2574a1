/*
 * Builds a compatibility report that the player previews and then chooses to share. show gathers
 * the app version, device and OS fields, the selected Vulkan driver from the "turnip-enabled"
 * marker, driver eligibility from DriverChoice.supported, and the last recorded Vulkan
 * initialization snapshot, and lays them out in a scrolling dialog with a result spinner and a
 * notes field. Either send button passes that text, the chosen result and the notes to send, which
 * opens a prefilled issue page in a browser or the system share sheet. Nothing leaves the device
 * until the player presses a button.
 */
package io.github.calbevik.scda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Player-initiated, preview-first compatibility report. Nothing is sent automatically. */
final class DeviceReport {

    /**
     * Spinner positions index this array directly, so the dialog's result lookup depends on this
     * order.
     */
    private static final String[] RESULTS = {
        "Not tested", "Starts", "Gameplay works", "Graphics issues", "Crashes",
    };

    static void show(Activity activity) {
        String version;
        long installedUpdate;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
            installedUpdate = info.lastUpdateTime;
        } catch (Exception error) {
            version = "Unknown";
            // With no package info, Long.MAX_VALUE makes the lastModified comparison below fail,
            // so any snapshot is ignored.
            installedUpdate = Long.MAX_VALUE;
        }
        String gpu = "Not recorded for this app installation/update. Start the game once first.";
        File snapshot = new File(activity.getFilesDir(), "last-vulkan-report.txt");
        try {
            // The snapshot is used only if it is at most 4096 bytes and was written no earlier
            // than the last install or update, so a report from an older build is never shown as
            // current.
            if (snapshot.isFile() && snapshot.length() <= 4096L
                    && snapshot.lastModified() >= installedUpdate) {
                gpu = new String(
                    Files.readAllBytes(snapshot.toPath()),
                    StandardCharsets.UTF_8);
                // The timestamp uses the device's zone but a fixed ROOT locale, so digits and
                // month layout do not vary with language.
                gpu += "Recorded: " + new SimpleDateFormat("yyyy-MM-dd HH:mm z", Locale.ROOT)
                        .format(new Date(snapshot.lastModified()));
            }
        } catch (Exception unreadable) {
            // Keep the not-recorded fallback.
        }
        String selectedDriver = "Manufacturer";
        try {
            File marker = new File(activity.getFilesDir(), "turnip-enabled");
            // A missing marker reports length 0, passes this check, then fails on read and falls
            // to the catch, leaving "Manufacturer"; trim accepts "1" followed by whitespace.
            if (marker.length() <= 16L
                    && new String(Files.readAllBytes(marker.toPath()),
                        StandardCharsets.UTF_8).trim().equals("1")) {
                selectedDriver = "Turnip";
            }
        } catch (Exception ignored) {
            // Default shown.
        }
        // Built once when the dialog opens; later changes to the driver marker or snapshot do not
        // appear until show runs again.
        String hardwareReport = "SCDA Android device report\n\n"
            + "App: " + version + "\n"
            + "Device: " + Build.MANUFACTURER + " / " + Build.MODEL + "\n"
            + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
            + "Runtime ABI: " + (android.os.Process.is64Bit()
                ? Build.SUPPORTED_64_BIT_ABIS[0] : Build.SUPPORTED_32_BIT_ABIS[0]) + "\n"
            + "Selected driver (next full restart): " + selectedDriver + "\n"
            + "Turnip eligibility: " + (DriverChoice.supported(activity)
                ? "Supported match" : "Unsupported or detection unavailable") + "\n\n"
            + "Last successful Vulkan device initialization (not proof of gameplay):\n" + gpu;
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, for example 44 px at density 2.75.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        TextView privacy = new TextView(activity);
        privacy.setText("Nothing is sent automatically. Review before sharing. "
            + "GitHub issues are public and linked to your account. No unique device IDs, accounts, "
            + "paths, raw logs or game files are included automatically. Do not put personal "
            + "information in notes.");
        form.addView(privacy);
        Spinner result = new Spinner(activity);
        result.setContentDescription("Player test result");
        result.setAdapter(new ArrayAdapter<String>(activity,
            android.R.layout.simple_spinner_dropdown_item, RESULTS));
        form.addView(result);
        EditText notes = new EditText(activity);
        notes.setHint("Optional notes: scene, symptoms, settings (no personal information)");
        notes.setMinLines(2);
        // Caps notes at 600 characters, which also keeps the issue page's query string bounded.
        notes.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(600)
        });
        form.addView(notes);
        TextView preview = new TextView(activity);
        // Selectable text is the fallback the toast in send points to when no app can take the
        // report.
        preview.setTextIsSelectable(true);
        preview.setText(hardwareReport);
        form.addView(preview);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        // Both buttons capture the hardware text; result and notes are read when a button is
        // pressed, not now.
        new AlertDialog.Builder(activity)
            .setTitle("Share device report — preview")
            .setView(scroll)
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Share", (dialog, button) ->
                send(activity, hardwareReport, RESULTS[result.getSelectedItemPosition()],
                    notes.getText().toString(), false))
            .setPositiveButton("Review on GitHub", (dialog, button) ->
                send(activity, hardwareReport, RESULTS[result.getSelectedItemPosition()],
                    notes.getText().toString(), true))
            .show();
    }

    /**
     * Appends the player's choice and notes to the hardware text; github selects the browser issue
     * page, otherwise the share chooser.
     */
    private static void send(Activity a, String base, String result, String notes, boolean github) {
        String report = base + "\n\nPlayer result: " + result
            + "\nNotes: " + notes
            + "\n\nPlayer-submitted report; not a compatibility certification.";
        try {
            if (github) {
                // appendQueryParameter percent-encodes title and body, so newlines and symbols in
                // the notes survive in the page's query.
                Uri issue = Uri.parse("https://github.com/example-user/example-repo/issues/new")
                    .buildUpon()
                    .appendQueryParameter("title", "Device report: "
                        + Build.MANUFACTURER + " " + Build.MODEL)
                    .appendQueryParameter("body", report)
                    .build();
                a.startActivity(new Intent(Intent.ACTION_VIEW, issue));
            } else {
                a.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, report)
                        .putExtra(Intent.EXTRA_SUBJECT, "SCDA Android device report"),
                    "Share device report"));
            }
        } catch (ActivityNotFoundException error) {
            // Both paths launch through startActivity, so this one catch covers a missing browser
            // and a missing share target.
            Toast.makeText(a, "No compatible browser/share app available. "
                + "You can copy the preview text.", Toast.LENGTH_LONG).show();
        }
    }

}
