/*
 * Tests FileUtils.addZips and MyThreadPool. The zip helper builds a temporary jar from a map of
 * entry names to text, and each entry is closed after it is written.
 */
package insertcode.gradle.plugin.insertcodetool.util

import org.junit.Test

import java.util.concurrent.Callable
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class UtilTest {

    static File zip(Map<String, String> entries) {
        File file = File.createTempFile("zip", ".jar")
        new ZipOutputStream(new FileOutputStream(file)).withCloseable { zos ->
            entries.each { name, text ->
                zos.putNextEntry(new ZipEntry(name))
                zos.write(text.bytes)
                zos.closeEntry()
            }
        }
        return file
    }

    @Test
    void addZipsKeepsTheNewJarsEntry() {
        File merged = File.createTempFile("merged", ".jar")
        // The first jar's A.class is replaced by the second jar's version, and B.class, found only
        // in the first jar, is still copied into the merged file.
        FileUtils.addZips(zip(["a/A.class": "old", "a/B.class": "kept"]).path, zip(["a/A.class": "new"]).path, merged.path)
        Map<String, String> entries = [:]
        new ZipFile(merged).withCloseable { zf -> zf.entries().each { entries[it.name] = zf.getInputStream(it).text } }
        assert entries == ["a/A.class": "new", "a/B.class": "kept"]
    }

    @Test
    void poolThreadsAreNamedAndTimed() {
        // Thread names are the prefix followed by "-thread-" and a counter that starts at 1.
        def pool = MyThreadPool.getCacheThreadPool(2, "scan")
        try {
            def record = pool.submit(new MyThreadPool.MyCallable() {
                @Override
                void execute() {}
            }).get()
            // The MyCallable result is a record holding the name of the thread that ran it and the
            // time it started.
            assert record.threadName == "scan-thread-1"
            assert record.threadStartTime > 0
            // The pool threads are not daemons, so the pool is shut down in finally; otherwise
            // they would keep the JVM running.
            assert pool.submit({ Thread.currentThread().daemon } as Callable).get() == false
        } finally {
            pool.shutdown()
        }
        // The single-thread pool always uses the prefix "write-zip".
        assert MyThreadPool.getSingleThreadPool().with { p -> try { p.submit({ Thread.currentThread().name } as Callable).get() } finally { p.shutdown() } } == "write-zip-thread-1"
    }
}
