#!/bin/sh
# Stand-in for the bundled archive tool libscda_archive.so INPUT OUTPUT: hands on to Debian's
# bsdtar (libarchive-tools), which reads ZIP, 7z, RAR and TAR. Prints ARCHIVE_EXTRACT_PASS on
# success and exits non-zero on failure.
set -e
[ $# -eq 2 ] || { echo "usage: libscda_archive.so INPUT OUTPUT" >&2; exit 2; }
mkdir -p "$2"
bsdtar -x -f "$1" -C "$2"
echo ARCHIVE_EXTRACT_PASS
