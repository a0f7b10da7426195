/*
 * Turns a batch of Javassist classes into a map from slash-separated ".class" entry names to
 * bytecode, ready to be written into a zip. Classes in the configured packages that are not
 * interfaces and declare at least one method are rewritten with ASM through
 * InsertCodeToMethodAdapter. Each such class gets a ClassIndexMappingModel keyed by the MD5 hex of
 * its name, and the adapter's callback adds readable method-name/index pairs to it. Two specially
 * named classes go through dedicated adapters, and other classes outside excluded packages are
 * copied unchanged. The byte map, the models and timing totals come back in a
 * MyThreadPool.InsertResult, and doZip/zipFile later write that map into a ZipOutputStream.
 */
package insertcode.gradle.plugin.insertcodetool

import com.hotfix.patchdispatcher.model.ClassIndexMappingModel
import com.hotfix.patchdispatcher.model.MethodIndexMappingModel

import insertcode.gradle.plugin.insertcodetool.util.CommonClassAdapter
import insertcode.gradle.plugin.insertcodetool.util.InsertCodeToMethodAdapter
import insertcode.gradle.plugin.insertcodetool.util.MapboxFixCrashClassAdapter
import insertcode.gradle.plugin.insertcodetool.util.MyThreadPool

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javassist.CannotCompileException
import javassist.CtClass

import org.apache.commons.codec.digest.DigestUtils
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.InsnList

/**
 * Thread safe singleton class
 **/
class InsertCodeHelper {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    static volatile InsertCodeHelper helper

    /**
     * Compared for exact equality with CtClass.getName in both insert loops; a match that is not
     * already being instrumented is routed to handleMapboxCrashServiceIssue.
     */
    final static String CLASS_NAME_MAPBOX_RECEIVER = "com.mapbox.android.telemetry.crash.TokenChangeBroadcastReceiver"// class to handle
    final static String CLASS_NAME_MAPBOX_TELEMETRYUTILS = "com.mapbox.android.telemetry.TelemetryUtils"// class to handle
    /**
     * Selector for handleMapboxCrashServiceIssue: 1 picks CommonClassAdapter and 2 picks
     * MapboxFixCrashClassAdapter.
     */
    final static int MAPBOX_CRASH_TYPE_SERVICE = 1
    final static int MAPBOX_CRASH_TYPE_TELEPHONY = 2

    private InsertCodeHelper() {
    }

    static InsertCodeHelper getInstance() {
        // double-checked locking
        if (helper == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (InsertCodeHelper.class) {
                if (helper == null) {
                    helper = new InsertCodeHelper()
                }
            }
        }
        return helper
    }

    MyThreadPool.InsertResult insertCode(List<CtClass> classes, List<String> needToInsertCodePackages, List<String> excludePackages) throws IOException, CannotCompileException {
        Map<String, ClassIndexMappingModel> modelMap = new HashMap<>()

        if (classes.isEmpty()) {
            new IllegalArgumentException("Classes can not be empty!")
        }

        // Keys look like "com/foo/Bar.class" and double as zip entry names; classes whose branch
        // yields no bytes are left out.
        Map<String, byte[]> byteMap = new HashMap<>()
        Long insertTime = 0
        Long normalTime = 0
        Long mapBoxTime = 0
        Long zipTime = 0

        Long startTime = 0
        // Total milliseconds spent deciding whether each class qualifies for instrumentation.
        Long checkTime = 0
        Long zipBytesLength = 0

        classes.each {
            byte[] bytes = null

            long checkStartTime = System.currentTimeMillis()
            // Qualifies only if the dotted name starts with a configured prefix, the class is not
            // an interface and it declares one or more methods.
            boolean needToInsertCode = (isNeedToInsertCode(needToInsertCodePackages, it) && !it.isInterface() && it.getDeclaredMethods().length >= 1)
            checkTime = checkTime + (System.currentTimeMillis() - checkStartTime)

            // Branch order matters: instrumentation is checked before the special class names. The
            // exclusion test is exact equality on the package name, not a prefix match.
            if (needToInsertCode) {
                // The index is the MD5 hex of the dotted name; the same string goes to
                // doInsertCode so its callback finds this model in modelMap.
                ClassIndexMappingModel model = new ClassIndexMappingModel(DigestUtils.md5Hex(it.name), it.getName())
                if (!modelMap.containsKey(model.getClassIndex())) {
                    modelMap.put(model.getClassIndex(), model)
                }

                long time = System.currentTimeMillis()
                // Keeps the clock time at which the first instrumented class starts, although a
                // later class overwrites it if every earlier insert measured 0 ms.
                if (insertTime == 0) {
                    startTime = time
                }
                bytes = doInsertCode(it, it.getName().replaceAll("\\.", "/"), DigestUtils.md5Hex(it.name), modelMap)
                insertTime = insertTime + (System.currentTimeMillis() - time)
            } else if (CLASS_NAME_MAPBOX_RECEIVER == it.getName()) {
                long time = System.currentTimeMillis()
                bytes = handleMapboxCrashServiceIssue(it, MAPBOX_CRASH_TYPE_SERVICE)
                mapBoxTime = mapBoxTime + (System.currentTimeMillis() - time)
            } else if (CLASS_NAME_MAPBOX_TELEMETRYUTILS == it.getName()) {
                long time = System.currentTimeMillis()
                bytes = handleMapboxCrashServiceIssue(it, MAPBOX_CRASH_TYPE_TELEPHONY)
                mapBoxTime = mapBoxTime + (System.currentTimeMillis() - time)
            } else if (!excludePackages.contains(it.packageName)) {
                long time = System.currentTimeMillis()
                bytes = it.toBytecode()
                normalTime = normalTime + (System.currentTimeMillis() - time)
            }


            if (bytes != null) {
                long time = System.currentTimeMillis()
                String key = it.getName().replaceAll("\\.", "/") + ".class"
                byteMap.put(key, bytes)
                zipBytesLength = zipBytesLength + bytes.length
                // Only the map insertion is timed here; no zip writing happens in this method.
                zipTime = zipTime + (System.currentTimeMillis() - time)
            }
        }

        return new MyThreadPool.InsertResult(byteMap, modelMap, insertTime, normalTime, mapBoxTime, zipTime, startTime, checkTime, zipBytesLength)
    }


    /**
     * Same classification and byte map as insertCode, but it also counts every class that entered
     * a branch and prints that count with the total byte length.
     */
    MyThreadPool.InsertResult insertCodeNormal(List<CtClass> classes, List<String> needToInsertCodePackages, List<String> excludePackages, File targetFile) throws IOException, CannotCompileException {
        println("normal insert style")
        Map<String, ClassIndexMappingModel> modelMap = new HashMap<>()

        if (classes.isEmpty()) {
            new IllegalArgumentException("Classes can not be empty!")
        }

        Map<String, byte[]> byteMap = new HashMap<>()
        Long insertTime = 0
        Long normalTime = 0
        Long mapBoxTime = 0
        long zipTime = 0
        Long startTime = 0
        Long checkTime = 0
        Long zipBytesLength = 0
        Integer count = 0

        classes.each {

            long checkStartTime = System.currentTimeMillis()
            boolean needToInsertCode = (isNeedToInsertCode(needToInsertCodePackages, it) && !it.isInterface() && it.getDeclaredMethods().length >= 1)
            checkTime = checkTime + (System.currentTimeMillis() - checkStartTime)

            byte[] bytes = null
            if (needToInsertCode) {
                ClassIndexMappingModel model = new ClassIndexMappingModel(DigestUtils.md5Hex(it.name), it.getName())
                if (!modelMap.containsKey(model.getClassIndex())) {
                    modelMap.put(model.getClassIndex(), model)
                }

                long time = System.currentTimeMillis()
                if (insertTime == 0) {
                    startTime = time
                }
                count++
                bytes = doInsertCode(it, it.getName().replaceAll("\\.", "/"), DigestUtils.md5Hex(it.name), modelMap)
                insertTime = insertTime + (System.currentTimeMillis() - time)
            } else if (CLASS_NAME_MAPBOX_RECEIVER == it.getName()) {
                long time = System.currentTimeMillis()
                count++
                bytes = handleMapboxCrashServiceIssue(it, MAPBOX_CRASH_TYPE_SERVICE)
                mapBoxTime = mapBoxTime + (System.currentTimeMillis() - time)
            } else if (CLASS_NAME_MAPBOX_TELEMETRYUTILS == it.getName()) {
                long time = System.currentTimeMillis()
                count++
                bytes = handleMapboxCrashServiceIssue(it, MAPBOX_CRASH_TYPE_TELEPHONY)
                mapBoxTime = mapBoxTime + (System.currentTimeMillis() - time)
            } else if (!excludePackages.contains(it.packageName)) {
                long time = System.currentTimeMillis()
                count++
                bytes = it.toBytecode()
                normalTime = normalTime + (System.currentTimeMillis() - time)
            }

            if (bytes != null) {
                String key = it.getName().replaceAll("\\.", "/") + ".class"
                byteMap.put(key, bytes)
                zipBytesLength = zipBytesLength + bytes.length
            }
        }
        println("111 zip times: " + count + "\nbyte length is: " + zipBytesLength)

        long time = System.currentTimeMillis()
        zipTime = zipTime + (System.currentTimeMillis() - time)

        return new MyThreadPool.InsertResult(byteMap, modelMap, insertTime, normalTime, mapBoxTime, zipTime, startTime, checkTime, zipBytesLength)
    }


    /**
     * @param byteMap 需要写进zip的class字节数组
     * @param zos  zip写入流
     */
    void doZip(HashMap<String, Byte[]> byteMap, ZipOutputStream zos) {
        int count = 0
        long byteSize = 0
        // HashMap iteration order, so entries reach the zip in no particular relation to the input
        // order.
        for (Map.Entry entry : byteMap.entrySet()) {
            String key = entry.getKey()
            byte[] value = entry.getValue()
            byteSize = byteSize + value.length
            // Each entry is written through zipFile, which prints and swallows its own errors, so
            // one bad entry does not stop the loop.
            zipFile(value, zos, key)
            count++
        }
        println("zipFile count is: " + count + "\nbyte length is: " + byteSize)
    }


    /**
     * Insert code
     * @param clazz class to insert code
     * @param className
     * @param classIndex class index
     * @param modelMap
     * @return byte code
     */
    private byte[] doInsertCode(CtClass clazz, String className, String classIndex, Map<String, ClassIndexMappingModel> modelMap) {
        // Two passes over the same bytes. The first fills a ClassNode only to inspect
        // instructions, and the second streams through the adapter into the writer.
        ClassReader reader = new ClassReader(clazz.toBytecode())
        // COMPUTE_MAXS makes ASM recompute max stack and locals after code is inserted. Stack map
        // frames are not recomputed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS)
        ClassNode node = new ClassNode()
        reader.accept(node, 0)
        Map<String, Boolean> methodInstructionsTypeMap = new HashMap<>()
        List methods = node.methods
        methods.each {
            InsnList insnList = it.instructions
            boolean isMethodInvoke = false
            for (int i = 0; i < insnList.size(); i++) {
                if (insnList.get(i).getType() == AbstractInsnNode.METHOD_INSN) {
                    isMethodInvoke = true
                    break
                }
            }
            // Key is name plus descriptor, e.g. "foo(I)V". The value is true once any method-call
            // instruction appears, so the adapter can treat methods with and without calls
            // differently.
            methodInstructionsTypeMap.put(it.name + it.desc, isMethodInvoke)
        }

        InsertCodeToMethodAdapter adapter = new InsertCodeToMethodAdapter(writer, className, classIndex, methodInstructionsTypeMap, new InsertCodeToMethodAdapter.OnMethodVisitedListener() {
            @Override
            void onMethodVisited(int methodIndex, String methodName) {
                MethodIndexMappingModel methodModel = new MethodIndexMappingModel(handleOriginalMethodName(methodName), methodIndex)
                ClassIndexMappingModel classModel = modelMap.get(classIndex)
                // Relies on the caller having registered the class model under classIndex before
                // this call. The contains check keeps a method from being listed twice.
                if (classModel != null && !classModel.getMethodIndexMappingModelList().contains(methodModel)) {
                    classModel.getMethodIndexMappingModelList().add(methodModel)
                }
            }
        })

        // EXPAND_FRAMES hands the adapter uncompressed frames while it rewrites methods.
        reader.accept(adapter, ClassReader.EXPAND_FRAMES)
        return writer.toByteArray()
    }

    /**
     * 处理 Mapbox 造成的奔溃问题
     * @param clazz
     * @return
     */
    private static byte[] handleMapboxCrashServiceIssue(CtClass clazz, int type) {
        ClassReader classReader = new ClassReader(clazz.toBytecode())
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS)
        ClassVisitor classAdapter = null
        // With any other type value no adapter runs and the writer is converted without visiting
        // the class.
        if (MAPBOX_CRASH_TYPE_SERVICE == type) {
            classAdapter = new CommonClassAdapter(classWriter)
        } else if (MAPBOX_CRASH_TYPE_TELEPHONY == type) {
            classAdapter = new MapboxFixCrashClassAdapter(classWriter)
        }
        if (classAdapter != null) {
            classReader.accept(classAdapter, ClassReader.EXPAND_FRAMES)
        }
        return classWriter.toByteArray()
    }




    /**
     * Writes one complete entry: open, write all bytes, close, flush. A failure such as a
     * duplicate entry name is printed and ignored.
     */
    static void zipFile(byte[] classBytesArray, ZipOutputStream zos, String entryName) {
        try {
            ZipEntry entry = new ZipEntry(entryName)
            zos.putNextEntry(entry)
            zos.write(classBytesArray, 0, classBytesArray.length)
            zos.closeEntry()
            zos.flush()
        } catch (Exception e) {
            e.printStackTrace()
        }
    }

    /**
     * Handle original method name
     * @param originalMethodName original method name
     * @return handled method name, the class name in the parameters will be converted to the real class name
     * 将methodName 格式化后的样子
     */
    private String handleOriginalMethodName(String originalMethodName) {
        // Turns an ASM-style name plus descriptor into a readable signature and drops the return
        // type; e.g. "foo(ILjava/lang/String;)V" becomes "foo(int,java.lang.String)".
        if (!originalMethodName) {
            return null
        }
        // Text between the parentheses. For "bar()V" it is empty, and the early return gives
        // "bar()".
        String signature = originalMethodName.substring(originalMethodName.indexOf("(") + 1, originalMethodName.indexOf(")"))
        if (!signature) {
            return originalMethodName.substring(0, originalMethodName.indexOf(")") + 1)
        }
        String methodSimpleName = originalMethodName.substring(0, originalMethodName.indexOf("("))
        // Splitting on ";" leaves each object type as one slice, possibly preceded by primitive
        // codes, e.g. "ILjava/lang/String".
        String[] slices = signature.split(";")
        // The keys are Groovy single-quoted literals, which are Strings, so the lookups below go
        // through String.valueOf.
        Map<Character, String> primitiveTypeMap = new HashMap<Character, String>() {
            {
                put('B', "byte")
                put('C', "char")
                put('D', "double")
                put('F', "float")
                put('I', "int")
                put('J', "long")
                put('S', "short")
                put('Z', "boolean")
            }
        }
        if (slices && slices.length > 0) {
            // Length of the part not yet converted; each slice is replaced where it starts, so
            // the same text inside an earlier converted slice is left alone.
            int unconvertedLength = signature.length()
            for (String slice : slices) {
                int sliceStart = signature.length() - unconvertedLength
                unconvertedLength -= slice.length() + 1
                char start = slice.charAt(0)
                // A pure object slice such as "Ljava/lang/String" becomes "java.lang.String"
                // inside the signature.
                if (start == 'L') {
                    signature = signature.substring(0, sliceStart) + slice.substring(1).replaceAll("/", "\\.") + signature.substring(sliceStart + slice.length())
                } else if (primitiveTypeMap.containsKey(String.valueOf(start))) {
                    if (slice.contains("/")) {

                        // primitive types followed by an object type, e.g. DILjava/util/List
                        int indexOfObject = slice.toCharArray().findIndexOf { it == 'L' }


                        if (indexOfObject > 0) {
                            String primitiveStr = slice.substring(0, indexOfObject)
                            char[] primitiveChars = primitiveStr.toCharArray()
                            for (char c : primitiveChars) {
                                primitiveStr = primitiveStr.replace(String.valueOf(c), primitiveTypeMap.get(String.valueOf(c)) + ",")
                            }
                            String objectStr = slice.substring(indexOfObject + 1)

                            objectStr = objectStr.replaceAll("/", "\\.")

                            StringBuilder sliceReplacement = new StringBuilder()
                            sliceReplacement.append(primitiveStr).append(objectStr)


                            signature = signature.substring(0, sliceStart) + sliceReplacement.toString() + signature.substring(sliceStart + slice.length())
                        }

                    } else {
                        // A slice with only primitives, such as "IJ", becomes "int,long," step by
                        // step, and the trailing comma is cut before substitution.
                        String primitiveStr = slice
                        char[] primitiveChars = primitiveStr.toCharArray()
                        for (char c : primitiveChars) {
                            primitiveStr = primitiveStr.replace(String.valueOf(c), primitiveTypeMap.get(String.valueOf(c)) + ",")
                        }
                        signature = signature.substring(0, sliceStart) + primitiveStr.substring(0, primitiveStr.length() - 1) + signature.substring(sliceStart + slice.length())
                    }
                }
            }
        }
        // The remaining ";" separators become commas, and the trailing one from the last object
        // type is trimmed, e.g. "int,java.lang.String;" becomes "int,java.lang.String".
        signature = signature.replaceAll(";", ",")
        if (signature.endsWith(",")) {
            signature = signature.substring(0, signature.length() - 1)
        }
        StringBuilder handledMethodName = new StringBuilder()
        handledMethodName.append(methodSimpleName).append("(").append(signature).append(")")
        return handledMethodName.toString()
    }


    /**
     * Whether to insert code into the class
     * @param needToInsertCodePackages package name to be inserted
     * @param clazz class
     * @return true if need, false otherwise
     */
    private boolean isNeedToInsertCode(List<String> needToInsertCodePackages, CtClass clazz) {
        // A missing or empty package list means nothing is instrumented; this is checked before
        // the class null check.
        if (needToInsertCodePackages == null || needToInsertCodePackages.isEmpty()) {
            return false
        }
        if (clazz == null) {
            throw new IllegalArgumentException("Input class can not be empty!")
        }
        for (String packageName : needToInsertCodePackages) {
            // Plain prefix match on the dotted name, so "com.foo" also matches "com.foobar.X".
            if (clazz.getName().startsWith(packageName)) {
                return true
            }
        }
        return false
    }



    /**
     * Clears the caller's map in place, so every holder of that map sees it emptied; null is
     * ignored.
     */
    void reset(Map<String, ClassIndexMappingModel> modelMap) {
        if (modelMap != null) {
            modelMap.clear()
        }
    }


}
