/*
 * Compiles game code on the device itself, and falls back to the parent setup flow when no usable
 * bundled compiler exists for the primary ABI. Imports copy either a document tree or a single
 * stream into the game directory through GameSource. compileGame checks the executable's digest
 * and takes a file lock. It keys the work cache on compiler and native library hashes, runs the
 * translator once, and compiles 129 sources in batches sized by memory and heat through compile
 * and command. It then links, load-checks and atomically publishes the library. Objects,
 * translator output and its hash plan stay in the work directory, so a cancelled run resumes with
 * finished objects reused.
 */
package io.github.calbevik.scda;

import android.app.ActivityManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class OnDeviceSetupActivity extends SetupActivity {
    /**
     * Only the first entry of SUPPORTED_ABIS is checked, so any device whose primary ABI is not
     * arm64-v8a takes the x86_64 values below; supportsLocalCompilation keeps other ABIs from
     * compiling.
     */
    private static final boolean ARM64 = Build.SUPPORTED_ABIS[0].equals("arm64-v8a");
    private static final String ABI = ARM64 ? "arm64-v8a" : "x86_64";
    /**
     * Value the ELF machine field must hold in elf(), picked by the same primary-ABI test as ABI.
     */
    private static final int MACHINE = ARM64 ? 183 : 62;

    /**
     * True only when the primary ABI is arm64-v8a or x86_64 and the packaged libprobe_clang.so,
     * which command() runs, is a file in the native library directory.
     */
    @Override protected boolean supportsLocalCompilation() {
        return (ARM64 || Build.SUPPORTED_ABIS[0].equals("x86_64")) &&
            new File(getApplicationInfo().nativeLibraryDir, "libprobe_clang.so").isFile();
    }

    @Override protected void importSource(Uri source, File dir, int machine, GameImport.Progress progress) throws IOException {
        // Without a local compiler the parent's import runs unchanged.
        if (!supportsLocalCompilation()) { super.importSource(source, dir, machine, progress); return; }
        if (DocumentsContract.isTreeUri(source)) {
            GameImport.extractWith(dir, stage -> {
                Path unpacked = stage.resolve("unpacked");
                Files.createDirectory(unpacked);
                // The two-slot array holds the entry count and byte total, starting at zero; one
                // array is shared by every recursive call, so both limits cover the whole tree
                // rather than each folder.
                copyTree(source, DocumentsContract.getTreeDocumentId(source), unpacked, progress, new long[2], 0);
                GameSource.normalize(stage, unpacked, machine, this::extractTool, progress, false);
            });
        } else try (InputStream in = getContentResolver().openInputStream(source)) {
            // openInputStream can return null instead of throwing, so that case becomes an
            // IOException here.
            if (in == null) throw new IOException("Cannot open selected input");
            GameSource.importFile(in, dir, machine, this::extractTool, progress);
        }
    }

    /**
     * Recursively mirrors a document tree into out: directories are created and descended into,
     * and every other row is streamed to a file of the same display name.
     */
    private void copyTree(Uri tree, String parent, Path out, GameImport.Progress progress, long[] counts,
                          int depth) throws IOException {
        // The root call passes depth 0, so folders nested more than 64 levels below the selected
        // one are rejected.
        if (depth > 64) throw new IOException("Folder nesting exceeds 64");
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor rows = getContentResolver().query(children, columns, null, null, null)) {
            if (rows == null) throw new IOException("Cannot read selected folder");
            while (rows.moveToNext()) {
                GameSource.interrupted();
                // Counts files and folders alike across the whole tree; the 100,001st entry
                // throws.
                if (++counts[0] > 100_000) throw new IOException("Too many folder entries");
                String id = rows.getString(0), name = rows.getString(1), mime = rows.getString(2);
                // A slash would let a display name reach into a different subdirectory, so such
                // names are rejected before the GameSource.safePath check.
                if (name == null || name.contains("/")) throw new IOException("Invalid folder filename");
                GameSource.safePath(name);
                Path target = out.resolve(name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    Files.createDirectory(target);
                    copyTree(tree, id, target, progress, counts, depth + 1);
                } else try (InputStream file = getContentResolver().openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, id))) {
                    if (file == null) throw new IOException("Cannot open folder file: " + name);
                    GameSource.copy(file, target, (message, written) -> {
                        // Written as a subtraction so the sum cannot overflow; for example with
                        // counts[1] at MAX_BYTES minus 10, writing 11 bytes gives 11 > 10 and
                        // aborts mid-copy.
                        if (written > GameSource.MAX_BYTES - counts[1]) throw new IOException("Folder exceeds 16 GiB");
                        progress.update(name, counts[1] + written);
                    });
                    // The size on disk is checked again after the copy and only then added to the
                    // running total.
                    long size = Files.size(target);
                    if (size > GameSource.MAX_BYTES - counts[1]) throw new IOException("Folder exceeds 16 GiB");
                    counts[1] += size;
                }
            }
        }
    }

    /**
     * Adapts ExtractTools.extract to the tool callback shape that GameSource.normalize and
     * importFile take.
     */
    private void extractTool(String mode, Path input, Path output, GameImport.Progress progress) throws IOException {
        ExtractTools.extract(this, mode, input, output, progress);
    }

    /**
     * Runs a bundled native tool inside work, with stdout and stderr merged into a temporary log
     * that is read, logged and always deleted.
     */
    private void command(Path work, String name, String... args) throws IOException {
        CompileCache.interrupted();
        List<String> full = new ArrayList<>();
        // Tools ship as libprobe_<name>.so in the native library directory, so "clang" runs
        // libprobe_clang.so.
        full.add(new File(getApplicationInfo().nativeLibraryDir, "libprobe_" + name + ".so").getPath());
        full.addAll(Arrays.asList(args));
        Path log = Files.createTempFile(work, "command-", ".log");
        ProcessBuilder builder = new ProcessBuilder(full).directory(work.toFile())
            .redirectErrorStream(true).redirectOutput(log.toFile());
        builder.environment().put("LD_LIBRARY_PATH", getApplicationInfo().nativeLibraryDir);
        Process process;
        try { process = builder.start(); } catch (IOException e) { Files.deleteIfExists(log); throw e; }
        try {
            // Each tool gets 300 seconds; on timeout the finally block kills it.
            if (!process.waitFor(300, TimeUnit.SECONDS)) throw new IOException(name + " timed out");
            String output = CompileCache.text(log);
            Log.i("SCDABuild", name + " exit=" + process.exitValue() + " " + output);
            if (process.exitValue() != 0)
                throw new IOException(name + " failed: " + output.substring(0, Math.min(2000, output.length())));
            // The load tool must also print LOAD_CHECK_PASS on a line of its own; a zero exit code
            // alone is not enough.
            if (name.equals("load") && !output.contains("\nLOAD_CHECK_PASS\n"))
                throw new IOException("Runtime check incomplete");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Cancelled; completed objects retained", e);
        } finally {
            // The process is killed on every path, even after a normal exit, before waiting for
            // it.
            process.destroyForcibly();
            // The interrupt flag is cleared so waitFor can block until the process is gone, then
            // restored so callers still see the cancellation.
            boolean interrupted = Thread.interrupted();
            try { process.waitFor(); } catch (InterruptedException e) { interrupted = true; }
            if (interrupted) Thread.currentThread().interrupt();
            Files.deleteIfExists(log);
        }
    }

    /**
     * Copies an asset path recursively; a path whose listing is empty is treated as a single file,
     * so compiler/<ABI>/libunwind.a is copied straight to its destination, replacing any existing
     * copy.
     */
    private void copyAssets(String source, Path destination) throws IOException {
        String[] children = getAssets().list(source);
        if (children == null) throw new IOException("Missing compiler inputs: " + source);
        if (children.length == 0) {
            Files.createDirectories(destination.getParent());
            try (InputStream in = getAssets().open(source)) {
                Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        Files.createDirectories(destination);
        for (String child : children) copyAssets(source + "/" + child, destination.resolve(child));
    }

    /**
     * Reads the first 64 bytes and throws unless the file is a 64-bit little-endian ELF of the
     * given type for MACHINE; a file shorter than 64 bytes fails readFully with EOFException.
     */
    private void elf(Path path, int type) throws IOException {
        byte[] header = new byte[64];
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) { in.readFully(header); }
        // Bytes 16 to 17 hold the type, where 1 is a relocatable object and 3 is a shared object,
        // and bytes 18 to 19 hold the machine; the high bytes must be zero.
        if (header[0] != 127 || header[1] != 'E' || header[2] != 'L' || header[3] != 'F' ||
            header[4] != 2 || header[5] != 1 || (header[16] & 255) != type ||
            header[17] != 0 || (header[18] & 255) != MACHINE || header[19] != 0)
            throw new IOException("Invalid " + ABI + " ELF: " + path);
    }

    /**
     * Compiles one generated source to obj/<name>.o unless CompileCache already accepts the
     * existing object, in which case only its ELF header is rechecked.
     */
    private void compile(Path work, String name) throws IOException {
        Path object = work.resolve("obj/" + name + ".o");
        if (CompileCache.valid(object)) { elf(object, 1); return; }
        // The .sha256 file beside the object is removed before rebuilding.
        Files.deleteIfExists(object.resolveSibling(object.getFileName() + ".sha256"));
        // Clang writes to a .tmp sibling that is moved into place only after the ELF check passes,
        // so a killed or failed run never leaves a partial object under the final name.
        Path temporaryObject = object.resolveSibling(object.getFileName() + ".tmp");
        String[] codeFlags = ARM64
            ? new String[]{"-triple", "aarch64-linux-android29", "-target-feature", "+neon",
                "-target-feature", "-outline-atomics"}
            : new String[]{"-triple", "x86_64-linux-android29", "-target-cpu", "x86-64",
                "-target-feature", "+sse4.2", "-target-feature", "+popcnt",
                "-target-feature", "+cx16", "-tune-cpu", "generic"};
        // Calls the clang front end directly with no system or builtin include paths; headers come
        // from generated, input and input/cpu/freestanding under the work directory.
        List<String> args = new ArrayList<>(Arrays.asList("-cc1"));
        args.addAll(Arrays.asList(codeFlags));
        args.addAll(Arrays.asList("-emit-obj", "-std=c++20", "-O2",
            "-mrelocation-model", "pic", "-pic-level", "2", "-funwind-tables=2",
            "-relaxed-aliasing", "-fcxx-exceptions", "-fexceptions",
            "-stack-protector", "2", "-DX86_GAME_CODE", "-nostdsysteminc", "-nobuiltininc",
            "-w", "-Igenerated", "-Iinput", "-Iinput/cpu/freestanding", "-o",
            temporaryObject.toString(), "generated/" + name));
        command(work, "clang", args.toArray(new String[0]));
        elf(temporaryObject, 1);
        Files.move(temporaryObject, object, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
        // Sealing happens only after the atomic move, so a reused object has passed the ELF check
        // at least once.
        CompileCache.seal(object);
    }

    @Override protected void compileGame(File dir, GameImport.Progress progress) throws IOException {
        if (!supportsLocalCompilation()) throw new IOException("Local compilation is unavailable on this device");
        CompileCache.interrupted();
        Path game = dir.toPath().resolve("game"), xbe = game.resolve("assets/default.xbe");
        try {
            // Hashes default.xbe in 64 KiB chunks and checks for cancellation between chunks.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(xbe)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) != -1; ) { CompileCache.interrupted(); digest.update(buffer, 0, count); }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            // Only an executable with this exact SHA-1 digest is accepted.
            if (!hex.toString().equals("91290baf93c2f6ae735a3106c48734665c826d84"))
                throw new IOException("Unsupported default.xbe");
        } catch (NoSuchAlgorithmException ex) { throw new IOException(ex); }

        Path work = getFilesDir().toPath().resolve("compile");
        Files.createDirectories(work);
        try (FileChannel lockFile = FileChannel.open(getFilesDir().toPath().resolve("compile.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // Only one compilation may hold the lock file at a time
            FileLock lock;
            try {
                // tryLock returns null when another process holds the lock and throws when this
                // process already does; both mean a compilation is already running.
                lock = lockFile.tryLock();
            } catch (OverlappingFileLockException e) {
                throw new IOException("Compilation already running", e);
            }
            if (lock == null) throw new IOException("Compilation already running");
            try (FileLock held = lock) {
                String compilerVersion;
                try (DataInputStream version = new DataInputStream(getAssets().open("compiler/version"))) {
                    // The version asset must supply at least 64 bytes, and those bytes must be
                    // lowercase hex; readFully throws on a shorter file.
                    byte[] encoded = new byte[64]; version.readFully(encoded);
                    compilerVersion = new String(encoded, StandardCharsets.UTF_8);
                    if (!compilerVersion.matches("[a-f0-9]{64}")) throw new IOException("Invalid compiler version");
                }
                String nativeDir = getApplicationInfo().nativeLibraryDir;
                Path nativePath = new File(nativeDir).toPath();
                // Cache key: compiler version, the hashes of four native libraries and, below, the
                // hash of the executable.
                StringBuilder stable = new StringBuilder(compilerVersion);
                for (String name : new String[]{"libscda_host.so", "libSDL3.so", "libc++_shared.so", "libmain.so"})
                    stable.append(CompileCache.hash(nativePath.resolve(name)));
                CompileCache.reset(work, stable + CompileCache.hash(xbe));
                // 512L << 20 is 536,870,912 bytes free in the work area, and 64L << 20 is
                // 67,108,864 bytes free in the game directory.
                if (work.toFile().getUsableSpace() < (512L << 20) || dir.getUsableSpace() < (64L << 20))
                    throw new IOException("Free at least 512 MiB for compilation and 64 MiB for the library");
                progress.update("Preparing compiler inputs…", -1);
                copyAssets("compiler/input", work.resolve("input"));
                copyAssets("compiler/" + ABI + "/libunwind.a", work.resolve("libunwind.a"));
                Files.copy(xbe, work.resolve("input/default.xbe"), StandardCopyOption.REPLACE_EXISTING);
                Path generated = work.resolve("generated"), generatedPlan = work.resolve("translated");
                // The translator runs only when no plan file exists; old objects and generated
                // sources are deleted first so nothing from an earlier translation survives.
                if (!Files.isRegularFile(generatedPlan)) {
                    CompileCache.delete(work.resolve("obj"));
                    CompileCache.delete(generated);
                    progress.update("Translating Xbox executable…", -1);
                    command(work, "recomp", "input/config/scda_v2.toml", "input/default.xbe", "generated");
                    StringBuilder hashes = new StringBuilder();
                    // Listing order is sorted so the plan lists the generated files in the same
                    // order on every run.
                    try (Stream<Path> paths = Files.list(generated)) {
                        for (Path path : paths.sorted().toArray(Path[]::new))
                            hashes.append(path.getFileName()).append(' ')
                                .append(CompileCache.hash(path)).append('\n');
                    }
                    // The plan holds one "name hash" line for each file the translator produced.
                    CompileCache.atomicText(generatedPlan, hashes.toString());
                }
                List<String> plan = Files.readAllLines(generatedPlan);
                // Exactly 134 plan lines are expected; on any other count the plan and objects are
                // removed so the next resume retranslates.
                if (plan.size() != 134) {
                    Files.delete(generatedPlan);
                    CompileCache.delete(work.resolve("obj"));
                    throw new IOException(
                        "Incomplete translator output; tap resume to regenerate safely");
                }
                // Each line must have a plain file name whose current hash still matches; any
                // mismatch discards the plan and objects.
                for (String line : plan) {
                    String[] fields = line.split(" ", 2);
                    if (fields.length != 2 || !fields[0].matches("[A-Za-z0-9_.]+") ||
                        !Files.isRegularFile(generated.resolve(fields[0])) ||
                        !CompileCache.hash(generated.resolve(fields[0])).equals(fields[1])) {
                        Files.delete(generatedPlan);
                        CompileCache.delete(work.resolve("obj"));
                        throw new IOException(
                            "Generated input changed; tap resume to regenerate safely");
                    }
                }
                Files.createDirectories(work.resolve("obj"));
                List<String> sources = new ArrayList<>(), pending = new ArrayList<>();
                // One mapping file plus x86_recomp.0.cpp through x86_recomp.127.cpp gives 129
                // sources.
                sources.add("x86_func_mapping.cpp");
                for (int i = 0; i < 128; i++) sources.add("x86_recomp." + i + ".cpp");
                int compiled = 0, reused = 0;
                for (String source : sources) {
                    // Sources whose objects CompileCache still accepts count as both compiled and
                    // reused and are skipped.
                    if (CompileCache.valid(work.resolve("obj/" + source + ".o"))) { compiled++; reused++; }
                    else pending.add(source);
                }
                Log.i("SCDABuild", "Resume: " + reused + "/" + sources.size() + " objects reused");
                // The pool keeps one core free but has at least one thread.
                ExecutorService workers = Executors.newFixedThreadPool(
                    Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
                int index = 0;
                try {
                    // Pending sources run in batches; the batch size is chosen again before each
                    // batch from core count, free memory, the low-memory threshold and thermal
                    // status.
                    while (index < pending.size()) {
                        CompileCache.interrupted();
                        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                        getSystemService(ActivityManager.class).getMemoryInfo(memory);
                        int parallelism = BuildJobs.choose(Runtime.getRuntime().availableProcessors(),
                            memory.availMem, memory.threshold, getSystemService(PowerManager.class).getCurrentThermalStatus());
                        // Percent uses integer division, so 64 of 129 compiled shows 6400 / 129 =
                        // 49.
                        progress.updatePercent("Compiling " + compiled + "/129 (" + reused + " reused), " +
                            parallelism + " workers", compiled * 100 / 129);
                        List<Callable<Void>> concurrentWork = new ArrayList<>();
                        for (int slot = 0; slot < parallelism && index < pending.size(); slot++) {
                            String source = pending.get(index++);
                            concurrentWork.add(() -> { compile(work, source); return null; });
                        }
                        // invokeAll waits for the whole batch; get rethrows the first failure in
                        // list order as ExecutionException.
                        for (Future<Void> result : workers.invokeAll(concurrentWork)) result.get();
                        compiled += concurrentWork.size();
                        progress.updatePercent("Compiled " + compiled + "/129 objects",
                            compiled * 100 / 129);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Cancelled; completed objects retained", e);
                } catch (ExecutionException e) {
                    // The compiler's own exception becomes the cause instead of the
                    // ExecutionException wrapper.
                    throw new IOException("Compilation failed", e.getCause());
                } finally {
                    // shutdownNow interrupts running compiles; the 310-second wait exceeds the
                    // 300-second tool timeout.
                    workers.shutdownNow();
                    boolean interrupted = Thread.interrupted();
                    try {
                        if (!workers.awaitTermination(310, TimeUnit.SECONDS))
                            throw new IOException("Compiler workers did not stop");
                    } catch (InterruptedException e) { interrupted = true; }
                    if (interrupted) Thread.currentThread().interrupt();
                }
                CompileCache.interrupted();
                progress.updatePercent("All " + sources.size() + " objects compiled", 100);
                StringBuilder response = new StringBuilder();
                for (String source : sources) {
                    // Every object, reused ones included, is rechecked and listed in objects.rsp,
                    // which the linker reads through @objects.rsp.
                    elf(work.resolve("obj/" + source + ".o"), 1);
                    response.append("obj/").append(source).append(".o\n");
                }
                CompileCache.atomicText(work.resolve("objects.rsp"), response.toString());
                progress.update("Linking 129 objects…", -1);
                Path candidate = work.resolve("libscda_code.so");
                // Links all objects against libscda_host.so and the copied libunwind.a into one
                // shared object with a 16384-byte max page size.
                command(work, "lld", "-flavor", "gnu", "-shared", "-soname", "libscda_code.so",
                    "-z", "max-page-size=16384", "-z", "now", "-z", "relro", "--hash-style=gnu",
                    "--eh-frame-hdr", "--no-as-needed", nativePath.resolve("libscda_host.so").toString(),
                    "@objects.rsp", "libunwind.a", "-o", candidate.toString());
                // Type 3 requires a shared object rather than a relocatable object.
                elf(candidate, 3);
                progress.update("Checking runtime symbols and dispatch tables…", -1);
                // The load tool must accept the candidate before anything is published.
                command(work, "load", candidate.toString());
                CompileCache.interrupted();
                Path destination = game.resolve("libscda_code.so");
                Path temporary = game.resolve("libscda_code.so.tmp");
                // The library is copied to a temporary name in the game directory, compared by
                // hash, then atomically renamed, so a partial copy is never left under
                // libscda_code.so.
                Files.copy(candidate, temporary, StandardCopyOption.REPLACE_EXISTING);
                if (!CompileCache.hash(candidate).equals(CompileCache.hash(temporary)))
                    throw new IOException("Library copy hash mismatch");
                CompileCache.interrupted();
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
                Log.i("SCDABuild", "BUILD_PASS: published verified game library");
            }
        }
    }
}
