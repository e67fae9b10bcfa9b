#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AAR libraries' classes onto the class
# paths, then compiles src/main/res with Debian's aapt v1 in two passes, the second with every
# resource id pinned to the given R.java, writing the libraries' R classes and target/resources.ap_.
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk M=src/main/AndroidManifest.xml
rm -rf "$T/aar/x" "$T/public" "$T/generated-sources/aapt"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar/x" "$T/public/values" "$T/generated-sources/aapt"
res=() pkgs=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  d="$T/aar/x/${aar#"$T/aar/"}" && mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  case "$aar" in */test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.version'
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither aapt2's <id/> element nor the android:lStar attribute.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -M "$M" -I "$FW" --auto-add-overlay -S src/main/res "${res[@]}" -F "$T/pass1.ap_"
aapt dump resources "$T/pass1.ap_" | sed -n 's/.* fr\.cyviria\.androidv4:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' | sort -u > "$T/defined.txt"
# public.xml: each R.java entry that res defines keeps R.java's id; every R.java id is declared.
awk 'FNR==NR { n=$2; gsub(/\./, "_", n); real[$1 " " n]=$2; next }
  /static final class/ { t=$5 }
  /public static int / { name=$4; v=$6; sub(/;/, "", v)
    if (t == "id") printf "<item type=\"id\" name=\"%s\"/>\n", name
    if ((t " " name) in real) printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, real[t " " name], v }
  BEGIN { print "<resources>" } END { print "</resources>" }' \
  "$T/defined.txt" src/main/java/fr/cyviria/androidv4/R.java > "$T/public/values/public.xml"
aapt package -f -M "$M" -I "$FW" --auto-add-overlay -S "$T/public" -S src/main/res "${res[@]}" \
  -F "$T/resources.ap_" -m -J "$T/generated-sources/aapt" --non-constant-id \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$T/generated-sources/aapt/fr/cyviria/androidv4/R.java"
sed -i 's/^\(\s*\)public static int ColorStateListItem_lStar=\(.*\)$/&\n\1public static int ColorStateListItem_android_lStar=\2/' \
  "$T/generated-sources/aapt/androidx/core/R.java"
