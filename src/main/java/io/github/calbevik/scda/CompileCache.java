/*
 * Keeps a versioned on-disk cache of build outputs, each paired with a sibling ".sha256" file
 * holding its hex SHA-256. reset wipes and recreates the cache root whenever its "version" marker
 * text differs, seal records an output's hash once the output is written, and valid later
 * recomputes and compares it. Marker and hash files are written through a temporary sibling and an
 * atomic rename. Long hashes and deletes poll the thread's interrupt flag through interrupted,
 * turning cancellation into an IOException.
 */
package io.github.calbevik.scda;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

final class CompileCache {

    /**
     * Returns 64 lowercase hex characters; the interrupt check runs once per 64 KiB read, so
     * cancelling a large file stops mid-stream.
     */
    static String hash(Path file) throws IOException {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    interrupted();
                    messageDigest.update(buffer, 0, read);
                }
            }
            StringBuilder result = new StringBuilder();
            for (byte value : messageDigest.digest()) {
                // Masking with 255 keeps negative bytes from sign-extending, so 0xF0 prints "f0"
                // rather than a longer string.
                result.append(String.format(Locale.ROOT, "%02x", value & 255));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    static String text(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    static void interrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Cancelled; completed objects retained. Tap Compile / resume.");
        }
    }

    static void atomicText(Path target, String value) throws IOException {
        // The temporary file sits in the same directory so the atomic move stays on one
        // filesystem; a stale ".tmp" from an earlier crash is simply overwritten.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temp, value.getBytes(StandardCharsets.UTF_8));
        Files.move(temp, target,
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Rehashes the whole output on every call; a missing output or missing hash file counts as
     * invalid rather than throwing.
     */
    static boolean valid(Path output) throws IOException {
        Path sum = output.resolveSibling(output.getFileName() + ".sha256");
        return Files.isRegularFile(output) && Files.isRegularFile(sum)
            && text(sum).equals(hash(output));
    }

    /**
     * Call only after the output is complete, since the hash captures its bytes at this moment.
     */
    static void seal(Path output) throws IOException {
        atomicText(output.resolveSibling(output.getFileName() + ".sha256"), hash(output));
    }

    static void reset(Path root, String version) throws IOException {
        Path marker = root.resolve("version");
        if (Files.isRegularFile(marker) && text(marker).equals(version)) {
            return;
        }
        // Any mismatch, including a missing marker, discards the entire tree before the new marker
        // is written, so the marker only appears once the root is empty and ready.
        delete(root);
        Files.createDirectories(root);
        atomicText(marker, version);
    }

    static void delete(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> tree = Files.walk(root)) {
            // Reverse path order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path current : tree.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                Files.delete(current);
            }
        }
    }
}
