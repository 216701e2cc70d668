#!/usr/bin/env bash
# Compiles src/main/res together with the AndroidX AARs' resources with Debian's aapt 1.
# Maven runs it after copying the AARs to target/aar. It writes:
#   target/classes/...              each AAR's classes.jar, unpacked
#   target/test-classes/...         the same for the AARs the tests alone use (in target/aar-test only)
#   target/generated-sources/r      the R classes of the AAR packages
#   target/fcdremote2.ap_           the compiled resources and manifest that Robolectric loads
# The app's own R (com.galrorex.fcdremote2) and androidx.lifecycle.runtime.R are committed
# under src/main/java; res/values/public.xml gives aapt their numbers.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=$top/target
rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/generated-sources/r" "$out/classes" "$out/test-classes"

for aar in "$out"/aar-test/*.aar; do
    [ -e "$out/aar/$(basename "$aar")" ] && continue
    dir=$out/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar" classes.jar)
    (cd "$out/test-classes" && jar xf "$dir/classes.jar")
done

res=()
pkgs=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not know the <id name="x"/> tag
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ "$pkg" = androidx.lifecycle.runtime ] || pkgs+=("$pkg")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$out/generated-sources/r" -F "$out/fcdremote2.ap_"

# the committed R of the app stays the one that is compiled
rm -f "$out/generated-sources/r/com/galrorex/fcdremote2/R.java"
