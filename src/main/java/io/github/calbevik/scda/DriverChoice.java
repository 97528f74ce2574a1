/*
 * Lets the player choose, for the next app start, between the manufacturer Vulkan driver and a
 * bundled alternative, stored as a single "1" or "0" in the "turnip-enabled" file that
 * DeviceReport also reads. supported probes eligibility once through a native library and caches
 * the answer for the process. attach sets up a button's visibility, label and click handler; a
 * click opens a page inside an enclosing SetupView when there is one, or an AlertDialog otherwise.
 * save writes the choice atomically and re-runs attach so the button reflects it.
 */
package io.github.calbevik.scda;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Explicit, next-start Vulkan driver selector. */
final class DriverChoice {

    /**
     * Null means not yet probed; once set it is reused, including a false result, for the rest of
     * the process.
     */
    private static Boolean supported;

    static boolean supported(Context context) {
        if (supported == null) {
            boolean result = false;
            // The native probe runs only when the alternative driver's library is present; without
            // it the answer is false without loading anything.
            File library = new File(context.getApplicationInfo().nativeLibraryDir, "libvulkan_freedreno.so");
            if (library.isFile()) {
                try {
                    System.loadLibrary("scda_gpuprobe");
                    result = nativeSupported();
                } catch (Throwable unavailable) {
                    result = false;
                }
            }
            supported = result;
        }
        return supported;
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "turnip-enabled"));
    }

    private static boolean selected(Context context) {
        try {
            // Only the exact content "1" counts; a missing or unreadable file reads as the
            // manufacturer driver.
            return new String(file(context).readFully(), StandardCharsets.UTF_8).equals("1");
        } catch (Exception absent) {
            return false;
        }
    }

    static void attach(Button button) {
        Context context = button.getContext();
        boolean eligible = supported(context);
        boolean selected = selected(context);
        // Hidden only when the device is ineligible and the alternative is not already selected,
        // so a player who selected it can still switch back.
        button.setVisibility(!eligible && !selected ? View.GONE : View.VISIBLE);
        button.setText("Vulkan driver: " + (selected ? "Turnip v4.5 (experimental)" : "Manufacturer"));
        button.setOnClickListener(view -> {
            SetupView setup = null;
            // Walks up the view hierarchy to the nearest SetupView ancestor, if any.
            for (ViewParent parent = button.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof SetupView) {
                    setup = (SetupView) parent;
                    break;
                }
            }
            if (setup != null) {
                SetupView target = setup;
                // eligible was captured at attach time, but the current selection is reread at
                // click time.
                target.driverPage(eligible, selected(context), choice -> {
                    if (save(button, choice)) {
                        // The restart message appears only after a successful save; on failure
                        // save has already shown a toast.
                        target.message("Restart required",
                            (choice ? "Turnip v4.5" : "Manufacturer")
                                + " selected. Close the app completely and reopen it to apply. "
                                + "Saves and caches are preserved.", null, null);
                    }
                });
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Vulkan driver — next app start")
                .setMessage(eligible
                    ? "Turnip universal v4.5 is experimental. After changing, close the app completely "
                        + "and reopen it. If the game fails to start, return here and select Manufacturer. "
                        + "Saves and caches are preserved."
                    : "This GPU is not supported by the bundled Turnip driver. Select Manufacturer.")
                .setNegativeButton("Manufacturer", (dialog, which) -> save(button, false))
                .setNeutralButton("Cancel", null);
            // Ineligible devices get only Manufacturer and Cancel.
            if (eligible) {
                builder.setPositiveButton("Turnip v4.5", (dialog, which) -> save(button, true));
            }
            builder.show();
        });
    }

    private static boolean save(Button button, boolean enabled) {
        AtomicFile atomic = file(button.getContext());
        FileOutputStream stream = null;
        try {
            stream = atomic.startWrite();
            // Writes a single byte with no newline, which both readers accept.
            stream.write(enabled ? '1' : '0');
            atomic.finishWrite(stream);
            // Re-attaching refreshes the label and visibility and installs a new click listener
            // that sees the saved value.
            attach(button);
            return true;
        } catch (Exception error) {
            if (stream != null) {
                // failWrite discards the partial write, leaving the previous selection file
                // intact.
                atomic.failWrite(stream);
            }
            Toast.makeText(button.getContext(), "Could not save driver selection", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private static native boolean nativeSupported();
}
