#!/usr/bin/env bash
# Compiles the app's Android resources with Debian's aapt (v1), as the Android build would with aapt2:
# unpacks the AARs (classes onto the class path, res/ into the aapt run), makes aapt v1 accept their res,
# writes the app's R and one R class per library package, the resource package (with the assets) and
# Robolectric's test_config.properties.
# Usage: android-res.sh <project dir> <target dir> <android-all jar>
set -eu
base=$1; target=$2; androidall=$3
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
aar=$target/aar; out=$target/aapt; gen=$target/generated-sources/aapt
rm -rf "$aar/main" "$aar/test" "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes"

# 1. Unpack each AAR; its classes go to target/classes (main) or target/test-classes (test only).
for kind in main test; do
  classes=$target/classes; [ "$kind" = test ] && classes=$target/test-classes
  for f in "$aar/$kind-files"/*.aar; do
    [ -e "$f" ] || continue
    d=$aar/$kind/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      unzip -qqo "$j" -d "$classes" -x 'META-INF/*' 'module-info.class' 2>/dev/null || [ $? = 11 ]   # 11: nothing to leave out
    done
  done
done

# 2. aapt2 shorthands that aapt v1 does not read, rewritten to what they mean.
python3 - "$aar/main" <<'PY'
import os, re, sys
for lib in os.listdir(sys.argv[1]):
    res = os.path.join(sys.argv[1], lib, "res")
    if not os.path.isdir(res): continue
    files = [os.path.join(r, f) for r, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
    macros = {}
    for f in files:
        if "/values" in f:
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
                macros[m.group(1)] = m.group(2)
    for f in files:
        s = t = open(f, encoding="utf-8").read()
        for k, v in macros.items():
            t = t.replace("@macro/" + k, v)
        if "/values" in os.path.dirname(f):
            t = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", t)
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]+")(?:\s+format="[^"]*")?', r"<attr \1", t)
            t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        else:
            t = t.replace('="@id/', '="@+id/')
        if t != s:
            open(f, "w", encoding="utf-8").write(t)
PY

# 3. framework-ext.apk: the framework attrs, colours and dimens newer than framework-res (API 29), with their
#    real API 35 ids, so that the AARs' references to them (e.g. android:lStar) compile.
ext=$out/framework-ext; mkdir -p "$ext/res/values"
aapt dump resources "$fw" 2>/dev/null | sed -n 's/.*spec resource 0x[0-9a-f]* android:\(attr\|color\|dimen\)\/\([A-Za-z0-9_.]*\):.*/\1 \2/p' > "$ext/known.txt"
for t in attr color dimen; do
  javap -classpath "$androidall" -constants "android.R\$$t" | sed -n "s/.*static final int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);/$t \1 \2/p"
done > "$ext/api35.txt"
python3 - "$ext" <<'PY'
import sys
ext = sys.argv[1]
known = set(l.strip() for l in open(ext + "/known.txt"))
decl, pub = [], []
for line in open(ext + "/api35.txt"):
    t, name, v = line.split()
    if t + " " + name in known: continue
    if t == "attr": decl.append('<attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>' % name)
    elif t == "color": decl.append('<color name="%s">#000000</color>' % name)
    else: decl.append('<dimen name="%s">0dp</dimen>' % name)
    pub.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, name, int(v) & 0xffffffff))
open(ext + "/res/values/ext.xml", "w").write("<resources>\n" + "\n".join(decl) + "\n</resources>\n")
open(ext + "/res/values/public.xml", "w").write("<resources>\n" + "\n".join(pub) + "\n</resources>\n")
open(ext + "/AndroidManifest.xml", "w").write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
PY
aapt package -f -x -M "$ext/AndroidManifest.xml" -S "$ext/res" -F "$ext/framework-ext.apk" 2>&1 | grep -v -i warning || true
[ -f "$ext/framework-ext.apk" ] || { echo "framework-ext.apk was not built" >&2; exit 1; }

# 4. The app's resources first (the first match wins), then each AAR's.
args=(-S "$base/src/main/res")
for d in "$aar"/main/*/res; do
  [ -n "$(ls -A "$d" 2>/dev/null)" ] && args+=(-S "$d")
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --custom-package com.lannera.point -M "$base/src/main/AndroidManifest.xml" -I "$fw" -I "$ext/framework-ext.apk" \
  "${args[@]}" -J "$gen" --output-text-symbols "$out" -F "$out/resources.ap_" 2> "$out/aapt.log" || {
  grep -v -E 'entry count|beyond type entryCount|^warning|: warning' "$out/aapt.log" >&2; exit 1; }

# 5. One R class per library package, with that library's symbols and the ids of the app's table.
python3 - "$aar/main" "$out/R.txt" "$gen" <<'PY'
import os, re, sys
root, full, gen = sys.argv[1:4]
ids = {}
for line in open(full):
    kind, t, name, v = line.rstrip("\n").split(" ", 3)
    ids[(t, name)] = (kind, v)
pkgs = {}
for lib in sorted(os.listdir(root)):
    rtxt, man = os.path.join(root, lib, "R.txt"), os.path.join(root, lib, "AndroidManifest.xml")
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0 or not os.path.exists(man): continue
    pkg = re.search(r'package="([^"]+)"', open(man).read()).group(1)
    for line in open(rtxt):
        p = line.split(" ", 3)
        if len(p) == 4 and (p[1], p[2]) in ids:
            pkgs.setdefault(pkg, {}).setdefault(p[1], set()).add(p[2])
for pkg, types in pkgs.items():
    if pkg == "com.lannera.point": continue
    body = []
    for t in sorted(types):
        body.append("  public static final class %s {" % t)
        for name in sorted(types[t]):
            kind, v = ids[(t, name)]
            body.append("    public static final %s %s = %s;" % (kind, name, v))
        body.append("  }")
    d = os.path.join(gen, *pkg.split(".")); os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("package %s;\n\npublic final class R {\n%s\n}\n" % (pkg, "\n".join(body)))
PY

# 6. Where Robolectric finds the manifest and the resource package.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.lannera.point
PROPS
