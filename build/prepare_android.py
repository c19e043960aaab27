#!/usr/bin/env python3
"""Android side of the Maven build (phase initialize), run from the project root.

1. Unpacks the AARs of the resolved graph (target/aar-main.txt, aar-test.txt written by
   dependency:build-classpath) and copies their classes onto the class path (target/classes,
   test-only ones into target/test-classes).
2. Links src/main/res with every AAR's res/ through Debian's aapt into target/resources.ap_ and
   pe.treep.app.R (final ids), and writes one R class per library package with that library's
   symbols (non-final, the app's ids).
   Libraries built against the old support library (JETIFY) get their classes rewritten to the
   AndroidX names first, as Android's jetifier does (build/Jetify.java).
3. Mirrors src/main/java into target/included-src, less the files the left-out list names
   (argv[1]; "-" for none), and writes Robolectric's test_config.properties. argv[2]: the build
   directory (target by default).
"""
import fnmatch, glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PKG = "pe.treep.app"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
JETIFY = ["/com/sothree/slidinguppanel/library/"]


def read_list(name):
    path = os.path.join(T, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def unpack(aar):
    dest = os.path.join(T, "aars", os.path.basename(aar)[:-4])
    if not os.path.exists(os.path.join(dest, ".done")):
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        fix_res(os.path.join(dest, "res"))
        open(os.path.join(dest, ".done"), "w").close()
    return dest


def jetify(aar, dest):
    stamp = os.path.join(dest, ".jetified")
    if not any(j in aar for j in JETIFY) or os.path.exists(stamp):
        return
    asm = [p for p in open(os.path.join(T, "jar-test.txt")).read().strip().split(os.pathsep)
           if re.search(r"/org/ow2/asm/asm(-commons)?/", p)]
    jar = os.path.join(dest, "classes.jar")
    subprocess.run(["java", "-cp", os.pathsep.join(asm), os.path.join(ROOT, "build/Jetify.java"),
                    jar, jar + ".tmp"], check=True)
    os.replace(jar + ".tmp", jar)
    for out in ("classes", "test-classes"):  # classes copied before the rewrite are copied again
        copied = os.path.join(T, out, ".aar-" + os.path.basename(dest))
        if os.path.exists(copied):
            os.remove(copied)
    open(stamp, "w").close()


def copy_classes(dest, out):
    stamp = os.path.join(out, ".aar-" + os.path.basename(dest))
    if os.path.exists(stamp):
        return
    jars = [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar"))
    for jar in jars:
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for n in z.namelist():
                if n.endswith("/") or n.upper().startswith("META-INF/") and not n.endswith(".kotlin_module"):
                    continue
                z.extract(n, out)
    open(stamp, "w").close()


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')


def fix_res(res):
    """Rewrites the aapt2-only syntax of library resources into what aapt v1 reads."""
    if not os.path.isdir(res):
        return
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    macros, fractions = {}, set()
    for f in files:
        text = open(f, encoding="utf-8").read()
        macros.update((m.group(1), m.group(2).strip()) for m in MACRO.finditer(text))
        fractions.update(re.findall(r'<dimen name="([^"]+)">\d+(?:\.\d+)?%</dimen>', text))
    for d in glob.glob(os.path.join(res, "*")):
        # qualifiers above API 29 need a newer framework than Debian's; nothing here needs them
        if re.search(r"-v(3\d)\b", os.path.basename(d)) or os.path.basename(d).startswith("navigation"):
            shutil.rmtree(d)
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        s = open(f, encoding="utf-8").read()
        if "@navigation/" in s:  # navigation graphs (a dev menu) are dropped with their folder
            os.remove(f)
            continue
        t = MACRO.sub("", s)
        for _ in range(3):
            t = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), t)
        t = re.sub(r"<id name=", '<item type="id" name=', t)
        t = re.sub(r'(<attr name="android:translation[XYZ]") format="[^"]*"', r"\1", t)
        t = re.sub(r'<attr format="[^"]*" (name="android:translation[XYZ]")', r"<attr \1", t)
        t = re.sub(r'<font name="([^"]+)">([^<]*)</font>', r'<item name="\1" type="font">\2</item>', t)
        t = re.sub(r'<dimen name="([^"]+)">(\d+(?:\.\d+)?%)</dimen>', r'<item name="\1" type="fraction">\2</item>', t)
        t = re.sub(r"@dimen/([A-Za-z0-9_]+)", lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), t)
        t = re.sub(r'<item name="android:lStar"[^<]*</item>', "", t)
        t = re.sub(r'\s*android:lStar="[^"]*"', "", t)
        t = re.sub(r'<attr name="android:lStar"\s*/>', "", t)
        if t != s:
            open(f, "w", encoding="utf-8").write(t)


def referenced_ids(dirs):
    ids = set()
    for d in dirs:
        for f in glob.glob(os.path.join(d, "*", "*.xml")):
            ids.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', open(f, encoding="utf-8").read()))
    return ids


def aar_package(dest):
    m = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read())
    return m.group(1)


def parse_rtxt(path):
    vals = {}
    for line in open(path):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            vals[(parts[1], parts[2])] = (parts[0], parts[3])
    return vals


def write_library_r(aars, app_symbols):
    out = os.path.join(T, "generated-sources", "r")
    by_pkg = {}
    for dest in aars:
        rtxt = os.path.join(dest, "R.txt")
        if not os.path.exists(rtxt):
            continue
        pkg = aar_package(dest)
        if pkg == APP_PKG:
            continue
        for line in open(rtxt):
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                by_pkg.setdefault(pkg, set()).add((parts[1], parts[2]))
    for pkg, syms in by_pkg.items():
        types = {}
        for typ, name in sorted(syms):
            # an android: attribute newer than the framework (android:lStar) reads as the
            # library's own attribute of that name
            key = (typ, name) if (typ, name) in app_symbols else (typ, name.replace("_android_", "_"))
            if key in app_symbols:
                jtype, value = app_symbols[key]
                types.setdefault(typ, []).append("    public static %s %s = %s;" % (jtype, name, value))
        d = os.path.join(out, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "R.java"), "w") as w:
            w.write("package %s;\n\npublic final class R {\n" % pkg)
            for typ, lines in types.items():
                w.write("  public static final class %s {\n%s\n  }\n" % (typ, "\n".join(lines)))
            w.write("}\n")


def link_resources(main_aars, test_aars):
    aar_res = [os.path.join(d, "res") for d in main_aars + test_aars if os.path.isdir(os.path.join(d, "res"))]
    own = [d for d in [os.path.join(ROOT, "src/main/res")] if os.path.isdir(d)]
    gen_res = os.path.join(T, "gen-res")
    os.makedirs(os.path.join(gen_res, "values"), exist_ok=True)
    with open(os.path.join(gen_res, "values", "ids.xml"), "w") as w:
        w.write("<resources>\n%s</resources>\n" % "".join(
            '  <item type="id" name="%s"/>\n' % i for i in sorted(referenced_ids(own + aar_res))))
    rdir = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "--custom-package", APP_PKG, "-J", rdir,
           "--output-text-symbols", T, "-F", os.path.join(T, "resources.ap_")]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for d in own + [gen_res] + aar_res:
        cmd += ["-S", d]
    r = subprocess.run(cmd, capture_output=True, text=True)
    open(os.path.join(T, "aapt.log"), "w").write(r.stdout + r.stderr)
    if r.returncode != 0:
        sys.stderr.write(r.stderr[-6000:])
        sys.exit("aapt failed (target/aapt.log)")
    write_library_r(main_aars + test_aars, parse_rtxt(os.path.join(T, "R.txt")))


def mirror_sources(left_out):
    patterns = []
    if left_out != "-" and os.path.exists(left_out):
        for line in open(left_out):
            line = line.split("#", 1)[0].strip()
            if line:
                patterns.append(line)
    src = os.path.join(ROOT, "src/main/java")
    dst = os.path.join(T, "included-src")
    shutil.rmtree(dst, ignore_errors=True)
    kept = 0
    for dirpath, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(dirpath, f), src)
            if any(fnmatch.fnmatch(rel, p) or rel.startswith(p.rstrip("*")) and p.endswith("/") for p in patterns):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(dirpath, f), os.path.join(dst, rel))
            kept += 1
    os.makedirs(dst, exist_ok=True)
    print("prepare_android: %d source files in the build" % kept)


def main():
    left_out = sys.argv[1] if len(sys.argv) > 1 else "-"
    main_list = read_list("aar-main.txt")
    test_list = [a for a in read_list("aar-test.txt") if a not in main_list]
    main_aars = [unpack(a) for a in main_list]
    test_aars = [unpack(a) for a in test_list]
    for a, d in zip(main_list + test_list, main_aars + test_aars):
        jetify(a, d)
    for d in main_aars:
        copy_classes(d, os.path.join(T, "classes"))
    for d in test_aars:
        copy_classes(d, os.path.join(T, "test-classes"))
    link_resources(main_aars, test_aars)
    mirror_sources(left_out)
    tc = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(tc, exist_ok=True)
    with open(os.path.join(tc, "test_config.properties"), "w") as w:
        w.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(T, "resources.ap_"), APP_PKG))


if __name__ == "__main__":
    main()
