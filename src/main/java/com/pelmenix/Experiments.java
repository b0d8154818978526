/*
 * Activity that shows the experiments layout and, as a Runnable, can close a progress dialog after
 * a delay.
 */
package com.pelmenix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class Experiments extends Activity implements Runnable {

	ProgressDialog progressDialog;
	/**
	 * The Handler is created on the thread that builds the activity, so handleMessage runs there.
	 * run() posts to it after sleeping about four seconds in two steps, which lets a background
	 * thread close the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Utility.setContext(this);
			setContentView(R.layout.experiments);			
		} catch (Exception e) {
			Utility.LogError(e.getMessage());
		}
	}

	public void OnExp(View v) {
		
		
	}

	@Override
	public void run() {
		try {
			Thread.sleep(3000);
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		handler.sendEmptyMessage(0);
	}
}
