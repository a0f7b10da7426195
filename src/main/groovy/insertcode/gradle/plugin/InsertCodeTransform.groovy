/*
 * Registers an Android build transform that, when hotfix_config.xml in the root project turns it
 * on, gathers every class from the full-project directory and jar inputs into Javassist class
 * pools. It then hands them in batches to InsertCodeHelper together with the configured include
 * and exclude package lists, and writes all returned class bytes into one output jar. apply must
 * run first, because it loads the config that decides whether the transform is registered at all
 * and fills the package lists that transform later reads. After insertion, the
 * ClassIndexMappingModel entries gathered from every batch are written as pretty JSON to
 * build-outputs/<project>-classes.map, and the helper singleton is reset.
 */
package insertcode.gradle.plugin

import com.android.SdkConstants
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import com.hotfix.patchdispatcher.model.ClassIndexMappingModel

import groovy.json.JsonOutput

import insertcode.gradle.plugin.insertcodetool.InsertCodeHelper
import insertcode.gradle.plugin.insertcodetool.util.MyThreadPool

import java.text.DateFormat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.regex.Matcher
import java.util.zip.ZipOutputStream

import javassist.ClassPool
import javassist.CtClass
import javassist.NotFoundException

import org.apache.commons.io.FileUtils
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger

/**
 * The same instance acts as the Gradle plugin and as the transform it registers, so the config
 * fields set in apply are what transform sees.
 */
class InsertCodeTransform extends Transform implements Plugin<Project> {

    Project project
    Logger logger

    /**
     * Filled by loadConfigFile and passed unchanged to InsertCodeHelper on every batch; include
     * names keep their raw text while exclude names are trimmed.
     */
    List<String> needToInsertCodePackages
    List<String> excludePackages

    //是否开启插码
    boolean turnOnInsertCode = false
    /**
     * Root of the parsed XML, kept as a GPath result so nested elements such as
     * switch.turnOnInsertCode can be read by property access.
     */
    def config

    @Override
    void apply(Project target) {
        project = target
        logger = project.logger
        //加载配置文件
        loadConfigFile()
        // When insertion is off, nothing is registered, so compiled classes reach the build
        // without passing through this transform.
        if (!turnOnInsertCode) {
            //没有开启插码
            return
        }
        //注册transform插码
        project.android.registerTransform(this)
    }

    /**
     * Parsing throws if hotfix_config.xml is absent from the root project directory, which fails
     * the plugin's apply. Only the exact text "true" enables insertion, so "TRUE" or " true"
     * leaves it off.
     */
    def loadConfigFile() {
        logger.quiet("load config file")
        // The lists are rebuilt on each call, so loading again replaces earlier entries instead of
        // appending to them.
        needToInsertCodePackages = new ArrayList<String>()
        excludePackages = new ArrayList<String>()
        config = new XmlSlurper().parse(new File("${project.rootDir}/hotfix_config.xml"))

        if (config.switch.turnOnInsertCode != null && "true".equals(String.valueOf(config.switch.turnOnInsertCode.text()))) {
            logger.quiet "turnOnInsertCode:" + config.switch.turnOnInsertCode.text()
            turnOnInsertCode = true
        }
        //load需要插码的包名,获得需要插码的包
        for (insertCodePackageName in config.needToInsertCodePackages.name) {
            logger.quiet "insertCodePackageName:" + insertCodePackageName.text()
            needToInsertCodePackages.add(String.valueOf(insertCodePackageName.text()))
        }

        //load需要排除的包名，获得排除的包
        for (excludePackageName in config.buildExcludePackages.name) {
            logger.quiet "excludePackageName:" + excludePackageName.text()
            excludePackages.add(String.valueOf(excludePackageName.text().trim()))
        }
        return null
    }

    @Override
    String getName() {
        return "insertcode"
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        // Consumes compiled class content only; resources are not part of this transform's inputs.
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<? super QualifiedContent.Scope> getScopes() {
        // Full-project scope covers the app, its subprojects and external libraries, so the single
        // jar written below replaces all of those classes.
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        // Non-incremental, so each build reprocesses every input from scratch.
        return false
    }

    @Override
    void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        logger.quiet("=========================")
        logger.quiet("Insert code begins")
        // Clears earlier outputs first, so stale jars from a previous run cannot be packaged next
        // to the new one.
        transformInvocation.outputProvider.deleteAll()
        // Every processed class ends up in this one jar named "main".
        File desFile = transformInvocation.outputProvider.getContentLocation("main", outputTypes, scopes,
                Format.JAR)

        if (!desFile.parentFile.exists()) {
            desFile.parentFile.mkdirs()
        }

        if (desFile.exists()) {
            desFile.delete()
        }
        // The boot classpath (the Android platform jar) is added to both pools so Javassist can
        // resolve framework types referenced by project classes.
        List<String> classPaths = new ArrayList<>()
        project.android.bootClasspath.each {
            classPaths.add(it.absolutePath)
        }
        logger.quiet("search target classes begins")
        long startSearchTime = System.currentTimeMillis()
        List<CtClass> classes = searchTargetClasses(transformInvocation.inputs, classPaths)
        logger.quiet("search target classes ends")
        logger.quiet("insert code to classes begins")
        //插码
        long startInsertTime = System.currentTimeMillis()
        // insertCodeNormal writes desFile itself and returns the merged mapping models.
        Map<String, ClassIndexMappingModel> modelMap = this.insertCodeNormal(classes, desFile)
        long endInsertTime = System.currentTimeMillis()
        this.writeModelListToFile(modelMap, project.name + "-classes.map")
        long writeEndTime = System.currentTimeMillis()

        // Reset only after the mapping file is written, so no helper state from this build carries
        // into the next.
        InsertCodeHelper.getInstance().reset(modelMap)

        long endTime = System.currentTimeMillis()
        logger.quiet("insert code to classes ends")
        // Each cost is the gap between two timestamps taken above, in milliseconds.
        logger.quiet("Insert code ends" +
                "\nfinal file size: " + desFile.length() +
                "\nsearchCost: " + (startInsertTime - startSearchTime) +
                "\ninsertCost: " + (endInsertTime - startInsertTime) +
                "\nwriteToFile cost: " + (writeEndTime - endInsertTime) +
                "\ntotal cost: " + (endTime - startSearchTime) +
                "\n=========================")
    }
    //插码--按核数分批插码
    private Map<String, ClassIndexMappingModel> insertCodeNormal(List<CtClass> classes, File desFile) {
        // Splits the sorted list into one batch per core. Integer truncation gives the batch size;
        // for example, 10 classes on 4 cores gives part 2, so the ranges are 0-2, 2-4, 4-6 and
        // 6-10, with the last batch taking the remainder. With fewer classes than cores, part is
        // 0, every batch but the last is empty, and the last holds all classes.
        int coreNum = Runtime.getRuntime().availableProcessors()
        int part = classes.size() / coreNum
        LinkedBlockingQueue bytesMaps = new LinkedBlockingQueue()
        Map<String, ClassIndexMappingModel> modelMap = new HashMap<>()
        long byteSize = 0
        long classListSize = 0
        logger.quiet("core thread " + coreNum + "\npart num " + part)
        for (int i = 0; i < coreNum; i++) {
            int from = i * part
            int to = 0
            if (i == coreNum - 1) {
                //最后一个了
                to = classes.size()
            } else {
                to = (i + 1) * part
            }
            logger.quiet("i = " + i + ": from " + from + " to " + to)
            List<CtClass> classList = classes.subList(from, to)
            classListSize += classList.size()
            // Batches are handed to the helper one after another on this thread; each result
            // carries its byte map, mapping models, byte count and timing fields.
            MyThreadPool.InsertResult result = InsertCodeHelper.getInstance().insertCodeNormal(classList, needToInsertCodePackages, excludePackages, desFile)
            bytesMaps.add(result.byteMap)
            // Mapping entries are merged by key, so a key that appears in a later batch overwrites
            // the earlier one.
            modelMap.putAll(result.modelMap)
            byteSize += result.byteSize
            logger.quiet("classList size: " + classList.size() +
                    " total classList size: " + classListSize +
                    " byte length: " + result.byteSize +
                    " map size: " + result.byteMap.size() +
                    " total map size: " + bytesMaps.size() +
                    " byte length: " + result.byteSize +
                    " total byte length: " + byteSize +
                    " insert action cost: " + result.insertCodeTime + " writeTime is: " + result.writeTime +
                    " mapBoxTime is: " + result.mapBoxTime + " normalTime is: " + result.normalTime + " firstInsert is: " + format(result.insertStartTime) + " if cost time is: " + result.checkTime)
        }
        long addStartTime= System.currentTimeMillis()
        //写入数据
        ZipOutputStream zos = new JarOutputStream(new FileOutputStream(desFile))
        for (HashMap map : bytesMaps) {
            logger.quiet("===> byteMap size: " + map.size())
            InsertCodeHelper.getInstance().doZip(map, zos)
        }
        zos.close()
        logger.quiet("byteSize is: " + byteSize +
                " bytesMaps size: " + bytesMaps.size() +
                " add zip cost: " + (System.currentTimeMillis() - addStartTime) +
                " total size: " + desFile.length())
        return modelMap
    }

    //多线程插码--线程数为核数的两倍
    private Map<String, ClassIndexMappingModel> insertCode(List<CtClass> classes, File desFile) {
        int coreNum = Runtime.getRuntime().availableProcessors()
        coreNum *= 2
        int part = classes.size() / coreNum
        logger.quiet("core thread " + coreNum + "\npart num " + part)
        ExecutorService pool = MyThreadPool.getCacheThreadPool(coreNum,"insert-code")
        ExecutorService single = MyThreadPool.getSingleThreadPool()
        //bytes集合
        LinkedBlockingQueue bytesMaps = new LinkedBlockingQueue()
        List<Future> insertResults = new ArrayList<>()
        Map<String, ClassIndexMappingModel> modelMap = new HashMap<>()
        for (int i = 0; i < coreNum; i++) {
            // from and to are declared inside the loop, so each anonymous task captures its own
            // bounds rather than the final values.
            Integer from = i * part
            Integer to = 0
            if (i == coreNum - 1) {
                //最后一个了
                to = classes.size()
            } else {
                to = (i + 1) * part
            }
            logger.quiet("i = " + i + ": from " + from + " to " + to)
            insertResults.add(pool.submit(new MyThreadPool.InsertCallable() {
                @Override
                MyThreadPool.InsertResult execute() {
                    return insertCodeAsync(classes.subList(from, to))
                }
            }))
        }
        long byteSize = 0
        JarOutputStream zos = new JarOutputStream(new FileOutputStream(desFile))
        for (Future f : insertResults) {
            int index = insertResults.indexOf(f)
            try {
                MyThreadPool.InsertResult result = f.get()
                // A null result means insertCodeAsync caught an error, so that batch's classes
                // appear neither in the jar nor in the mapping.
                if (result != null) {
                    Map<String, ClassIndexMappingModel> map = result.modelMap
                    if (map != null && map.size() > 0) {
                        modelMap.putAll(map)
                    }

                    bytesMaps.add(result.byteMap)
                    byteSize += result.byteSize
                    logger.quiet("=> result " + index + " executed" +
                            "\n" + result.toString() +
                            "\nbyte length: " + result.byteSize +
                            " map size: " + result.byteMap.size() +
                            " byte length: " + result.byteSize +
                            " insert action cost: " + result.insertCodeTime + " writeTime is: " + result.writeTime +
                            " mapBoxTime is: " + result.mapBoxTime + " normalTime is: " + result.normalTime + " firstInsert is: " + format(result.insertStartTime) + " if cost time is: " + result.checkTime
                    )
                    // Zipping runs on the single-thread executor and get() waits for it, so writes
                    // to the shared JarOutputStream never overlap and the next result is handled
                    // only after this one is written.
                    MyThreadPool.TimeRecord addRecord = single.submit(new MyThreadPool.MyCallable() {
                        @Override
                        void execute() {
                            InsertCodeHelper.getInstance().doZip(result.byteMap,zos)
                        }
                    }).get()
                    logger.quiet("result " + index + " executed" + "\n" + addRecord.toString())
                }
            } catch (Exception e) {
                // A failed batch is logged and the loop moves on to the next future.
                logger.quiet("result " + index + "error:" + "\n" + e.printStackTrace())
            }
        }
        //写入数据
        zos.close()
        logger.quiet("byteSize is: " + byteSize + "\n" +
                "bytesMaps size: " + bytesMaps.size() + "\n" +
                "total size: " + desFile.length())
        return modelMap
    }

    //寻找需要插码的class
    private List<CtClass> searchTargetClasses(Collection<TransformInput> inputs, List<String> classPaths) {
        // Two separate pools keep directory classes and jar classes resolvable from the classpath
        // entries they were found in; both start with the boot classpath.
        ClassPool jarInputsClassPool = new ClassPool()
        ClassPool directoryInputsClassPool = new ClassPool()
        for (String classPath : classPaths) {
            jarInputsClassPool.appendClassPath(classPath)
            directoryInputsClassPool.appendClassPath(classPath)
        }
        List<CtClass> classes = new ArrayList<>()
        MyThreadPool.TraversalModel model = traversal(inputs, jarInputsClassPool, directoryInputsClassPool)
        // The set removes repeated CtClass objects before they are merged into one list.
        Set<CtClass> set = new HashSet<>()
        set.addAll(getClasses(model.directoryInputsClassNames, directoryInputsClassPool))
        set.addAll(getClasses(model.jarInputsClassNames, jarInputsClassPool))
        classes.addAll(set.toList())
        // Sorting by fully qualified name gives a fixed order regardless of set iteration, so the
        // batch boundaries in insertCodeNormal are the same from build to build for the same
        // inputs.
        Collections.sort(classes, new Comparator<CtClass>() {
            @Override
            int compare(CtClass c1, CtClass c2) {
                return c1.getName() <=> c2.getName()
            }
        })
        logger.quiet("=============================================" +
                "\nhas search transformInput count:" + model.transformInputCount +
                "\njar count: " + model.jarCount +
                "\nfile count: " + model.fileCount +
                "\nwait for insert class count: " + classes.size() +
                "\nall class count: " + model.classTimes +
                "\ntotal search times: " + model.searchTimes +
                "\nmodel.directoryInputsClassNames size:" + model.directoryInputsClassNames.size() +
                "\nmodel.jarInputsClassNames size:" + model.jarInputsClassNames.size() +
                "\n=============================================\n")
        return classes
    }
    //多线程遍历jarInput
    private MyThreadPool.TraversalModel multiTraversalJar(Collection<JarInput> jarInputs, ClassPool jarInputsClassPool) {
        // With no jars, an empty model is returned so callers can still read its counts and name
        // list.
        if (jarInputs == null || jarInputs.size() == 0) {
            return new MyThreadPool.TraversalModel()
        }
        List<String> jarInputsClassNames = new ArrayList<>()
        int jarCount = 0
        int searchTimes = 0
        int classTimes = 0
        jarInputs.each {
            // All jars are added to the pool before scanning; insertClassPath puts each one ahead
            // of the boot classpath in the search order.
            jarInputsClassPool.insertClassPath(it.file.absolutePath)
        }

        List<JarInput> jarInputsList = jarInputs.asList()
        // Worker count is twice the core count, capped at the number of jars. For example, 3 jars
        // with 16 workers gives 3 tasks of 1 jar each; 40 jars with 16 workers gives part 2, so 15
        // tasks take 2 jars and the last takes the remaining 10.
        int coreNum = Runtime.getRuntime().availableProcessors()
        coreNum *= 2
        int part = 1
        if (jarInputsList.size() < coreNum) {
            coreNum = jarInputsList.size()
        } else {
            part = jarInputsList.size() / coreNum
        }
        logger.quiet("core thread " + coreNum + "\npart num " + part + " inputs size: " + jarInputs.size() + " inputs class: " + jarInputs.getClass().name)
        ExecutorService pool = MyThreadPool.getCacheThreadPool(coreNum,"traversal-class")
        List<Future> traversalResults = new ArrayList<>()
        for (int i = 0; i < coreNum; i++) {
            Integer from = i * part
            Integer to = 0
            if (i == coreNum - 1) {
                //最后一个了
                to = jarInputsList.size()
            } else {
                to = (i + 1) * part
            }
            logger.quiet("i = " + i + ": from " + from + " to " + to)
            traversalResults.add(pool.submit(new MyThreadPool.TraversalCallback() {
                @Override
                MyThreadPool.TraversalModel execute() {
                    return traversalJarInput(jarInputsList.subList(from, to))
                }
            }))
        }

        // Results are merged in submission order; a task that threw is logged and its jars
        // contribute no class names.
        for (Future f : traversalResults) {
            int index = traversalResults.indexOf(f)
            try {
                MyThreadPool.TraversalModel model = f.get()
                jarCount += model.jarCount
                searchTimes += model.searchTimes
                classTimes += model.classTimes
                jarInputsClassNames.addAll(model.jarInputsClassNames)
                logger.quiet("==> result " + index + " executed" +
                        "\n" + model.toString() +
                        " jarCount: " + model.jarCount +
                        " searchTimes: " + model.searchTimes +
                        " classTimes: " + model.classTimes +
                        " list collect size: " + model.jarInputsClassNames.size()
                )
            } catch (Exception e) {
                logger.quiet("result " + index + "error:" + "\n" + e.printStackTrace())
            }
        }
        // This four-argument model carries only the jar counters and the jar class names.
        return new MyThreadPool.TraversalModel(jarCount, searchTimes, classTimes, jarInputsClassNames)
    }

    //遍历jarInput中的所有class
    private MyThreadPool.TraversalModel traversalJarInput(Collection<JarInput> jarInputs) {
        // Scans the given jars on the calling worker thread and returns their counters and class
        // names.
        List<String> jarInputsClassNames = new ArrayList<>()
        Integer jarCount = 0
        Integer searchTimes = 0
        Integer classTimes = 0
        jarInputs.each {
            jarCount++
            def jarFile = new JarFile(it.file.absolutePath)
            Enumeration<JarEntry> entries = jarFile.entries()
            while (entries.hasMoreElements()) {
                // searchTimes counts every jar entry, while classTimes counts only .class entries.
                searchTimes++
                JarEntry jarEntry = entries.nextElement()
                String entryName = jarEntry.getName()
                if (entryName.endsWith(SdkConstants.DOT_CLASS)) {
                    // Entry "a/b/C.class" becomes "a.b.C"; nested classes keep their "$" suffix,
                    // as in "a.b.C$D".
                    String className = entryName.substring(0, entryName.length() -
                            SdkConstants.DOT_CLASS.length()).replaceAll(Matcher.quoteReplacement("/"),
                            '.'
                    )
                    // The linear contains check removes duplicates only within this task's jars;
                    // names repeated across tasks are removed later in getClasses.
                    if (!jarInputsClassNames.contains(className)) {
                        jarInputsClassNames.add(className)
                    }
                    classTimes++
                }
            }
            jarFile.close()
            // The closure's return value is ignored by each; it only ends processing of the
            // current jar.
            return null
        }
        return new MyThreadPool.TraversalModel(jarCount, searchTimes, classTimes, jarInputsClassNames)
    }

    //遍历所有的文件
    private MyThreadPool.TraversalModel traversal(
            Collection<JarInput> inputs,
            ClassPool jarInputsClassPool,
            ClassPool directoryInputsClassPool) {
        // Walks all transform inputs in order; directories are scanned on this thread and each
        // input's jars are scanned in parallel through multiTraversalJar.
        List<String> jarInputsClassNames = new ArrayList<>()
        List<String> directoryInputsClassNames = new ArrayList<>()
        Integer fileCount = 0
        int jarCount = 0
        Integer searchTimes = 0
        Integer classTimes = 0
        Integer transformInputCount = 0
        inputs.each {
            //记录有多少个transformInput中含有文件
            if (!(it.directoryInputs.size() == 0 && it.jarInputs.size() == 0)) {
                transformInputCount++
            }

            it.directoryInputs.each {
                String rootDir = it.file.absolutePath
                fileCount++
                directoryInputsClassPool.insertClassPath(it.file.absolutePath)
                // A null extension filter with recursion lists every file under the directory;
                // non-class files are counted in searchTimes and then skipped.
                FileUtils.listFiles(it.file, null, true).each() {
                    searchTimes++
                    if (it.absolutePath.endsWith(SdkConstants.DOT_CLASS)) {
                        // Strips the root directory and its separator plus the .class suffix; for
                        // example, root /out and file /out/com/x/A.class give "com.x.A".
                        String className = it.absolutePath.substring(rootDir.length() + 1
                                , it.absolutePath.length() - SdkConstants.DOT_CLASS.length()).replaceAll(Matcher.quoteReplacement(File.separator)
                                , '.'
                        )
                        if (!directoryInputsClassNames.contains(className)) {
                            directoryInputsClassNames.add(className)
                        }
                        classTimes++
                    }
                }
            }
            // Jar scanning for one input finishes before the next input starts, since
            // multiTraversalJar waits on all its tasks.
            MyThreadPool.TraversalModel jarModel = multiTraversalJar(it.jarInputs, jarInputsClassPool)
            jarCount += jarModel.jarCount
            classTimes += jarModel.classTimes
            searchTimes += jarModel.searchTimes
            jarInputsClassNames.addAll(jarModel.jarInputsClassNames)
        }
        return new MyThreadPool.TraversalModel(fileCount, jarCount, searchTimes, classTimes, transformInputCount, jarInputsClassNames, directoryInputsClassNames)
    }

    //获得类
    private List<CtClass> getClasses(List<String> classNames, ClassPool pool) {
        List<CtClass> classes = new ArrayList<>()
        classNames.each {
            try {
                // pool.get returns the pool's cached CtClass for a name it has already loaded, so
                // repeated names yield the same object and the contains check drops them. Names
                // the pool cannot resolve are printed and skipped instead of failing the build.
                CtClass c = pool.get(it)
                if (!classes.contains(c)) {
                    classes.add(c)
                }
            } catch (NotFoundException e) {
                e.printStackTrace()
                println("class not found, className:" + it)
            }
        }
        return classes
    }
    //异步插码
    private MyThreadPool.InsertResult insertCodeAsync(List<CtClass> classes) {
        try {
            // Catching Throwable keeps one failing batch from aborting the build; the null return
            // tells insertCode to skip that batch.
            return InsertCodeHelper.getInstance().insertCode(classes, needToInsertCodePackages, excludePackages)
        } catch (Throwable e) {
            logger.quiet("[InsertCode][Error] ${e.localizedMessage}")
        }
        return null
    }

    private String format(long times) {
        // Produces only the time of day in the default locale's format, so the date part of the
        // timestamp does not appear in the logs.
        DateFormat df = DateFormat.getTimeInstance()// 默认地区的时间显示格式。
        Date date = new Date(times)// new出Date对象,传参，参数为时间戳，单位是毫秒
        return df.format(date)//将时间转化为默认地区显示的格式。
    }
    //将ClassIndexMappingModel数据写入到文件中
    private void writeModelListToFile(Map<String, ClassIndexMappingModel> modelMap, String fileName) {
        // On an empty or null map the method returns before deleting anything, so a mapping file
        // from an earlier build stays in place.
        if (modelMap == null || modelMap.isEmpty()) {
            println("ClassIndexMapping is empty")
            return
        }
        // Written under the root project directory rather than the module's build directory, and
        // named after this project.
        File mapRootFile = new File(project.rootDir, "build-outputs")
        if (!mapRootFile.exists()) {
            mapRootFile.mkdirs()
        }
        String targetPath = mapRootFile.getAbsolutePath() + File.separator + fileName
        File targetFile = new File(targetPath)
        println("mapRootFile:" + targetPath)
        if (targetFile.exists()) {
            targetFile.delete()
        }

        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs()
        }
        // Only the values are serialized; the map keys do not appear in the JSON, and entries
        // follow the map's iteration order.
        List<ClassIndexMappingModel> list = new ArrayList<>()
        modelMap.each {
            list.add(it.value)
        }
        String prettyClassesJson = JsonOutput.prettyPrint(JsonOutput.toJson(list))
        // The file is UTF-8, and each pretty-printed line is written with the platform line
        // separator.
        BufferedWriter writer = targetFile.newWriter("utf-8")
        prettyClassesJson.readLines().each {
            writer.write(it)
            writer.newLine()
        }
        writer.flush()
        writer.close()
    }
}
