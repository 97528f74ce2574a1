/*
 * Builds an Xbox disc image in memory from a folder tree. directory walks the tree depth-first,
 * placing each file and each directory table in the next free 2048-byte sectors through allocate,
 * which records them in sectors and advances next. of then writes the volume descriptor at sector
 * 32 pointing at the root table, and copies every recorded sector into a buffer sized by next.
 */
package io.github.calbevik.scda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Writes a folder tree as a small XDVDFS image; each directory's entries link to the right. */
final class Xiso {
    private final Map<Integer, byte[]> sectors = new HashMap<>();
    /**
     * Sectors 0 to 32 are left for the reserved area and the volume descriptor, so data starts at
     * 33.
     */
    private int next = 33;

    static byte[] of(Path root) throws IOException {
        Xiso image = new Xiso();
        int[] top = image.directory(root);
        // The size is known only once directory has allocated the whole tree.
        ByteBuffer out = ByteBuffer.allocate(image.next * 2048).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
        out.position(32 * 2048);
        out.put(magic).putInt(top[0]).putInt(top[1]);
        // The descriptor repeats the magic at offset 0x7EC of its sector.
        out.position(32 * 2048 + 0x7EC);
        out.put(magic);
        image.sectors.forEach((sector, bytes) -> {
            out.position(sector * 2048);
            out.put(bytes);
        });
        return out.array();
    }

    private int allocate(byte[] bytes) {
        int sector = next;
        // Rounds up, and an empty file still takes one sector; 3000 bytes give (3000 + 2047) /
        // 2048 = 2 sectors.
        next += Math.max(1, (bytes.length + 2047) / 2048);
        sectors.put(sector, bytes);
        return sector;
    }

    private int[] directory(Path folder) throws IOException {
        List<Path> children;
        try (Stream<Path> list = Files.list(folder)) {
            // Sorted so the layout is repeatable; entries form a chain through their right links
            // only.
            children = list.sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        for (int i = 0; i < children.size(); i++) {
            Path child = children.get(i);
            boolean folderEntry = Files.isDirectory(child);
            byte[] content = folderEntry ? null : Files.readAllBytes(child);
            int[] place = folderEntry ? directory(child)
                    : new int[] {allocate(content), content.length};
            byte[] name = child.getFileName().toString().getBytes(StandardCharsets.US_ASCII);
            // 14 fixed bytes plus the name, padded to 4; "d.bin" gives 19, rounded to 20, with
            // 0xFF filling the pad.
            int length = (14 + name.length + 3) / 4 * 4;
            ByteBuffer entry = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
            // The next entry's offset from the table start in 4-byte units, so a first entry of 20
            // bytes gives 5; the last entry gets 0, which ends the chain.
            int right = i + 1 < children.size() ? (table.size() + length) / 4 : 0;
            // Left link 0, right link, start sector, size, then attribute 0x10 for a directory or
            // 0x20 for a file, name length and name; the length byte keeps only the low 8 bits of
            // a longer name's length.
            entry.putShort((short) 0).putShort((short) right).putInt(place[0]).putInt(place[1])
                    .put((byte) (folderEntry ? 0x10 : 0x20)).put((byte) name.length).put(name);
            while (entry.hasRemaining()) entry.put((byte) 0xFF);
            table.write(entry.array());
        }
        byte[] bytes = table.toByteArray();
        return new int[] {allocate(bytes), bytes.length};
    }
}
