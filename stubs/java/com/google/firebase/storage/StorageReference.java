// Stand-in for Firebase Storage (not served here): keeps uploads in a local folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A path inside the local bucket; the object at that path is the file of the same path. */
public class StorageReference {

    private final FirebaseStorage storage;
    private final String path; // no leading or trailing '/', "" for the root

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; empty segments are dropped, ".." is refused. */
    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                throw new IllegalArgumentException("path may not leave the bucket: " + pathString);
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        return new StorageReference(storage, sb.toString());
    }

    /** Succeeds with name and size when an object is stored here, fails otherwise. */
    public Task<StorageMetadata> getMetadata() {
        File file = localFile();
        if (!file.isFile()) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(new StorageMetadata(file.getName(), file.length()));
    }

    /**
     * Copies the file the Uri names (file: Uris) to this path, replacing any object already
     * there. The copy is done before this returns; the task carries its outcome.
     */
    public UploadTask putFile(Uri uri) {
        try {
            if (path.isEmpty()) {
                throw new IllegalArgumentException("cannot upload to the root of the bucket");
            }
            if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
                throw new IllegalArgumentException("only file: Uris can be uploaded: " + uri);
            }
            File source = new File(uri.getPath());
            File target = localFile();
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create folder " + dir);
            }
            File tmp = new File(dir, "." + target.getName() + ".part");
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                tmp.delete();
                throw e;
            }
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (Exception e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    /** The file: Uri of the stored copy; fails when no object is stored here. */
    public Task<Uri> getDownloadUrl() {
        File file = localFile();
        if (!file.isFile()) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File localFile() {
        return path.isEmpty() ? storage.bucketDir() : new File(storage.bucketDir(), path);
    }

    private Exception notFound() {
        return new FileNotFoundException("Object does not exist at location: /" + path);
    }
}
