#!/usr/bin/env bash
# Unpacks each AAR dependency, puts its classes beside the app's and makes every R class and the
# compiled resources with Debian's aapt.
# Arguments: folder of the AAR files, classes folder, generated sources folder, resources.ap_ to write.
set -euo pipefail
aars=$1 classes=$2 gen=$3 out=$4
root=$(cd "$(dirname "$0")/.." && pwd)
app=couk.basedating.datingpro
packages=(couk.basedating.application)
for m in countries friendlist im like_me like_me.adapters like_me.models media my_guests packages payments \
         services spam users users_payments users_payments.adapters users_payments.models virtual_gifts; do
  packages+=("$app.modules.$m")
done
res=()
mkdir -p "$classes" "$gen"
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes" -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && packages+=("$p")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
