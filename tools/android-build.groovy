// Build step for the Android parts that Maven cannot follow by itself (run by gmavenplus in
// generate-sources): resolves the AARs listed in the pom without their Gradle dependency trees,
// puts their classes on the class paths, packs the app's resources with Debian's aapt into
// target/app.apk (the apk Robolectric reads) and writes an R class for each library, with the
// ids that aapt gave its resources.
import java.util.zip.ZipFile
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

def target = new File(project.build.directory)
def base = project.basedir
def props = project.properties
def repoSystem = session.container.lookup(RepositorySystem)

def unzip = { File zip, File into, Closure<Boolean> accept ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory || !accept(e.name)) return
            def out = new File(into, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}

def libraries = []
[[props['android.aars'], project.build.outputDirectory],
 [props['android.test.aars'], project.build.testOutputDirectory]].each { list, classesDir ->
    list.trim().split(/\s+/).each { coordinates ->
        def (group, name, version) = coordinates.split(':')
        def request = new ArtifactRequest(new DefaultArtifact(group, name, 'aar', version),
                project.remoteProjectRepositories, null)
        def aar = repoSystem.resolveArtifact(session.repositorySession, request).artifact.file
        def dir = new File(target, "aars/$name")
        if (!dir.exists()) {
            unzip(aar, dir) { true }
            def classes = new File(dir, 'classes.jar')
            if (classes.exists()) unzip(classes, new File(classesDir)) { it != 'META-INF/MANIFEST.MF' }
        }
        libraries << [name: name, dir: dir]
    }
}

// Resource apk: the app's res first, then the libraries whose screens load their own resources.
def resourceLibraries = props['android.aar.res'].trim().split(/\s+/) as List
def aapt = ['aapt', 'package', '-f', '--auto-add-overlay',
            '-M', new File(base, 'src/main/AndroidManifest.xml').path,
            '-S', new File(base, 'src/main/res').path]
libraries.findAll { it.name in resourceLibraries }.each { aapt += ['-S', new File(it.dir, 'res').path] }
def symbolsDir = new File(target, 'aapt')
symbolsDir.mkdirs()
aapt += ['-I', props['android.framework.apk'], '-F', new File(target, 'app.apk').path,
         '-J', symbolsDir.path, '--output-text-symbols', symbolsDir.path]
def process = aapt.execute()
def output = new StringBuffer()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$output")

// R.txt lines: "int TYPE NAME VALUE" or "int[] styleable NAME { ... }".
def apkSymbols = [:]
new File(symbolsDir, 'R.txt').eachLine { line ->
    def parts = line.split(' ', 4)
    if (parts.length == 4) apkSymbols["${parts[1]} ${parts[2]}"] = line
}
def inventedId = 0x7e000000
def packages = [:].withDefault { new TreeMap<String, Map<String, String>>().withDefault { new TreeMap<String, String>() } }
libraries.each { lib ->
    def symbols = new File(lib.dir, 'R.txt')
    def manifest = new File(lib.dir, 'AndroidManifest.xml')
    if (!symbols.exists() || !manifest.exists()) return
    def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
    symbols.eachLine { line ->
        def parts = line.split(' ', 4)
        if (parts.length < 4) return
        def (kind, type, name, value) = parts
        def known = apkSymbols["$type $name"]
        if (known) value = known.split(' ', 4)[3]
        else if (kind == 'int' && type != 'styleable') value = String.format('0x%08x', inventedId++)
        packages[pkg][type].putIfAbsent(name, "public static ${kind} ${name} = ${value};")
    }
}
def rRoot = new File(target, 'generated-sources/android-r')
packages.each { pkg, types ->
    def file = new File(rRoot, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.text = "package $pkg;\n\npublic final class R {\n" + types.collect { type, fields ->
        "    public static final class $type {\n" + fields.values().collect { "        $it\n" }.join() + "    }\n"
    }.join() + "}\n"
}
project.addCompileSourceRoot(rRoot.path)
