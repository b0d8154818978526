/*
 * Listens to two Firebase nodes for per-user job alerts and writes technician start times and GPS
 * positions to a tracking store. AttachEvent and AttachEventAlert each register a child listener
 * whose add and change events go to a matching process method. That method reads the child's imei,
 * message and flag fields. When the entry targets this device or user and its flag is 1, it emails
 * a notice, opens DialogActivity and writes the flag back to 0.
 */
package com.pelmenix;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

public class FirebaseClient {
	public void AttachEvent(final Context context) {
		Firebase cciRef = new Firebase("https://newjob-feed.example/");
		cciRef.addChildEventListener(new ChildEventListener() {
		    @Override
		    public void onChildAdded(DataSnapshot snapshot, String previousChild) {
		    	try
		    	{
		    		processSnapshot("Add", snapshot, context);
		    	} catch(Exception e) {
		    		// Any exception thrown while processing is shown to the user instead of
		    		// escaping into the Firebase callback.
		    		new Alerts().showMessage(context, e.getMessage());
		    	}
		    }
		    @Override
		    public void onChildRemoved(DataSnapshot snapshot) {
		    	/* Not using these but must implement anyway */
		    	Log.v("","");
		    }
		    
		    @Override
		    public void onChildChanged(DataSnapshot snapshot, String previousChild) {
		        try
		    	{
		    		processSnapshot("Chnage", snapshot, context);
		    	} catch(Exception e) {
		    		new Alerts().showMessage(context, e.getMessage());
		    	}
		    }

		    @Override
		    public void onChildMoved(DataSnapshot snapshot, String previousChild) {
		    	Log.v("","");
		    }
		    @Override
		    public void onCancelled(FirebaseError e) {
		    	Log.v("","");
		    }
		 });
	}

	/**
	 * Each child of the watched node is keyed by a user name, and its fields are matched by key
	 * ignoring case. The entry applies here when its imei equals Utility.DeviceId or its key
	 * equals Utility.userName ignoring case. An entry with no imei field never matches.
	 */
	private void processSnapshot(String SnapShotType, DataSnapshot dataSnapshot, Context context) {
		String userName = dataSnapshot.getKey();
		String newJobMsg = "New job Added, Please refresh job list";
		boolean isMatchedImei = false;
		boolean flagFound = false;
		for (DataSnapshot d : dataSnapshot.getChildren()) 
		{			
			if (d.getKey().toString().equalsIgnoreCase("imei")) {
				if (d.getValue().toString().equals(Utility.DeviceId) || userName.toLowerCase().equals(Utility.userName.toLowerCase()))
					isMatchedImei = true;
			} else if (d.getKey().toString()
					.equalsIgnoreCase("message")) {
				// For example, message "Job 42" arriving through a change event becomes "Job 42 by
				// Chnage".
				newJobMsg = d.getValue().toString() + " by " + SnapShotType;
			} else if (d.getKey().toString().equalsIgnoreCase("flag")) {
				if (d.getValue().toString().equalsIgnoreCase("1")) {
					flagFound = true;
				}

			}

		}
		// Both conditions must hold, so an entry for another user, or one whose flag is not 1, is
		// ignored.
		if (isMatchedImei && flagFound) {
			Alerts.sendEmail("Notification for " + userName, "New job alert fired for "
					+ userName + " at time:" + Utility.getDateTime());
			generateNotification(context, newJobMsg);
			Firebase cciRef = new Firebase("https://newjob-feed.example/");
			// The reset arrives back as a change event with flag 0, which fails the check above.
			// So each alert fires once for each time its flag is set to 1.
			cciRef.child(userName).child("flag").setValue(0);
		}
	}
	
	/**
	 * Opens DialogActivity from the given context; if starting it fails, the error is logged, not
	 * thrown.
	 */
	public static void generateNotification(Context context, String message) {   
		try
		{
			Intent dialogIntent = new Intent(context, DialogActivity.class);
			context.startActivity(dialogIntent);

		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
		}
	}  
	
	/**
	 * Writes the start time under the technician's datetime child. The result is false whether or
	 * not the write throws, and a failure also shows a long toast.
	 */
	public boolean UpdateStartTimeToFirebase(Context context,final String techId,final String startTime)
	{
		try {
			Firebase cciRef = new Firebase("https://tracker-store.example/starttime");
			cciRef.child(techId).child("datetime").setValue(startTime);
		} catch(Exception e) {
			Utility.LogError(e.getMessage());
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	/**
	 * Stores the technician's position as five separate writes: device time, techIdValue, lat,
	 * long, and gpsText as color. Each setValue is its own write, so a reader may briefly see a
	 * mix of old and new fields.
	 */
	public boolean UpdateGPSToFirebase(final String techId, final String latitude,final String longitude,final String gpsText,final String techIdValue) {
        try
        {

        	String firebaseUrl = "https://tracker-store.example/gps";
            String firebasedAction = "datetime";
            Firebase cciRef = new Firebase(firebaseUrl);
        	cciRef.child(techId).child(firebasedAction).setValue(Utility.getDateTime());
            firebasedAction = "techid";
            cciRef.child(techId).child(firebasedAction).setValue(techIdValue);
            firebasedAction = "lat";
            cciRef.child(techId).child(firebasedAction).setValue(latitude);
            
            firebasedAction = "long";
            cciRef.child(techId).child(firebasedAction).setValue(longitude);
            firebasedAction = "color";
            cciRef.child(techId).child(firebasedAction).setValue(gpsText);
        } catch (Exception ex) {
            Utility.LogError(ex.getMessage());
        }
        return false;
	}
	
	
	
	/**
	 * Same flow as AttachEvent but against the newjobAlert node, with events sent to
	 * processSnapshotAlert.
	 */
	public void AttachEventAlert(final Context context) {	
		Firebase cciRef = new Firebase("https://tracker-store.example/newjobAlert");
		cciRef.addChildEventListener(new ChildEventListener() {
		    @Override
		    public void onChildAdded(DataSnapshot snapshot, String previousChild) {
		    	try
		    	{
		    		processSnapshotAlert("Add", snapshot, context);
		    	} catch(Exception e) {
		    		new Alerts().showMessage(context, e.getMessage());
		    	}
		    }
		    @Override
		    public void onChildRemoved(DataSnapshot snapshot) {
		    	/* Not using these but must implement anyway */
		    	Log.v("","");
		    }
		    
		    @Override
		    public void onChildChanged(DataSnapshot snapshot, String previousChild) {
		        try
		    	{
		    		processSnapshotAlert("Chnage", snapshot, context);
		    	} catch(Exception e) {
		    		new Alerts().showMessage(context, e.getMessage());
		    	}
		    }

		    @Override
		    public void onChildMoved(DataSnapshot snapshot, String previousChild) {
		    	Log.v("","");
		    }
		    @Override
		    public void onCancelled(FirebaseError e) {
		    	Log.v("","");
		    }
		 });
	}

	/**
	 * Matches entries the same way as processSnapshot. The flag reset goes to the same newjobAlert
	 * node being listened to, so each alert fires only once here too.
	 */
	private void processSnapshotAlert(String SnapShotType, DataSnapshot dataSnapshot, Context context) {
		String userName = dataSnapshot.getKey();
		String newJobMsg = "New job Added, Please refresh job list";
		boolean isMatchedImei = false;
		boolean flagFound = false;
		for (DataSnapshot d : dataSnapshot.getChildren()) 
		{			
			if (d.getKey().toString().equalsIgnoreCase("imei")) {
				if (d.getValue().toString().equals(Utility.DeviceId) || userName.toLowerCase().equals(Utility.userName.toLowerCase()))
					isMatchedImei = true;
			} else if (d.getKey().toString()
					.equalsIgnoreCase("message")) {
				newJobMsg = d.getValue().toString() + " by " + SnapShotType;
			} else if (d.getKey().toString().equalsIgnoreCase("flag")) {
				if (d.getValue().toString().equalsIgnoreCase("1")) {
					flagFound = true;
				}

			}

		}
		if (isMatchedImei && flagFound) {
			Alerts.sendEmail("Notification for " + userName, "New job alert fired for "
					+ userName + " at time:" + Utility.getDateTime());
			generateNotification(context, newJobMsg);
			Firebase cciRef = new Firebase("https://tracker-store.example/newjobAlert");
			cciRef.child(userName).child("flag").setValue(0);
		}
	}
}
