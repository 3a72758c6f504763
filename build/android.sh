#!/usr/bin/env bash
# Unpacks every AAR that Maven resolved (target/aars.txt), puts their classes on the class path
# (target/classes), links the app's res/ with theirs in one aapt run, writes the R classes for
# the app and each library package, and the config Robolectric reads.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
target=target
aars="$target/aars"
mkdir -p "$aars" "$target/classes" "$target/assets" "$target/test-classes/com/android/tools"
cp -r src/main/assets/. "$target/assets/" 2>/dev/null || true

res_args=(-S src/main/res)
packages=()
# Unpacking is skipped while the list of AARs is the one already unpacked.
cmp -s "$target/aars.txt" "$aars/list.txt" || tr ':' '\n' < "$target/aars.txt" | while read -r aar; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$aars/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
    # The old support library's resources clash with androidx.core; only its classes are used.
    case "$aar" in */com/android/support/*) rm -rf "$dir/res" ;; esac
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know three newer forms used in AAR resources.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e 's#<attr format="[^"]*" (name="android:)#<attr $1#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
done
cp "$target/aars.txt" "$aars/list.txt"

for dir in "$aars"/*/; do
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

gen=$(mktemp -d "$target/r.XXXX")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework_res" \
    "${res_args[@]}" -A "$target/assets" \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources"
mv "$gen" "$target/generated-sources/r"

base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.music.sdab
PROPS
