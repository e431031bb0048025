#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, phase initialize), standard library only.

Maven puts no AAR on a class path and knows no Android resources, so this step:
  1. unpacks every AAR listed in target/aars.txt into target/aar/<name>/ (the pom then points each
     AAR artifact at its classes.jar);
  2. copies each AAR's res/ to target/aar-res/<name>/, rewritten so that Debian's aapt (v1, API 29)
     accepts it;
  3. runs aapt once over src/main/res and all AAR res: target/resources.ap_ for Robolectric, the
     app's R.java and R.txt;
  4. writes an R.java for each library package holding that library's symbols with the app's ids.
Usage: aar.py <target dir> <project dir>
"""
import os, re, subprocess, sys, zipfile, shutil

target = os.path.abspath(sys.argv[1])
base = os.path.abspath(sys.argv[2])
app_package = "br.com.lorratia.mnt"
framework = "/usr/share/android-framework-res/framework-res.apk"
gen_dir = os.path.join(target, "generated-sources", "r")
res_root = os.path.join(target, "aar-res")

# R classes that Gradle would generate for packages whose code the app binds by id (@BindView)
EXTRA_SYMBOLS = {"butterknife": [("id", "text")], "com.intercom.composer": [("id", "image")]}

# attributes of the framework newer than API 29 that library resources use: declared locally
NEW_ANDROID_ATTRS = {}


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, "aar", name)
    stamp = os.path.join(out, ".stamp")
    if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if not os.path.exists(jar):  # an AAR without code still needs a jar to stand for it
            with zipfile.ZipFile(jar, "w") as z:
                z.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n")
        open(stamp, "w").close()
    return name, out


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def rewrite_values(text, macros):
    text = re.sub(r"<id name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<id name=(\"[^\"]+\")>\s*</id>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"<dimen name=(\"[^\"]+\")>([^<]*%)</dimen>", r'<item type="fraction" name=\1>\2</item>', text)
    text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", r"<attr \1", text)
    return text


def rewrite_any(text, macros, values):
    for key, value in macros.items():
        text = text.replace("@macro/" + key + '"', value + '"').replace("@macro/" + key + "<", value + "<")
    for attr in NEW_ANDROID_ATTRS:
        if values:
            text = text.replace('name="android:' + attr + '"', 'name="android_' + attr + '"')
        else:
            text = re.sub(r'\sandroid:' + attr + r'="[^"]*"', "", text)
    return text


def copy_res(name, src):
    dst = os.path.join(res_root, name)
    shutil.rmtree(dst, ignore_errors=True)
    macros, fractions = {}, []
    for folder in os.listdir(src):
        if not folder.startswith("values"):
            continue
        for f in os.listdir(os.path.join(src, folder)):
            text = open(os.path.join(src, folder, f), encoding="utf-8").read()
            for m in re.finditer(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", text):
                macros[m.group(1)] = m.group(2).strip()
            for m in re.finditer(r"<dimen name=\"([^\"]+)\">[^<]*%</dimen>", text):
                fractions.append(m.group(1))
    for folder in os.listdir(src):
        if api_level(folder) > 29:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, f))
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            else:
                text = re.sub(r"\"@id/", "\"@+id/", text)
            text = rewrite_any(text, macros, folder.startswith("values"))
            for fraction in fractions:
                text = text.replace("@dimen/" + fraction + "<", "@fraction/" + fraction + "<")
            open(os.path.join(dst, folder, f), "w", encoding="utf-8").write(text)
    return dst


def find_new_attrs(res_dirs):
    """android: attributes that the framework apk (API 29) lacks."""
    known = set()
    out = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
    for m in re.finditer(r"android:attr/(\w+)", out):
        known.add(m.group(1))
    used = set()
    for d in res_dirs:
        for root, _, files in os.walk(d):
            for f in files:
                if f.endswith(".xml"):
                    text = open(os.path.join(root, f), encoding="utf-8").read()
                    used.update(re.findall(r"name=\"android:(\w+)\"", text))
                    used.update(re.findall(r"android:(\w+)=", text))
    return sorted(used - known)


def package_of(folder):
    manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r"package=\"([^\"]+)\"", manifest).group(1)


def parse_rtxt(path):
    entries = []
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            entries.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return entries


def write_r(package, entries):
    by_type = {}
    for jtype, rtype, name, value in entries:
        by_type.setdefault(rtype, []).append((jtype, name, value))
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for jtype, name, value in by_type[rtype]:
            if jtype == "int[]":
                lines.append("    public static final int[] %s = %s;" % (name, value))
            else:
                lines.append("    public static final int %s = %s;" % (name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(gen_dir, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w").write("\n".join(lines) + "\n")


def main():
    aars = open(os.path.join(target, "aars.txt")).read().strip()
    aars = [a for a in aars.split(os.pathsep) if a]
    libs = []
    for aar in aars:
        name, folder = unpack(aar)
        libs.append((name, folder))
    res_dirs = []
    for name, folder in libs:
        if os.path.isdir(os.path.join(folder, "res")) and os.listdir(os.path.join(folder, "res")):
            res_dirs.append((name, folder))
    raw_dirs = [os.path.join(f, "res") for _, f in res_dirs]
    for attr in find_new_attrs(raw_dirs):
        NEW_ANDROID_ATTRS[attr] = True
    copied = [copy_res(name, os.path.join(folder, "res")) for name, folder in res_dirs]
    extra = os.path.join(res_root, "_new_android_attrs", "values")
    os.makedirs(extra, exist_ok=True)
    decls = "".join('  <attr name="android_%s" format="reference|string|integer|float|boolean|color|dimension"/>\n' % a
                    for a in NEW_ANDROID_ATTRS)

    open(os.path.join(extra, "attrs.xml"), "w").write("<resources>\n" + decls + "</resources>\n")
    shutil.rmtree(gen_dir, ignore_errors=True)
    os.makedirs(gen_dir)
    symbols = os.path.join(target, "r-txt")
    os.makedirs(symbols, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "--no-version-vectors",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(base, "src", "main", "res")]
    for d in copied + [os.path.dirname(extra)]:
        cmd += ["-S", d]
    cmd += ["-I", framework, "-J", gen_dir, "-F", os.path.join(target, "resources.ap_"),
            "--custom-package", app_package, "--output-text-symbols", symbols]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    app = {(e[1], e[2]): e for e in parse_rtxt(os.path.join(symbols, "R.txt"))}
    done = {app_package}
    for name, folder in libs:
        rtxt = os.path.join(folder, "R.txt")
        if not os.path.exists(rtxt):
            continue
        package = package_of(folder)
        if package in done:
            continue
        done.add(package)
        keys = [(e[1], e[2]) for e in parse_rtxt(rtxt)]
        keys += [k for k in EXTRA_SYMBOLS.pop(package, []) if k not in keys]
        write_r(package, [app[k] for k in keys if k in app])
    for package, keys in EXTRA_SYMBOLS.items():
        write_r(package, [app[k] for k in keys if k in app])


main()
