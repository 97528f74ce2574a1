/*
 * Imports a game from a raw input of any supported kind by copying it into the GameImport stage
 * and letting a Tool unpack it. The Tool is asked for "xiso" when the copy has the Xbox media
 * header, else "archive". normalize then walks the unpacked tree, rejecting unsafe or duplicate
 * paths, links and oversize content. It finds the one folder holding default.xbe, Default and
 * Media, and moves it and any library files into the layout GameImport.validate expects. An
 * archive that holds a single image instead of a game folder is unpacked one level further.
 */
package io.github.calbevik.scda;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

final class GameSource {
  /**
   * 16 << 30 is 16 GiB, the same cap as GameImport uses for ZIPs.
   */
  static final long MAX_BYTES = 16L << 30;

  @FunctionalInterface
  interface Tool {
    void extract(String kind, Path source, Path target, GameImport.Progress progress)
        throws IOException;
  }

  /**
   * Copies the input into a new file. Each chunk is checked against the 16 GiB cap and against
   * free space with a 32 MiB reserve, and progress is reported about every 4 MiB.
   */
  static void copy(InputStream input, Path output, GameImport.Progress progress)
      throws IOException {
    try (OutputStream out = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
      byte[] buffer = new byte[256 * 1024];
      long total = 0;
      long next = 0;
      for (int count; (count = input.read(buffer)) != -1; ) {
        interrupted();
        if (count > MAX_BYTES - total) {
          throw new IOException("Input exceeds 16 GiB");
        }
        if (output.toFile().getUsableSpace() < count + 32L * 1024 * 1024) {
          throw new IOException("Not enough free storage");
        }
        out.write(buffer, 0, count);
        total += count;
        // next is 0 at first, so the first chunk is always reported.
        if (total >= next) {
          progress.update("Copying selected input", total);
          next = total + 4L * 1024 * 1024;
        }
      }
    }
  }

  /**
   * Looks for the Xbox media string 64 KiB past each candidate offset. Offsets whose read would
   * pass the end of the file are skipped, so a short file returns false instead of failing.
   */
  static boolean isIso(Path path) throws IOException {
    // Image layouts differ in where the Xbox volume descriptor starts.
    long[] offsets = {0, 0xFD90000L, 0x2080000, 0x18300000L};
    byte[] expected = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    try (RandomAccessFile input = new RandomAccessFile(path.toFile(), "r")) {
      byte[] bytes = new byte[expected.length];
      for (long offset : offsets) {
        if (input.length() < offset + 65536 + bytes.length) {
          continue;
        }
        input.seek(offset + 65536);
        input.readFully(bytes);
        if (Arrays.equals(bytes, expected)) {
          return true;
        }
      }
      return false;
    }
  }

  static void importFile(InputStream input, File files, int machine, Tool tool,
      GameImport.Progress progress) throws IOException {
    // Runs inside extractWith, so the lock, the existing-game check and the cleanup on failure
    // also cover this path.
    GameImport.extractWith(files, stage -> {
      Path source = stage.resolve("source.input");
      copy(input, source, progress);
      Path unpacked = stage.resolve("unpacked");
      Files.createDirectory(unpacked);
      boolean iso = isIso(source);
      tool.extract(iso ? "xiso" : "archive", source, unpacked, progress);
      // The raw copy is removed before normalize, so it is not also held while the unpacked tree
      // is moved.
      Files.delete(source);
      normalize(stage, unpacked, machine, tool, progress, !iso);
    });
  }

  /**
   * Walks the unpacked tree once, collecting game roots and image files. allowImage permits one
   * more unpacking step, and the recursive call passes false, so nesting stops after one image.
   */
  static void normalize(Path stage, Path unpacked, int machine, Tool tool,
      GameImport.Progress progress, boolean allowImage) throws IOException {
    interrupted();
    List<Path> roots = new ArrayList<>();
    List<Path> images = new ArrayList<>();
    Set<String> names = new HashSet<>();
    long total = 0;
    int entries = 0;
    try (Stream<Path> walk = Files.walk(unpacked)) {
      for (Iterator<Path> paths = walk.iterator(); paths.hasNext(); ) {
        interrupted();
        Path path = paths.next();
        if (path.equals(unpacked)) {
          continue;
        }
        String relative = unpacked.relativize(path).toString().replace(File.separatorChar, '/');
        // Both the entry count and the depth limit of 64 path names apply to folders as well as
        // files.
        if (++entries > 100_000 || unpacked.relativize(path).getNameCount() > 64) {
          throw new IOException("Too many entries or nested directories");
        }
        safePath(relative);
        if (!names.add(relative.toLowerCase(Locale.ROOT))) {
          throw new IOException("Duplicate case-insensitive path: " + relative);
        }
        if (Files.isSymbolicLink(path)) {
          throw new IOException("Links are not allowed");
        }
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
          continue;
        }
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
          throw new IOException("Unexpected input file type");
        }
        long size = Files.size(path);
        if (size > MAX_BYTES - total) {
          throw new IOException("Extracted input exceeds 16 GiB");
        }
        total += size;
        // A folder counts as a game root only when default.xbe sits beside Default and Media.
        if (path.getFileName().toString().equals("default.xbe")
            && GameImport.hasAssets(path.getParent().toFile())) {
          roots.add(path.getParent());
        }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".iso") || name.endsWith(".xiso")) {
          images.add(path);
        }
      }
    }
    // Example: an archive holding only game.iso and no root has that image unpacked into
    // stage/disc and walked again.
    if (roots.isEmpty() && allowImage && images.size() == 1) {
      Path image = images.get(0);
      if (!isIso(image)) {
        throw new IOException("Archive does not contain an Xbox ISO");
      }
      Path disc = stage.resolve("disc");
      Files.createDirectory(disc);
      tool.extract("xiso", image, disc, progress);
      CompileCache.delete(unpacked);
      normalize(stage, disc, machine, tool, progress, false);
      return;
    }
    // Fails on zero or several roots, and on a root found next to image files while images are
    // still allowed.
    if (roots.size() != 1 || (allowImage && !images.isEmpty())) {
      throw new IOException("Select one Xbox ISO or one game folder/archive containing default.xbe, Default/ and Media/");
    }
    Path root = roots.get(0);
    Path assets = stage.resolve("assets");
    Files.createDirectory(assets);
    for (String name : new String[] {"default.xbe", "Default", "Media"}) {
      Files.move(root.resolve(name), assets.resolve(name));
    }
    // For a tree like game/assets plus game/lib, the root is game/assets with no library or lib/,
    // so its parent game is searched for the library files.
    Path codeRoot = root;
    if (!Files.isRegularFile(root.resolve("libscda_code.so"))
        && !Files.isDirectory(root.resolve("lib"))
        && root.getFileName().toString().equals("assets")) {
      codeRoot = root.getParent();
    }
    Path library = codeRoot.resolve("libscda_code.so");
    boolean hasLibrary = Files.isRegularFile(library);
    boolean hasAbis = Files.isDirectory(codeRoot.resolve("lib"));
    if (hasAbis) {
      try (Stream<Path> paths = Files.walk(codeRoot.resolve("lib"))) {
        for (Path libPath : paths.toArray(Path[]::new)) {
          // Each path under lib/ must pass the ZIP name rules, relative to codeRoot, so only the
          // two ABI folders and their libscda_code.so files are accepted.
          GameImport.validateName(
              codeRoot.relativize(libPath).toString().replace('\\', '/'), Files.isDirectory(libPath));
        }
      }
      Files.move(codeRoot.resolve("lib"), stage.resolve("lib"));
    }
    if (hasLibrary) {
      Files.move(library, stage.resolve("libscda_code.so"));
    }
    // The version file is moved only when a library came with it; without one it stays behind and
    // is not checked.
    if ((hasLibrary || hasAbis)
        && Files.isRegularFile(codeRoot.resolve(GameImport.VERSION_FILE),
            LinkOption.NOFOLLOW_LINKS)) {
      Files.move(
          codeRoot.resolve(GameImport.VERSION_FILE),
          stage.resolve(GameImport.VERSION_FILE));
    }
    CompileCache.delete(unpacked);
    // Assets-only stages are allowed here, so a tree without a library can pass when its
    // default.xbe has the supported digest.
    GameImport.validate(stage, machine, true, progress);
  }

  /**
   * Like validateName's first checks, but it also rejects control characters below space and DEL
   * in any part, and it has no list of allowed names.
   */
  static void safePath(String name) throws IOException {
    if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":")) {
      throw new IOException("Unsafe input path");
    }
    for (String part : name.split("/", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..")) {
        throw new IOException("Unsafe input path");
      }
      for (int index = 0; index < part.length(); index++) {
        if (part.charAt(index) < ' ' || part.charAt(index) == 127) {
          throw new IOException("Unsafe input path");
        }
      }
    }
  }

  static void interrupted() throws IOException {
    if (Thread.currentThread().isInterrupted()) {
      throw new IOException("Import cancelled; select the input again to retry");
    }
  }
}
