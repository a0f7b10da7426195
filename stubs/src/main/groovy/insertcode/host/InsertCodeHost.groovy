/*
 * Stand-in for Gradle and the Android Gradle Plugin, the plugin's host, which are not served here.
 * A plain Project and TransformInvocation with only the members the plugin calls, and a main that
 * applies the plugin and runs each registered transform the way a Gradle build of an app would:
 *   InsertCodeHost <rootDir> <classes folder or jar>...
 */
package insertcode.host

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import groovy.transform.AutoImplement
import insertcode.gradle.plugin.InsertCodeTransform
import org.gradle.api.Project
import org.gradle.api.logging.Logger

class InsertCodeHost {

    static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: InsertCodeHost <rootDir> <classes folder or jar>...")
            System.exit(2)
        }
        HostProject project = new HostProject(new File(args[0]).absoluteFile)
        new InsertCodeTransform().apply(project)
        if (project.android.transforms.isEmpty()) {
            println("no transform registered")
        }
        project.android.transforms.each { Transform transform ->
            HostInvocation invocation = new HostInvocation(new File(project.rootDir, "build/transforms/" + transform.name), args.drop(1).collect { new File(it) })
            transform.transform(invocation)
            println("output jar: " + invocation.outputProvider.getContentLocation("main", transform.outputTypes, transform.scopes, Format.JAR))
            println("mapping: " + new File(project.rootDir, "build-outputs/" + project.name + "-classes.map"))
        }
        // The plugin's pools keep non-daemon threads alive.
        System.exit(0)
    }
}

@AutoImplement(exception = UnsupportedOperationException)
class HostProject implements Project {
    final File rootDir
    final Logger logger = new HostLogger()
    final HostAndroid android = new HostAndroid()

    HostProject(File rootDir) {
        this.rootDir = rootDir
    }

    File getRootDir() { rootDir }

    /** Gradle names a root project after its folder. */
    String getName() { rootDir.name }

    Logger getLogger() { logger }
}

@AutoImplement(exception = UnsupportedOperationException)
class HostLogger implements Logger {
    void quiet(String message) {
        println(message)
    }
}

/** The `android` extension: keeps registered transforms and gives the boot classpath. */
class HostAndroid {
    final List<Transform> transforms = []

    void registerTransform(Transform transform) {
        transforms.add(transform)
    }

    /** The jars named by the system property android.bootClasspath, path-separated. */
    List<File> getBootClasspath() {
        String paths = System.getProperty("android.bootClasspath", "")
        return paths.split(File.pathSeparator).findAll { it }.collect { new File(it) }
    }
}

/** One transform input holding a directory input per folder and a jar input per jar. */
@AutoImplement(exception = UnsupportedOperationException)
class HostInvocation implements TransformInvocation {
    final Collection<TransformInput> inputs
    final TransformOutputProvider outputProvider

    HostInvocation(File outputDir, List<File> files) {
        Collection<DirectoryInput> directoryInputs = files.findAll { it.isDirectory() }.collect { File f -> [getFile: { f }] as DirectoryInput }
        Collection<JarInput> jarInputs = files.findAll { !it.isDirectory() }.collect { File f -> [getFile: { f }] as JarInput }
        inputs = [[getDirectoryInputs: { directoryInputs }, getJarInputs: { jarInputs }] as TransformInput]
        outputProvider = [
                getContentLocation: { String name, types, scopes, Format format -> new File(outputDir, name + (format == Format.JAR ? ".jar" : "")) },
                deleteAll         : { outputDir.deleteDir(); outputDir.mkdirs() }
        ] as TransformOutputProvider
    }

    Collection<TransformInput> getInputs() { inputs }

    TransformOutputProvider getOutputProvider() { outputProvider }
}
