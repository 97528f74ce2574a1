/*
 * Imports a game from a ZIP stream into files/game by way of a staging folder. The ZIP is unpacked
 * and validated inside files/.game-import, and only then moved to files/game, so a failed or
 * cancelled import leaves no game folder behind. extractWith holds a file lock for the whole run,
 * so only one import proceeds at a time, and it removes the stage on any failure. unpack limits
 * each entry's name, total size, entry count and free space. validate then checks the asset
 * layout, the XBE magic, the chosen ELF library and the builder version file.
 */
package io.github.calbevik.scda;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GameImport {
  /**
   * Cap on the sum of all extracted file bytes across every entry, not per entry.
   */
  private static final long MAX_BYTES = 16L * 1024 * 1024 * 1024;
  /**
   * Free space that must remain on the device beyond the chunk about to be written.
   */
  private static final long SPACE_RESERVE = 32L * 1024 * 1024;
  /**
   * Counts directory entries as well as files.
   */
  private static final int MAX_ENTRIES = 100_000;
  static final String VERSION_FILE = "scda-version.txt";
  /**
   * Left null, checkVersion accepts any version file without comparing it.
   */
  static volatile String appVersion;

  interface Progress {
    void update(String entry, long bytes) throws IOException;

    /**
     * By default the percent is dropped and the entry is passed on with -1 bytes, so a Progress
     * that only implements update still sees each step.
     */
    default void updatePercent(String entry, int percent) throws IOException {
      update(entry, -1);
    }
  }

  /**
   * Checks for the three entries any game root needs: a default.xbe file and Default and Media
   * folders.
   */
  static boolean hasAssets(File root) {
    return new File(root, "default.xbe").isFile()
        && new File(root, "Default").isDirectory()
        && new File(root, "Media").isDirectory();
  }

  /**
   * Installed means the moved assets plus a library file at the game root; a stage that passed
   * validate without a library does not count.
   */
  static boolean isInstalled(File files) {
    return hasAssets(new File(files, "game/assets"))
        && new File(files, "game/libscda_code.so").isFile();
  }

  static void extract(InputStream input, File files, int machine, Progress progress) throws IOException {
    extract(input, files, machine, false, progress);
  }

  static void extract(
      InputStream input, File files, int machine, boolean allowAssetsOnly, Progress progress)
      throws IOException {
    // Unpacking and validation both run inside the stage, so files/game appears only when both
    // succeed.
    extractWith(
        files,
        stage -> {
          unpack(input, stage, progress);
          validate(stage, machine, allowAssetsOnly, progress);
        });
  }

  interface Extractor {
    void extract(Path stage) throws IOException;
  }

  /**
   * Runs the extractor on a fresh stage folder and promotes it to files/game. Any exception
   * deletes the stage and is rethrown unchanged.
   */
  static void extractWith(File files, Extractor extractor) throws IOException {
    Files.createDirectories(files.toPath());
    try (FileChannel channel =
        FileChannel.open(
            new File(files, ".game-import.lock").toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE)) {
      FileLock lock;
      try {
        // tryLock returns null when another process holds the lock. It throws
        // OverlappingFileLockException when this JVM already holds it, and both cases get the same
        // message.
        lock = channel.tryLock();
      } catch (OverlappingFileLockException e) {
        throw new IOException("An import is already running. Please wait and try again.", e);
      }
      if (lock == null) {
        throw new IOException("An import is already running. Please wait and try again.");
      }
      // Closing this resource releases the lock after the move or the cleanup finishes.
      try (FileLock held = lock) {
        File target = new File(files, "game");
        if (target.exists()) {
          throw new IOException("The game folder already exists; it has not been overwritten.");
        }
        Path stage = new File(files, ".game-import").toPath();
        // Removes a stage left behind by an earlier run that was killed before its cleanup ran.
        deleteTree(stage);
        Files.createDirectory(stage);
        try {
          extractor.extract(stage);
          // A last cancellation check, so an interrupt after extraction still stops the move.
          interrupted();
          try {
            // The atomic move is tried first; a plain move is used only if the file system rejects
            // atomic moves.
            Files.move(
                stage, target.toPath(), StandardCopyOption.ATOMIC_MOVE);
          } catch (AtomicMoveNotSupportedException e) {
            Files.move(stage, target.toPath());
          }
        } catch (IOException | RuntimeException | Error e) {
          // Keep the original failure; a failed cleanup is only attached to it.
          try {
            deleteTree(stage);
          } catch (IOException cleanup) {
            e.addSuppressed(cleanup);
          }
          throw e;
        }
        // After a successful move the stage path no longer exists, so deleteTree returns at once.
        deleteTree(stage);
      }
    }
  }

  /**
   * Streams each ZIP entry into the stage. Before any file is created, the entry's name is checked
   * against the allowed layout, against earlier names and against escaping the stage.
   */
  private static void unpack(InputStream input, Path stage, Progress progress) throws IOException {
    Set<String> names = new HashSet<>();
    byte[] buffer = new byte[256 * 1024];
    long total = 0;
    long nextSpaceCheck = 0;
    int entries = 0;
    try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input, buffer.length))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        interrupted();
        if (++entries > MAX_ENTRIES) {
          throw new IOException("ZIP has too many entries.");
        }
        String name = entry.getName();
        // Strips one trailing slash, so "assets/" and "assets" are checked as the same name.
        if (name.endsWith("/")) {
          name = name.substring(0, name.length() - 1);
        }
        validateName(name, entry.isDirectory());
        // Names are compared lowercased, so "Assets/x" after "assets/x" is rejected as a
        // duplicate.
        if (!names.add(name.toLowerCase(Locale.ROOT))) {
          throw new IOException("Duplicate ZIP path: " + name);
        }
        Path path = stage.resolve(name).normalize();
        // A second guard beside validateName: the normalized path must stay under the stage.
        if (!path.startsWith(stage)) {
          throw new IOException("Unsafe ZIP path: " + name);
        }
        if (entry.isDirectory()) {
          // A directory entry must have no data; one read returning a byte rejects it.
          if (zip.read() != -1) {
            throw new IOException("ZIP directory contains file data: " + name);
          }
          Files.createDirectories(path);
          zip.closeEntry();
          continue;
        }
        long before = total;
        int lastPercent = -1;
        // getSize is -1 when the header lacks a size, which passes here; the per-chunk check below
        // still enforces the cap.
        if (entry.getSize() > MAX_BYTES - before) {
          throw new IOException("Game ZIP exceeds the 16 GiB limit.");
        }
        Files.createDirectories(path.getParent());
        // CREATE_NEW makes creating an existing file fail instead of overwriting it.
        try (OutputStream output = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW)) {
          for (int count; (count = zip.read(buffer)) != -1; ) {
            interrupted();
            if (count > MAX_BYTES - total) {
              throw new IOException("Game ZIP exceeds the 16 GiB limit.");
            }
            // Free space is checked and progress reported at most once per MiB of total output.
            // With 256 KiB reads, that is every fourth chunk.
            if (total >= nextSpaceCheck) {
              if (stage.toFile().getUsableSpace() < count + SPACE_RESERVE) {
                throw new IOException("Not enough free storage. Free space and import the ZIP again.");
              }
              nextSpaceCheck = total + 1024 * 1024;
              progress.update(name, total);
            }
            output.write(buffer, 0, count);
            total += count;
            if (entry.getSize() > 0) {
              // Percent is measured against this entry only. For a 1,000,000-byte entry after
              // 262,144 bytes: 26214400 / 1000000 = 26.
              int percent =
                  (int) Math.min(100, ((total - before) * 100) / entry.getSize());
              if (percent != lastPercent) {
                progress.updatePercent("Extracting " + name, percent);
                lastPercent = percent;
              }
            }
          }
        }
        zip.closeEntry();
      }
    }
  }

  /**
   * Checks a finished stage. The assets must have files in both folders and default.xbe must start
   * with "XBEH". When allowAssetsOnly is set and no library reached the stage root, the XBE digest
   * must match a fixed value; otherwise the version file and the root library's ELF header are
   * checked.
   */
  static void validate(Path stage, int machine, boolean allowAssetsOnly, Progress progress)
      throws IOException {
    byte[] buffer = new byte[256 * 1024];
    File assets = stage.resolve("assets").toFile();
    if (!hasAssets(assets)
        || !hasFiles(stage.resolve("assets/Default"))
        || !hasFiles(stage.resolve("assets/Media"))) {
      throw new IOException(
          "ZIP must contain assets/default.xbe, assets/Default/ and assets/Media/ with their files.");
    }
    byte[] xbe = header(stage.resolve("assets/default.xbe"), 4);
    if (xbe[0] != 'X' || xbe[1] != 'B' || xbe[2] != 'E' || xbe[3] != 'H') {
      throw new IOException("default.xbe is not an Xbox executable.");
    }
    // Runs before the library checks, because it may move the per-ABI library to the stage root
    // that those checks read.
    selectLibrary(stage, machine);
    if (allowAssetsOnly && !Files.exists(stage.resolve("libscda_code.so"))) {
      // Without a prebuilt library, only the one known executable can be compiled on the device.
      try {
        MessageDigest hash = MessageDigest.getInstance("SHA-1");
        try (InputStream xbeInput = Files.newInputStream(stage.resolve("assets/default.xbe"))) {
          for (int count; (count = xbeInput.read(buffer)) != -1; ) {
            interrupted();
            hash.update(buffer, 0, count);
          }
        }
        StringBuilder digest = new StringBuilder();
        // Builds lowercase two-digit hex for each digest byte; masking with 0xff keeps negative
        // bytes from sign-extending.
        for (byte value : hash.digest()) {
          digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (!digest.toString().equals("91290baf93c2f6ae735a3106c48734665c826d84")) {
          throw new IOException(
              "On-device compilation requires the supported unmodified USA default.xbe.");
        }
      } catch (NoSuchAlgorithmException e) {
        throw new IOException(e);
      }
      interrupted();
      // Returns without checkVersion or validateLibrary, since there is no library to check.
      progress.update("Assets imported; ready to compile", -1);
      return;
    }
    checkVersion(stage);
    validateLibrary(stage.resolve("libscda_code.so"), machine);
    interrupted();
    progress.update("Import complete", -1);
  }

  /**
   * When lib/ exists, every ABI library present must match its own machine number. The one for
   * this device is moved to the stage root and lib/ is deleted. For machine 183 that is
   * lib/arm64-v8a/libscda_code.so; any other value than 183 or 62 fails.
   */
  private static void selectLibrary(Path stage, int machine) throws IOException {
    Path libs = stage.resolve("lib");
    if (!Files.exists(libs)) {
      return;
    }
    // A root library and a lib/ folder together are refused rather than choosing between them.
    if (Files.exists(stage.resolve("libscda_code.so"))) {
      throw new IOException("Ambiguous game ZIP: root and ABI libraries both present.");
    }
    for (String abi : new String[] {"arm64-v8a", "x86_64"}) {
      Path library = libs.resolve(abi + "/libscda_code.so");
      if (Files.exists(library)) {
        validateLibrary(library, abi.equals("arm64-v8a") ? 183 : 62);
      }
    }
    String abi =
        machine == 183 ? "arm64-v8a" : machine == 62 ? "x86_64" : null;
    if (abi == null || !Files.isRegularFile(libs.resolve(abi + "/libscda_code.so"))) {
      throw new IOException("Game ZIP has no library for this device. Use the matching ARM64 + x86_64 builder.");
    }
    checkVersion(stage);
    Files.move(
        libs.resolve(abi + "/libscda_code.so"),
        stage.resolve("libscda_code.so"));
    deleteTree(libs);
  }

  /**
   * Reads the first 20 bytes of the ELF header. It requires the magic, 64-bit class (2),
   * little-endian data (1), shared-object type (3) and the given machine.
   */
  private static void validateLibrary(Path file, int machine) throws IOException {
    byte[] elf = header(file, 20);
    // Both fields are little-endian 16-bit values. For example, bytes 0xB7 0x00 at offsets 18 and
    // 19 give 183.
    int type = (elf[16] & 0xff) | ((elf[17] & 0xff) << 8);
    int arch = (elf[18] & 0xff) | ((elf[19] & 0xff) << 8);
    if (elf[0] != 127
        || elf[1] != 'E'
        || elf[2] != 'L'
        || elf[3] != 'F'
        || elf[4] != 2
        || elf[5] != 1
        || type != 3
        || arch != machine) {
      throw new IOException("libscda_code.so is not a matching 64-bit Android library. Use the matching player builder.");
    }
  }

  /**
   * A missing version file passes. Otherwise the trimmed UTF-8 text must equal appVersion exactly.
   */
  static void checkVersion(Path stage) throws IOException {
    Path file = stage.resolve(VERSION_FILE);
    if (appVersion == null || !Files.exists(file)) {
      return;
    }
    // Checked before reading, so the whole file is read only when it is at most 64 bytes.
    if (Files.size(file) > 64) {
      throw new IOException("Invalid " + VERSION_FILE + ".");
    }
    String built = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
    if (!built.equals(appVersion)) {
      throw new IOException("This game ZIP was made by Windows builder " + built +
          ", but this app is " + appVersion +
          ". Use the builder with the same version as the app, or install the matching app version.");
    }
  }

  /**
   * Rejects unsafe forms first, then allows only a fixed set of names: the lib and assets folders,
   * the three library locations, the version file and anything under assets/Default or
   * assets/Media.
   */
  static void validateName(String name, boolean directory) throws IOException {
    if (name.isEmpty()
        || name.startsWith("/")
        || name.contains("\\")
        || name.contains(":")
        || name.indexOf('\0') >= 0) {
      throw new IOException("Unsafe ZIP path: " + name);
    }
    // The -1 limit keeps trailing empty parts, so "a//b" and "a/" both fail here.
    for (String part : name.split("/", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..")) {
        throw new IOException("Unsafe ZIP path: " + name);
      }
    }
    boolean allowed =
        directory
            ? name.equals("lib")
                || name.equals("lib/arm64-v8a")
                || name.equals("lib/x86_64")
                || name.equals("assets")
                || name.equals("assets/Default")
                || name.startsWith("assets/Default/")
                || name.equals("assets/Media")
                || name.startsWith("assets/Media/")
            : (name.equals("libscda_code.so")
                || name.equals("lib/arm64-v8a/libscda_code.so")
                || name.equals("lib/x86_64/libscda_code.so")
                || name.equals(VERSION_FILE)
                || name.equals("assets/default.xbe")
                || name.startsWith("assets/Default/")
                || name.startsWith("assets/Media/"));
    if (!allowed) {
      throw new IOException("Unexpected ZIP path: " + name +
          ". Put assets/ and lib/<ABI>/libscda_code.so (or legacy libscda_code.so) at the ZIP root; include campaign files only.");
    }
  }

  /**
   * True when a regular file exists anywhere below dir, at any depth; an empty tree of folders
   * fails.
   */
  private static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> paths = Files.walk(dir)) {
      return paths.anyMatch(path -> Files.isRegularFile(path));
    }
  }

  private static byte[] header(Path file, int length) throws IOException {
    byte[] bytes = new byte[length];
    try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
      // readFully fails on a file shorter than length, and that failure is reported as incomplete.
      input.readFully(bytes);
    } catch (IOException e) {
      throw new IOException("Missing or incomplete " + file.getFileName() + ".", e);
    }
    return bytes;
  }

  /**
   * Cancellation is signalled by the thread's interrupt flag, which is read but not cleared.
   */
  private static void interrupted() throws IOException {
    if (Thread.currentThread().isInterrupted()) {
      throw new IOException("Import cancelled. You can select the ZIP again to retry.");
    }
  }

  /**
   * Deletes files, then each directory after its contents. walkFileTree does not follow links by
   * default, so a link is removed as an entry without touching its target.
   */
  private static void deleteTree(Path root) throws IOException {
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
          throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException error)
          throws IOException {
        // A failure while listing a directory is rethrown, since that directory could not be
        // emptied.
        if (error != null) {
          throw error;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
