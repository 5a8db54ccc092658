package com.lorsara.afile.model;

/**
 * One stored push message. Kept as JSON by TinyDB (Gson), so the fields stay plain.
 */
public class PushMessageItem {

    private String title;
    private String content;
    private String customKey;
    private String actionId;

    public PushMessageItem(String title, String content, String customKey, String actionId) {
        this.title = title;
        this.content = content;
        this.customKey = customKey;
        this.actionId = actionId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
