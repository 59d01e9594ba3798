#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/android/aar/{main,test}: their classes
go to target/classes (test-only AARs to target/test-classes), their res/ is mended for Debian's aapt v1.
Then one aapt call compiles the app's res/ with the libraries' into target/android/resources.ap_ and
writes the app's R; library R classes (and the app's other R packages) get the app's final ids.

usage: android.py <project dir> <target dir> <app package>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# R packages the code imports besides the manifest's: they hold the app's own resources.
APP_R_ALIASES = ["app.sdk.core", "sdk"]

project, target, app_package = sys.argv[1:4]
android = os.path.join(target, "android")
r_dir = os.path.join(target, "generated-sources", "r")
unpacked = os.path.join(android, "unpacked")


def unpack(aar, classes_dir):
    name = os.path.splitext(os.path.basename(aar))[0]
    out = os.path.join(unpacked, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith(".class"):
                        z.extract(entry, classes_dir)
    return out


# ---- aapt v1 mends, on the unpacked copies only ----
API_MAX = 29
ATTR_USE = re.compile(r"name=\"android:(\w+)\"|\sandroid:(\w+)=|\?android:attr/(\w+)")
MACRO = re.compile(r"<macro name=\"([^\"]+)\">([^<]*)</macro>")
PERCENT_DIMEN = re.compile(r"<dimen name=\"([^\"]+)\">-?[\d.]+%</dimen>")


def qualifier_api(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return int(m.group(1)) if m else 0


def xml_files(res_dirs):
    """(folder, path, text) of each XML file; folders for API levels past aapt's are dropped."""
    for res in res_dirs:
        for folder in os.listdir(res):
            if qualifier_api(folder) > API_MAX:
                shutil.rmtree(os.path.join(res, folder))
                continue
            for f in os.listdir(os.path.join(res, folder)):
                if f.endswith(".xml"):
                    path = os.path.join(res, folder, f)
                    with open(path, encoding="utf-8") as fh:
                        yield folder, path, fh.read()


def mend_res(res_dirs):
    """Returns the android: attributes newer than the framework aapt knows."""
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    known = set(re.findall(r"spec resource 0x\w+ android:attr/(\w+):", dump))
    macros, newer, fractions = {}, set(), set()
    for _, _, text in xml_files(res_dirs):
        macros.update(MACRO.findall(text))
        fractions.update(PERCENT_DIMEN.findall(text))
        newer.update(a for found in ATTR_USE.findall(text) for a in ["".join(found)] if a not in known)
    for folder, path, text in xml_files(res_dirs):
        orig = text
        text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        text = re.sub(r"<dimen name=\"([^\"]+)\">(-?[\d.]+%)</dimen>", r'<item name="\1" type="fraction">\2</item>', text)
        for name in fractions:
            text = re.sub(r"@dimen/%s\b" % name, "@fraction/" + name, text)
        # android: attributes redeclared with a format (constraintlayout) are taken as they are
        text = re.sub(r"<attr format=\"[^\"]*\" name=\"android:", '<attr name="android:', text)
        for name, value in macros.items():
            text = text.replace("@macro/" + name, value)
        text = MACRO.sub("", text)
        if folder.startswith("layout") or folder.startswith("menu"):
            text = text.replace('"@id/', '"@+id/')
        for attr in newer:
            # a styleable's entry keeps its R name (Styleable_android_x) through a local attr;
            # values and attributes set on elements are dropped.
            text = text.replace('<attr name="android:%s"/>' % attr, '<attr name="android_%s"/>' % attr)
            text = re.sub(r'<item name="android:%s">[^<]*</item>' % attr, "", text)
            text = re.sub(r'\sandroid:%s="[^"]*"' % attr, "", text)
        if text != orig:
            with open(path, "w", encoding="utf-8") as fh:
                fh.write(text)
    return newer


def write_newer_attrs(res, newer):
    """Local stand-ins for android: attributes newer than API 29 (see mend_res)."""
    decl = "".join('  <attr name="android_%s" format="reference|color|dimension|boolean|integer|float|string"/>\n' % a
                   for a in sorted(newer))
    os.makedirs(os.path.join(res, "values"), exist_ok=True)
    with open(os.path.join(res, "values", "newer_android_attrs.xml"), "w") as fh:
        fh.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s</resources>\n" % decl)


# ---- R classes ----
def read_symbols(path):
    symbols = {}
    with open(path) as fh:
        for line in fh:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r(package, keys, symbols):
    by_type = {}
    for key in keys:
        if key in symbols:
            by_type.setdefault(key[0], []).append(key)
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("    public static final class %s {" % rtype)
        for key in sorted(by_type[rtype]):
            jtype, value = symbols[key]
            if jtype == "int[]":
                lines.append("        public static final int[] %s = %s;" % (key[1], value))
            else:
                lines.append("        public static final int %s = %s;" % (key[1], value))
        lines.append("    }")
    lines.append("}")
    out = os.path.join(r_dir, *package.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as fh:
        fh.write("\n".join(lines) + "\n")


def manifest_package(manifest):
    with open(manifest, encoding="utf-8") as fh:
        m = re.search(r"package=\"([^\"]+)\"", fh.read())
    return m.group(1) if m else None


def main():
    if os.path.isdir(unpacked):
        shutil.rmtree(unpacked)
    if os.path.isdir(r_dir):
        shutil.rmtree(r_dir)
    os.makedirs(r_dir)
    main_aars = sorted(os.listdir(os.path.join(android, "aar", "main"))) if os.path.isdir(os.path.join(android, "aar", "main")) else []
    test_aars = sorted(os.listdir(os.path.join(android, "aar", "test"))) if os.path.isdir(os.path.join(android, "aar", "test")) else []
    libraries = []
    for aar in main_aars:
        libraries.append(unpack(os.path.join(android, "aar", "main", aar), os.path.join(target, "classes")))
    for aar in test_aars:
        if aar not in main_aars:
            unpack(os.path.join(android, "aar", "test", aar), os.path.join(target, "test-classes"))

    res_dirs = [os.path.join(lib, "res") for lib in libraries if os.path.isdir(os.path.join(lib, "res"))]
    newer = mend_res(res_dirs)
    extra = os.path.join(unpacked, "_newer_attrs", "res")
    write_newer_attrs(extra, newer)

    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", os.path.join(project, "src", "main", "res")]
    for res in [extra] + res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(project, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", r_dir, "--output-text-symbols", android,
            "-F", os.path.join(android, "resources.ap_")]
    subprocess.run(cmd, check=True)

    symbols = read_symbols(os.path.join(android, "R.txt"))
    for package in APP_R_ALIASES:
        write_r(package, symbols.keys(), symbols)
    for lib in libraries:
        rtxt = os.path.join(lib, "R.txt")
        package = manifest_package(os.path.join(lib, "AndroidManifest.xml"))
        if package and package != app_package and os.path.isfile(rtxt):
            write_r(package, read_symbols(rtxt).keys(), symbols)


main()
