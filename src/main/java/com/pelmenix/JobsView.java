/*
 * Lists the current user's projects, fetched from the web service, and keeps a count of them.
 * onCreate marks the job screen as the active one in Utility's shared flags, loads the list right
 * away, stores its size in Utility and in the app's meta file, and binds a JobItemAdapter. Later
 * reloads, from the Refresh menu or on restart, go through an AsyncTask. It fetches into the
 * static jobCollection in the background and rebinds the adapter on the UI thread. Errors are
 * logged, shown and mailed, not thrown.
 */
package com.pelmenix;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.pelmenix.entity.Project;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;

import java.util.List;

public class JobsView extends ListActivity {
    /**
     * Static, so one list is shared by every instance. Only GetProjectOperation writes it, and it
     * keeps its last value when a fetch throws.
     */
    static List<Project> jobCollection;

    protected ProgressDialog progressDialog;

    Thread thread;
    String errorMessage = "";
	/**
	 * Copied from Constants.currentUser in onCreate and handed to every adapter this screen
	 * builds.
	 */
	private String userName = "";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);


        try {

            userName = Constants.currentUser;

            Utility.setContext(this);
            // Only the job flag is raised and the other screen flags are cleared, so Utility sees
            // this as the single active screen.
            Utility.isAtJobScreen = true;
            Utility.isAtMDMTScreen = false;
            Utility.isAtCellSceen = false;
            Utility.isAtQueueSceen = false;

        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            new Alerts().showMessage(this, e.getMessage());
            Alerts.sendEmail("METHOD:LoadList - " + e.getMessage(), this, "OnCreate of JobsView");
        }

        // Runs even when the block above failed, in which case userName keeps its initial value.
        try {
            List<Project> jobs = new WebServiceClient()
                    .GetProjects(userName);

            // A null result counts as zero projects. For example, null stores 0, while a list of 5
            // stores 5 in Utility and "5" in the meta file.
            if (jobs != null) {
                int cProjects = jobs.size();
                Utility.setAppJobs(cProjects);

                SaveProjectCount(String.valueOf(cProjects));

                JobItemAdapter adapter = new JobItemAdapter(JobsView.this,
                        R.layout.job_row, jobs);
                // Marks the adapter as the plain job list rather than an MDMT list.
                adapter.IsMDMTList = false;
                adapter.userName = this.userName;
                adapter.activity = this;
                setListAdapter(adapter);
            } else {
                Utility.setAppJobs(0);
                SaveProjectCount(String.valueOf(0));
            }
        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            new Alerts().showMessage(this, e.getMessage());
            Alerts.sendEmail("METHOD:LoadList1 - " + e.getMessage(), this, "OnCreate1 of JobsView");
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Points Utility's current context back at this activity each time it returns to the
        // foreground.
        Utility.currentContext = this;

    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reloads the list in the background each time the activity comes back from being stopped.
        refreshProjects();
    }

    @Override
    public void onBackPressed() {
        // Cleared before leaving, so Utility no longer treats the job screen as active.
        Utility.isAtJobScreen = false;
        super.onBackPressed();
    }

    private void SaveProjectCount(String count) {
        try {


            FileInfo fi = new FileInfo();
            // Stores the count under the Constants.iProjectCount key in the meta file in the app
            // root folder.
            fi.WriteToMetaFile(fi.GetAppRootFolder(), Constants.metaFileName, Constants.iProjectCount, count);
        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            new Alerts().showMessage(this, e.getMessage());
            Alerts.sendEmail("METHOD:SaveProjectCount - " + e.getMessage(), this, "SavePrjectCount of JobsView");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Adds one item with group, id and order all 0.
        menu.add(0, 0, 0, "Refresh");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.job_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Refresh item triggers a reload, but true is returned for every item, so each
        // selection is reported as handled.
        if (item.getItemId() == R.id.mnuRefresh) {
            Toast.makeText(this, "Refreshing Project List!", Toast.LENGTH_LONG).
                    show();
            try {
                this.refreshProjects();
            } catch (Exception e) {
                Utility.LogError(e.getMessage());
                new Alerts().showMessage(this, e.getMessage());
            }
        }
        return true;
    }

    public void refreshProjects() {

        try {

            // Creates a new task per call, because an AsyncTask can be executed only once;
            // doInBackground ignores the string argument.
            GetProjectOperation gpo = new GetProjectOperation();
            gpo.execute("");

        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            Alerts.sendEmail(e.getMessage(), this, "refreshProjects of JobsView");
        }


    }


    public void onClickAddress(View v) {
        new Alerts().showMessage(this, "");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Log.v("------->>>", "");
    }

    // Loads the project list in the background and rebinds the list adapter.
    private class GetProjectOperation extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... uri) {

            try {
                // Runs off the UI thread. On failure the exception is logged and mailed, and the
                // previous list stays in place.
                jobCollection = new WebServiceClient()
                        .GetProjects(Constants.currentUser);
            } catch (final Exception ex) {

                try {
                    Utility.LogError(ex.getMessage());
                    Alerts.sendEmail(ex.getMessage(), JobsView.this, "run of JobsView");
                } catch (Exception e) {
                    Utility.LogError(e.getMessage());
                    Alerts.sendEmail(e.getMessage(), JobsView.this, "run1 of JobsView");
                }
            }

            return "";

        }

        @Override
        protected void onPostExecute(final String result) {
            try {
                // jobCollection is null only until a fetch has succeeded. After that, this rebinds
                // whatever it holds, which may be the previous list if the last fetch failed.
                if (jobCollection != null) {

                    Utility.setAppJobs(jobCollection.size());
                    JobItemAdapter adapter = new JobItemAdapter(JobsView.this, R.layout.job_row, jobCollection);
                    // Unlike onCreate, the refreshed count goes only to Utility and is not written
                    // to the meta file.
                    adapter.userName = userName;
                    adapter.activity = JobsView.this;
                    setListAdapter(adapter);
                }
            } catch (Exception ex) {
                Utility.LogError(ex.getMessage());
                Alerts.sendEmail(ex.getMessage(), JobsView.this, "handleMessage of JobsView");
            }
            super.onPostExecute(result);
        }
    }

}
