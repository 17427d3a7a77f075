// Does here what the Android Gradle plugin does on a workstation: unpacks the library AARs onto the
// classpath, rewrites MaterialEditText from the old support library to androidx (jetifier), runs
// Debian's aapt over the app's and the libraries' resources (R.java and target/resources.ap_, which
// Robolectric reads) and writes each library's R class from its R.txt with the app's ids.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor

import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def clases = new File(project.build.outputDirectory)
def clasesTest = new File(project.build.testOutputDirectory)
def generado = new File(target, 'generated-sources/r')
def paquete = 'mobile.olimpia.com.aprendeelectronica'
project.addCompileSourceRoot(new File(base, 'stubs').path)
project.addCompileSourceRoot(generado.path)

def unzip = { File zip, File dir, Closure filtro ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory || !filtro(e.name)) return
            def f = new File(dir, e.name)
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}_${a.artifactId}")
    def aar = a.file
    if (a.groupId == 'com.rengwuxian.materialedittext') {
        aar = new File(target, 'aar/materialedittext-androidx.aar')
        if (!aar.exists()) {
            def jetifier = Processor.getField('Companion').get(null).createProcessor3(
                    ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null)
            jetifier.transform2([new FileMapping(a.file, aar)] as Set, true, false)
        }
    }
    def test = a.scope == 'test'
    if (!dir.exists()) {
        unzip(aar, dir) { String n -> true }
        // aapt v1 can't read these three forms of newer AAR resources.
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def t = f.getText('UTF-8')
            def n = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr\s+format="[^"]*"\s+name="android:/, '<attr name="android:')
            if (f.parentFile.name.startsWith('layout')) n = n.replace('"@id/', '"@+id/')
            if (n != t) f.setText(n, 'UTF-8')
        }
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
        jars.findAll { it.name.endsWith('.jar') }.each { jar ->
            unzip(jar, test ? clasesTest : clases) { String n -> n.endsWith('.class') }
        }
    }
    if (!test && new File(dir, 'res').exists()) libs << dir
}

def ap = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(base, 'src/main/res').path]
libs.each { cmd += ['-S', new File(it, 'res').path] }
generado.mkdirs()
cmd += ['-J', generado.path, '--output-text-symbols', target.path, '-F', ap.path]
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def salida = p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException('aapt failed:\n' + salida)

def ids = [:]
new File(target, 'R.txt').eachLine { l ->
    def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) ids["${m[0][2]} ${m[0][3]}"] = m[0][4]
}
libs.each { dir ->
    def rtxt = new File(dir, 'R.txt')
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (!rtxt.exists() || pkg == paquete) return
    def tipos = [:].withDefault { [] }
    rtxt.eachLine { l ->
        def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) /
        if (m && ids["${m[0][2]} ${m[0][3]}"] != null)
            tipos[m[0][2]] << "    public static ${m[0][1]} ${m[0][3]} = ${ids["${m[0][2]} ${m[0][3]}"]};"
    }
    def f = new File(generado, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = "package ${pkg};\n\npublic final class R {\n" + tipos.collect { t, campos ->
        "  public static final class ${t} {\n${campos.join('\n')}\n  }\n"
    }.join() + "}\n"
}
