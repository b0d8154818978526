package com.pelmenix;

import android.app.Activity;
import android.os.Bundle;

/**
 * Screen for the "job list has been updated" alert, started by push and Firebase notices.
 * Alerts.projectBeep shows the dialog and finishes this activity on OK. It does not call
 * Utility.setContext, because OK refreshes the job list held in Utility.currentContext.
 */
public class DialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Alerts.projectBeep(this);
	}
}
