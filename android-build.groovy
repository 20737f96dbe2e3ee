// Run by gmavenplus at `initialize`: resolves the Android libraries of the never-activated profile
// `android` the way Gradle would (AARs unpacked, highest version wins, pins and BOM applied), runs
// Debian's aapt for the app's R, the resources apk and each library's R, writes Robolectric's
// test_config.properties, links the included Kotlin sources, sets the class path properties, and builds
// the tsdemux stand-in into target/native.
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.util.version.GenericVersionScheme
import groovy.xml.XmlSlurper
import java.nio.file.Files
import java.util.zip.ZipFile

def repoSystem = session.container.lookup(org.eclipse.aether.RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def scheme = new GenericVersionScheme()
def target = new File(project.build.directory)
def base = project.basedir
target.mkdirs()

def key = { d -> "${d.groupId}:${d.artifactId}".toString() }
def clean = { String v -> v.replaceAll(/[\[\]()]/, '').split(',')[0].trim() }
def newer = { String a, String b -> scheme.parseVersion(a).compareTo(scheme.parseVersion(b)) > 0 }

def profile = project.model.profiles.find { it.id == 'android' }
def pins = [:]
(project.model.dependencyManagement?.dependencies ?: []).each { pins[key(it)] = it.version }
def floors = [:]
(profile.dependencyManagement?.dependencies ?: []).each { d ->
    if (d.scope == 'import') {
        def desc = repoSystem.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(
                new DefaultArtifact(d.groupId, d.artifactId, 'pom', d.version), repos, null))
        desc.managedDependencies.each { m -> floors["${m.artifact.groupId}:${m.artifact.artifactId}".toString()] = m.artifact.version }
    } else pins[key(d)] = d.version
}

// Breadth-first walk: every version asked for is compared, the highest wins (pins win outright).
def versions = [:], scopes = [:], order = []
def queue = profile.dependencies.collect { [it.groupId, it.artifactId, it.version, it.scope == 'test' ? 'test' : 'main'] }
while (queue) {
    def (g, a, v, scope) = queue.remove(0)
    def k = "$g:$a".toString()
    v = pins[k] ?: (floors[k] && newer(floors[k], clean(v)) ? floors[k] : clean(v))
    def cur = versions[k]
    boolean higher = cur == null || newer(v, cur)
    boolean promoted = scope == 'main' && scopes[k] == 'test'
    if (!higher && !promoted) continue
    if (higher) versions[k] = v
    if (cur == null) order << k
    scopes[k] = scopes[k] == 'main' ? 'main' : scope
    def desc = repoSystem.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(
            new DefaultArtifact(g, a, 'pom', versions[k]), repos, null))
    desc.dependencies.each { d ->
        if (!d.optional && d.scope in ['compile', 'runtime', '']) {
            queue << [d.artifact.groupId, d.artifact.artifactId, d.artifact.version, scopes[k]]
        }
    }
}

// Download: the POM's packaging says aar or jar; AARs are unpacked under target/aars.
def mainJars = [], testJars = [], libs = []
order.each { k ->
    def (g, a) = k.split(':')
    def v = versions[k]
    def pom = repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, 'pom', v), repos, null)).artifact.file
    def packaging = new XmlSlurper().parse(pom).packaging.text() ?: 'jar'
    if (packaging == 'pom') return
    def ext = packaging == 'aar' ? 'aar' : 'jar'
    def file = repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
    def jars = scopes[k] == 'main' ? mainJars : testJars
    if (ext == 'jar') { jars << file; return }
    def dir = new File(target, "aars/$g-$a-$v")
    if (!dir.exists()) {
        new ZipFile(file).withCloseable { zip ->
            zip.entries().findAll { !it.directory && (it.name == 'classes.jar' || it.name == 'R.txt' || it.name == 'AndroidManifest.xml'
                    || it.name.startsWith('res/') || (it.name.startsWith('libs/') && it.name.endsWith('.jar'))) }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                zip.getInputStream(e).withCloseable { out.bytes = it.bytes }
            }
        }
        dir.mkdirs()
    }
    if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jars << it }
    if (scopes[k] == 'main') libs << dir
}

// Library res: a copy that aapt v1 reads (aapt2's <id .../> rewritten; lines naming attributes newer
// than the framework apk dropped, as aapt reports them; the dropped lines are listed in dropped-res.txt).
def libRes = new File(target, 'libres')
def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def symbols = new File(target, 'r-symbols')
[libRes, gen, symbols].each { it.deleteDir(); it.mkdirs() }
def resDirs = []
libs.eachWithIndex { dir, i ->
    def res = new File(dir, 'res')
    if (!res.exists()) return
    def copy = new File(libRes, "$i-${dir.name}")
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(copy, res.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
            out.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
        } else Files.copy(f.toPath(), out.toPath())
    }
    resDirs << copy
}
def dropped = new File(target, 'dropped-res.txt')
dropped.text = ''
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
            '-M', "$base/src/main/AndroidManifest.xml", '-I', '/usr/share/android-framework-res/framework-res.apk',
            '-F', apk.path, '-J', gen.path, '--output-text-symbols', symbols.path, '-S', "$base/src/main/res"] +
        resDirs.collectMany { ['-S', it.path] }
for (int attempt = 0; ; attempt++) {
    def proc = aapt.execute()
    def err = new StringBuilder()
    proc.consumeProcessOutput(new StringBuilder(), err)
    if (proc.waitFor() == 0) break
    def bad = (err =~ /(?m)^(\/[^:\s]+\.xml):(\d+): error: .*(?:not found|No resource identifier found for attribute).*$/).collect { [it[1], it[2] as int] }
    (err =~ /unable to find attribute (\S+)/).each { m ->
        libRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            if (f.name.endsWith('.xml')) f.readLines().eachWithIndex { l, i -> if (l.contains("<attr name=\"${m[1]}\"")) bad << [f.path, i + 1] }
        }
    }
    bad = bad.findAll { it[0].startsWith(libRes.path) }.unique()
    if (!bad || attempt > 50) throw new IllegalStateException("aapt failed:\n$err")
    bad.groupBy { it[0] }.each { path, lines ->
        def f = new File(path)
        def all = f.readLines()
        lines.collect { it[1] }.sort().reverse().each { n -> dropped << "$path:$n: ${all[n - 1].trim()}\n"; all.remove(n - 1) }
        f.text = all.join('\n')
    }
}

// Each library package gets its R: its own R.txt symbols with the merged ids, styleables rebuilt.
def merged = [:]
new File(symbols, 'R.txt').eachLine { l ->
    def p = l.split(' ', 4)
    if (p[0] == 'int') merged["${p[1]} ${p[2]}".toString()] = p[3]
}
def packages = [:]
libs.each { dir ->
    def rtxt = new File(dir, 'R.txt')
    if (!rtxt.exists() || rtxt.length() == 0) return
    def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    if (pkg == 'com.dalnetec.isptv') return
    packages.get(pkg, []) << rtxt
}
packages.each { pkg, files ->
    def fields = new TreeMap<String, TreeMap<String, String>>()
    files.each { rtxt ->
        def arrays = [:], children = [:]
        rtxt.eachLine { l ->
            def p = l.split(' ', 4)
            if (p.length < 4) return
            if (p[0] == 'int[]') arrays[p[2]] = p[3].replaceAll(/[{}\s]/, '').split(',').findAll { it }
            else if (p[1] == 'styleable') children[p[2]] = p[3] as int
            else if (merged["${p[1]} ${p[2]}".toString()]) fields.get(p[1], new TreeMap())[p[2]] = merged["${p[1]} ${p[2]}".toString()]
        }
        arrays.each { name, ids ->
            def attrs = children.findAll { it.key.startsWith(name + '_') && !arrays.containsKey(it.key) }.collect { c, idx ->
                def attr = c.substring(name.length() + 1)
                def id = attr.startsWith('android_') ? ids[idx] : merged["attr $attr".toString()]
                id ? [attr, Long.decode(id)] : null
            }.findAll().sort { it[1] }
            def st = fields.get('styleable', new TreeMap())
            st[name] = "new int[] { ${attrs.collect { String.format('0x%08x', it[1]) }.join(', ')} }"
            attrs.eachWithIndex { at, i -> st["${name}_${at[0]}".toString()] = "$i" }
        }
    }
    def out = new File(gen, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.withWriter { w ->
        w << "package $pkg;\npublic final class R {\n"
        fields.each { type, map ->
            w << "  public static final class $type {\n"
            map.each { n, v -> w << "    public static ${v.startsWith('new') ? 'final int[]' : 'final int'} $n = $v;\n" }
            w << "  }\n"
        }
        w << "}\n"
    }
}

// Robolectric reads this from the test class path.
def testConfig = new File(target, 'generated-test-resources/com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.dalnetec.isptv
"""

// Sources: src/main/java less the pom's exclusion list (paths under com/dalnetec/isptv), linked under target/kotlin-src.
def excluded = project.properties['kotlin.excludes'].split('\n').collect { it.replaceAll(/#.*/, '').trim() }.findAll { it }
def src = new File(base, 'src/main/java')
def linked = new File(target, 'kotlin-src')
linked.deleteDir()
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = src.toPath().relativize(f.toPath()).toString()
    def name = rel - 'com/dalnetec/isptv/'
    if (!f.name.endsWith('.kt') || excluded.any { name == it || name.startsWith(it + '/') }) return
    def link = new File(linked, rel)
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath())
}

def sep = File.pathSeparator
def android = project.artifacts.find { it.artifactId == 'android-all' }?.file ?:
        repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact('org.robolectric:android-all:15-robolectric-14663667-2'), repos, null)).artifact.file
project.properties['android.classpath'] = ([android] + mainJars).join(sep)
project.properties['android.test.classpath'] = ([android] + mainJars + testJars).join(sep)
project.properties['android.test.elements'] = (mainJars + testJars).join(',')
new File(target, 'classpath.txt').text = ([new File(target, 'classes'), new File(target, 'test-classes'), android] + mainJars + testJars).join(sep)

// The stand-in for the device's tsdemux library (stubs/tsdemux) built against Debian's FFmpeg into
// target/native, with links to Debian's mbed TLS libraries that FfmpegTsDemuxer also loads.
def nativeDir = new File(target, 'native')
def tsdemux = new File(nativeDir, 'libtsdemux.so'), tsdemuxSrc = new File(base, 'stubs/tsdemux/tsdemux.c')
def pkgConfig = { List args -> (['pkg-config'] + args).execute().text.trim().split(/\s+/).toList() }
nativeDir.mkdirs()
if (tsdemux.lastModified() < tsdemuxSrc.lastModified()) {
    def jdk = System.getProperty('java.home')
    def gcc = ['gcc', '-shared', '-fPIC', '-O2', "-I$jdk/include", "-I$jdk/include/linux", '-o', tsdemux.path, tsdemuxSrc.path] +
            pkgConfig(['--cflags', '--libs', 'libavformat', 'libavcodec', 'libavutil'])
    def proc = gcc.execute()
    def err = new StringBuilder()
    proc.consumeProcessOutput(err, err)
    if (proc.waitFor() != 0) throw new IllegalStateException("gcc failed:\n$err")
}
def libDir = pkgConfig(['--variable=libdir', 'libavformat'])[0]
['mbedcrypto', 'mbedx509', 'mbedtls'].each { name ->
    def link = new File(nativeDir, "lib${name}.so").toPath()
    Files.deleteIfExists(link)
    Files.createSymbolicLink(link, new File(libDir, "lib${name}.so").toPath())
}
