/*
 * Stand-in for the patch dispatcher library (not served): one method name/index pair of a class
 * mapping, with only the members that insertcode calls.
 */
package com.hotfix.patchdispatcher.model;

import java.util.Objects;

public class MethodIndexMappingModel {

    private final String methodName;

    private final int methodIndex;

    public MethodIndexMappingModel(String methodName, int methodIndex) {
        this.methodName = methodName;
        this.methodIndex = methodIndex;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getMethodIndex() {
        return methodIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodIndexMappingModel)) {
            return false;
        }
        MethodIndexMappingModel other = (MethodIndexMappingModel) o;
        return methodIndex == other.methodIndex && Objects.equals(methodName, other.methodName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(methodName, methodIndex);
    }
}
