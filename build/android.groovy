// Android build steps that plain Maven lacks (run by gmavenplus in generate-sources):
// AAR classes onto the class path, aapt for the resource package and R classes,
// and Robolectric's test_config.properties.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'android/aar')
def resDirs = []
def packages = [] as LinkedHashSet

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def out = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    def jar = new File(out, 'classes-all.jar')
    if (!jar.exists()) {
        out.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                def n = e.name
                if (e.directory || !(n == 'classes.jar' || n == 'AndroidManifest.xml' || n.startsWith('res/') || (n.startsWith('libs/') && n.endsWith('.jar')))) return
                def f = new File(out, n)
                f.parentFile.mkdirs()
                f.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
        def parts = [new File(out, 'classes.jar')] + (new File(out, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        def seen = [] as Set
        new ZipOutputStream(jar.newOutputStream()).withCloseable { zos ->
            parts.findAll { it.exists() }.each { p ->
                new ZipFile(p).withCloseable { z ->
                    z.entries().each { e ->
                        if (e.directory || !seen.add(e.name)) return
                        zos.putNextEntry(new ZipEntry(e.name))
                        zos << z.getInputStream(e)
                        zos.closeEntry()
                    }
                }
            }
        }
        fixRes(new File(out, 'res'))
    }
    a.file = jar
    a.artifactHandler = handler
    def res = new File(out, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def m = new File(out, 'AndroidManifest.xml')
    if (m.exists()) {
        def pkg = (m.text =~ /package\s*=\s*"([^"]+)"/)
        if (pkg.find() && pkg.group(1) != 'online.dorlelio.player') packages << pkg.group(1)
    }
}

// aapt v1 with the API-29 framework-res cannot read some newer resource forms.
def fixRes(File res) {
    if (!res.isDirectory()) return
    res.listFiles().each { d ->
        def q = (d.name =~ /-v(\d+)/)
        if (q.find() && (q.group(1) as int) >= 30) { d.deleteDir(); return }
        if (d.name.startsWith('values')) d.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            def t = f.text
            def u = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                     .replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '')
            if (u != t) f.text = u
        }
    }
}

// Resource package and R classes.
def genDir = new File(target, 'generated-sources/aapt-r')
genDir.deleteDir(); genDir.mkdirs()
def apk = new File(target, 'android/resources.ap_')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-F', apk.path, '-m', '-J', genDir.path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(new StringBuffer(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)

// The app's R.java is hand-written: aapt's ids must match it; aapt's copy is dropped.
def fields = { String s ->
    def cls = ''
    s.readLines().collect { l ->
        def c = (l =~ /^\s*public static (?:final )?class\s+(\w+)/); if (c.find()) cls = c.group(1)
        def f = (l =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)/)
        f.find() ? [cls + "." + f.group(1), f.group(2)] : null
    }.findAll()
}
def appR = new File(genDir, 'online/dorlelio/player/R.java')
def generated = fields(appR.text).collectEntries { [(it[0]): it[1]] }
fields(new File(base, 'src/main/java/online/dorlelio/player/R.java').text).each { n, v ->
    if (generated[n] != v) throw new IllegalStateException("R.$n is ${generated[n]} in aapt's R, $v in R.java")
}
appR.delete()
project.addCompileSourceRoot(genDir.path)

// Robolectric reads the merged manifest, resource package and package name from here.
def cfgDir = new File(target, 'test-classes/com/android/tools')
cfgDir.mkdirs()
def manifest = new File(target, 'android/AndroidManifest.xml')
manifest.text = new File(base, 'src/main/AndroidManifest.xml').text.replace('</application>',
        '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>')
new File(cfgDir, 'test_config.properties').text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_custom_package=online.dorlelio.player
"""
