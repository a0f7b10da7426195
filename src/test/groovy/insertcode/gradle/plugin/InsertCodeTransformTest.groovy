/*
 * Tests the InsertCodeTransform plugin against HostProject and HostInvocation instead of a real
 * Gradle build. The project helper writes a hotfix_config.xml with the given switch text and
 * package lists, then applies the plugin, which reads that file at once. One test runs a classes
 * folder and a jar through the registered transform and checks the single merged output jar and
 * the JSON mapping file. The other test checks that registration depends on the exact switch text
 * and that a missing config fails.
 */
package insertcode.gradle.plugin

import groovy.json.JsonSlurper
import insertcode.host.HostInvocation
import insertcode.host.HostProject
import org.apache.commons.codec.digest.DigestUtils
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class InsertCodeTransformTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    HostProject project(String turnOn) {
        File root = new File(temp.newFolder(), "app")
        root.mkdirs()
        // The excluded package name is padded with spaces, yet the first test expects Hidden to be
        // dropped, so the plugin must ignore that whitespace.
        new File(root, "hotfix_config.xml").text = """<config>
            <switch><turnOnInsertCode>${turnOn}</turnOnInsertCode></switch>
            <needToInsertCodePackages><name>insertcode.fixture.included</name></needToInsertCodePackages>
            <buildExcludePackages><name> insertcode.fixture.excluded </name></buildExcludePackages>
        </config>"""
        HostProject project = new HostProject(root)
        // apply reads the config from root, so the XML file has to be written before this call.
        new InsertCodeTransform().apply(project)
        return project
    }

    static byte[] classBytes(String entry) {
        return InsertCodeTransformTest.classLoader.getResourceAsStream(entry).bytes
    }

    @Test
    void transformWritesOneJarAndTheMapping() {
        HostProject project = project("true")
        File classes = temp.newFolder("classes")
        // Each class file sits under a folder path that matches its package, so the transform sees
        // the folder the way it sees compiled output.
        ["insertcode/fixture/included/Calculator.class", "insertcode/fixture/excluded/Hidden.class"].each {
            File file = new File(classes, it)
            file.parentFile.mkdirs()
            file.bytes = classBytes(it)
        }
        File lib = temp.newFile("lib.jar")
        // Plain belongs to a package that is neither included nor excluded, and it is put in a jar
        // so that jar inputs are covered too.
        new ZipOutputStream(new FileOutputStream(lib)).withCloseable {
            it.putNextEntry(new ZipEntry("insertcode/fixture/copied/Plain.class"))
            it.write(classBytes("insertcode/fixture/copied/Plain.class"))
        }

        def transform = project.android.transforms.first()
        // HostInvocation sorts the two inputs: the folder becomes a directory input and lib.jar
        // becomes a jar input.
        transform.transform(new HostInvocation(new File(project.rootDir, "build/transforms/insertcode"), [classes, lib]))

        // Both inputs are merged into one main.jar, and Hidden is missing from it because its
        // package is excluded.
        new JarFile(new File(project.rootDir, "build/transforms/insertcode/main.jar")).withCloseable { jar ->
            assert jar.entries().collect { it.name }.sort() == ["insertcode/fixture/copied/Plain.class", "insertcode/fixture/included/Calculator.class"]
            // ISO-8859-1 maps each byte to one char, so the constant pool's class reference can be
            // searched as text; finding PatchDispatcher shows a hook was inserted.
            assert new String(jar.getInputStream(jar.getEntry("insertcode/fixture/included/Calculator.class")).bytes, "ISO-8859-1").contains("com/hotfix/patchdispatcher/PatchDispatcher")
        }
        // The mapping file is named after the project, which HostProject takes from the root
        // folder name, "app".
        String mapping = new File(project.rootDir, "build-outputs/app-classes.map").text
        // This check pins the pretty-printed layout, with each object indented by four spaces.
        assert mapping.startsWith("[\n    {")
        // classIndex is the MD5 hex of the dotted class name; method indices count from 0 in
        // declaration order, and only Calculator gets an entry.
        assert new JsonSlurper().parseText(mapping) == [[
                classIndex                 : DigestUtils.md5Hex("insertcode.fixture.included.Calculator"),
                className                  : "insertcode.fixture.included.Calculator",
                methodIndexMappingModelList: [[methodName: "add(int,int)", methodIndex: 0],
                                              [methodName: "greet(java.lang.String,long)", methodIndex: 1],
                                              [methodName: "log(java.lang.StringBuilder)", methodIndex: 2]]]]
    }

    @Test
    void applyRegistersOnlyForExactTrueAndNeedsTheConfig() {
        assert project("true").android.transforms.size() == 1
        // "TRUE" registers nothing, so the switch value is compared case-sensitively.
        assert project("TRUE").android.transforms.isEmpty()
        try {
            // This folder has no hotfix_config.xml, so apply must throw FileNotFoundException
            // before it registers anything.
            new InsertCodeTransform().apply(new HostProject(temp.newFolder("empty")))
            assert false
        } catch (FileNotFoundException expected) {
        }
    }
}
