package com.pelmenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Alerts {
	@SuppressWarnings("deprecation")
	public void ShowUserAddedAlert(final Context con){
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle("CCI Installer");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		DialogListner listener = new DialogListner();
		builder.setMessage("User Added successfully");
		builder.setPositiveButton("Ok", listener);
		builder.create().show();
	}
	
	
	/**
	 * A plain Dialog with no buttons, closed only by back or an outside tap.
	 */
	public void CatchError(Context con,String msg){
		Dialog builder = new Dialog(con);
		builder.setTitle("Error");
	    TextView tv = new TextView(con);
	    tv.setText(msg);
	    builder.setContentView(tv);
	    builder.show();
	}
	
	/**
	 * Attachments are added in list order inside the same try as the send, so one failing
	 * attachment stops the whole mail. A null list sends plain text.
	 */
	public static void sendEmail(String[] toEmails, String emailContent, String subject, List<String> files){
		String fromEmail = "alerts@mailer.example";
		String fromPassword = "<SMTP_PASSWORD>";
		
		EmailUtils emailUtility = new EmailUtils(fromEmail, fromPassword);
		
		emailUtility.setFrom("alerts@mailer.example");
		emailUtility.setTo(toEmails);  
		emailUtility.setHost("smtp.gmail.com");
		emailUtility.setPort("465");
		emailUtility.setSubject(subject);
		try{
			if (files != null){
				for (int i=0; i<files.size(); i++)
					emailUtility.addAttachment(files.get(i));
			}
			
			emailUtility.sendSimple(emailContent);
		}catch(Exception excep){
			Utility.LogError(excep.getMessage());
		}
	}	
	
	public void ShowImage(Context con,String filePath){
		try{
			ImageView iv = new ImageView(con);
	    	iv.setMinimumWidth(600);
	    	iv.setMinimumHeight(600);
	    	BitmapFactory.Options options = new BitmapFactory.Options();
		    // This decodes at a quarter of the width and height, a sixteenth of the pixels. For
		    // example, 2400x3200 becomes 600x800.
		    options.inSampleSize = 4;
		    // decodeFile returns null for a missing or undecodable file, which leaves the view
		    // empty rather than throwing.
		    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		    iv.setImageBitmap(bitmap);
		    
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(con);
			builder.setTitle("CCI Installer");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			
			DialogListner listener = new DialogListner();
			builder.setView(iv);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});
			builder.setNegativeButton("Cancel", listener);
			builder.create().show();
		}catch(Exception excep){
			Utility.LogError(excep.getMessage());
			new Alerts().showMessage(con, excep.getMessage());
		}
	}
	
	/**
	 * Not cancelable, so the only way out is OK, which starts the store update.
	 */
	public void showNewVersion(final CCIPad con){
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle("CCI Installer");
		builder.setMessage("There is a new version please update");
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					new WebServiceClient().LoadStore(con);
				} catch (Exception e) {
					Utility.LogError(e.getMessage());
					Alerts obj = new Alerts();
					obj.showMessage(con, e.getMessage());
				}
			}
		});
		builder.show();
	}
	
	public void showInput(final JobTable con){
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle("CCI Installer");
		builder.setMessage("Please type notes and click OK");
		final EditText input = new EditText(con);
		builder.setView(input);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try{
					String technicianNotes = input.getText().toString();
					// Notes are stored on con.ip before the packet is sent, so the packet carries
					// them. Cancel leaves Notes unchanged and sends nothing.
					con.ip.Notes= technicianNotes;
					new WebServiceClient().sendInitialDataPacket(con,con.ip);
				}catch(Exception ex){
					Utility.LogError(ex.getMessage());
				    new Alerts().showMessage(con, ex.getMessage());
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		builder.show();
	}
	
	
	public void showMessage(Context con, String message){
		try{
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(con);
			builder.setTitle("CCI Installer");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			
			DialogListner listener = new DialogListner();
			builder.setMessage(message);
			builder.setPositiveButton("OK", listener);
			builder.create().show();
		}catch(Exception excep){
			Utility.LogError(excep.getMessage());
			// The failure is reported by email rather than another dialog, since building a dialog
			// is what just failed.
			sendEmail(excep.getMessage(),con,"showMessage in Alerts");
		}
	}
	
	public static void showMessage(Context con, String message,String userId){
		try{
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(con);
		builder.setTitle("CCI Installer");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set before the activity starts, so a later job-list update refreshes
				// the job screen.
				Utility.isAtJobScreen = true;
				Intent intent = null;
				intent = new Intent(con,JobsRoot.class);
				intent.putExtra("UserName", userId);
				con.startActivity(intent);
			}
		});
		builder.create().show();
		}catch(Exception excep){
			Utility.LogError(excep.getMessage());
			sendEmail(excep.getMessage(),con,"showMessage overloaded in Alerts");
		}
	}
	
	static MediaPlayer	mMediaPlayer;
	static final int  	DIALOG_OK			= 0;
	static boolean 		isRunning;
	@SuppressWarnings("deprecation")
	public static void projectBeep(final Context con){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(con);
		builder.setTitle("CCI Installer");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("The Job list has been updated!");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id){
					            	// The flag is cleared first, so the next update can raise a
					            	// new alert even if the screen refresh below throws.
					            	isRunning = false;
					            	try{
						            	// Only the first true screen flag is checked. A refresh
						            	// happens only when the current context's exact class
						            	// matches, so subclasses are skipped and the cast cannot
						            	// fail.
						            	if (Utility.isAtJobScreen){
						            		if (Utility.currentContext.getClass() == Class.forName("com.pelmenix.JobsView")){
											((JobsView)Utility.currentContext).refreshProjects();
						            		}
						            	}else if (Utility.isAtMDMTScreen){
						            		if (Utility.currentContext.getClass() == Class.forName("com.pelmenix.DRCJobsView")){
											((DRCJobsView)Utility.currentContext).refreshProjects();
						            		}
						            	} else if (Utility.isAtCellSceen){
						            		if (Utility.currentContext.getClass() == Class.forName("com.pelmenix.CellJobsView")){
						            			((CellJobsView)Utility.currentContext).refreshProjects();
					            		}
					            	}
					            	}catch(Exception excep){
					            		Utility.LogError(excep.getMessage());
					            		sendEmail(excep.getMessage(),con,"ProjectBeep in Alerts");
					            	}
					            	if (mMediaPlayer != null){
					            		mMediaPlayer.stop();
					            		mMediaPlayer.release();
					            		mMediaPlayer = null;
					            	}
					            	((DialogActivity)con).finish();
				    }});
		// The back key or an outside tap ends the alert as well: the beep stops and the flag clears.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog){
					            	isRunning = false;
					            	if (mMediaPlayer != null){
					            		mMediaPlayer.stop();
					            		mMediaPlayer.release();
					            		mMediaPlayer = null;
					            	}
				    }});
		// Only one update alert (and beep) at a time
		if (!isRunning){
		 isRunning = true;
		 builder.create().show();
		 playAudio(con);
		}
	}
	public static void playAudio(Context con) {
		try {
		// MediaPlayer.create returns null when the resource cannot be prepared. The next call then
		// throws, and the catch below logs it without beeping.
		mMediaPlayer = MediaPlayer.create(con, R.raw.beep);
		// With looping on, the completion listener is not called, so the beep continues until the
		// OK handler or the alert's cancel stops and releases the player.
		mMediaPlayer.setLooping(true);
		Log.e("beep", "started0");
		mMediaPlayer.start();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

		@Override
			public void onCompletion(MediaPlayer mp) {
			}
		});
		} catch (Exception e) {
			Utility.LogError(e.getMessage());
			Log.e("beep", "error: " + e.getMessage(), e);
		}
	}
	@SuppressWarnings("static-access")
	public static void showSign(Context con,final String filePath, final ImageView iv,final JobDetailMDMT parent){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(con);
		builder.setTitle("Sign and Click OK");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		
		DialogListner listener = new DialogListner();
		final DrawView v = new DrawView(con);
		builder.setView(v);
	    builder.setInverseBackgroundForced(true);
		builder.setMessage("I have reviewed the work and it is to my satisfaction.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				File f= new File(filePath);
				v.saveAsJpg(f, v);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
			    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			    // The signature is saved to filePath and then read back. A null bitmap means
			    // nothing usable was written, so signTaken and the packet stay unchanged.
			    if (bitmap != null){
			    	parent.signTaken = true;
			    	// Update the Cust Info local file as well
			    	try{
				    	FileInfo info = new FileInfo();
				        File taskDir = info.GetProjectFolder(parent.projectNo);
				        // The meta file is named after the project number, so project 1234 writes
				        // eTime into "1234.txt" in that project's folder.
				        info.WriteToMetaFile(taskDir, parent.projectNo+".txt", Constants.eTime, Utility.getServerDateTime());
			    	}catch(Exception excep){
			    		Utility.LogError(excep.getMessage());
			    		sendEmail(excep.getMessage(),con,"ShowSign in Alerts");
			    	}
				    iv.setImageBitmap(bitmap);
					try{
						Location location = parent.GetLocation();
						if (location != null){
							parent.packet.SignLatitude =  String.valueOf(location.getLatitude());
							parent.packet.SignLongitude = String.valueOf(location.getLongitude());
						}
						ExifHelper exifHelper = new ExifHelper();
						if (location!= null){
						    exifHelper.AddGeoInfo(filePath, location.getLatitude(), location.getLongitude());
						}
						else{
							// Without a location the EXIF geotag is written as 0.0, 0.0, while the
							// packet's latitude and longitude keep their earlier values.
							exifHelper.AddGeoInfo(filePath, 0.0, 0.0);
						}
						exifHelper.AddDateTimeInfo(filePath);
					}catch(Exception excep){
						Utility.LogError(excep.getMessage());
						sendEmail(excep.getMessage(),con,"Showsign in Alerts");
					}
					// This is set after the EXIF try block, so a failed geotag still records the
					// sign time.
					parent.packet.SignPictureTime = Utility.getDateTime();
			    }
			}
		});
		builder.setNegativeButton("Cancel", listener);
		builder.create().show();
	}
	
	
	@SuppressWarnings("static-access")
	public static void showSign(final Context con,final String filePath, final ImageView iv, final JobTable parent){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(con);
		builder.setTitle("Sign and Click OK");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		
		DialogListner listener = new DialogListner();
		final DrawView v = new DrawView(con);
		builder.setView(v);
		builder.setInverseBackgroundForced(true);
		builder.setMessage("I have reviewed the work and it is to my satisfaction.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
				File f= new File(filePath);
				v.saveAsJpg(f, v);
				BitmapFactory.Options options = new BitmapFactory.Options();
			    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			    if (bitmap != null){
			    	parent.signTaken = true;
				    iv.setImageBitmap(bitmap);
				    // Update the Cust Info local file as well
				    try{
				    FileInfo info = new FileInfo();
			        File taskDir = info.GetProjectFolder(parent.projectNo);
			        info.WriteToMetaFile(taskDir, parent.projectNo + ".txt", Constants.eTime, Utility.getServerDateTime());
				    }catch(Exception excep){
				    	Utility.LogError(excep.getMessage());
				    	sendEmail(excep.getMessage(),con,"ShowSign overload in Alerts");
				    }
					// This overload writes no EXIF data and reads the location outside any try
					// block.
					Location location = parent.GetLocation();
					if (location != null){
						parent.packet.SignLatitude =  String.valueOf(location.getLatitude());
						parent.packet.SignLongitude = String.valueOf(location.getLongitude());
					}
					parent.packet.SignPictureTime = parent.getDateTime();
			    }
			}
		});
		builder.setNegativeButton("Cancel", listener);
		builder.create().show();
	}
	
	@SuppressWarnings("static-access")
	public static void showSign(final Context con,final String filePath, final ImageView iv, final JobDetailGas parent){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(con);
		builder.setTitle("Sign and Click OK");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		
		DialogListner listener = new DialogListner();
		final DrawView v = new DrawView(con);
		builder.setView(v);
		builder.setInverseBackgroundForced(true);
		builder.setMessage("I have reviewed the work and it is to my satisfaction.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
				File f= new File(filePath);
				v.saveAsJpg(f, v);
				BitmapFactory.Options options = new BitmapFactory.Options();
			    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			    if (bitmap != null){
			    	parent.signTaken = true;
			    	// A signature already counted counts no more.
			    	ComplexEntity entity = (ComplexEntity)iv.getTag();
			    	if (entity.Path.equals(""))
			    		parent.takenScreenPic ++;
			    	entity.Path = filePath;
				    iv.setImageBitmap(bitmap);
				    // Update the Cust Info local file as well
				    try{
				    	FileInfo info = new FileInfo();
				    	// This overload takes the project from Constants.selectedProject, not from
				    	// parent.
				    	File taskDir = info.GetProjectFolder(Constants.selectedProject);
				    	info.WriteToMetaFile(taskDir, Constants.selectedProject + ".txt", Constants.eTime, Utility.getServerDateTime());
				    }catch(Exception excep){
				    	Utility.LogError(excep.getMessage());
				    	sendEmail(excep.getMessage(),con,"ShowSign overload in Alerts");
				    }
			    }
			}
		});
		builder.setNegativeButton("Cancel", listener);
		builder.create().show();
	}
	
	
	
	public static void showMaterialGaspopup(Context con){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(con);
		builder.setTitle("Enter Material and Click OK");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		
		DialogListner listener = new DialogListner();
		LayoutInflater inflater = LayoutInflater.from(con);
		View v1 =  inflater.inflate(R.layout.material_gaspopup, null);
		builder.setView(v1);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.setNegativeButton("Cancel", listener);
		builder.create().show();
	}
	
	@SuppressWarnings("static-access")
	public static void showMaterialPopup(final Context con, final JobDetailMDMT parent){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(con);
		builder.setTitle("Enter Material and Click OK");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		DialogListner listener = new DialogListner();
		LayoutInflater inflater = LayoutInflater.from(con);
		
		final View v = inflater.inflate(R.layout.material_dialog, null);
		Spinner spnManager = (Spinner) v.findViewById(R.id.spnManager);
		List<String> mgList = new ArrayList<String>();
		WebServiceClient wsc = new WebServiceClient();
		// The manager list is fetched synchronously while the dialog is built, so the dialog
		// appears only after this call returns.
		mgList = wsc.GetAllManagers();
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(con, android.R.layout.simple_spinner_item,mgList);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
		spnManager.setAdapter(spinnerArrayAdapter);
		String vzManager = Constants.vzManagerName;
		// Preselection needs an exact string match; otherwise the spinner keeps its first item.
		if (mgList.contains(vzManager)){
			int spinnerPosition = mgList.indexOf(vzManager);
			spnManager.setSelection(spinnerPosition);
		}
		final CheckBox chk = (CheckBox) v.findViewById(R.id.chkSel);
		 builder.setView(v);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
				// Nothing is written to the packet and nothing is submitted unless the checkbox is
				// ticked.
				if (chk.isChecked()){
					Location location = parent.GetLocation();
					if (location != null){
						parent.packet.SignLatitude =  String.valueOf(location.getLatitude());
						parent.packet.SignLongitude = String.valueOf(location.getLongitude());
					}
					// This path stamps the sign time with server time.
					parent.packet.SignPictureTime = Utility.getServerDateTime();
				    TextView lblItem1 = (TextView) v.findViewById(R.id.lblItem1);
				    TextView lblItem2 = (TextView) v.findViewById(R.id.lblItem2);
				    TextView lblItem3 = (TextView) v.findViewById(R.id.lblItem3);
				    TextView lblItem4 = (TextView) v.findViewById(R.id.lblItem4);
				    TextView lblItem5 = (TextView) v.findViewById(R.id.lblItem5);
				    TextView lblItem6 = (TextView) v.findViewById(R.id.lblItem6);
				    TextView lblItem7 = (TextView) v.findViewById(R.id.lblItem7);
				    EditText txtQty1 = (EditText) v.findViewById(R.id.txtQty1);
				    EditText txtQty2 = (EditText) v.findViewById(R.id.txtQty2);
				    EditText txtQty3 = (EditText) v.findViewById(R.id.txtQty3);
				    EditText txtQty4 = (EditText) v.findViewById(R.id.txtQty4);
				    EditText txtQty5 = (EditText) v.findViewById(R.id.txtQty5);
				    EditText txtQty6 = (EditText) v.findViewById(R.id.txtQty6);
				    EditText txtQty7 = (EditText) v.findViewById(R.id.txtQty7);
				    int value1 =0;
				    int value2  =0;
				    int value3  =0;
				    int value4  =0;
				    int value5  =0;
				    int value6  =0;
				    int value7  =0;
				    try{
				    	// Blank or non-numeric text throws NumberFormatException, which is logged,
				    	// and the quantity stays 0.
				    	value1= Integer.parseInt(txtQty1.getText().toString());
				    }catch(Exception excep){
				    	Utility.LogError(excep.getMessage());
				    }
				    try{
				    	value2= Integer.parseInt(txtQty2.getText().toString());
				    }catch(Exception excep){
				    	Utility.LogError(excep.getMessage());
				    }
				    try{
				    	value3= Integer.parseInt(txtQty3.getText().toString());
				    }catch(Exception excep){
				    	Utility.LogError(excep.getMessage());
				    }
				    try{
				    	value4= Integer.parseInt(txtQty4.getText().toString());
				    }catch(Exception excep){
				    	Utility.LogError(excep.getMessage());
				    }
				    try{
				    	value5= Integer.parseInt(txtQty5.getText().toString());
				    }catch(Exception excep){
				    	Utility.LogError(excep.getMessage());
				    }
				    try{
				    	value6= Integer.parseInt(txtQty6.getText().toString());
				    }catch(Exception excep){
				    	Utility.LogError(excep.getMessage());
				    }
				    try{
				    	value7= Integer.parseInt(txtQty7.getText().toString());
				    }catch(Exception excep){
				    	Utility.LogError(excep.getMessage());
				    }
				    // Only positive quantities are kept. For example, "3" stores the label and Qty
				    // "3", while "0", "-2" or blank clear both item and quantity to "".
				    if (value1>0){
				    	parent.packet.Item1 = lblItem1.getText().toString();
				    	parent.packet.Qty1 = String.valueOf(value1);
				    }else{
				    	parent.packet.Item1 = "";
				    	parent.packet.Qty1 = "";
				    }
				    if (value2>0){
				    	parent.packet.Item2 = lblItem2.getText().toString();
				    	parent.packet.Qty2 = String.valueOf(value2);
				    }else{
				    	parent.packet.Item2 = "";
				    	parent.packet.Qty2 = "";
				    }
				    if (value3>0){
				    	parent.packet.Item3 = lblItem3.getText().toString();
				    	parent.packet.Qty3 = String.valueOf(value3);
				    }else{
				    	parent.packet.Item3 = "";
				    	parent.packet.Qty3 = "";
				    }
				    if (value4>0){
				    	parent.packet.Item4 = lblItem4.getText().toString();
				    	parent.packet.Qty4 = String.valueOf(value4);
				    }else{
				    	parent.packet.Item4 = "";
				    	parent.packet.Qty4 = "";
				    }
				    if (value5>0){
				    	parent.packet.Item5 = lblItem5.getText().toString();
				    	parent.packet.Qty5 = String.valueOf(value5);
				    }else{
				    	parent.packet.Item5 = "";
				    	parent.packet.Qty5 = "";
				    }
				    if (value6>0){
				    	parent.packet.Item6 = lblItem6.getText().toString();
				    	parent.packet.Qty6 = String.valueOf(value6);
				    }else{
				    	parent.packet.Item6 = "";
				    	parent.packet.Qty6 = "";
				    }
				    if (value7>0){
				    	parent.packet.Item7 = lblItem7.getText().toString();
				    	parent.packet.Qty7 = String.valueOf(value7);
				    }else{
				    	parent.packet.Item7 = "";
				    	parent.packet.Qty7 = "";
				    }
				    // Submission happens before the manager update, so a failed manager update
				    // cannot block it.
				    parent.DoSubmitt();
				    try{
				    	// getSelectedItem is null when the manager list is empty, and then no
				    	// update is sent.
				    	if (spnManager.getSelectedItem()!= null){
				    		String manager = spnManager.getSelectedItem().toString();
				    		wsc.UpdateManager(manager,parent.packet.ProjectID);
				    	}
					}catch(Exception excep){
						Utility.LogError(excep.getMessage());
					}
				}else{
					new Alerts().showMessage(con, "Please check first the Verizon Manager");
				}
			}
		});
		builder.setNegativeButton("Cancel", listener);
		builder.create().show();
	}
	/**
	 * These overloads differ only by parameter order. This one (error, con, methodName) mails both
	 * recipients and puts the device ID in the subject.
	 */
	public static void sendEmail(String error, Context con, String methodName){
		  String userID =  Utility.GetID(con);
		  EmailUtils objMail = new EmailUtils("alerts@mailer.example","<SMTP_PASSWORD>");
		  objMail.setFrom("alerts@mailer.example");
		  String toArray[] = {"support@mailer.example","dev@mailer.example"};
		  objMail.setTo(toArray);
		  objMail.setHost("smtp.gmail.com");
		  objMail.setPort("465");
		  objMail.setSubject("Tablet Error at device :"+userID+" for User:"+Utility.userName);
		  try {
			  objMail.sendSimple("ERROR at location :"+methodName+"- Error Detail:"+error);
		  } catch (Exception e1) {
			  Utility.LogError(e1.getMessage());
			  e1.getMessage();
		  }
    }
	
	/**
	 * (error, methodName) mails one recipient and needs no Context.
	 */
	public static void sendEmail(String error, String methodName){
		  EmailUtils objMail = new EmailUtils("alerts@mailer.example","<SMTP_PASSWORD>");
		  objMail.setFrom("alerts@mailer.example");
		  String toArray[] = {"dev@mailer.example"};
		  objMail.setTo(toArray);
		  objMail.setHost("smtp.gmail.com");
		  objMail.setPort("465");
		  objMail.setSubject("Tablet Error for User:"+Utility.userName);
		  try {
			  objMail.sendSimple("ERROR at location :"+methodName+"- Error Detail:"+error);
		  } catch (Exception e1) {
			  Utility.LogError(e1.getMessage());
			  e1.getMessage();
		  }
   }
	
	/**
	 * (error, methodName, con) appends the app version to the body.
	 */
	public static void sendEmail(String error, String methodName, Context con){
		  EmailUtils objMail = new EmailUtils("alerts@mailer.example","<SMTP_PASSWORD>");
		  objMail.setFrom("alerts@mailer.example");
		  String toArray[] = {"support@mailer.example","dev@mailer.example"};
		  objMail.setTo(toArray);
		  objMail.setHost("smtp.gmail.com");
		  objMail.setPort("465");
		  objMail.setSubject("Tablet Error for User:"+Utility.userName);
		  try {
			  objMail.sendSimple("ERROR at location :"+methodName+"- Error Detail:"+error+"- Version:"+getCurrVersion(con));
		  } catch (Exception e1) {
			  e1.getMessage();
		  }
   }
	
	/**
	 * Returns "" when the package lookup fails, so callers always get a non-null string.
	 */
	public static String getCurrVersion(Context con){
		String currversion="";
		try {
			currversion = con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
		}catch (Exception excep) {
			Utility.LogError(excep.getMessage());
		}
		return currversion;
	}
	
	/**
	 * If the attachment cannot be added, the send is skipped.
	 */
	public static void sendQueueFile(String fileName){
		EmailUtils objMail = new EmailUtils("alerts@mailer.example","<SMTP_PASSWORD>");
		objMail.setFrom("alerts@mailer.example");
		String toArray[] = {"dev@mailer.example"};
		objMail.setTo(toArray);
		objMail.setHost("smtp.gmail.com");
		objMail.setPort("465");
		objMail.setSubject("File(s) for User:"+Utility.userName);
		try {
			objMail.addAttachment(fileName);
			objMail.sendSimple("See attachment");
			} catch (Exception e1) {
			Utility.LogError(e1.getMessage());
			e1.getMessage();
			}
	}
	
	/**
	 * Each attachment has its own try, so a bad file is skipped and the rest are still sent. Paths
	 * join as mainFolder + "/" + name, for example "pics" and "a.jpg" give "pics/a.jpg".
	 */
	public static void sendEmailImages(String emailContent,String subject, String mainFolder,String[] filesArray){
		  String fromEmail = "alerts@mailer.example";
		  EmailUtils objMail = new EmailUtils(fromEmail,"<SMTP_PASSWORD>");
		  objMail.setFrom(fromEmail);
		  String toArray[] = {"collection@billing.example","dev@mailer.example"};
		  objMail.setTo(toArray);
		  objMail.setHost("smtp.gmail.com");
		  objMail.setPort("465");
		  objMail.setSubject(subject);
		  
		  if (filesArray != null){
			 for (int j=0; j<filesArray.length; j++)
				 {
				 try{
					objMail.addAttachment(mainFolder + "/"+ filesArray[j]);
				}catch(Exception e){
					e.printStackTrace();
		       	}
     		}
		  }
    	 try{
       		  objMail.sendSimple(emailContent);
       	    } catch (Exception e1) {
       		  Utility.LogError(e1.getMessage());
       	      e1.toString();
       	    }
	}
}
