/*
 * Lists the current user's MDMT projects fetched through WebServiceClient and saves their count to
 * the app's meta file. onCreate fetches on the calling thread and fills the list directly. Later
 * refreshes, from OnRefresh or onRestart, show a progress dialog and run the fetch on a worker
 * thread through run. The worker stores the result in the static jobCollection and posts an empty
 * message; the handler then rebuilds the adapter and count label on the main thread and dismisses
 * the dialog.
 */
package com.pelmenix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmenix.entity.Project;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;

import java.util.List;

public class DRCJobsView extends Activity implements Runnable {

    Thread thread;
    String errorMessage = "";
    /**
     * Written by run on the worker thread and read by the handler; a fetch that throws leaves the
     * previous list in place, and the handler shows that list again.
     */
    static List<Project> jobCollection;
    protected ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setContext(this);

        setContentView(R.layout.job_view_drc);
        try {

            WebServiceClient wClient = new WebServiceClient();

            ListView jobsListView = (ListView) findViewById(R.id.jobListLocal);
            List<Project> jobItems = wClient.GetMDMTProjects(Constants.currentUser);
            JobItemAdapter adapter = new JobItemAdapter(this, R.layout.job_row, jobItems);

            // Marks this activity as the current context and as the MDMT screen in Utility's
            // shared flags, clearing the job and cell screen flags.
            Utility.currentContext = this;
            Utility.isAtJobScreen = false;
            Utility.isAtMDMTScreen = true;
            Utility.isAtCellSceen = false;

            // A null result from the web service counts as zero projects, both in the saved count
            // and in the label below.
            if (jobItems != null)
            {
                Utility.currentMDMTJobs = jobItems.size();
                SaveProjectCount(String.valueOf(Utility.currentMDMTJobs));
            }
            else
            {
                Utility.currentMDMTJobs=0;
                SaveProjectCount(String.valueOf(0));

            }
            adapter.userName = Constants.currentUser;
            adapter.IsMDMTList = true;
            adapter.activity = this;
            jobsListView.setAdapter(adapter);

            TextView txtPendingJobCount = (TextView) findViewById(R.id.txtPendingProjectCount);
            if (jobItems != null)
            {
                txtPendingJobCount.setText("Project Count:" + jobItems.size());
            }
            else
            {
                txtPendingJobCount.setText("Project Count:0");
            }



        } catch (Exception ex) {
            new Alerts().showMessage(this, ex.getMessage());
            Utility.LogError(ex.getMessage());
        }
    }

    public void OnRefresh(View view) {
        refreshProjects();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.currentContext = this;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        refreshProjects();
    }

    /**
     * Created during activity construction, so it is bound to the main thread's looper and
     * handleMessage can touch views; the message content is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed first, so the dialog closes even when jobCollection is null and the list
            // is left unchanged.
            progressDialog.dismiss();
            JobItemAdapter adapter;
            if (jobCollection != null) {
                adapter = new JobItemAdapter(DRCJobsView.this, R.layout.job_row, jobCollection);
                ListView workListView = (ListView) findViewById(R.id.jobListLocal);
                adapter.userName = Constants.currentUser;
                adapter.IsMDMTList = true;
                adapter.activity = DRCJobsView.this;
                workListView.setAdapter(adapter);
            }

            TextView txtPendingJobCount = (TextView) findViewById(R.id.txtPendingProjectCount);
            if (jobCollection != null) {
                txtPendingJobCount.setText("Project Count:" + jobCollection.size());
            } else {
                txtPendingJobCount.setText("Project Count:0");
            }

        }
    };

    @Override
    public void run() {
        try {
            try {
                WebServiceClient wClient = new WebServiceClient();
                jobCollection = wClient.GetMDMTProjects(Constants.currentUser);
            } catch (Exception ex) {
                Utility.LogError(ex.getMessage());
                new Alerts().showMessage(this, ex.getMessage());
            }
            // Sent after the inner catch, so the handler still runs and dismisses the progress
            // dialog when the fetch failed.
            handler.sendEmptyMessage(0);
        } catch (Exception ex) {
            Utility.LogError(ex.getMessage());
            Utility.LogError(ex.getMessage());
            new Alerts().showMessage(this, ex.getMessage());
        }
    }

    /**
     * Any previous dialog is dismissed before a new one is shown, so repeated refreshes do not
     * stack dialogs. Each call starts a new thread, so two quick refreshes run two fetches that
     * both write jobCollection.
     */
    public void refreshProjects() {
        try {
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading Jobs... Please wait");
            progressDialog.setCancelable(true);
            progressDialog.show();
            thread = new Thread(this);
            thread.start();

        } catch (Exception ex) {
            Utility.LogError(ex.getMessage());
            new Alerts().showMessage(this, ex.getMessage());
        }

    }

    /**
     * Stores the count string under Constants.mProjectCount in the meta file in the app root
     * folder; a failure is logged, shown and emailed but not rethrown.
     */
    private void SaveProjectCount(String projCount)
    {
        try {
            FileInfo fi = new FileInfo();
            fi.WriteToMetaFile(fi.GetAppRootFolder(), Constants.metaFileName, Constants.mProjectCount, projCount);
        }
        catch (Exception ee)
        {
            Utility.LogError(ee.getMessage());
            new Alerts().showMessage(this, ee.getMessage());
            Alerts.sendEmail("METHOD:SaveProjectCount - " +ee.getMessage() , this, "SaveProjectCount in DRCJobsView");

        }
    }



}
