package com.ralronia.aegis.core.model;

/**
 * Mutable holder that pairs a class name and method name with a count; its fields are public and
 * can be set directly.
 */
public class TrackOption {
    public String className;
    public String methodName;
    /**
     * Boxed, so it stays null until set.
     */
    public Integer count;

    public String getClassName() {
        return className;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
