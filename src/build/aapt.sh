#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into target/aars and runs Debian's aapt over the app's
# resources and theirs: it writes R.java for the app's package and each AAR's, and the resource
# package that Robolectric reads. It also gathers the AARs' classes into target/aar-classes, where
# javac and the tests find them.
set -eu
cd "$(dirname "$0")/../.."
classes=target/aar-classes
generated=target/generated-sources/r
rm -rf "$classes" "$generated"
mkdir -p "$classes" "$generated"
resources=()
packages=()
for file in target/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar"
  mkdir -p "$aar"
  (cd "$aar" && jar xf "../$(basename "$file")")
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$classes" && jar xf "../../$jar"); fi
  done
  if [ -d "$aar/res" ]; then
    # aapt 1 rejects <id name="..."/>; <item type="id" name="..."/> is the same resource.
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$aar/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # The project holds that package's R itself.
  if [ "$package" != androidx.lifecycle.viewmodel.savedstate ]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$generated" -F target/resources.ap_
