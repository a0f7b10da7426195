/*
 * Stand-in for the patch dispatcher library (not served): the mapping model of one instrumented
 * class, with only the members that insertcode calls.
 */
package com.hotfix.patchdispatcher.model;

import java.util.ArrayList;
import java.util.List;

public class ClassIndexMappingModel {

    private final String classIndex;

    private final String className;

    private final List<MethodIndexMappingModel> methodIndexMappingModelList = new ArrayList<>();

    public ClassIndexMappingModel(String classIndex, String className) {
        this.classIndex = classIndex;
        this.className = className;
    }

    public String getClassIndex() {
        return classIndex;
    }

    public String getClassName() {
        return className;
    }

    public List<MethodIndexMappingModel> getMethodIndexMappingModelList() {
        return methodIndexMappingModelList;
    }
}
