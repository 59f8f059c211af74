#!/usr/bin/env python3
"""Android side of the Maven build (run by the pom at generate-sources).

1. Stages src/main/java into <build>/staged-java, leaving out the paths listed in
   build-excludes.txt (files that don't compile yet; the README says why).
2. Unpacks each AAR that Maven resolved: classes.jar and libs/*.jar onto the class path
   (<build>/classes, or <build>/test-classes for test-only AARs), res/ for linking.
3. Links src/main/res with the libraries' resources through Debian's aapt against
   framework-res.apk, writing R for the app, com.pelvevik.base and each library package.
   The hand-written R classes keep their ids through src/main/res/values/public*.xml.
4. Writes com/android/tools/test_config.properties so Robolectric loads the linked resources.
"""
import fnmatch, os, re, shutil, struct, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
OWN_R_PACKAGES = ["com.e3d.e3dplayer", "com.pelvevik.base"]
# API 30+ folders (framework-res is API 29) and material layouts that need constraintlayout 2 values aapt 10 rejects (BUILD.md)
DROP_RES = [r"[a-z]+(-[a-z0-9]+)*-v3[0-9](-[a-z0-9]+)*/.*", r"layout[^/]*/material_clock.*", r"layout[^/]*/material_timepicker.*",
            r"layout[^/]*/material_radial_view_group.*", r"layout[^/]*/material_textinput_timepicker.*"]


# framework attributes newer than API 29 that library styleables name
NEWER_ATTRS = ["lStar"]


def stage_sources():
    excludes = []
    path = os.path.join(ROOT, "build-excludes.txt")
    if os.path.exists(path):
        for line in open(path, encoding="utf-8"):
            line = line.split("#", 1)[0].strip()
            if line:
                excludes.append(line)
    src = os.path.join(ROOT, "src", "main", "java")
    dst = os.path.join(BUILD, "staged-java")
    shutil.rmtree(dst, ignore_errors=True)
    for dirpath, _, files in os.walk(src):
        for f in files:
            full = os.path.join(dirpath, f)
            rel = os.path.relpath(full, src).replace(os.sep, "/")
            if any(fnmatch.fnmatch(rel, p) for p in excludes):
                continue
            out = os.path.join(dst, rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copy2(full, out)


# Support-library names some served AARs (scwang90 refresh-layout) still use, and their AndroidX
# names (the Jetifier mapping for these packages/classes).
JETIFY = [
    ("android/support/annotation/", "androidx/annotation/"),
    ("android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"),
    ("android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"),
    ("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"),
    ("android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"),
    ("android/support/v4/view/", "androidx/core/view/"),
    ("android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"),
    ("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"),
]


def jetify_class(data):
    """Rewrites the support-library names in a class file's constant pool (Utf8 entries only; nothing
    else in a class file points into the pool by byte offset)."""
    if b"android/support/" not in data:
        return data
    count = struct.unpack(">H", data[8:10])[0]
    out = [data[:10]]
    i = 10
    k = 1
    while k < count:
        tag = data[i]
        if tag == 1:
            n = struct.unpack(">H", data[i + 1:i + 3])[0]
            s = data[i + 3:i + 3 + n]
            if b"android/support/" in s:
                t = s.decode("utf-8", "surrogatepass")
                for a, b in JETIFY:
                    t = t.replace(a, b)
                s = t.encode("utf-8", "surrogatepass")
            out.append(bytes([1]) + struct.pack(">H", len(s)) + s)
            i += 3 + n
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out.append(data[i:i + size])
            i += size
            if tag in (5, 6):
                k += 1
        k += 1
    out.append(data[i:])
    return b"".join(out)


def unzip_jar(data, target):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith("/") or n.startswith("META-INF/") and not n.startswith("META-INF/services/"):
                continue
            out = os.path.join(target, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jetify_class(z.read(n)) if n.endswith(".class") else z.read(n))


def unpack_aars():
    """Returns [(package, res_dir)] of the main AARs."""
    main_dir = os.path.join(BUILD, "aars", "main")
    all_dir = os.path.join(BUILD, "aars", "all")
    main = set(os.listdir(main_dir)) if os.path.isdir(main_dir) else set()
    libs = []
    for name in sorted(os.listdir(all_dir)) if os.path.isdir(all_dir) else []:
        if not name.endswith(".aar"):
            continue
        is_main = name in main
        target = os.path.join(BUILD, "classes" if is_main else "test-classes")
        out = os.path.join(BUILD, "aar", name[:-4])
        stamp = os.path.join(out, ".unpacked")
        with zipfile.ZipFile(os.path.join(all_dir, name)) as z:
            if not os.path.exists(stamp):
                shutil.rmtree(out, ignore_errors=True)
                z.extractall(out)
                for root, _, files in os.walk(os.path.join(out, "res")):
                    for f in files:
                        rel = os.path.relpath(os.path.join(root, f), os.path.join(out, "res"))
                        path = os.path.join(root, f)
                        if any(re.fullmatch(p, rel) for p in DROP_RES):
                            os.remove(path)
                        elif rel.startswith("values") and f.endswith(".xml"):
                            # aapt 10 knows ids only as <item type="id">
                            text = open(path, encoding="utf-8").read()
                            fixed = re.sub(r'<id name="([^"]+)"\s*(/>|></id>)', r'<item type="id" name="\1"/>', text)
                            # attributes API 29 lacks: trim_r() adds them back from the AAR's R.txt
                            fixed = re.sub(r'\s*<attr name="android:(%s)"\s*/>' % "|".join(NEWER_ATTRS), "", fixed)
                            if fixed != text:
                                open(path, "w", encoding="utf-8").write(fixed)
                open(stamp, "w").close()
            for n in z.namelist():
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    unzip_jar(z.read(n), target)
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        pkg = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(out, "res")
        if is_main and os.path.isdir(res) and os.listdir(res):
            libs.append((pkg, res))
        elif is_main:
            libs.append((pkg, None))
    return libs


def trim_r(gen, pkg, r_txt):
    """Keeps in a library's R only the symbols its AAR's R.txt names (and drops the comments)."""
    path = os.path.join(gen, *pkg.split("."), "R.java")
    if not os.path.exists(path):
        return
    keep = set()
    if r_txt and os.path.exists(r_txt):
        for line in open(r_txt, encoding="utf-8"):
            parts = line.split()
            if len(parts) >= 3:
                keep.add((parts[1], parts[2]))
    out, cls, skip = [], None, False
    text = re.sub(r"/\*.*?\*/", "", open(path, encoding="utf-8").read(), flags=re.S)
    for line in text.splitlines():
        m = re.match(r"\s*public static final class (\w+)", line)
        f = re.match(r"\s*public static final int(\[\])? (\w+)\s*=", line)
        if m:
            cls = m.group(1)
        if f:
            skip = (cls, f.group(2)) not in keep
        if not skip and line.strip() and not line.strip().startswith("@"):
            out.append(line)
        if f is None and skip and line.strip().endswith("};"):
            skip = False
        elif f and line.rstrip().endswith(";"):
            skip = False
    text = "\n".join(out) + "\n"
    if r_txt and os.path.exists(r_txt):
        text = add_newer_attrs(text, open(r_txt, encoding="utf-8").read())
    with open(path, "w", encoding="utf-8") as fh:
        fh.write(text)


def add_newer_attrs(text, r_txt):
    """Puts the framework attributes that aapt 10 can't know (NEWER_ATTRS) back into the styleables that
    name them, with their framework ids from R.txt, keeping each array sorted and its indices right."""
    for name in sorted(set(re.findall(r"int styleable (\w+)_android_(?:%s) " % "|".join(NEWER_ATTRS), r_txt))):
        arr = re.search(r"int\[\] styleable %s \{([^}]*)\}" % name, r_txt).group(1).split(",")
        wanted = {}
        for m in re.finditer(r"int styleable %s_(android_(?:%s)) (\d+)" % (name, "|".join(NEWER_ATTRS)), r_txt):
            wanted[m.group(1)] = int(arr[int(m.group(2))].strip(), 16)
        m = re.search(r"(public static final int\[\] %s\s*=\s*\{)([^}]*)(\};)" % name, text)
        if not m:
            continue
        old = [int(x.strip(), 16) for x in m.group(2).split(",") if x.strip()]
        new = sorted(old + list(wanted.values()))
        text = text[:m.start()] + m.group(1) + ", ".join("0x%08x" % i for i in new) + m.group(3) + text[m.end():]
        def reindex(f):
            return "%s=%d;" % (f.group(1), new.index(old[int(f.group(2))]))
        text = re.sub(r"(public static final int %s_\w+)\s*=\s*(\d+);" % name, reindex, text)
        extra = "".join("        public static final int %s_%s=%d;\n" % (name, a, new.index(i)) for a, i in wanted.items())
        text = text.replace(m.group(1), extra + "        " + m.group(1).strip(), 1) if False else re.sub(
            r"(\n\s*public static final int\[\] %s\s*=)" % name, "\n" + extra.rstrip("\n") + r"\1", text, count=1)
    return text


def link(libs):
    gen = os.path.join(BUILD, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages = [p for p in OWN_R_PACKAGES[1:]] + sorted({p for p, _ in libs})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(BUILD, "resources.ap_"),
           "--extra-packages", ":".join(packages)]
    res = os.path.join(ROOT, "src", "main", "res")
    if os.path.isdir(res):
        cmd += ["-S", res]
    for _, r in libs:
        if r:
            cmd += ["-S", r]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout + p.stderr)
        sys.exit("aapt failed")
    for pkg, r in libs:
        trim_r(gen, pkg, r and os.path.join(os.path.dirname(r), "R.txt"))
    props = os.path.join(BUILD, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(BUILD, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % (assets if os.path.isdir(assets) else ""))
        f.write("android_custom_package=com.e3d.e3dplayer\n")


if __name__ == "__main__":
    stage_sources()
    libs = unpack_aars()
    link(libs)
