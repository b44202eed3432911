#!/usr/bin/env bash
# Builds R.java (for the app and every R package its code and libraries use) and the binary resource
# package that Robolectric loads (with `unpack`: only unpacks the AARs that `mvn -Paars initialize` copied), with Debian's aapt, from the app's resources and the unpacked AARs' ones.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=$1
out=$build/generated-sources/r
mkdir -p "$out" "$build/test-classes/com/android/tools"
for f in "$build"/aar/*.aar; do
  d=${f%.aar}
  [ -f "$d/classes.jar" ] && [ ! "$f" -nt "$d/classes.jar" ] && continue
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
done
[ "${2:-}" = unpack ] && exit 0
res=(-S "$root/src/main/res")
pkgs=(com.EvmeVan.Prep4SAT com.daimajia.easing io.intercom.android com.pelvonia.questionnaireview com.meldelin com.example.jean.jcplayer)
for d in "$build"/aar/*/; do
  case $(basename "$d") in androidx.*|android.arch.*) continue ;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out" -F "$build/app.ap_"
rm -f "$out/com/EvmeVan/Manifest.java" # the app keeps its own, with the application id's permission
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/app.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.EvmeVan
PROPS
