/*
 * Runs a bundled native helper executable that extracts an Xbox ISO or another archive into an
 * output directory, reporting an indeterminate progress step first. The helper's combined stdout
 * and stderr go to a temporary log beside the output, and the call polls every 500 ms for
 * cancellation, a 30-minute limit, a 1 MiB log cap and 32 MiB of free storage. Success requires
 * exit code 0 plus a pass marker in the log. On every exit path the process is killed and reaped
 * and the log is deleted.
 */
package io.github.calbevik.scda;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Runs the bundled extraction helpers with bounded lifetime and diagnostics. */
final class ExtractTools {

    static void extract(Context context, String tool, Path input, Path output, GameImport.Progress progress)
            throws IOException {
        progress.update(tool.equals("xiso") ? "Extracting Xbox ISO…" : "Extracting archive…", -1L);
        // Placing the log in the output's parent directory keeps it on the same storage that the
        // free-space check measures.
        Path temporaryLog = Files.createTempFile(output.getParent(), "extract-", ".log");
        Process process;
        try {
            // The executable path is built from the tool name, so "xiso" runs libscda_xiso.so from
            // the app's native library directory.
            process = new ProcessBuilder(
                new File(context.getApplicationInfo().nativeLibraryDir, "libscda_" + tool + ".so").toString(),
                input.toString(), output.toString())
                .redirectErrorStream(true)
                .redirectOutput(temporaryLog.toFile())
                .start();
        } catch (IOException error) {
            // A helper that cannot start leaves no log behind.
            Files.deleteIfExists(temporaryLog);
            throw error;
        }
        long start = SystemClock.elapsedRealtime();
        try {
            // Each failed wait runs the checks below; a thrown IOException here leaves the process
            // to the finally block.
            while (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                GameSource.interrupted();
                if (SystemClock.elapsedRealtime() - start > 30 * 60_000) {
                    throw new IOException("Extraction timed out");
                }
                if (Files.size(temporaryLog) > 1024 * 1024) {
                    throw new IOException("Extraction diagnostics exceed limit");
                }
                if (output.toFile().getUsableSpace() < 32L * 1024 * 1024) {
                    throw new IOException("Not enough free storage");
                }
            }
            // Repeated after exit because output written between the last poll and exit was never
            // measured.
            if (Files.size(temporaryLog) > 1024 * 1024) {
                throw new IOException("Extraction diagnostics exceed limit");
            }
            String diagnostics = CompileCache.text(temporaryLog);
            Log.i("SCDAImport", tool + " exit="
                + process.exitValue() + " " + diagnostics);
            String marker = tool.equals("xiso") ? "XISO_EXTRACT_PASS" : "ARCHIVE_EXTRACT_PASS";
            // Both conditions are required, so a helper that exits 0 without printing its pass
            // marker still fails.
            if (process.exitValue() != 0 || !diagnostics.contains(marker)) {
                // Only the first 2000 characters of the log are carried in the exception message.
                throw new IOException("Extraction failed: "
                    + diagnostics.substring(0, Math.min(2000, diagnostics.length())));
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag cleared by waitFor so callers can still see the
            // cancellation.
            Thread.currentThread().interrupt();
            throw new IOException("Import cancelled; select the input again to retry", error);
        } finally {
            // Killing an already-finished process has no effect, so this runs unconditionally.
            process.destroyForcibly();
            // The interrupt flag is cleared so the reaping waitFor can block until the process is
            // gone, then restored afterwards.
            boolean interrupted = Thread.interrupted();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            Files.deleteIfExists(temporaryLog);
        }
    }
}
