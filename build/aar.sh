#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): puts the AARs' classes on the class paths,
# makes R and the resources apk with Debian's aapt, and builds the JNI stand-ins with gcc.
# Argument: the JDK home (for the JNI headers).
set -euo pipefail
t=target; jdk=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $t/classes $t/test-classes $t/aar/x $t/generated-sources/r $t/native
res=(-S src/main/res); pkgs=()
unpack() { # aar, classes dir
  local d=$t/aar/x/$(basename "$1" .aar)
  if [ ! -f "$d.done" ]; then
    rm -rf "$d"; unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'; done
    touch "$d.done"
  fi
  [ "$2" = $t/classes ] || return 0
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  case "$d" in *support-compat-28*) ;; *) [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res") ;; esac
  return 0
}
for a in $t/aar/main/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar/test/*.aar; do [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" $t/test-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$t/native/lib$(basename "$c" .c).so" "$c"
done
