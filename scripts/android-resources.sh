#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class path, and makes R and the
# resource apk with Debian's aapt. Called by Maven (exec plugin) with the framework-res.apk path.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=$PWD/target
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Unzips one AAR (once) and its jars into the given class folder; prints its folder.
unpack() {
  local aar=$1 classes=$2 dir
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=""/> nor re-declared android: attributes with a format,
      # nor @id/ references to ids declared later.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  echo "$dir"
}

res_args=()
packages=()
IFS=: read -ra runtime < "$target/aars-runtime.txt" || true
for aar in "${runtime[@]}"; do
  dir=$(unpack "$aar" "$target/classes")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case "$aar" in
    */support-compat-*) packages+=("$package"); continue ;;  # its attributes clash with androidx.core
  esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$package")
  fi
done

IFS=: read -ra tests < "$target/aars-test.txt" || true
for aar in "${tests[@]}"; do
  case ":${runtime[*]}:" in *"$aar"*) continue ;; esac
  unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixbelor.pro
EOF
