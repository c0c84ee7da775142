#!/usr/bin/env bash
# Run by Maven in phase initialize (see pom.xml):
#  1. copies src/main/java, less the files that README lists as kept out of the build, to target/app-sources;
#  2. unpacks each AAR that Maven copied to target/aars: its classes go to target/classes, its res/ to aapt;
#  3. makes R (the app's and each AAR's) and the resource package target/app.ap_ with Debian's aapt;
#  4. points Robolectric at that package.
set -euo pipefail
shopt -s globstar nullglob
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. sources
rm -rf "$T/app-sources"
mkdir -p "$T/app-sources"
cp -r src/main/java/. "$T/app-sources/"
sed -n '/<!-- build-excluded:begin -->/,/<!-- build-excluded:end -->/p' README.md |
  { grep -o '^- `src/main/java/[^`]*`' || true; } | sed 's/^- `src\/main\/java\///; s/`$//' |
  while IFS= read -r pattern; do
    for f in "$T"/app-sources/$pattern; do rm -rf "$f"; done
  done

# 2. AARs
mkdir -p "$T/classes" "$T/aar-res"
res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      (cd "$T/classes" && jar xf "../../$jar")
    done
    rm -rf "$T/classes/META-INF"
    # Debian's aapt is older than the AARs
    for xml in "$dir"/res/values*/*.xml; do
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' "$xml"
    done
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# 3. R and the resource package
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${assets[@]}" -I "$FRAMEWORK" ${extra:+--extra-packages "$extra"} \
  -F "$T/app.ap_"

# 4. Robolectric reads the package named here
mkdir -p "$T/test-classes/com/android/tools"
echo "android_resource_apk=$(pwd)/$T/app.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
