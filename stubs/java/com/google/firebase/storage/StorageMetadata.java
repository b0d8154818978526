// Stand-in for Firebase Storage (not served here): keeps uploads in a local folder.
package com.google.firebase.storage;

/** What is known about a stored object: its name and size. */
public class StorageMetadata {

    private final String name;
    private final long sizeBytes;

    StorageMetadata(String name, long sizeBytes) {
        this.name = name;
        this.sizeBytes = sizeBytes;
    }

    public String getName() {
        return name;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
