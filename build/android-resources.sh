#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project's root. Unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test} onto the class path, then packages the app's
# resources and assets with the libraries' ones by Debian's aapt: target/resources.ap_ for Robolectric and
# the libraries' R classes in target/generated-sources/r. The app's own R.java is committed.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/unpacked" "$t/generated-sources/r" "$t/lstar"
mkdir -p "$t/aar/unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes" "$t/lstar/res/values"

res_args=() packages=()
unpack() { # $1: folder of .aar files, $2: where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar/unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$1" = "$t/aar/main" ]; then
      if [ -d "$d/res" ]; then
        # aapt v1 knows no <id name="x"/> items, which AAPT2 wrote into the libraries' values
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( /|/)>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
      fi
      if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
}
unpack "$t/aar/main" "$t/classes"
unpack "$t/aar/test" "$t/test-classes"

# android:lStar (API 31), which androidx.core uses, is missing from the API-29 framework-res: a tiny
# "android" package declares it under its real id.
cat > "$t/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$t/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
# Debian's aapt warns at length about the extra attr's id; its errors still show.
aapt() { command aapt "$@" 2> >(grep -v '^ResourceType W' >&2); }
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" -F "$t/lstar/lstar.apk"

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" -I "$t/lstar/lstar.apk" \
  -J "$t/generated-sources/r" --custom-package "${packages[0]}" --extra-packages "$extra" \
  -F "$t/resources.ap_"
