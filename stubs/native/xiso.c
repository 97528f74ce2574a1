/*
 * Stand-in for the bundled Xbox image tool libscda_xiso.so INPUT OUTPUT: a small XDVDFS reader,
 * since no served package reads Xbox images. It finds the volume descriptor at the offsets
 * GameSource.isIso tries, walks the directory trees and writes their folders and files under
 * OUTPUT. Prints XISO_EXTRACT_PASS on success; exits non-zero on a broken image.
 */
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SECTOR 2048
#define MAGIC "MICROSOFT*XBOX*MEDIA"

static FILE *image;
static long long base, image_size;
static long entries;

static void fail(const char *what) {
  fprintf(stderr, "xiso: %s\n", what);
  exit(1);
}

static void read_at(long long offset, void *buffer, size_t size) {
  if (offset < 0 || offset + (long long) size > image_size) fail("entry outside the image");
  if (fseeko(image, offset, SEEK_SET) != 0 || fread(buffer, 1, size, image) != size)
    fail("read error");
}

static uint32_t le32(const unsigned char *p) {
  return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static void copy_file(long long offset, uint32_t size, const char *path) {
  FILE *out = fopen(path, "wbx");
  if (!out) fail(strerror(errno));
  unsigned char buffer[65536];
  for (uint32_t done = 0; done < size;) {
    size_t count = size - done < sizeof buffer ? size - done : sizeof buffer;
    read_at(offset + done, buffer, count);
    if (fwrite(buffer, 1, count, out) != count) fail("write error");
    done += count;
  }
  if (fclose(out) != 0) fail("write error");
}

static void walk_directory(uint32_t sector, uint32_t size, const char *path, int depth);

/* One node of a directory's binary tree: its left subtree, itself, then its right subtree. */
static void walk_node(long long table, uint32_t size, uint32_t offset, const char *path,
    int depth) {
  if (depth > 64 || ++entries > 100000) fail("directory tree too deep or too large");
  if (offset + 14 > size) fail("directory entry outside its table");
  unsigned char head[14];
  read_at(table + offset, head, sizeof head);
  uint32_t left = (head[0] | head[1] << 8) * 4u, right = (head[2] | head[3] << 8) * 4u;
  uint32_t start = le32(head + 4), length = le32(head + 8);
  unsigned char attributes = head[12], name_length = head[13];
  if (name_length == 0 || offset + 14 + name_length > size) fail("bad directory entry");
  char name[256];
  read_at(table + offset + 14, name, name_length);
  name[name_length] = 0;
  if (strlen(name) != name_length || strchr(name, '/') || !strcmp(name, ".")
      || !strcmp(name, "..")) fail("unsafe name");
  if (left) walk_node(table, size, left, path, depth + 1);
  char child[4096];
  if (snprintf(child, sizeof child, "%s/%s", path, name) >= (int) sizeof child)
    fail("path too long");
  if (attributes & 0x10) {
    if (mkdir(child, 0755) != 0) fail(strerror(errno));
    walk_directory(start, length, child, depth + 1);
  } else {
    copy_file(base + (long long) start * SECTOR, length, child);
  }
  if (right) walk_node(table, size, right, path, depth + 1);
}

static void walk_directory(uint32_t sector, uint32_t size, const char *path, int depth) {
  if (size == 0) return;
  long long table = base + (long long) sector * SECTOR;
  unsigned char first;
  read_at(table, &first, 1);
  /* An empty directory's table is padding only. */
  if (first == 0xFF) return;
  walk_node(table, size, 0, path, depth);
}

int main(int argc, char **argv) {
  if (argc != 3) {
    fprintf(stderr, "usage: libscda_xiso.so INPUT OUTPUT\n");
    return 2;
  }
  image = fopen(argv[1], "rb");
  if (!image) fail(strerror(errno));
  fseeko(image, 0, SEEK_END);
  image_size = ftello(image);
  const long long offsets[] = {0, 0xFD90000LL, 0x2080000LL, 0x18300000LL};
  unsigned char volume[28];
  int found = 0;
  for (int i = 0; i < 4 && !found; i++) {
    if (image_size < offsets[i] + 32 * SECTOR + (long long) sizeof volume) continue;
    read_at(offsets[i] + 32 * SECTOR, volume, sizeof volume);
    if (!memcmp(volume, MAGIC, 20)) {
      base = offsets[i];
      found = 1;
    }
  }
  if (!found) fail("no Xbox volume descriptor");
  if (mkdir(argv[2], 0755) != 0 && errno != EEXIST) fail(strerror(errno));
  walk_directory(le32(volume + 20), le32(volume + 24), argv[2], 0);
  fclose(image);
  printf("XISO_EXTRACT_PASS\n");
  return 0;
}
