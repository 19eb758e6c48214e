#!/usr/bin/env bash
# Called by Maven (maven-antrun-plugin, phase generate-sources).
#  1. unpacks every AAR that Maven resolved (lists written by dependency:build-classpath),
#     and rewrites the few aapt2-only constructs in their res/ that aapt 1 rejects,
#  2. puts each AAR's classes.jar and libs/*.jar into target/classes
#     (test-only AARs, e.g. androidx.test:monitor, into target/test-classes),
#  3. runs aapt (v1) over the app's res + every AAR's res: R.java for the app package and a
#     binary resources APK; then one R.java per library package (scripts/GenLibR.java),
#  4. writes com/android/tools/test_config.properties so that Robolectric loads that APK,
# Usage: android-prepare.sh BASEDIR LOCAL_REPO APP_PACKAGE
# Env:   EXCLUDE_R_PACKAGES  library packages for which no R is generated (space separated)
#        JAVA_BIN            java (11+) to run the two .java scripts (default: java)
#        FRAMEWORK_RES       default: Debian's /usr/share/android-framework-res/framework-res.apk
set -euo pipefail

BASEDIR=$1
REPO=$2
APP_PACKAGE=$3
EXCLUDE_R_PACKAGES=${EXCLUDE_R_PACKAGES:-}
JAVA_BIN=${JAVA_BIN:-java}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

T=$BASEDIR/target
A=$T/android
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
GEN_R=$T/generated-sources/r
SCRIPTS=$(cd "$(dirname "$0")" && pwd)
APP_ASSETS=$BASEDIR/src/main/assets
mkdir -p "$A/aar"
# The set of AARs changed (a version bump...): drop the classes unpacked from the old set.
# Safe here: this runs before any compilation of this build.
if ! cmp -s "$A/aars-all.txt" "$A/aars-all.prev"; then rm -rf "$T/classes" "$T/test-classes"; fi
mkdir -p "$T/classes" "$T/test-classes"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# build-classpath writes one line, entries separated by ':'. Maven's order puts a library
# before the libraries it depends on, which is the precedence order for -S below.
split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN_AARS < <(split "$A/aars-main.txt")
mapfile -t ALL_AARS < <(split "$A/aars-all.txt")
declare -A IS_MAIN=()
for x in "${MAIN_AARS[@]}"; do IS_MAIN[$x]=1; done

unpack_dir() {           # <repo>/androidx/core/core/1.5.0/core-1.5.0.aar -> $A/aar/androidx_core_core_1.5.0
  local rel=${1#"$REPO"/}
  rel=$(dirname "$rel")
  echo "$A/aar/${rel//\//_}"
}

# AAR resources were written for aapt2; rewrite the constructs aapt 1 rejects.
fix_res_for_aapt1() {    # $1 unpacked aar dir
  local f
  for f in "$1"/res/values*/*.xml; do
    [ -f "$f" ] || continue
    perl -0pi -e '
      # <id name="x"/>  ->  <item type="id" name="x"/>   (aapt 1: "Found tag id where item is expected")
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      # <attr format="float" name="android:alpha"/> in a declare-styleable: a framework attr
      # cannot get a format again (aapt 1: "Attribute android:alpha has already been defined")
      s{(<attr\b[^>]*name="android:[^"]*"[^>]*>)}{ (my $t = $1) =~ s/\s+format="[^"]*"//; $t }ge;
    ' "$f"
  done
  # aapt 1 wants an id created (@+id) before a reference (@id) to it; aapt2 does not.
  for f in "$1"/res/*/*.xml; do
    [ -f "$f" ] || continue
    case "$f" in */res/values*) continue;; esac
    if grep -q '"@id/' "$f"; then sed -i 's/"@id\//"@+id\//g' "$f"; fi
  done
  return 0
}

extract_classes() {      # $1 unpacked aar dir, $2 destination class dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    # keeps META-INF/*.kotlin_module: Kotlin needs them to see top-level functions of a library
    unzip -qo "$j" -d "$2"
  done
}

RES_ARGS=()
LIB_R=()
declare -A SEEN_PKG=([$APP_PACKAGE]=1)
for x in $EXCLUDE_R_PACKAGES; do SEEN_PKG[$x]=1; done
for aar in "${ALL_AARS[@]}"; do
  d=$(unpack_dir "$aar")
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    fix_res_for_aapt1 "$d"
    touch "$d"
  fi
  if [ -n "${IS_MAIN[$aar]:-}" ]; then
    extract_classes "$d" "$T/classes"
    [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -z "${SEEN_PKG[$pkg]:-}" ] && [ -f "$d/R.txt" ]; then
      SEEN_PKG[$pkg]=1
      LIB_R+=("$pkg=$d/R.txt")
    fi
  else
    extract_classes "$d" "$T/test-classes"
  fi
done

# aapt 1: with several -S, the first one wins for a resource defined more than once;
# --auto-add-overlay lets the later ones add new resources. The app's res comes first.
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")
rm -rf "$GEN_R"; mkdir -p "$GEN_R"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${RES_ARGS[@]}" \
  -J "$GEN_R" \
  -F "$A/resources.ap_"
"$JAVA_BIN" "$SCRIPTS/GenLibR.java" "$GEN_R/${APP_PACKAGE//.//}/R.java" "$GEN_R" "${LIB_R[@]}"

# Robolectric (binary resources mode) finds the resource APK through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PACKAGE
EOF

cp "$A/aars-all.txt" "$A/aars-all.prev"
echo "android-prepare: ${#ALL_AARS[@]} AARs (${#MAIN_AARS[@]} main), R for $APP_PACKAGE + ${#LIB_R[@]} library packages"
