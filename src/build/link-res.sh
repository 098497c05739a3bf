#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (run by Maven in generate-sources).
# - unpacks each AAR that Maven copied to target/aars: its classes go to target/classes, its res/
#   is linked after the app's own;
# - pins every id to the committed R.java through a public.xml generated from it;
# - writes target/resources.ap_ (the resource apk Robolectric loads), the libraries' R classes,
#   Robolectric's test_config.properties, and target/generated-sources/app: the app's sources
#   less the two files of another version (see README) plus the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
PKG=com/fenvilin/imfull
rm -rf "$T/aar" "$T/res-app" "$T/gen-r" "$T/generated-sources/app"
mkdir -p "$T/aar" "$T/classes" "$T/gen-r" "$T/generated-sources/app"

sdirs=(); extra=()
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    # aapt 1 does not read aapt 2's shorthand <id name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    sdirs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

cp -r src/main/res "$T/res-app"
awk '
  /public static final class/ { type = $5; next }
  /public static int/ {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
  }
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  END { print "</resources>" }
' "src/main/java/$PKG/R.java" > "$T/res-app/values/public.xml"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S "$T/res-app" "${sdirs[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$T/gen-r" -F "$T/resources.ap_"
# The committed R.java stays the app's R class.
rm "$T/gen-r/$PKG/R.java"

cp -r src/main/java/. "$T/generated-sources/app/"
rm "$T/generated-sources/app/$PKG/CanteenAdapter.kt" \
   "$T/generated-sources/app/$PKG/databinding/ItemCanteenBinding.java"
cp -r "$T/gen-r/." "$T/generated-sources/app/"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fenvilin.imfull
P
