#!/bin/sh
# Stand-in for the bundled compiler libprobe_clang.so: hands on to Debian's clang. Its presence
# in the native library folder is what supportsLocalCompilation checks.
exec clang "$@"
