#!/usr/bin/env python3
"""Android build step for Maven (no Android Gradle plugin here).

Called by the pom with a phase argument:
  resources  unpack the AARs copied to target/aar/main (classes into target/classes), compile
             their res/ and the app's src/main/res with Debian's aapt2, link them against the
             resources.arsc of android-all 14 into target/app-res.apk (with the assets, pdf.js from
             npm beside the report viewer page and the app data zip), and write the app's R (final
             ids) and one R per library.
  test       unpack the test AARs (target/aar/test) into target/test-classes and write the
             test_config.properties that Robolectric reads.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
PKG = "com.syverel.dpm"
PDFJS = "6.2.108"


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("failed: " + " ".join(cmd[:3]))
    return r.stdout


def unpack_classes(aar_dir, dest, skip=()):
    os.makedirs(dest, exist_ok=True)
    libs = []
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar") or name in skip:
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar = os.path.join(T, "aar-jars", name + "-" + os.path.basename(entry))
                    os.makedirs(os.path.dirname(jar), exist_ok=True)
                    with open(jar, "wb") as f:
                        f.write(aar.read(entry))
                    with zipfile.ZipFile(jar) as z:
                        for e in z.namelist():
                            if e.endswith(".class") or not (e.endswith("/") or e.startswith("META-INF/")):
                                z.extract(e, dest)
            libs.append((name[:-4], aar))
    return libs


def inline_macros(res):
    """aapt2 2.19 rejects <macro>: put each macro's value where it is used."""
    macros = {}
    pattern = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
    for dirpath, _, files in os.walk(res):
        for f in files:
            p = os.path.join(dirpath, f)
            if f.endswith(".xml"):
                text = open(p, encoding="utf-8").read()
                if "<macro" in text:
                    for m in pattern.finditer(text):
                        macros[m.group(1)] = m.group(2).strip()
                    open(p, "w", encoding="utf-8").write(pattern.sub("", text))
    if not macros:
        return
    def resolve(v):
        while v.startswith("@macro/"):
            v = macros[v[7:]]
        return v
    ref = re.compile(r"@macro/([A-Za-z0-9_.]+)")
    for dirpath, _, files in os.walk(res):
        for f in files:
            p = os.path.join(dirpath, f)
            if f.endswith(".xml"):
                text = open(p, encoding="utf-8").read()
                if "@macro/" in text:
                    open(p, "w", encoding="utf-8").write(ref.sub(lambda m: resolve(macros[m.group(1)]), text))


def symbols(path):
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, table, wanted, out):
    types = {}
    for kind, typ, name in wanted:
        if (typ, name) in table:
            types.setdefault(typ, []).append((kind, name, table[(typ, name)][1]))
    path = os.path.join(out, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for typ in sorted(types):
            f.write("  public static final class %s {\n" % typ)
            for kind, name, value in types[typ]:
                if kind == "int[]":
                    f.write("    public static final int[] %s = %s;\n" % (name, value))
                else:
                    f.write("    public static final int %s = %s;\n" % (name, value))
            f.write("  }\n")
        f.write("}\n")


def resources():
    libs = unpack_classes(os.path.join(T, "aar", "main"), os.path.join(T, "classes"))
    work = os.path.join(T, "aar-res")
    shutil.rmtree(work, ignore_errors=True)
    flats, lib_r = [], []
    for name, aar in libs:
        with zipfile.ZipFile(aar.filename) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            d = os.path.join(work, name)
            for e in names:
                if e.startswith("res/") or e == "R.txt":
                    z.extract(e, d)
        if os.path.isdir(os.path.join(d, "res")):
            inline_macros(os.path.join(d, "res"))
            flat = os.path.join(work, name + ".zip")
            run("aapt2", "compile", "--dir", os.path.join(d, "res"), "-o", flat)
            flats.append(flat)
        rtxt = os.path.join(d, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            lib_r.append((package, rtxt))
    app_flat = os.path.join(work, "app.zip")
    run("aapt2", "compile", "--dir", os.path.join(ROOT, "src", "main", "res"), "-o", app_flat)

    # The base to link against: the resources.arsc of android-all 14 (aapt2 2.19 can't read 15's).
    base = os.path.join(T, "android-base.apk")
    with zipfile.ZipFile(os.path.join(T, "link", "android-all.jar")) as z, zipfile.ZipFile(base, "w") as out:
        out.writestr("resources.arsc", z.read("resources.arsc"))

    assets = os.path.join(T, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    if os.path.isdir(os.path.join(ROOT, "src", "main", "assets")):
        shutil.copytree(os.path.join(ROOT, "src", "main", "assets"), assets)
    # pdf.js beside the report viewer page, from npm: the legacy build of the newest release whose
    # baseline stays below Chrome 119 (the last WebView of Android 7), renamed .js for the WebView's
    # asset MIME types, and the character maps of fonts that are not embedded.
    run("npm", "pack", "--prefer-offline", "pdfjs-dist@" + PDFJS, "--pack-destination", T)
    run("tar", "-xzf", os.path.join(T, "pdfjs-dist-%s.tgz" % PDFJS), "-C", T, "package/legacy/build", "package/cmaps")
    web = os.path.join(assets, "pdfviewer", "web")
    for name in ("pdf.min", "pdf.worker.min"):
        shutil.copy(os.path.join(T, "package", "legacy", "build", name + ".mjs"), os.path.join(web, name + ".js"))
    shutil.copytree(os.path.join(T, "package", "cmaps"), os.path.join(web, "cmaps"))
    appdata = os.path.join(ROOT, "src", "main", "appdata")
    if os.path.isdir(appdata):
        os.makedirs(os.path.join(assets, "app"), exist_ok=True)
        with zipfile.ZipFile(os.path.join(assets, "app", "app.zip"), "w", zipfile.ZIP_DEFLATED) as z:
            for dirpath, _, files in os.walk(appdata):
                for f in sorted(files):
                    p = os.path.join(dirpath, f)
                    z.write(p, os.path.relpath(p, appdata))

    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    rtxt = os.path.join(T, "R.txt")
    cmd = ["aapt2", "link", "-I", base, "--manifest", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "--java", gen, "--output-text-symbols", rtxt, "--auto-add-overlay", "--no-version-vectors",
           "-o", os.path.join(T, "app-res.apk")]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for flat in flats + [app_flat]:
        cmd += ["-R", flat]
    run(*cmd)
    table = symbols(rtxt)
    for package, path in lib_r:
        if package == PKG:
            continue
        wanted = []
        for line in open(path, encoding="utf-8"):
            parts = line.split(" ", 3)
            if len(parts) == 4:
                wanted.append((parts[0], parts[1], parts[2]))
        write_r(package, table, wanted, gen)


def test():
    unpack_classes(os.path.join(T, "aar", "test"), os.path.join(T, "test-classes"), os.listdir(os.path.join(T, "aar", "main")))
    conf = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(T, "app-res.apk"))
        f.write("android_custom_package=%s\n" % PKG)


if __name__ == "__main__":
    {"resources": resources, "test": test}[sys.argv[1]]()
