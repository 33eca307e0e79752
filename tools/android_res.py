#!/usr/bin/env python3
"""Build-time Android resource step for a Maven (no Gradle, no SDK) build.

Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has
copied every resolved AAR into target/aars.

 1. unpack each AAR: classes.jar and libs/*.jar -> target/classes (so kotlinc,
    javac and surefire see them); res/ + AndroidManifest.xml -> target/android/aar/<name>
 2. copy library res through a small preprocessor so Debian's aapt (v1) and the
    API 29 framework-res.apk accept it (see fix_values / fix_xml below)
 3. aapt package: app res first (wins), then library res; emits resources.ap_
    and R.java for the app package + every library package whose classes read
    their own R (skipping packages whose R.java is checked in under src/main/java).
    Ids of checked-in R.java files are pinned with generated <public> entries (a first
    aapt pass learns the real names); the build fails if a checked-in id still differs.
 4. write com/android/tools/test_config.properties into target/test-classes
    so Robolectric (binary resources mode) finds the apk + manifest.
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
aars_dir = os.path.join(target, "aars")
work = os.path.join(target, "android")
classes_out = os.path.join(target, "classes")
test_classes_out = os.path.join(target, "test-classes")
gen_r = os.path.join(target, "generated-sources", "r")
main = os.path.join(base, "src", "main")
framework = os.environ.get("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk")
MAX_API = 29  # what framework-res.apk provides; drop res dirs qualified -v30 and above

aapt = shutil.which("aapt")
if not aapt or not os.path.exists(framework):
    sys.exit("android_res.py: need Debian packages 'aapt' and 'android-framework-res' (apt-get install -y aapt android-framework-res)")

shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen_r, ignore_errors=True)
os.makedirs(work); os.makedirs(gen_r); os.makedirs(classes_out, exist_ok=True)

# ---- framework attrs (to spot attrs newer than API 29, e.g. android:lStar) ----
dump = subprocess.run([aapt, "dump", "resources", framework], capture_output=True, text=True).stdout
fw_attrs = set(re.findall(r"\bandroid:attr/([A-Za-z0-9_]+):", dump))
assert len(fw_attrs) > 1000, "could not read framework attrs"

# ---- 1. unpack AARs ----
libs = []  # (name, package, resdir or None, uses_own_R)
for fn in sorted(os.listdir(aars_dir)):
    if not fn.endswith(".aar"):
        continue
    name = fn[:-4]
    dest = os.path.join(work, "aar", name)
    with zipfile.ZipFile(os.path.join(aars_dir, fn)) as z:
        z.extractall(dest)
    pkg = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
    uses_r = False
    jars = [os.path.join(dest, "classes.jar")]
    libdir = os.path.join(dest, "libs")
    if os.path.isdir(libdir):
        jars += [os.path.join(libdir, j) for j in sorted(os.listdir(libdir)) if j.endswith(".jar")]
    rprefix = pkg.replace(".", "/") + "/R$"
    for j in jars:
        if not os.path.exists(j):
            continue
        with zipfile.ZipFile(j) as jz:
            for info in jz.infolist():
                if info.is_dir() or info.filename == "META-INF/MANIFEST.MF" or info.filename.endswith("module-info.class"):
                    continue
                data = jz.read(info)
                if info.filename.endswith(".class") and rprefix.encode() in data:
                    uses_r = True
                out = os.path.join(classes_out, info.filename)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(data)
    res = os.path.join(dest, "res")
    has_res = os.path.isdir(res) and any(os.scandir(res))
    libs.append((name, pkg, res if has_res else None, uses_r))

# ---- 2. preprocess library res ----
macros = {}
for name, pkg, res, _ in libs:
    if not res:
        continue
    for d in os.listdir(res):
        if d.startswith("values"):
            for f in os.listdir(os.path.join(res, d)):
                txt = open(os.path.join(res, d, f), encoding="utf-8").read()
                for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', txt, re.S):
                    macros[m.group(1)] = m.group(2).strip()

def inline_macros(txt):
    for _ in range(10):  # macros may point at macros
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], txt)
        if new == txt:
            break
        txt = new
    return txt

def qualifier_api(dirname):
    m = re.search(r"-v(\d+)(?:-|$)", dirname)
    return int(m.group(1)) if m else 0

def fix_values(txt):
    # aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
    txt = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', txt)
    txt = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', txt)
    # aapt2 allows a fraction in <dimen> (material: m3_fab_corner_size 30%); aapt1 needs an explicit format
    txt = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', txt)
    # aapt2-only <macro> definitions: drop (their uses are inlined)
    txt = re.sub(r'<macro\s+name="[^"]+"\s*>.*?</macro>', "", txt, flags=re.S)
    def attr_tag(m):
        tag, aname = m.group(0), m.group(1)
        if aname not in fw_attrs:
            # attr newer than API 29 (android:lStar): keep a private stand-in so the
            # R.styleable field name (<Styleable>_android_<x>) the library reads still exists
            return '<attr name="android_%s" format="float|integer|reference|color|boolean|dimension|string"/>' % aname
        # redefining a framework attr's format (constraintlayout: android:translationX) -> aapt1 error
        return re.sub(r'\s+format="[^"]*"', "", tag)
    txt = re.sub(r'<attr\b[^>]*?\bname="android:([A-Za-z0-9_]+)"[^>]*?/>', attr_tag, txt)
    # style items for framework attrs newer than API 29
    txt = re.sub(r'<item\s+name="android:([A-Za-z0-9_]+)"\s*>.*?</item>',
                 lambda m: m.group(0) if m.group(1) in fw_attrs else "", txt, flags=re.S)
    return txt

def fix_xml(txt):
    # aapt2 accepts forward @id/ references; aapt1 wants the id created first
    txt = txt.replace('"@id/', '"@+id/')
    # XML attributes android:X="..." where X is newer than API 29
    return re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                  lambda m: m.group(0) if m.group(1) in fw_attrs else "", txt)

res_dirs = []
dropped = []
for name, pkg, res, _ in libs:
    if not res:
        continue
    out = os.path.join(work, "res", name)
    for d in sorted(os.listdir(res)):
        if qualifier_api(d) > MAX_API:
            dropped.append(name + "/res/" + d)
            continue
        for f in os.listdir(os.path.join(res, d)):
            src = os.path.join(res, d, f)
            dst = os.path.join(out, d, f)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            if f.endswith(".xml"):
                txt = inline_macros(open(src, encoding="utf-8").read())
                txt = fix_values(txt) if d.startswith("values") else fix_xml(txt)
                open(dst, "w", encoding="utf-8").write(txt)
            else:
                shutil.copyfile(src, dst)
    res_dirs.append(out)

# ---- 3. aapt ----
def r_ints(path):
    """{(type, field): id} of an R.java, styleables left out"""
    vals, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)\s*\{", line)
        if m:
            cls = m.group(1)
        m = re.search(r"\bint (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and cls != "styleable":
            vals[(cls, m.group(1))] = int(m.group(2), 0)
    return vals

java_root = os.path.join(main, "java")
checked_in = {}  # package -> path of a checked-in R.java
for root, _, files in os.walk(java_root):
    if "R.java" in files:
        checked_in[os.path.relpath(root, java_root).replace(os.sep, ".")] = os.path.join(root, "R.java")
manifest = os.path.join(main, "AndroidManifest.xml")
app_pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
extra = sorted({pkg for _, pkg, _, uses_r in libs if uses_r and pkg != app_pkg})
apk = os.path.join(work, "resources.ap_")

app_copy = None
app_res = os.path.join(main, "res")
if os.path.isdir(app_res):
    # app res: only the forward-@id fix (aapt2 accepts @id/x before x is declared, aapt1 does not)
    app_copy = os.path.join(work, "res-app")
    for root, _, files in os.walk(app_res):
        for f in files:
            src = os.path.join(root, f)
            dst = os.path.join(app_copy, os.path.relpath(src, app_res))
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            if f.endswith(".xml") and not os.path.basename(root).startswith("values"):
                open(dst, "w", encoding="utf-8").write(open(src, encoding="utf-8").read().replace('"@id/', '"@+id/'))
            else:
                shutil.copyfile(src, dst)
    os.makedirs(os.path.join(app_copy, "values"), exist_ok=True)

def app_values():
    d = os.path.join(app_copy, "values")
    return "".join(open(os.path.join(d, f), encoding="utf-8").read() for f in sorted(os.listdir(d)))

def run_aapt(java_out, apk_out, with_extra):
    cmd = [aapt, "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
           "-J", java_out, "-F", apk_out]
    if with_extra and extra:
        cmd += ["--extra-packages", ":".join(extra)]
    if app_copy:
        cmd += ["-S", app_copy]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(main, "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout + p.stderr)
        sys.exit("aapt failed (%d)" % p.returncode)

if app_copy:
    # a <public type="id"> must be defined in values: an @+id in a layout is not enough for aapt1
    values_txt = app_values()
    declared = set(re.findall(r'<item\s+type="id"\s+name="([^"]+)"', values_txt)) | set(re.findall(r'<item\s+name="([^"]+)"\s+type="id"', values_txt))
    public_ids = [n for n in re.findall(r'<public\s+type="id"\s+name="([^"]+)"', values_txt) if n not in declared]
    if public_ids:
        with open(os.path.join(app_copy, "values", "zz_public_ids.xml"), "w", encoding="utf-8") as f:
            f.write("<resources>\n" + "".join('    <item type="id" name="%s"/>\n' % n for n in public_ids) + "</resources>\n")

pinned_from_r = 0
unpinnable = []  # (type, field) keys aapt1 cannot pin, left out of the drift check
if app_copy and checked_in and os.environ.get("ANDROID_PIN_CHECKED_IN_R", "1") != "0":
    # Pin every id of the checked-in R.java files with <public>, so unpinned ids cannot drift when
    # resources are added or reordered. Pass 1 learns which names exist and their real names
    # (a style field Theme_X is resource Theme.X); aapt1 forces type attr to 0x01, so attr ids
    # of another type byte (aapt2 puts attr at 0x03) cannot be pinned and are reported.
    probe_dir = os.path.join(work, "pass1")
    os.makedirs(probe_dir)
    run_aapt(probe_dir, os.path.join(probe_dir, "r.ap_"), False)
    dumped = subprocess.run([aapt, "dump", "resources", os.path.join(probe_dir, "r.ap_")],
                            capture_output=True, text=True).stdout
    real = {}  # (type, field) -> real name
    for m in re.finditer(r"spec resource 0x[0-9a-f]+ [^:]+:(\w+)/(\S+):", dumped):
        real[(m.group(1), re.sub(r"[.:-]", "_", m.group(2)))] = m.group(2)
    already = set(re.findall(r'<public\s+type="(\w+)"\s+name="([^"]+)"', app_values()))
    wanted = {}
    for pkg in sorted(checked_in, key=lambda k: k != app_pkg):  # the app's R first
        for key, rid in r_ints(checked_in[pkg]).items():
            wanted.setdefault(key, rid)
    # aapt1 names inline <aapt:attr> resources <file>_<n>; they are made after <public> is read, so can't be pinned
    inline_parents = set()
    for d in ([app_copy] if app_copy else []) + res_dirs:
        for root, _, files in os.walk(d):
            for f in files:
                if f.endswith(".xml") and not os.path.basename(root).startswith("values") \
                        and "aapt:attr" in open(os.path.join(root, f), encoding="utf-8").read():
                    inline_parents.add(f[:-4])
    lines = []
    for (typ, field), rid in sorted(wanted.items(), key=lambda kv: kv[1]):
        if (typ, field) not in real:
            continue  # reported as "unknown" by the drift check below
        if re.sub(r"_\d+$", "", field) in inline_parents and re.search(r"_\d+$", field):
            continue
        if (typ == "attr") != ((rid >> 16) & 0xFF == 0x01):  # aapt1: attr is type 0x01, nothing else is
            unpinnable.append((typ, field))
            continue
        if (typ, real[(typ, field)]) in already:
            continue
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>\n' % (typ, real[(typ, field)], rid))
        if typ == "id" and real[(typ, field)] not in declared:
            lines.append('    <item type="id" name="%s"/>\n' % real[(typ, field)])
    with open(os.path.join(app_copy, "values", "zz_pinned_from_R.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "".join(lines) + "</resources>\n")
    pinned_from_r = len([l for l in lines if "<public" in l])
    if unpinnable:
        print("android_res.py: %d ids of the checked-in R.java cannot be pinned by aapt1 (type 0x01 must be attr), e.g. %s"
              % (len(unpinnable), ", ".join("%s.%s=0x%08x" % (k[0], k[1], wanted[k]) for k in unpinnable[:3])))

run_aapt(gen_r, apk, True)
for root, _, files in os.walk(gen_r):  # aapt1 puts megabytes of javadoc in each R.java
    for f in files:
        path = os.path.join(root, f)
        txt = open(path, encoding="utf-8").read()
        open(path, "w", encoding="utf-8").write(re.sub(r"\n?[ \t]*/\*.*?\*/", "", txt, flags=re.S))

drift = False
for pkg, path in sorted(checked_in.items()):  # a checked-in R.java wins over the generated one
    gen = os.path.join(gen_r, *pkg.split("."), "R.java")
    if os.path.exists(gen):
        mine, table = r_ints(path), r_ints(gen)
        bad = sorted(k for k in mine if k in table and mine[k] != table[k] and k not in unpinnable)
        missing = sorted(k for k in mine if k not in table)
        if bad or missing:
            drift = True
            print("android_res.py: ERROR checked-in %s.R disagrees with the resource table: %d ids differ (e.g. %s), %d names unknown (e.g. %s)"
                  % (pkg, len(bad), ", ".join("%s.%s=0x%08x table 0x%08x" % (k[0], k[1], mine[k], table[k]) for k in bad[:3]),
                     len(missing), ", ".join("%s.%s" % k for k in missing[:3])))
        os.remove(gen)
if drift and os.environ.get("ANDROID_R_DRIFT") != "warn":
    sys.exit("android_res.py: checked-in R.java ids do not match the resource table: pin them in "
             "res/values/public.xml or refresh the checked-in R.java (ANDROID_R_DRIFT=warn to go on)")

# AARs are copied afresh by maven-dependency-plugin on every build; drop them so that a
# version bump without `mvn clean` does not leave the old AAR beside the new one
shutil.rmtree(aars_dir, ignore_errors=True)

# ---- 4. Robolectric test config ----
cfg_dir = os.path.join(test_classes_out, "com", "android", "tools")
os.makedirs(cfg_dir, exist_ok=True)
with open(os.path.join(cfg_dir, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_resource_apk=%s\n" % apk)
    f.write("android_merged_manifest=%s\n" % manifest)
    f.write("android_custom_package=%s\n" % app_pkg)
print("android_res.py: %d AARs, %d res dirs, R for %s + %d library packages, %d ids pinned from checked-in R.java, dropped %s"
      % (len(libs), len(res_dirs), app_pkg, len(extra), pinned_from_r, ", ".join(dropped) or "nothing"))
