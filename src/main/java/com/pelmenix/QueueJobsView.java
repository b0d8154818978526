/*
 * Manages the queue of images waiting for upload, kept in the queue meta file as a map from image
 * path to project data. LoadPictures reads that map, copies its keys into list and binds
 * ImageAdapter, which draws each row from list and map together, so the two must be refreshed as a
 * pair. OnClickImageUpload pulls remote fetch requests from the web service and queues the ones
 * meant for this device. uploadFile takes up to three queued entries and passes each to
 * processUpload. processUpload sends the image under a name built from the project and the image
 * suffix, and removes the key once the upload reports success.
 */
package com.pelmenix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmenix.entity.ImageRequest;
import com.pelmenix.entity.QueueHolder;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.FileUploader;
import com.pelmenix.io.WebServiceClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueueJobsView extends Activity {

    /**
     * Holds the queue keys in the order the adapter shows them; list view positions index straight
     * into it.
     */
    private List<String> list = new ArrayList<String>();
    private int count;
    private Bitmap[] thumbnails;
    private String[] arrPath;
    /**
     * Maps each image path to an array whose first two entries the adapter shows as project and
     * address.
     */
    private HashMap<String, String[]> map;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_view_queue);
        try {
            Utility.setContext(this);
            Utility.isAtJobScreen = false;
            Utility.isAtMDMTScreen = false;
            Utility.isAtCellSceen = false;
            Utility.isAtQueueSceen = true;


            LoadPictures();

        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            new Alerts().showMessage(this, e.getMessage());
        }
    }

    public void LoadPictures() {
        try {
            FileInfo fi = new FileInfo();
            File file = fi.GetAppRootFolder();
            String filename = Constants.selectedProject;
            filename = file.getAbsolutePath() + "/" + filename;
            map = fi.ReadMetaFile(file, Constants.queueFileName);

            // Cleared before refilling so a refresh replaces the keys instead of appending.
            // HashMap gives no fixed key order, so rows may change order between loads.
            list.clear();
            for (String key : map.keySet()) {
                list.add(key);
            }

            ((ListView) findViewById(R.id.jobListqueue))
                    .setAdapter(new ImageAdapter());
        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            new Alerts().showMessage(this, e.getMessage());
        }
    }

    public void OnClickRefresh(View v) {
        try {

            LoadPictures();

        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            new Alerts().showMessage(this, e.getMessage());
            Alerts.sendEmail(e.getMessage(), this, "OnClickSubmitt of JobTable");
        }

    }

    public void OnErrorLog(View ve) {
    }

    public void OnClickImageUpload(View v) {
        try {

            WebServiceClient client = new WebServiceClient();

            // Each request names a device, a project and a file. A null list fails at size() and
            // ends in the catch below.
            List<ImageRequest> req = client.GetRemoteFetch();
            for (int i = 0; i < req.size(); i++) {
                ImageRequest r = req.get(i);
                String androidId = Utility.GetID(this.getApplicationContext());
                // Queue only the requests addressed to this device
                if (androidId.equals(r.AndroidId)) {
                    FileInfo fi = new FileInfo();
                    File file = fi.GetAppRootFolder();
                    String projectFolder = fi.GetProjectFolder(r.Project).getAbsolutePath();
                    String filename = projectFolder + "/" + r.FileName;
                    // Skips any request whose file name resolves outside the project folder, for
                    // example a name such as ../Other/a.jpg.
                    if (!isInsideFolder(new File(projectFolder), new File(filename))) {
                        continue;
                    }
                    // Queued with the full image path as key and the project as value, the shape
                    // that processUpload reads back.
                    fi.WriteToMetaFile(file, Constants.queueFileName, filename, r.Project);
                }
            }
        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            new Alerts().showMessage(this, e.getMessage());

            Alerts.sendEmail(e.getMessage(), this, "OnClickSubmitt of JobTable");
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended to the base so that a sibling such as /root/P2/x.jpg does not count as
     * inside /root/P. A candidate equal to the folder itself also returns false.
     */
    private static boolean isInsideFolder(File folder, File candidate) throws IOException {
        String base = folder.getCanonicalPath();
        String path = candidate.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    private void uploadFile() {
        try {


            Log.e("CCIPad", "in uploadfile method");

            FileInfo fi = new FileInfo();
            File file = fi.GetAppRootFolder();

            fi.WriteErrorFile(file, "In uploadfile method");

            // Reads at most three queued entries per call; each pair that is null is skipped
            // below.
            Pair<String, String> pair1 = fi.ReadFirstFromMetaFile(file, Constants.queueFileName);
            Pair<String, String> pair2 = fi.ReadSecondFromMetaFile(file, Constants.queueFileName);
            Pair<String, String> pair3 = fi.ReadThirdFromMetaFile(file, Constants.queueFileName);

            fi.WriteLogToFile(file);

            if (pair1 != null) {
                Log.e("CCIPad", "Uploading first file");
                fi.WriteErrorFile(file, pair1.first);
                // processUpload catches its own failures, so a failed upload here does not stop
                // the next pair.
                processUpload(pair1);
            }
            if (pair2 != null) {
                Log.e("CCIPad", "Uploading second file");
                fi.WriteErrorFile(file, pair2.first);
                processUpload(pair2);

            }
            if (pair3 != null) {
                Log.e("CCIPad", "Uploading third file");
                fi.WriteErrorFile(file, pair3.first);
                processUpload(pair3);
            }
        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            FileInfo fi = new FileInfo();
            try {
                fi.WriteErrorFile(fi.GetAppRootFolder(), e.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * The key is the local image path and the value is the project; the remote name is the project
     * followed by the image's suffix. Example: key /root/P/12-red.jpg with value P uploads as
     * P-red.jpg. If the upload returns true the key is dropped from the queue, otherwise it stays
     * queued for a later run.
     */
    private void processUpload(Pair<String, String> pair) throws IOException {
        try {
            FileUploader fu = new FileUploader();
            FileInfo fi = new FileInfo();
            File file = fi.GetAppRootFolder();


            if (pair != null) {
                String key = pair.first;
                String value = pair.second;

                // The suffix checks are separate ifs, not else-ifs, so one key can match more than
                // one check.
                if (key.endsWith("-front.jpg")) {
                    if (fu.UploadImageViaMime(key, value, value + "-front.jpg")) {
                        fi.RemoveKeyFromMetaFile(file, Constants.queueFileName, key);
                    }
                }

                if (key.endsWith("-green.jpg")) {
                    if (fu.UploadImageViaMime(key, value, value + "-green.jpg")) {
                        fi.RemoveKeyFromMetaFile(file, Constants.queueFileName, key);
                    }
                }

                if (key.endsWith("-red.jpg")) {
                    if (fu.UploadImageViaMime(key, value, value + "-red.jpg")) {
                        fi.RemoveKeyFromMetaFile(file, Constants.queueFileName, key);
                    }
                }

                if (key.endsWith("-exposed.jpg")) {
                    if (fu.UploadImageViaMime(key, value, value + "-exposed.jpg")) {
                        fi.RemoveKeyFromMetaFile(file, Constants.queueFileName, key);
                    }
                }

                if (key.endsWith("-sign.jpg")) {
                    if (fu.UploadImageViaMime(key, value, value + "-sign.jpg")) {
                        fi.RemoveKeyFromMetaFile(file, Constants.queueFileName, key);
                    }
                }

                // Numbered front images such as "-front2.jpg"
                if (key.contains("-front")) {
                    // Takes everything from the first "-front" anywhere in the path, folder names
                    // included.
                    String frontSuffix = key.substring(key.indexOf("-front"));
                    frontSuffix = frontSuffix.replace(".jpg", "");
                    frontSuffix = frontSuffix.replace("-front", "");
                    // A plain -front.jpg key leaves an empty suffix and is skipped here, since the
                    // check above already handled it. A key ending -front02.jpg leaves "02", which
                    // parses to 2 and uploads as the value plus -front2.jpg. A non-numeric
                    // remainder makes parseInt throw, and the catch below logs it.
                    if (!frontSuffix.isEmpty()) {
                        frontSuffix = "-front" + Integer.parseInt(frontSuffix) + ".jpg";
                        if (fu.UploadImageAttempt(key, value, value + frontSuffix)) {
                            fi.RemoveKeyFromMetaFile(file, Constants.queueFileName, key);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and written to the error file in the app root instead of being
            // rethrown, so the declared IOException is not thrown from here.
            Utility.LogError(e.getMessage());
            FileInfo fi = new FileInfo();
            try {
                fi.WriteErrorFile(fi.GetAppRootFolder(), e.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }

    }

    public class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // The row count follows list, so list must be filled before the adapter is set.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the queued entry.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            QueueHolder holder;

            try {
                // Reuse the recycled row when available, otherwise inflate a new one.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.queue_item,
                            null);
                    holder = new QueueHolder();
                    holder.imageview = (android.widget.ImageView) convertView
                            .findViewById(R.id.thumbImageQ);
                    holder.txtProject = (TextView) convertView
                            .findViewById(R.id.txtProjectQ);
                    holder.txtAddress = (TextView) convertView
                            .findViewById(R.id.txtAddressQ);

                    convertView.setTag(holder);
                } else {
                    holder = (QueueHolder) convertView.getTag();

                }

                // Gives each thumbnail view its current row position as its view id.
                holder.imageview.setId(position);

                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                // Decodes at one eighth of each dimension, so a 4000x3000 photo becomes a 500x375
                // bitmap, about 1/64 of the pixels.
                bmpFactoryOptions.inSampleSize = 8;

                Bitmap bitmap = BitmapFactory.decodeFile(list.get(position), bmpFactoryOptions);
                holder.imageview.setImageBitmap(bitmap);
                // Both lookups assume the key is still in map and its array holds at least two
                // entries. Otherwise the exception is caught below and shown, and the row is
                // returned with whatever it already held.
                holder.txtProject.setText(map.get(list.get(position).toString())[0]);
                holder.txtAddress.setText(map.get(list.get(position).toString())[1]);
                holder.id = position;
            } catch (Exception e) {
                Utility.LogError(e.getMessage());
                new Alerts().showMessage(getApplicationContext(), e.getMessage());
            }

            return convertView;
        }
    }

}
