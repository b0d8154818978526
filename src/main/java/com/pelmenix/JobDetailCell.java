package com.pelmenix;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelmenix.entity.ViewHolder;
import com.pelmenix.io.FileInfo;

import java.io.File;

/**
 * Shows one job's details from intent extras and a selectable grid of the project's pictures.
 */
public class JobDetailCell extends Activity {

	private ImageAdapter imageAdapter;
	private Bitmap[] thumbnails;
	private boolean[] thumbnailsselection;
	private String[] arrPath;
	private int count;

	protected TextView txtProjectId;
	protected TextView txtAddress;
	protected TextView txtTel;
	protected TextView txtAltTel;
	protected TextView txtBorough;
	protected TextView txtUtility;
	protected TextView txtContact;
	protected TextView txtContactTel;
	protected TextView txtManager;
	protected TextView txtTechComment;
	protected EditText txtInvoiceNotes;
	private Button btnSubmitt;
	private String address;
	private String building;
	private String currentPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_detail_cell);

		try {
			Bundle b = this.getIntent().getExtras();

			// Only the cell-screen flag is left true among the screen flags.
			Utility.isAtJobScreen = false;
			Utility.isAtMDMTScreen = false;
			Utility.isAtCellSceen = true;
			Utility.setContext(this);
			
			btnSubmitt = (Button) findViewById(R.id.btnSubmitt_cell);

			txtProjectId = (TextView) findViewById(R.id.txtFirst_cell);
			// selectedProject must be set before LoadPictures, which reads it.
			Constants.selectedProject = b.getString("ProjectId");
			String first = b.getString("FirstName");
			txtProjectId.setText(first);
			txtProjectId.setFocusable(true);
			txtProjectId.setFocusableInTouchMode(true);
			txtProjectId.requestFocus();

			txtAddress = (TextView) findViewById(R.id.txtAddress_cell);
			address = b.getString("Address");
			txtAddress.setText(address);
			
			txtTel = (TextView) findViewById(R.id.txtTel_cell);
			String value = b.getString("Phone1");
			txtTel.setText(value);

			txtAltTel = (TextView) findViewById(R.id.txtAltTel_cell);
			value = b.getString("Phone2");
			txtAltTel.setText(value);

			txtBorough = (TextView) findViewById(R.id.txtBorough_cell);
			value = b.getString("Borough");
			txtBorough.setText(value);

			txtUtility = (TextView) findViewById(R.id.txtUtility_cell);
			value = b.getString("Utility");
			txtUtility.setText(value);

			txtContact = (TextView) findViewById(R.id.txtContact_cell);
			value = b.getString("ContactName");
			txtContact.setText(value);

			txtContactTel = (TextView) findViewById(R.id.txtContactTel_cell);
			value = b.getString("ContactTel");
			txtContactTel.setText(value);

			txtManager = (TextView) findViewById(R.id.txtManager_cell);
			// The extra is read under the key "Manger", so the sender must use that exact
			// spelling.
			value = b.getString("Manger");
			txtManager.setText(value);

			txtTechComment = (TextView) findViewById(R.id.txtTechComment_cell);
			value = b.getString("TechComment");
			txtTechComment.setText(value);

			building = b.getString("Building");
			LoadPictures();

		} catch (Exception ex) {
			Utility.LogError(ex.getMessage());
			new Alerts().showMessage(JobDetailCell.this, ex.getMessage());

		}

	}

	/**
	 * Load pictures from the folder
	 */
	public void LoadPictures() {
		try {
			FileInfo finfo = new FileInfo();
			
			File projectFolder = finfo.GetProjectFolder(Constants.selectedProject);
			currentPath = projectFolder.getAbsolutePath();
			
			String[] projection = { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media._ID };
			File appimgFolder = new File(currentPath);
			Uri baseUri = Uri.fromFile(appimgFolder);
			
			try {
				Cursor cursor = getContentResolver().query(baseUri, projection, null,
						null, MediaStore.Images.Media._ID);
			} catch (Exception e) {
				new Alerts().showMessage(
						JobDetailCell.this,
						e.getMessage());
			}

			// listFiles yields null when the project folder is missing, which ends in the catch
			// below with an alert.
			File[] flist = projectFolder.listFiles();
			count = flist.length;
			thumbnails = new Bitmap[count];
			arrPath = new String[count];
			thumbnailsselection = new boolean[count];

			for (int i = 0; i < flist.length; i++) {
				String path = flist[i].getAbsolutePath();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at 1/8 width and height, 1/64 of the pixels: 4000x3000 becomes 500x375.
				// Non-image files decode to null and show no picture.
				options.inSampleSize = 8;

				thumbnails[i] = BitmapFactory.decodeFile(path, options);

				arrPath[i] = path;
			}

			GridView imagegrid = (GridView) findViewById(R.id.picsGallary);

			// A fresh adapter makes the grid read the newly built arrays and count.
			imageAdapter = new ImageAdapter();
			imagegrid.setAdapter(imageAdapter);
		
		} catch (Exception ex) {
			Utility.LogError(ex.getMessage());
			new Alerts().showMessage(
					JobDetailCell.this,
					ex.getMessage());
			
		}

	}

	public void OnClickSubmitt(View view) {
		try {
			FileInfo f = new FileInfo();
			File projectfolder = f.GetProjectFolder(Constants.selectedProject);
			String body = "Files of project:" + Constants.selectedProject;
			// Add label in the subject text
			String subject = address + " <> " + Constants.selectedProject
					+ " <> " + "2009" + " <> " + "Pics 263"
					+ " <> " + "Job Pictures";
			// Send email
			Alerts.sendEmailImages(body, subject,
					projectfolder.getAbsolutePath(), projectfolder.list());

			new Alerts().showMessage(JobDetailCell.this,
					"Images updated on server successfully");

		} catch (Exception ex) {
			Utility.LogError(ex.getMessage());
			new Alerts().showMessage(
					JobDetailCell.this,
					ex.getMessage());
		}
	}

	/**
	 * Delete the selected images from the folder
	 * 
	 * @param view
	 */
	public void onDelImages(View view) {
		try {
			GridView imagegrid = (GridView) findViewById(R.id.picsGallary);
			// Selection indices line up with arrPath. The reload afterwards rebuilds every array
			// from the folder.
			int len = thumbnailsselection.length;

			for (int i = 0; i < len; i++) {
				if (thumbnailsselection[i]) {
					// Delete image content
					File f = new File(arrPath[i]);
					f.delete();
					thumbnailsselection[i] = false;
				}
			}
			LoadPictures();
		} catch (Exception ex) {
			Utility.LogError(ex.getMessage());
			new Alerts().showMessage(
					JobDetailCell.this,
					ex.getMessage());
		}

	}

	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Must equal the length of the three arrays, or getView indexes past them.
		 */
		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				ViewHolder holder;
				// Check if there is a view to recycle, otherwise create a new
				// one
				if (convertView == null) {
					holder = new ViewHolder();

					convertView = mInflater.inflate(R.layout.gallaryitem, null);

					holder.imageview = (ImageView) convertView
							.findViewById(R.id.thumbImage);
					holder.checkbox = (CheckBox) convertView
							.findViewById(R.id.itemCheckBox);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// hold the current index position in Checkbox and Imageview
				holder.checkbox.setId(position);
				holder.imageview.setId(position);

				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// on click toggling the selection
						CheckBox cb = (CheckBox) v;
						int id = cb.getId();
						// Toggles both the checkbox and the stored selection, so they stay in
						// step.
						if (thumbnailsselection[id]) {
							cb.setChecked(false);
							thumbnailsselection[id] = false;
						} else {
							cb.setChecked(true);
							thumbnailsselection[id] = true;
						}
					}
				});
				holder.imageview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// on click opening the image in a viewer, which reads it through the
						// app's FileProvider: a file URI may not leave the app.
						int id = v.getId();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(),
								getString(R.string.file_provider_authority), new File(arrPath[id])), "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);

					}
				});
				holder.imageview.setImageBitmap(thumbnails[position]);
				holder.checkbox.setChecked(thumbnailsselection[position]);
				holder.id = position;

			} catch (Exception ex) {
				Utility.LogError(ex.getMessage());
				new Alerts().showMessage(getApplicationContext(),
						ex.getMessage());
			}

			return convertView;
		}

	}

	/**
	 * Start camera intent for image capture
	 * 
	 * @param view
	 */
	public void OnClickCamera(View view) {
		try {

			InitIntentCamera();

		} catch (Exception e) {
			Utility.LogError(e.getMessage());
			new Alerts().showMessage(JobDetailCell.this, e.getMessage());

		}
	}

	protected void onActivityResult1(final int requestCode,
			final int resultCode, final Intent data) {
		// Both OK and cancel reload the grid, picking up any file the camera wrote.
		switch (resultCode) {
		case Activity.RESULT_OK:
			try {
				onPhotoTaken(data);
			} catch (Exception ex) {
				Utility.LogError(ex.getMessage());
				new Alerts().showMessage(
						JobDetailCell.this,
						ex.getMessage());
			}
			break;

		case Activity.RESULT_CANCELED:
			// User cancelled the image capture
			try {
				Log.i("MakeMachine", "User cancelled");
				onPhotoTaken(data);
			} catch (Exception ex) {
				Utility.LogError(ex.getMessage());
				new Alerts().showMessage(
						JobDetailCell.this,
						ex.getMessage());
			}
			break;

		default:
			break;
		}
	}

	protected void onPhotoTaken(Intent data) {
		try {
			
			LoadPictures();

		} catch (Exception ex) {
			Utility.LogError(ex.getMessage());
			new Alerts().showMessage(
					JobDetailCell.this,
					ex.getMessage());
		}
	}

	/**
	 * Initiate intent for camera
	 */
	private void InitIntentCamera() {
		try {
			// The new photo is named by the current time in milliseconds, e.g.
			// "<currentPath>/<millis>.jpg".
			String filepath = currentPath + "/"
					+ System.currentTimeMillis() + ".jpg";
			// Create intent object referencing to Camera application

			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	
			File fnew = new File(filepath);
            Uri outputFileUri = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.file_provider_authority), fnew);
            // On API 21 and below the URI grant travels via ClipData plus flags, so the camera app
            // can write to the content URI.
            if (Build.VERSION.SDK_INT <= 21) {
                intent.setClipData(ClipData.newRawUri("", outputFileUri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
	
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
			// Used to prompt title when displaying captured image
			intent.putExtra("title", "Cell Image");
	
			// Check if there is an activity to perform this action?
			if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
				// Request code 0. onActivityResult ignores codes and simply reloads.
				startActivityForResult(intent, 0);
			}
	
		} catch (Exception e) {
			Utility.LogError(e.getMessage());
			new Alerts().showMessage(JobDetailCell.this, e.getMessage());

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

       // Reloads on any result, so a cancelled capture still refreshes the grid.
       try{

           LoadPictures();

       } catch (Exception ex) {
			Utility.LogError(ex.getMessage());
			new Alerts().showMessage(
					JobDetailCell.this,
					ex.getMessage());
		}

	}
	
	/**
	 * Returns the newest MediaStore image id, ordered by _ID descending, or 0 when there are no
	 * images.
	 */
	private int getLastImageId(){
        final String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";
        @SuppressWarnings("deprecation")
		final Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
        if(imageCursor.moveToFirst()){
            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            imageCursor.close();
            return id;
        }else{
            return 0;
        }
    }
	
	private void removeImage(int id) {
	    ContentResolver cr = getContentResolver();
	    // Deletes the single MediaStore row whose _ID matches.
	    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{Long.toString(id)} );
	}

}
