/*
 * Lists the current user's gas projects in a ListView through JobItemAdapter and shows their
 * count. onCreate loads the list on the calling thread and binds it once. A restart or the refresh
 * button instead shows a progress dialog and starts a worker thread that stores the result in the
 * static jobCollection. The worker then posts to a Handler that rebinds the list and count on the
 * main thread. The activity also marks itself in Utility as the cell screen and the current
 * context.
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
import com.pelmenix.io.WebServiceClient;

import java.util.List;

public class CellJobsView extends Activity implements Runnable {
    /**
     * Shared between the worker thread and the handler. onCreate declares a local of the same
     * name, so the first load does not fill this field.
     */
    static List<Project> jobCollection;

    protected ProgressDialog progressDialog;
    Thread thread;
    String errorMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_view_cell);
        try {
            ListView projectList = (ListView) findViewById(R.id.jobListcell);
            Utility.setContext(this);
            Utility.currentContext = this;
            // Exactly one of the four screen flags ends up true: the cell screen.
            Utility.isAtJobScreen = false;
            Utility.isAtMDMTScreen = false;
            Utility.isAtCellSceen = true;
            Utility.isAtQueueSceen = false;
            List<Project> jobCollection =null;
            WebServiceClient client = new WebServiceClient();
            jobCollection = client.GetGasProjects(Constants.currentUser);

            JobItemAdapter adapter = new JobItemAdapter(this, R.layout.job_row, jobCollection);
            adapter.userName = Constants.currentUser;
            adapter.IsCellList = true;
            adapter.activity = CellJobsView.this;
            projectList.setAdapter(adapter);
            TextView recordTV = (TextView) this
                    .findViewById(R.id.txtPendingProjectCount_cell);
            // A null result shows a count of 0, the same as an empty list.
            if (jobCollection != null) {
                recordTV.setText("Project Count:" + jobCollection.size());
            } else {
                recordTV.setText("Project Count:" + 0);
            }

        }

        catch (Exception ex) {
            new Alerts().showMessage(CellJobsView.this, ex.getMessage());
            Utility.LogError(ex.getMessage());
        }

    }

    /**
     * Reloads the list whenever the activity comes back from being stopped.
     */
    public void onRestart() {
        super.onRestart();
        refreshProjects();
    }


    @Override
    public void onResume() {
        super.onResume();
        Utility.currentContext = this;
    }

    public void OnRefresh(View view) {
        refreshProjects();

    }

    public void refreshProjects() {
        try {
            // Closes any dialog still open from an earlier refresh before creating a new one.
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = new ProgressDialog(CellJobsView.this);
            progressDialog.setMessage("Loading Jobs... Please wait");
            progressDialog.setCancelable(true);
            progressDialog.show();
            // Each refresh starts a new thread that runs run() below.
            thread = new Thread(this);
            thread.start();
        }

        catch (Exception e) {
            new Alerts().showMessage(CellJobsView.this, e.getMessage());
            Utility.LogError(e.getMessage());
        }
    }

    @Override
    public void run() {
        try {
            try {

                WebServiceClient client = new WebServiceClient();
                CellJobsView.jobCollection = client.GetGasProjects(Constants.currentUser);
            } catch (Exception e) {
                // A failed fetch leaves jobCollection as it was, and once this catch returns the
                // handler message is still sent, so the dialog closes.
                new Alerts().showMessage(this, e.getMessage());
            }
            handler.sendEmptyMessage(0);
        }
        catch (Exception e3) {
            new Alerts().showMessage(this, e3.getMessage());
            Utility.LogError(e3.getMessage());
        }


    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the main thread and may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            try {
                ListView projectList = (ListView) findViewById(R.id.jobListcell);


                // A null result keeps the adapter already bound instead of clearing the list.
                if (CellJobsView.jobCollection != null) {
                    JobItemAdapter adapter = new JobItemAdapter(CellJobsView.this, R.layout.job_row, CellJobsView.jobCollection);
                    adapter.userName = Constants.currentUser;
                    adapter.IsCellList = true;
                    adapter.activity = CellJobsView.this;
                    projectList.setAdapter(adapter);
                }

                TextView recordTV = (TextView) findViewById(R.id.txtPendingProjectCount_cell);
                if (CellJobsView.jobCollection != null) {
                    recordTV.setText("Project Count:" + CellJobsView.jobCollection.size());
                } else {
                    recordTV.setText("Project Count:" + 0);
                }
            }
            catch (Exception e) {
                new Alerts().showMessage(CellJobsView.this, e.getMessage());

                Utility.LogError(e.getMessage());


            }
        }
    };

}
