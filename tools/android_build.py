#!/usr/bin/env python3
"""Android part of the Maven build: unpacks the aar libraries that Maven lists, and runs Debian's
aapt over the app's and the libraries' resources.

Usage: android_build.py TARGET_DIR FRAMEWORK_APK
- classes.jar and libs/*.jar of each compile aar go into TARGET/classes, of each test-only aar into
  TARGET/test-classes;
- aapt writes the libraries' R classes to TARGET/generated-sources/r and the resource table to
  TARGET/resources.ap_ (the app's own R.java stays the checked-in one);
- TARGET/test-classes/com/android/tools/test_config.properties tells Robolectric where they are.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
APP_PACKAGE = 'com.renvedex.erp.android'


def listed(path):
    with open(path) as handle:
        return [entry for entry in handle.read().strip().split(os.pathsep) if entry]


def unpack_classes(aar, archive, into):
    for name in archive.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            with zipfile.ZipFile(archive.open(name)) as jar:
                for entry in jar.namelist():
                    if not entry.endswith('/') and not entry.startswith('META-INF/versions/9/module-info'):
                        jar.extract(entry, into)


def unpack_resources(aar, archive, res_root):
    """Returns (package, res folder) for an aar that has resources."""
    manifest = archive.read('AndroidManifest.xml').decode('utf-8')
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    names = [name for name in archive.namelist() if name.startswith('res/') and not name.endswith('/')]
    if not names:
        return package, None
    folder = os.path.join(res_root, os.path.basename(aar)[:-4])
    shutil.rmtree(folder, ignore_errors=True)
    for name in names:
        archive.extract(name, folder)
    res = os.path.join(folder, 'res')
    for directory, _, files in os.walk(res):
        for file in files:
            if file.endswith('.xml'):
                path = os.path.join(directory, file)
                with open(path, encoding='utf-8') as handle:
                    text = handle.read()
                # aapt v1 rejects <id name="x"/>; the item form means the same.
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                # Debian's framework (API 29) has no android:lStar; the colour keeps its alpha.
                fixed = re.sub(r'\s+android:lStar="[^"]*"|<attr name="android:lStar"\s*/>', '', fixed)
                if fixed != text:
                    with open(path, 'w', encoding='utf-8') as handle:
                        handle.write(fixed)
    return package, res


def main():
    target, framework = sys.argv[1], sys.argv[2]
    compile_aars = listed(os.path.join(target, 'aar-compile.txt'))
    test_aars = [aar for aar in listed(os.path.join(target, 'aar-test.txt')) if aar not in compile_aars]
    res_root = os.path.join(target, 'aar-res')
    packages, folders = [], []
    for aars, into in ((compile_aars, 'classes'), (test_aars, 'test-classes')):
        for aar in aars:
            with zipfile.ZipFile(aar) as archive:
                unpack_classes(aar, archive, os.path.join(target, into))
                package, res = unpack_resources(aar, archive, res_root)
            if res and package not in packages:
                packages.append(package)
                folders.append(res)
    generated = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-I', framework,
               '-J', generated, '-F', os.path.join(target, 'resources.ap_'),
               '--extra-packages', ':'.join(packages), '-S', os.path.join(ROOT, 'src/main/res')]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    for folder in folders:
        command += ['-S', folder]
    subprocess.run(command, check=True)
    # The app keeps its checked-in R.java; public.xml gives aapt the same ids.
    os.remove(os.path.join(generated, *APP_PACKAGE.split('.'), 'R.java'))
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as handle:
        handle.write(f"android_merged_manifest={os.path.join(ROOT, 'src/main/AndroidManifest.xml')}\n")
        handle.write(f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n")
        handle.write(f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main()
