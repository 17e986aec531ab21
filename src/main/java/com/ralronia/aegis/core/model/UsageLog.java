package com.ralronia.aegis.core.model;

public class UsageLog {
    public String title;
    public String key;
    public Integer priority;

    public String getTitle() {
        return title;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
