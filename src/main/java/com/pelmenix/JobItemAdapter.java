/*
 * Binds a list of Project records to list rows and turns taps on a row's select button or address
 * into screen launches. getView inflates a fresh row from rowResID, fills whichever text views the
 * layout has, and sets the adapter itself as click handler on the button and address. onClick
 * first requires GPS and network. It then either opens the project's detail screen, chosen by the
 * IsCellList and IsMDMTList flags, or opens navigation to the address. activity must be set before
 * any tap, since every check and launch goes through it.
 */
package com.pelmenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmenix.entity.Project;

import java.util.List;

public class JobItemAdapter extends BaseAdapter implements View.OnClickListener 
{	
	/**
	 * May be null with the one-argument constructor; getCount then reports 0 rows.
	 */
	private List<Project> jobsList;
	private int rowResID;
	private Context context;
	public String userName;
	public Activity activity;
	public boolean IsMDMTList = false;
	/**
	 * IsCellList wins over IsMDMTList when both are set; with neither, rows open JobTable after
	 * the priority check.
	 */
	public boolean IsCellList = false;
	
	public JobItemAdapter(Context context)
	{
       this.context = context;
	}
	public JobItemAdapter(Context context, int rowResourceID, List<Project> jobs)
	{
		super();
		this.context = context;
		rowResID = rowResourceID;
		jobsList = jobs;
	}

	@Override
	public int getCount() {
		if(jobsList == null)
			return 0;
		else
			return jobsList.size();
	}

	@Override
	public Object getItem(int position) {
		if(jobsList == null)
			return null;
		else
			return jobsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
   
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == AdapterView.INVALID_POSITION) 
		{
		      return null;		      
		}
		final Project item = jobsList.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(rowResID, parent, false);
		try{
			
		rowView.setClickable(true);		
		TextView txtProjectId = (TextView)rowView.findViewById(R.id.txtProjectId);
		if(txtProjectId!=null)
			txtProjectId.setText(item.ProjectId);
		TextView txtJobAddress = (TextView)rowView.findViewById(R.id.txtJobAddress);
		if(txtJobAddress !=null)
           txtJobAddress.setText(item.Address);
		TextView txtJobDate = (TextView)rowView.findViewById(R.id.txtJobDate);
		// Rescheduled rows, matched ignoring case, show ReschDate and ReschTime instead of Date
		// and Time.
		if(txtJobDate!=null)
		   if(item.Status.equalsIgnoreCase("Rescheduled"))
			  txtJobDate.setText(item.ReschDate);
		   else
			  txtJobDate.setText(item.Date);
		TextView txtJobTime = (TextView)rowView.findViewById(R.id.txtJobTime);
		if(txtJobTime !=null)
		   if(item.Status.equalsIgnoreCase("Rescheduled"))
 		      txtJobTime.setText(item.ReschTime);
		   else
			   txtJobTime.setText(item.Time);
		TextView txtPh1 = (TextView)rowView.findViewById(R.id.txtPh1);
		if(txtPh1!=null)
		   txtPh1.setText("Ph#1: "+item.Phone1);
		TextView txtPh2 = (TextView)rowView.findViewById(R.id.txtPh2);
   	    if(txtPh2!=null)
		   txtPh2.setText("Ph#2: "+item.Phone2);
   	    TextView txtPriority = (TextView) rowView.findViewById(R.id.txtfake1);
   	    if (txtPriority != null)
   		   txtPriority.setText("Priority: " + item.Priority);
   	    ImageView star = (ImageView)rowView.findViewById(R.id.imgStar);
		if(star!=null)
		{
		  // Star colour by status: Pending yellow, Scheduled green, Rescheduled red, No Access
		  // white; any other status keeps the layout default.
		  if(item.Status.equalsIgnoreCase("Pending"))
			  star.setImageResource(R.drawable.yellowstar);
		  if(item.Status.equalsIgnoreCase("Scheduled"))
		 	  star.setImageResource(R.drawable.greenstar);
		  if(item.Status.equalsIgnoreCase("Rescheduled"))
			  star.setImageResource(R.drawable.redstar);
	      if(item.Status.equalsIgnoreCase("No Access"))
		  	  star.setImageResource(R.drawable.whitestar);	    
		}
		Button button = (Button)rowView.findViewById(R.id.btnSelect);
		if(button!=null)
		{
		   button.setTag(item);
		   button.setOnClickListener(this);
		   if(IsMDMTList==true)
			   button.setText("Start");
		}
		// If the layout lacks txtJobAddress this throws; the catch logs it and the row is returned
		// without its address and row tap handlers.
		txtJobAddress.setTag(item);
		txtJobAddress.setOnClickListener(this);
		rowView.setOnClickListener(new OnItemClickListener(position));		
	 }
	 catch(Exception ex)
	  {
	  	  Utility.LogError(ex.getMessage());
	  }
		
		return rowView;
	}
	@Override
	public void onClick(View view) 
	{
			// Only the first missing service is switched on per tap; the tap then ends and must be
			// repeated.
			if(!Utility.isGPSON(activity))
				Utility.switchGPSON(activity);
			else   if(!Utility.isNetwork(activity))
				Utility.switchNetworkON(activity);			
			else		
		   if(view.toString().startsWith("android.widget.Button"))
		   {			   
			  Project  item =(Project)(view.getTag());
			  // These globals are read by the next screen; JobDetailGas builds its photo folder
			  // from selectedProject.
			  Constants.vzManagerName= item.Manger;
			  Constants.selectedProject =  item.ProjectId;
			  Intent intent;		 
			  if(IsCellList == true)
 			     intent = new Intent(context, JobDetailGas.class);
			  else if(IsMDMTList == true)
				 intent = new Intent(context, JobDetailMDMT.class);
			  else
			  {
				 Utility utility = new Utility(); 
		         String pJobId = utility.GetHighPriorityJob(jobsList);
		         // Example: with high-priority job P7, tapping P3 whose Priority is non-empty,
		         // while IsAnyNull is false, shows the reminder and opens nothing; tapping P7, or
		         // a job with an empty Priority, opens JobTable.
		         if (pJobId.equals(""))
		 	        intent = new Intent(context, JobTable.class);		         
		         else if(!pJobId.equals(item.ProjectId) && !item.Priority.equals("") && !utility.IsAnyNull(jobsList))
		         {
			        new Alerts().showMessage(activity, "Please select high priority job '"+pJobId+"'");
			        return;
		         }
		         else
		            intent = new Intent(context, JobTable.class);
			  }
			
		      // The detail screen reads these extras; JobDetailGas uses Address.
		      intent.putExtra("ProjectId",item.ProjectId);
		      intent.putExtra("Address",item.Address);
		      intent.putExtra("Borough", item.Borough);
		      intent.putExtra("ContactName", item.ContactName);
		      intent.putExtra("ContactTel", item.ContactTel);
		      intent.putExtra("Manger", item.Manger);
		      intent.putExtra("Phone1", item.Phone1);
		      intent.putExtra("Phone2", item.Phone2);
		      intent.putExtra("Status", item.Status);
		      intent.putExtra("TechComment", item.TechComment);
		      intent.putExtra("Utility", item.Utility);
		      intent.putExtra("FirstName",item.FirstName);
		      intent.putExtra("UserName", userName);
		      intent.putExtra("Building", item.Building);
		      intent.putExtra("ReschedDate", item.ReschDate);
		      intent.putExtra("ReschedTime", item.ReschTime);
		      intent.putExtra("ReschedNotes", item.ReschNotes);
	         activity.startActivity(intent);		  
		   }
		   else
		   {			   
			   final  Project  item =(Project)(view.getTag());
		       // Opens navigation to the row's address through the google.navigation URI scheme.
		       Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+item.Address));		 
		       activity.startActivity(navigation);		 
		     }
	}

	// A tap on the row itself, outside its select button and address, only logs the row.
	private class OnItemClickListener implements View.OnClickListener
	{
		private int position;
		OnItemClickListener(int position)
		{
			this.position = position;
		}
		@Override
		public void onClick(View view)
		{
			Log.v("JobItemAdapter", "Row clicked: " + position);
		}
	}
}
