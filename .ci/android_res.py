#!/usr/bin/env python3
"""Android build step run by pom.xml in generate-sources (no Gradle and no Android SDK here).

usage: android_res.py BASEDIR TARGETDIR APPLICATION_ID NAMESPACE ANDROID_ALL_JAR

 1. unpacks every AAR that maven-dependency-plugin copied to TARGET/aar (TARGET/aar-test for test
    scope): classes.jar and libs/*.jar go into TARGET/classes (TARGET/test-classes), res/,
    R.txt and AndroidManifest.xml into TARGET/aar(-test)/<name>/;
 2. adapts library and app res/ to Debian's aapt v1 and its API 29 framework-res.apk (copies in
    TARGET/aar*/<name>/res-api29, TARGET/aapt/res): <id>, <macro> and fraction <dimen> (aapt2
    only) are rewritten, android: attributes newer than API 29 dropped, res dirs -v30 and up left out;
 3. merges the app's src/main/AndroidManifest.xml with the libraries' manifests (application
    children, uses-permission, permission, queries), ${applicationId} filled in -> TARGET/AndroidManifest.xml;
 4. links app res + library res with aapt -> TARGET/resources.ap_ and R.txt, and writes R.java for
    NAMESPACE and for every library package (from its R.txt) to TARGET/generated-sources/r; framework
    attributes newer than API 29 that a library's styleable names are added back with their ids
    taken from android-all's android.R$attr;
 5. writes com/android/tools/test_config.properties to TARGET/test-classes for Robolectric.
"""
import io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, target, app_id, namespace, android_all = sys.argv[1:6]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29  # API level of FRAMEWORK
ANDROID_NS = 'http://schemas.android.com/apk/res/android'
TOOLS_NS = 'http://schemas.android.com/tools'
aar_dir = os.path.join(target, 'aar')
gen_dir = os.path.join(target, 'generated-sources', 'r')


def run(*cmd):
    out = subprocess.run(cmd, capture_output=True, text=True)
    if out.returncode:
        sys.exit(f"{' '.join(cmd[:3])} ... failed:\n{out.stdout}{out.stderr}")
    return out.stdout


# ---- 1. unpack ------------------------------------------------------------------------------
def extract_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name.startswith('META-INF/versions/') or name.endswith('module-info.class') \
                    or re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA|EC))$', name):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(name))


def unpack(src, classes):
    libs = []
    if not os.path.isdir(src):
        return libs
    for aar in sorted(f for f in os.listdir(src) if f.endswith('.aar')):
        out = os.path.join(src, aar[:-4])
        stamp = os.path.join(out, '.unpacked')
        libs.append(out)
        if os.path.exists(stamp) and os.path.getmtime(stamp) >= max(os.path.getmtime(os.path.join(src, aar)),
                                                                     os.path.getmtime(__file__)):
            continue
        shutil.rmtree(out, ignore_errors=True)
        os.makedirs(out)
        with zipfile.ZipFile(os.path.join(src, aar)) as z:
            for name in z.namelist():
                if name == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', name):
                    extract_jar(z.read(name), classes)
                elif name in ('AndroidManifest.xml', 'R.txt') or (name.startswith('res/') and not name.endswith('/')):
                    path = os.path.join(out, name)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, 'wb') as f:
                        f.write(z.read(name))
        open(stamp, 'w').close()
    return libs


# test-scope AARs: classes for the tests only, res and manifest linked like the others
libs = unpack(aar_dir, os.path.join(target, 'classes')) + \
    unpack(os.path.join(target, 'aar-test'), os.path.join(target, 'test-classes'))

# ---- 2. adapt library res to aapt v1 / API 29 ------------------------------------------------
fw_attrs = set(re.findall(r'spec resource 0x\w+ android:attr/(\w+): flags=0x40000000',
                          run('aapt', 'dump', 'resources', FRAMEWORK)))
macros = {}
for lib in libs:
    values = os.path.join(lib, 'res', 'values', 'values.xml')
    if os.path.exists(values):
        for name, value in re.findall(r'<macro name="(\w+)">(.*?)</macro>', open(values, encoding='utf-8').read()):
            macros[name] = value


def patch(text):
    """aapt v1 has no <macro> and wants <item type="id">; API 29 lacks newer android: attributes."""
    text = re.sub(r'<macro name="\w+">.*?</macro>\s*', '', text)
    for _ in range(3):  # a macro may name a macro
        text = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<id name="(\w+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="(\w+)">([\d.]+%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = re.sub(r'<attr\b[^>]*\bname="android:(\w+)"[^>]*/>', lambda m: re.sub(
        r'\s+format="[^"]*"', '', m.group(0)) if m.group(1) in fw_attrs else '', text)
    text = re.sub(r'<item name="android:(\w+)"[^>]*?(/>|>.*?</item>)',
                  lambda m: m.group(0) if m.group(1) in fw_attrs else '', text, flags=re.S)
    return re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in fw_attrs else '', text)


def adapt(res, patched):
    """Copies res to patched, leaving out dirs for API > MAX_API and patching the XML files."""
    shutil.rmtree(patched, ignore_errors=True)
    for d in os.listdir(res):
        v = re.search(r'-v(\d+)(-|$)', d)
        if v and int(v.group(1)) > MAX_API:
            continue
        os.makedirs(os.path.join(patched, d))
        for f in os.listdir(os.path.join(res, d)):
            src, dst = os.path.join(res, d, f), os.path.join(patched, d, f)
            if f.endswith('.xml') and not d.startswith('raw'):
                text = patch(open(src, encoding='utf-8').read())
                if not d.startswith('values'):  # aapt v1 wants @+id where an id is used before it is declared
                    text = text.replace('"@id/', '"@+id/')
                with open(dst, 'w', encoding='utf-8') as out:
                    out.write(text)
            else:
                shutil.copy(src, dst)


res_dirs = []  # for aapt -S: the first one wins
app_res = os.path.join(base, 'src', 'main', 'res')
if os.path.isdir(app_res):
    res_dirs.append(os.path.join(target, 'aapt', 'res'))
    adapt(app_res, res_dirs[-1])
for lib in libs:
    if os.path.isdir(os.path.join(lib, 'res')):
        res_dirs.append(os.path.join(lib, 'res-api%d' % MAX_API))
        if not os.path.isdir(res_dirs[-1]):  # unpacked anew
            adapt(os.path.join(lib, 'res'), res_dirs[-1])


# ---- 3. merged manifest ----------------------------------------------------------------------
ET.register_namespace('android', ANDROID_NS)
ET.register_namespace('tools', TOOLS_NS)
NAME = '{%s}name' % ANDROID_NS


TOOLS_NODE = '{%s}node' % TOOLS_NS


def load_manifest(path, default_package):
    root = ET.parse(path).getroot()
    package = root.get('package', default_package)
    for e in root.iter():  # absolute class names
        name = e.get(NAME)
        if e.tag in ('application', 'activity', 'activity-alias', 'service', 'receiver', 'provider') and name \
                and (name.startswith('.') or '.' not in name):
            e.set(NAME, package + ('' if name.startswith('.') else '.') + name)
    return root


def merge_into(dst, src, attributes=True):
    """Adds src's children to dst; a child named like one in dst (or a second <application>
    or <queries>) is merged into that one."""
    if attributes:
        for k, v in src.attrib.items():
            dst.attrib.setdefault(k, v)
    for child in src:
        key = child.get(NAME)
        same = [c for c in dst if c.tag == child.tag and (c.get(NAME) == key if key else c.tag in ('application', 'queries'))]
        if same:
            merge_into(same[0], child)
        elif child.tag != 'uses-sdk':
            dst.append(child)


def prune(e):
    """Drops what tools:node="remove" marks, then all tools: attributes."""
    for child in list(e):
        if child.get(TOOLS_NODE) in ('remove', 'removeAll'):
            e.remove(child)
        else:
            prune(child)
    for k in [k for k in e.attrib if k.startswith('{%s}' % TOOLS_NS)]:
        del e.attrib[k]


manifest = load_manifest(os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), namespace)
manifest.set('package', app_id)
if manifest.find('application') is None:
    ET.SubElement(manifest, 'application')
if manifest.find('uses-sdk') is None:
    manifest.insert(0, ET.Element('uses-sdk', {'{%s}minSdkVersion' % ANDROID_NS: '21',
                                               '{%s}targetSdkVersion' % ANDROID_NS: '35'}))
for lib in libs:
    if os.path.exists(os.path.join(lib, 'AndroidManifest.xml')):
        merge_into(manifest, load_manifest(os.path.join(lib, 'AndroidManifest.xml'), None), False)
prune(manifest)
merged = ET.tostring(manifest, encoding='unicode').replace('${applicationId}', app_id)
merged_path = os.path.join(target, 'AndroidManifest.xml')
with open(merged_path, 'w', encoding='utf-8') as f:
    f.write(merged)

# ---- 4. aapt: resources.ap_, R.txt, R.java --------------------------------------------------
aapt_dir = os.path.join(target, 'aapt')
os.makedirs(aapt_dir, exist_ok=True)
with open(os.path.join(aapt_dir, 'AndroidManifest.xml'), 'w', encoding='utf-8') as f:
    f.write(patch(merged))
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-I', FRAMEWORK,
       '-M', os.path.join(aapt_dir, 'AndroidManifest.xml'), '-F', os.path.join(target, 'resources.ap_'),
       '-J', aapt_dir, '--output-text-symbols', aapt_dir]
for d in res_dirs:
    cmd += ['-S', d]
assets = os.path.join(base, 'src', 'main', 'assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
run(*cmd)


def read_symbols(path):
    """R.txt -> {type: {name: value}}; styleable arrays are lists of ints."""
    table = {}
    for line in open(path, encoding='utf-8'):
        m = re.match(r'int(\[\])? (\w+) (\w+) (.*)', line.strip())
        if m:
            value = [int(v, 0) for v in re.findall(r'0x\w+|\d+', m.group(4))] if m.group(1) else int(m.group(4), 0)
            table.setdefault(m.group(2), {})[m.group(3)] = value
    return table


symbols = read_symbols(os.path.join(aapt_dir, 'R.txt'))
styleable = symbols.setdefault('styleable', {})
lib_symbols = {}
for lib in libs:
    r_txt = os.path.join(lib, 'R.txt')
    if os.path.exists(r_txt) and os.path.exists(os.path.join(lib, 'AndroidManifest.xml')):
        package = ET.parse(os.path.join(lib, 'AndroidManifest.xml')).getroot().get('package')
        lib_symbols.setdefault(package, {})
        for t, entries in read_symbols(r_txt).items():
            lib_symbols[package].setdefault(t, {}).update(entries)

# A styleable index a library names for a framework attribute newer than API 29 (X_android_lStar):
# put the attribute's real id (from android-all, which Robolectric runs) into the array, kept sorted.
arrays = {n for n, v in styleable.items() if isinstance(v, list)}


def array_of(index_name):
    return max((a for a in arrays if index_name.startswith(a + '_')), key=len, default=None)


wanted = {}
for table in lib_symbols.values():
    for n in table.get('styleable', {}):
        if n not in styleable and array_of(n) and n[len(array_of(n)):].startswith('_android_'):
            wanted.setdefault(array_of(n), set()).add(n[len(array_of(n)) + 9:])
if wanted:
    newer = dict(re.findall(r'int (\w+) = (\d+);', run('javap', '-constants', '-cp', android_all, 'android.R$attr')))
    for array, attrs in wanted.items():
        ids = {n[len(array) + 1:]: styleable[array][i] for n, i in styleable.items()
               if isinstance(i, int) and array_of(n) == array}
        ids.update({'android_' + a: int(newer[a]) for a in attrs if a in newer})
        order = sorted(ids, key=ids.get)
        styleable[array] = [ids[n] for n in order]
        for i, n in enumerate(order):
            styleable[array + '_' + n] = i


def write_r(package, names):
    missing = 0
    lines = ['package %s;' % package, '', '/** Generated by .ci/android_res.py from aapt R.txt. */', 'public final class R {']
    for t in sorted(names):
        lines.append('  public static final class %s {' % t)
        for n in sorted(names[t]):
            v = symbols.get(t, {}).get(n)
            missing += v is None
            if isinstance(names[t][n], list):
                lines.append('    public static final int[] %s = { %s };' % (n, ', '.join('0x%08x' % i for i in v or [])))
            else:
                lines.append('    public static final int %s = 0x%08x;' % (n, v or 0))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(gen_dir, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')
    return missing


shutil.rmtree(gen_dir, ignore_errors=True)
write_r(namespace, symbols)
for package, names in sorted(lib_symbols.items()):
    if package != namespace:
        missing = write_r(package, names)
        if missing:  # in the library's R.txt but not linked (older dependency versions, API > 29): 0
            print('android_res: %s.R: %d symbols not linked, set to 0' % (package, missing))

# ---- 5. Robolectric's test config -----------------------------------------------------------
config = os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, 'w', encoding='utf-8') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n'
            % (merged_path, os.path.join(target, 'resources.ap_'), assets, namespace))
