/*
 * Tests InsertCodeHelper directly on Javassist classes, without the Gradle transform. A single
 * @BeforeClass setup rewrites five classes with insertCodeNormal, zips the resulting byte map
 * through doZip, and reads every entry back into the static jar map, keeping the mapping models in
 * models. Each test then inspects those bytes with ASM or defines the rewritten classes in a fresh
 * GroovyClassLoader. Patches registered on PatchDispatcher live in a class shared through the
 * parent loader, so the rewritten code dispatches to them.
 */
package insertcode.gradle.plugin.insertcodetool

import android.telephony.TelephonyManager
import com.hotfix.patchdispatcher.PatchDispatcher
import com.hotfix.patchdispatcher.model.ClassIndexMappingModel
import javassist.ClassPool
import javassist.LoaderClassPath
import org.apache.commons.codec.digest.DigestUtils
import org.junit.BeforeClass
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode

import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class InsertCodeHelperTest {

    static final String CALCULATOR = "insertcode.fixture.included.Calculator"
    /**
     * Zip entry path (slash-separated, ending in .class) to the bytes that doZip wrote.
     */
    static Map<String, byte[]> jar = [:]
    /**
     * Mapping models keyed by classIndex.
     */
    static Map<String, ClassIndexMappingModel> models

    /** Runs the classes through the helper as the transform does and reads back the written jar. */
    @BeforeClass
    static void insertAndZip() {
        ClassPool pool = new ClassPool(true)
        // ClassPool(true) sees only the system class path, so the test loader is appended so the
        // fixtures and stub Android classes can be resolved.
        pool.appendClassPath(new LoaderClassPath(InsertCodeHelperTest.classLoader))
        def classes = [CALCULATOR, "insertcode.fixture.excluded.Hidden", "insertcode.fixture.copied.Plain",
                       InsertCodeHelper.CLASS_NAME_MAPBOX_TELEMETRYUTILS, InsertCodeHelper.CLASS_NAME_MAPBOX_RECEIVER].collect { pool.get(it) }
        // The temp file is passed to insertCodeNormal and then rewritten from result.byteMap by
        // the zip stream below.
        File out = File.createTempFile("insertcode", ".jar")
        def result = InsertCodeHelper.getInstance().insertCodeNormal(classes, ["insertcode.fixture.included"], ["insertcode.fixture.excluded"], out)
        new ZipOutputStream(new FileOutputStream(out)).withCloseable { InsertCodeHelper.getInstance().doZip(result.byteMap, it) }
        new ZipFile(out).withCloseable { zip -> zip.entries().each { jar[it.name] = zip.getInputStream(it).bytes } }
        models = result.modelMap
    }

    static Class load(String name) {
        // Each call uses a new loader because defining the same class name twice in one loader
        // fails; the parent loader supplies PatchDispatcher and the other shared classes.
        return new GroovyClassLoader(InsertCodeHelperTest.classLoader).defineClass(name, jar[name.replace('.', '/') + ".class"])
    }

    @Test
    void includedClassRunsUnpatchedAndDispatchesOncePatched() {
        // The MD5 hex of the dotted class name is the key into models and the index that patches
        // register under.
        String classIndex = DigestUtils.md5Hex(CALCULATOR)
        def model = models[classIndex]
        assert model.className == CALCULATOR
        assert model.methodIndexMappingModelList.collect { [it.methodName, it.methodIndex] } ==
                [["add(int,int)", 0], ["greet(java.lang.String,long)", 1], ["log(java.lang.StringBuilder)", 2]]
        assert ["foo(Ljava/lang/Integer;I)V", "bar(Ljava/lang/String;ILjava/lang/String;)V"].collect { InsertCodeHelper.getInstance().handleOriginalMethodName(it) } ==
                ["foo(java.lang.Integer,int)", "bar(java.lang.String,int,java.lang.String)"]

        def calculator = load(CALCULATOR).getDeclaredConstructor().newInstance()
        // With nothing registered, each hooked method runs its original body.
        assert calculator.add(2, 3) == 5
        assert calculator.greet(" ann ", 2L) == "hi ann2"
        StringBuilder out = new StringBuilder()
        calculator.log(out)
        assert out.toString() == "logged"

        // Index 0 is add, so from now on add returns the product: add(2, 3) gives 6.
        PatchDispatcher.register(classIndex, 0, { self, args -> args[0] * args[1] } as PatchDispatcher.Patch)
        PatchDispatcher.register(classIndex, 1, { self, args -> self.is(calculator) ? "patched " + args[0] + args[1] : null } as PatchDispatcher.Patch)
        PatchDispatcher.register(classIndex, 2, { self, args -> args[0].append(self == null ? "static" : "bound") } as PatchDispatcher.Patch)
        assert calculator.add(2, 3) == 6
        assert calculator.greet("bo", 7L) == "patched bo7"
        // The output grows only by "static" and does not repeat "logged", so a registered patch
        // replaces the original body and receives null as self for log.
        calculator.log(out)
        assert out.toString() == "loggedstatic"
    }

    @Test
    void methodCallingNoOtherMethodGetsNoHook() {
        ClassNode node = new ClassNode()
        new ClassReader(jar["insertcode/fixture/included/Calculator.class"]).accept(node, 0)
        // plain calls no other method, and because no call instructions remain, no dispatcher
        // check was added to it.
        def calls = node.methods.find { it.name == "plain" }.instructions.findAll { it instanceof MethodInsnNode }
        assert calls.isEmpty()
        assert load(CALCULATOR).getDeclaredConstructor().newInstance().plain(4) == 5
    }

    @Test
    void excludedPackageIsDroppedAndOtherPackageCopied() {
        assert !jar.containsKey("insertcode/fixture/excluded/Hidden.class")
        // Classes outside the included packages are copied byte-for-byte.
        assert jar["insertcode/fixture/copied/Plain.class"] == InsertCodeHelperTest.classLoader.getResourceAsStream("insertcode/fixture/copied/Plain.class").bytes
        // Only the one included class yields a mapping model.
        assert models.size() == 1
    }

    @Test
    void mapboxClassesNoLongerCrash() {
        // Both classes load, and the calls return without throwing: networkType gives 0 and
        // onReceive accepts a null first argument.
        assert load(InsertCodeHelper.CLASS_NAME_MAPBOX_TELEMETRYUTILS).networkType(new TelephonyManager()) == 0
        load(InsertCodeHelper.CLASS_NAME_MAPBOX_RECEIVER).getDeclaredConstructor().newInstance().onReceive(null, "intent")
    }
}
