#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for here.

libs LIST OUT: fetch the libraries that LIST names (group:artifact:version[:type], no POM dependencies
  followed: the list is the closure), unpack every jar and every AAR's classes into OUT/classes, and
  compile each AAR's resources with aapt2 into OUT/flat. Debian's framework-res.apk is API 29, so the
  libraries' resources for API 31+ are dropped and core's android:lStar becomes a plain attribute of
  the same R name; Debian's aapt2 knows no <macro>, so material's macros are expanded.
res APP LIBS FRAMEWORK: link the app's resources over the libraries' into APP/target/app-res.ap_ and
  write R.java for the app's package and for each library package, with the final ids."""
import glob, os, re, shutil, subprocess, sys, zipfile


def libs(listing, out):
    out = os.path.abspath(out)
    wanted = open(listing).read()
    stamp = os.path.join(out, 'libs.txt')
    if os.path.exists(stamp) and open(stamp).read() == wanted:
        return
    for d in ('classes', 'aar', 'flat', 'files'):
        shutil.rmtree(f'{out}/{d}', ignore_errors=True)
    os.makedirs(f'{out}/flat')
    deps = ''
    for line in wanted.split():
        g, a, v, *t = line.split(':')
        deps += (f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                 f'<type>{t[0] if t else "jar"}</type><exclusions><exclusion><groupId>*</groupId>'
                 '<artifactId>*</artifactId></exclusion></exclusions></dependency>')
    open(f'{out}/fetch.xml', 'w').write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0'
                                        '</modelVersion><groupId>fetch</groupId><artifactId>fetch</artifactId>'
                                        f'<version>1</version><dependencies>{deps}</dependencies></project>')
    subprocess.run(['mvn', '-q', '-f', f'{out}/fetch.xml', 'dependency:copy-dependencies',
                    f'-DoutputDirectory={out}/files'], check=True)
    for f in sorted(glob.glob(f'{out}/files/*')):
        name = os.path.basename(f)[:-4]
        if not f.endswith('.aar'):
            zipfile.ZipFile(f).extractall(f'{out}/classes')
            continue
        d = f'{out}/aar/{name}'
        zipfile.ZipFile(f).extractall(d)
        for j in glob.glob(f'{d}/classes.jar') + glob.glob(f'{d}/libs/*.jar'):
            zipfile.ZipFile(j).extractall(f'{out}/classes')
        for newer in glob.glob(f'{d}/res/*-v3[1-9]*'):
            shutil.rmtree(newer)
        xmls = glob.glob(f'{d}/res/*/*.xml')
        macros = {}
        for x in xmls:
            text = open(x, encoding='utf-8').read()
            for n, body in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', text, re.S):
                macros[n] = body.strip()
        for x in xmls:
            text = open(x, encoding='utf-8').read()
            new = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', text, flags=re.S)
            for _ in range(10):
                new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
            new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if new != text:
                open(x, 'w', encoding='utf-8').write(new)
        if xmls:
            subprocess.run(['aapt2', 'compile', '--dir', f'{d}/res', '-o', f'{out}/flat/{name}.zip'], check=True)
    for m in glob.glob(f'{out}/classes/META-INF/*.MF'):
        os.remove(m)
    shutil.copy(listing, stamp)


def res(app, out, framework):
    t = f'{app}/target'
    gen = f'{t}/generated-sources/r'
    shutil.rmtree(gen, ignore_errors=True)
    subprocess.run(['aapt2', 'compile', '--dir', f'{app}/../src/main/res', '-o', f'{t}/app-res.zip'], check=True)
    overlays = [a for f in sorted(glob.glob(f'{out}/flat/*.zip')) for a in ('-R', f)]
    subprocess.run(['aapt2', 'link', '-I', framework, '--manifest', f'{app}/../src/main/AndroidManifest.xml',
                    '-o', f'{t}/app-res.ap_', '--java', gen, '--output-text-symbols', f'{t}/R.txt',
                    '--auto-add-overlay', *overlays, '-R', f'{t}/app-res.zip'], check=True)
    final = {}
    for line in open(f'{t}/R.txt'):
        jt, typ, name, val = line.rstrip('\n').split(' ', 3)
        final[typ, name] = jt, val
    packages = {}
    for d in glob.glob(f'{out}/aar/*'):
        package = re.search(r'package="([^"]+)"', open(f'{d}/AndroidManifest.xml', encoding='utf-8').read())[1]
        if os.path.exists(f'{d}/R.txt'):
            packages.setdefault(package, set()).update(tuple(l.split(' ', 3)[1:3]) for l in open(f'{d}/R.txt'))
    for package, keys in packages.items():
        classes = {}
        for typ, name in sorted(keys & final.keys()):
            jt, val = final[typ, name]
            classes.setdefault(typ, []).append(f'public static final {jt} {name} = {val};')
        if classes:
            folder = f'{gen}/{package.replace(".", "/")}'
            os.makedirs(folder, exist_ok=True)
            body = ''.join(f'public static final class {typ} {{\n' + '\n'.join(fields) + '\n}\n'
                           for typ, fields in classes.items())
            open(f'{folder}/R.java', 'w').write(f'package {package};\npublic final class R {{\n{body}}}\n')

if __name__ == '__main__':
    {'libs': libs, 'res': res}[sys.argv[1]](*sys.argv[2:])
