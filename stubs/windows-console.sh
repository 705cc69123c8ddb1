#!/usr/bin/env bash
# Starts Test on IngotTerminal's Windows path, on the stand-ins for kernel32 and msvcrt built from
# the C files beside this script. Run `mvn package` first.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
out=$root/target/stubs
mkdir -p "$out"
gcc -shared -fPIC -o "$out/libkernel32.so" "$root/stubs/kernel32.c"
gcc -shared -fPIC -o "$out/libmsvcrt.so" "$root/stubs/msvcrt.c"
# With os.name saying Windows, JNA would look for its Windows native part: it gets the Linux one.
dispatch=com/sun/jna/linux-$(uname -m | sed 's/x86_64/x86-64/')
(cd "$out" && jar xf "$(ls "$root"/target/lib/jna-*.jar)" "$dispatch/libjnidispatch.so")
exec java -Dos.name="Windows 10" -Djna.library.path="$out" -Djna.boot.library.path="$out/$dispatch" \
    -cp "$root/target/classes:$root/target/lib/*" de.lormevia.terminal.Test
