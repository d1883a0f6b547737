"""generate-sources: unpacks target/aar, makes R (aapt), Robolectric's test config and the view bindings."""
import glob, os, re, subprocess, zipfile
from xml.etree import ElementTree

T, MANIFEST, GEN = 'target/', 'src/main/AndroidManifest.xml', 'target/gen/'
res, packages = ['src/main/res'], []
for aar in glob.glob(T + 'aar/*.aar'):
    lib, test = aar[:-4], os.path.basename(aar).startswith('androidx.test')
    zipfile.ZipFile(aar).extractall(lib)
    for jar in glob.glob(lib + '/classes.jar') + glob.glob(lib + '/libs/*.jar'):
        zipfile.ZipFile(jar).extractall(T + ('test-classes' if test else 'classes'))
    if test:
        continue
    packages.append(re.search(r'package="([^"]+)"', open(lib + '/AndroidManifest.xml').read())[1])
    for f in glob.glob(lib + '/res/*/*.xml'):  # AAPT2-era resources that aapt v1 can't read
        s = open(f, encoding='utf-8').read()
        if '/values' in f:
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r' format="[^"]*"', '', m[0]), s)
            s = re.sub(r'<macro .*?</macro>', '', s, flags=re.S)
        else:
            s = s.replace('"@id/', '"@+id/')
        open(f, 'w', encoding='utf-8').write(s)
    if glob.glob(lib + '/res/*'):
        res.append(lib + '/res')

os.makedirs(GEN, exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST,
                '-I', '/usr/share/android-framework-res/framework-res.apk', '--extra-packages', ':'.join(packages),
                '-J', GEN, '-F', T + 'resources.ap_'] + [a for r in res for a in ('-S', r)], check=True)

config = T + 'test-classes/com/android/tools/'
os.makedirs(config, exist_ok=True)
open(config + 'test_config.properties', 'w').write(
    f'android_merged_manifest={os.path.abspath(MANIFEST)}\nandroid_resource_apk={os.path.abspath(T + "resources.ap_")}\n'
    'android_custom_package=com.dranonor.surahisra\n')


def camel(name):
    return re.sub(r'_(\w)', lambda m: m[1].upper(), name)


def binding(layout):  # @layout/activity_main -> ActivityMainBinding
    return camel('_' + layout.split('/')[-1]) + 'Binding'


def view_class(tag):
    return tag if '.' in tag else ('android.view.' if tag == 'View' else 'android.widget.') + tag


out = GEN + 'com/dranonor/surahisra/databinding/'
os.makedirs(out, exist_ok=True)
for f in glob.glob('src/main/res/layout/*.xml'):
    layout, root = os.path.basename(f)[:-4], ElementTree.parse(f).getroot()
    name, root_class, fields, assigns = binding(layout), view_class(root.tag), '', ''
    for e in root.iter():
        view_id = (e.get('{http://schemas.android.com/apk/res/android}id') or '/').split('/')[1]
        if view_id and e.tag != 'fragment':
            find = 'root' if e is root else f'root.findViewById(R.id.{view_id})'
            t = binding(e.get('layout')) if e.tag == 'include' else view_class(e.tag)
            fields += f'public final {t} {camel(view_id)};\n'
            assigns += f'{camel(view_id)} = ' + (f'{t}.bind({find});\n' if e.tag == 'include' else f'({t}) {find};\n')
    open(out + name + '.java', 'w').write(f'''package com.dranonor.surahisra.databinding;
import android.view.*;
import com.dranonor.surahisra.R;
public final class {name} implements androidx.viewbinding.ViewBinding {{
private final View root;
{fields}private {name}(View root) {{
this.root = root;
{assigns}}}
public {root_class} getRoot() {{ return ({root_class}) root; }}
public static {name} bind(View root) {{ return new {name}(root); }}
public static {name} inflate(LayoutInflater inflater) {{ return inflate(inflater, null, false); }}
public static {name} inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {{
View root = inflater.inflate(R.layout.{layout}, parent, false);
if (attach) parent.addView(root);
return bind(root);
}}
}}
''')
