/*
 * Stand-in for the patch dispatcher library (not served): the runtime that code inserted by
 * InsertCodeToMethodAdapter calls. Patches are held by class index and method index.
 */
package com.hotfix.patchdispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PatchDispatcher {

    public interface Patch {
        Object invoke(Object thisObject, Object[] args);
    }

    private static final Map<String, Patch> PATCHES = new ConcurrentHashMap<>();

    private static String key(String classIndex, int methodIndex) {
        return classIndex + "#" + methodIndex;
    }

    public static void register(String classIndex, int methodIndex, Patch patch) {
        PATCHES.put(key(classIndex, methodIndex), patch);
    }

    public static boolean isPatched(String classIndex, int methodIndex) {
        return PATCHES.containsKey(key(classIndex, methodIndex));
    }

    public static Object dispatch(String classIndex, int methodIndex, Object thisObject, Object[] args) {
        return PATCHES.get(key(classIndex, methodIndex)).invoke(thisObject, args);
    }
}
