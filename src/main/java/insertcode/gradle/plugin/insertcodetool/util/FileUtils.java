/*
 * Utility methods that work on jar files and the file system for the insert-code tool. One method
 * lists the class entries under a package prefix, and another filters names against a prefix list.
 * Another merges two jars into a third, with the new jar's entries winning over same-named entries
 * from the old jar. There are also methods to rename a final jar into place and to delete a file
 * or directory tree. All stream copying goes through one shared static buffer.
 */
package insertcode.gradle.plugin.insertcodetool.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {


    /**
     * A buffer of 4096 * 1024 = 4,194,304 bytes, allocated once and reused by every call to copy
     * instead of being allocated per call.
     */
    private static final byte[] BUFFER = new byte[4096 * 1024];


    /**
     * Replaces jarPath/oldJarName with jarPath/finalJarName: the target is deleted first so that
     * the rename has a free name to move onto. The boolean results of delete and renameTo are not
     * checked.
     */
    public static void renameFinalFile(String jarPath, String finalJarName, String oldJarName) {
        File oldFile = new File(jarPath + "/" + finalJarName);
        File newFile = new File(jarPath + "/" + oldJarName);

        if (newFile.exists()) {
            newFile.delete();// 删除已有的同名文件
        } else {
            System.out.println("");
        }

        // If finalJarName is missing, nothing is renamed, and the earlier deletion has still
        // removed the old target.
        if (oldFile.exists()) {
            oldFile.renameTo(newFile);// 改完后的文件名
        } else {
            System.out.println("file not exists");
        }
    }


    /**
     * Streams the jar's entries in order and returns the names that end in ".class" and start with
     * rootPackagePath. For example, with prefix "com/a", the name "com/a/B.class" is kept, while
     * "com/b/C.class" and "META-INF/MANIFEST.MF" are not.
     */
    public static List<String> getClassPath(String jarPath, String rootPackagePath) {
        List<String> classPaths = new ArrayList<String>();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(jarPath))) {
            ZipEntry entry;
            String name;
            while ((entry = zin.getNextEntry()) != null) {
                name = entry.getName();
                // Names shorter than six characters cannot end in ".class", so they are skipped
                // before substring could throw.
                if (name.length() - 6 >= 0) {
                    String subname = name.substring(name.length() - 6);// 截取类型

                    if (name.length() - 6 >= 0 && subname.equals(".class")) { // 不读取非class文件
                        if (name.startsWith(rootPackagePath)) {
                            classPaths.add(name);
                        }

                    }

                    zin.closeEntry();
                }

            }
        } catch (IOException e) {
            // A missing or unreadable jar fails the call instead of giving a partial list.
            throw new UncheckedIOException(e);
        }
        return classPaths;
    }

    /**
     * 判断是否需要复制到原来的jar包
     */
    public static boolean isNeedCopy(ArrayList<String> modifyFile, String name) {
        // Returns false as soon as name starts with any prefix in modifyFile, and true otherwise,
        // including when the list is empty. For example, prefixes ["com/a/"] reject
        // "com/a/B.class" and accept "com/b/C.class".
        for (int i = 0; i < modifyFile.size(); i++) {
            if (name.startsWith(modifyFile.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds currentCompileJar by copying every entry of newJar first and then the entries of
     * oldJar. Because ZipOutputStream refuses a second entry with a name it has already written,
     * the entries from newJar take precedence over those from oldJar.
     */
    public static void addZips(String oldJar, String newJar, String currentCompileJar) throws IOException {
        ZipFile newJarFile = new ZipFile(newJar);
        ZipFile oldJarFile = new ZipFile(oldJar);
        ZipOutputStream append = new ZipOutputStream(new FileOutputStream(currentCompileJar));
        // Counts the .class entries of oldJar that were dropped because the output already held
        // that name, so it reports how many classes were replaced.
        int count = 0;
        // 先把新的文件进行覆盖
        for (Enumeration<? extends ZipEntry> entries = newJarFile.entries(); entries.hasMoreElements(); ) {
            ZipEntry e = entries.nextElement();
            // The compressed size read from the jar is dropped, as the entry is deflated again.
            e.setCompressedSize(-1);
            append.putNextEntry(e);
            if (!e.isDirectory()) {
                copy(newJarFile.getInputStream(e), append);
            }
            append.closeEntry();
        }

        for (Enumeration<? extends ZipEntry> entries2 = oldJarFile.entries(); entries2.hasMoreElements(); ) {
            ZipEntry e = entries2.nextElement();
            e.setCompressedSize(-1);
            // putNextEntry throws ZipException when the name was already written from newJar, and
            // that entry is then skipped without copying its data.
            try {
                append.putNextEntry(e);
            } catch (ZipException ex) {
                System.out.println(e.getName());
                System.out.println("entries is exists");
                if (e.getName().endsWith(".class")) {
                    count++;
                }
                continue;
            }
            if (!e.isDirectory()) {
                copy(oldJarFile.getInputStream(e), append);
            }
            append.closeEntry();
        }

        // The output is complete only after append.close() writes the zip's central directory.
        newJarFile.close();
        oldJarFile.close();
        append.close();

        System.out.println("changed " + count + " classes");
    }

    /**
     * Copies until read returns -1, writing only the n bytes read each time. Neither stream is
     * closed here, so the caller keeps ownership of both.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        int n;
        while ((n = is.read(BUFFER)) != -1) {
            os.write(BUFFER, 0, n);
        }
    }



    /**
     * Deletes a file, or a directory depth first, returning true when the path is already gone and
     * false as soon as any child or the path itself cannot be deleted. Children removed before a
     * failure stay removed. A null or empty path throws instead.
     */
    public static boolean removeFile(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("file path is empty");
        }

        final File file = new File(path);
        if (!file.exists()) {
            return true;
        }

        // delete all children if it is dir
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error; that case is treated as having no children,
            // and the final delete then decides the result.
            final File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File offspringFile : files) {
                    if (!removeFile(offspringFile.getAbsolutePath())) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }
}
