// Stand-in for Firebase Storage (not served here): keeps uploads in a local folder.
package com.google.firebase.storage;

import java.io.File;

/**
 * The storage bucket is a local folder: the system property {@code firebase.storage.dir}
 * (default {@code target/firebase-storage}), read on each {@link #getInstance()} call.
 */
public class FirebaseStorage {

    /** System property naming the local bucket folder. */
    static final String DIR_PROPERTY = "firebase.storage.dir";
    static final String DEFAULT_DIR = "target/firebase-storage";

    private static FirebaseStorage instance;

    private final File bucket;

    private FirebaseStorage(File bucket) {
        this.bucket = bucket;
    }

    public static synchronized FirebaseStorage getInstance() {
        File dir = new File(System.getProperty(DIR_PROPERTY, DEFAULT_DIR)).getAbsoluteFile();
        if (instance == null || !instance.bucket.equals(dir)) {
            instance = new FirebaseStorage(dir);
        }
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File bucketDir() {
        return bucket;
    }
}
