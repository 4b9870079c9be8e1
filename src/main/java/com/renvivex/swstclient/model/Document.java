package com.renvivex.swstclient.model;

/**
 * A document on the phone that can be sent to the display. The type is the list section it shows
 * under (PDF, Word, PowerPoint, Excel, Text).
 */
public class Document {
    private final String name;
    private final String path;
    private final String type;
    private final long size;
    private final long modified;

    public Document(String name, String path, String type, long size, long modified) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.size = size;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    /** In milliseconds. */
    public long getModified() {
        return modified;
    }
}
