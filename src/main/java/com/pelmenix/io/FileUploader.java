/*
 * Sends image and queue files to an HTTP server in four ways: a raw HttpURLConnection POST of the
 * file bytes, a synchronous loopj client with form parameters, and Apache HttpClient multipart
 * POSTs to three handlers. Each method builds its own client and request and shares no state with
 * the others, except that UploadImage reports through the uploaded field its callback sets. The
 * multipart methods get the app root folder through FileInfo, which doubles as the folder for the
 * Error.txt log they append to. UploadImageViaMime also edits the upload queue file and reports a
 * missing image through WebServiceClient.
 */
package com.pelmenix.io;

import android.util.Log;

import com.pelmenix.Alerts;
import com.pelmenix.Constants;
import com.pelmenix.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileUploader {
		
	 /**
	  * Shared by all UploadImage calls on this instance and set from the response callback, which runs
	  * before post returns.
	  */
	 boolean uploaded = false;
	 
	 // uploads the image as a raw multipart POST
	 public boolean DoMultipart1(String uploadFilePath, String projectId, String fileName) throws IOException
     {
         // Both streams are declared outside the try so the finally block can close them; the null
         // checks skip whichever one was never opened.
         FileInputStream fileInputStream = null;
         DataOutputStream outputStream = null;
         try {
            // The body is the file's raw bytes; the project id and file name travel only as
            // request headers.
            String upLoadServerUri = "https://uploads.example/upload/";
            File sourceFile = new File(uploadFilePath);
            fileInputStream = new FileInputStream(sourceFile);
            HttpURLConnection httpUrlConnection = (HttpURLConnection)new URL(upLoadServerUri).openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data");
            httpUrlConnection.setRequestProperty("ProjectID",projectId);
            httpUrlConnection.setRequestProperty("FileName",fileName);
            outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
            // The chunk size is the smaller of available() and 512, and the buffer keeps its first
            // size. For a 1300-byte file: 512, 512, then 276 bytes are read; next available() is
            // 0, so a zero-length read returns 0 and ends the loop. An empty file sends no bytes.
            int bufferSize = Math.min(fileInputStream.available(), 512);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
  
            while (bytesRead > 0 ) 
            {
               outputStream.write(buffer, 0, bytesRead);
               bufferSize = Math.min(fileInputStream.available(), 512);
               bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
	
           
            // Reading the response message completes the request. Success needs the reason phrase
            // to equal "OK" in any letter case; a null message throws, which leads to the catch
            // and a false return.
            String serverResponseMessage = httpUrlConnection.getResponseMessage();
            Log.d("serverResponseMessage", "" + serverResponseMessage);
            
            boolean uploadSucceded = serverResponseMessage.toString().toUpperCase().equals("OK"); 
  
            
            outputStream.flush();
            httpUrlConnection.disconnect();
 
            return uploadSucceded;
          
         } catch (Exception ex) {
             // Any failure is only logged; the finally block closes the streams and the method
             // returns false.
             Log.e("Error: ", ex.getMessage());
         } finally {
       	  // close streams
       	  if (fileInputStream != null) {
              // An IOException from either close leaves the method, so callers can still see an
              // exception.
              fileInputStream.close();
   		}
       	  if (outputStream != null) {
            outputStream.close();
   		 }
         }
  
         return false;
     }
	 
		// uploads the image and returns the handler's answer
		public boolean UploadImage(String uploadFilePath, String projectId, String fileName) 
		{
		 // Reset before each upload. The client is synchronous, so post returns only after onSuccess or
		 // onFailure has run.
		 uploaded = false;

		 // Putting a File into RequestParams can throw if the file is missing; that lands in the
		 // catch and the method returns false.
		 File sourceFile = new File(uploadFilePath);
		 final RequestParams params = new RequestParams();
		
		 try { 
			 
			  params.put("ProjectID", projectId);
			  params.put("FileName", fileName);
			  params.put("image", sourceFile);
 

	          // The synchronous client runs each request on the calling thread, so every handler
	          // below has run before its get or post call returns.
	          AsyncHttpClient myClient = new SyncHttpClient();

	          // Headers added to the client go with both the GET and the POST below.
	          myClient.addHeader("ProjectID",projectId);
	          myClient.addHeader("FileName",fileName);


	  		  // The GET's response is only printed to standard output and does not affect the
	  		  // return value.
	  		  myClient.get("https://uploads.example/upload/Handler.ashx", new AsyncHttpResponseHandler() {
	  			    @Override
	  			    public void onSuccess(String response) {
	  			        System.out.println(response);
	  			    }
	  			});

	   		   // Set after the GET, so only the POST uses this timeout value.
	   		   myClient.setTimeout(0);
	  		   myClient.post("https://uploads.example/upload/Handler.ashx", params , new AsyncHttpResponseHandler()
	  			   {

	  			    @Override
	  			    public void onSuccess(String response) 
	  			     {
	  			    	 Log.v("",response);
	  			    	 // Only an exact, case-sensitive "OK" body sets the flag.
	  			    	 if ("OK".equals(response))
	  			    			   uploaded = true;
	  			     }
	  			   
	  			    @Override
	  			    public void onStart() 
	  			    {
	  			    super.onStart();
	  			
	  			    }                             
	  			  
	  			    @Override
	  			    public void onFailure(Throwable error, String content) 
	  			    {
	  			    	// A failure leaves uploaded false, so the method returns false.
	  			    	super.onFailure(error,content);
	  			    	Log.v("MyApp","" + error.getMessage());
	  			     }
	  			   });
	  }
	  		   
		  
	  catch(Exception ex)  
	  {
		  Utility.LogError(ex.getMessage());
		  Log.v("",ex.toString());
	  }

		 // Returns false after any exception, because the flag was reset at the start and never
		 // set.
		 return uploaded;
	}

	 // uploads image to server using MIME
	 public boolean UploadImageViaMime(String fileToupload,String projectId,String fileName) 
	 {
		 // A new client per call; its connection manager is shut down in the finally block on
		 // every path, including the true return.
		 HttpClient httpclient = new DefaultHttpClient();
		 HttpPost httppost = new HttpPost("https://uploads.example/upload/Handler.ashx");
		 BasicResponseHandler responseHandler = new BasicResponseHandler();
		 MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		 
		 File uploadfile = new File(fileToupload);
		 
		 // The image goes in a part named "fileupload"; file name and project id are sent both as
		 // string parts and as headers.
		 FileBody filebody = new FileBody(uploadfile, "image/jpeg");
		 multipartContent.addPart("fileupload", filebody);
		 FileInfo fi = null;
		 File appFolder = null;
		 try {
			 fi = new FileInfo();
			 // GetAppRootFolder creates the app folder if needed; it is both where the response
			 // log goes and the folder holding the upload queue file.
			 appFolder = fi.GetAppRootFolder();
			 
			 StringBody fileNameType = new StringBody(fileName);
         	 multipartContent.addPart("FileName", fileNameType);
 
         	 StringBody strprojectId = new StringBody(projectId);
         	 multipartContent.addPart("ProjectID", strprojectId);
         	 
         	 httppost.addHeader("FileName",fileName);
          	 httppost.addHeader("ProjectID",projectId);
          	 httppost.addHeader("UserName",Constants.currentUser);
          	 
          	 httppost.setEntity(multipartContent);
          	 // BasicResponseHandler returns the body for a 2xx status and throws
          	 // HttpResponseException, a ClientProtocolException, otherwise, so a rejected upload
          	 // returns false and leaves the queue untouched.
          	 String response1 = httpclient.execute(httppost, responseHandler);
             // Any returned body is appended to Error.txt with a timestamp, and the upload counts
             // as done whatever the body says.
             fi.WriteErrorFile(appFolder,response1);
             return true;	
		 }  
		 catch (UnsupportedEncodingException e) 
		 {
			 Utility.LogError(e.getMessage());
		 } 
		 catch (ClientProtocolException e) 
		 {
			 Utility.LogError(e.getMessage());
		 }
		 catch (IOException e) 
		 {
			 Utility.LogError(e.getMessage());
			// Only on an I/O failure with the file gone is its path removed from the upload queue
			// and the image reported missing; a network failure leaves it queued. The queue key is
			// the full local path.
			if (!uploadfile.exists()) {
			try {
				 // remove upload card from the queue if it exists
				 fi.RemoveKeyFromMetaFile(appFolder , Constants.queueFileName , fileToupload);
				 // mark as missing 
				 WebServiceClient client = new WebServiceClient();
				 // Runs only after the queue entry was removed; if that removal throws, the image
				 // is not reported missing and the error is only logged.
				 client.MarkImageMissing(projectId,fileName);
				 
			} catch (Exception e1) {
				 Utility.LogError(e1.getMessage());
			}
			}
		 } catch (Exception e) {
			 Utility.LogError(e.getMessage());
		 } finally {
			 httpclient.getConnectionManager().shutdown();
		 }

		 return false;
	 }

	 // uploads the queue file to server using MIME
	 public boolean UploadQueueFile(String fileToupload,String uniqueString, String userName) 
	 {
		 // Builds the same kind of multipart POST as UploadImageViaMime, to the queue handler,
		 // with no project id.
		 HttpClient httpclient = new DefaultHttpClient();
		 HttpPost httppost = new HttpPost("https://uploads.example/upload/QueueHandler.ashx");
		 BasicResponseHandler responseHandler = new BasicResponseHandler();
		 MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		 
		 File uploadfile = new File(fileToupload);
		 
		 FileBody filebody = new FileBody(uploadfile, "images/jpeg");
		 multipartContent.addPart("fileupload", filebody);
		 FileInfo fi = null;
		 File appFolder = null;
		 try {
			 fi = new FileInfo();
			 appFolder = fi.GetAppRootFolder();
 			 // The unique string is sent as the file name, both as a part and as a header.
 			 StringBody fileNameType = new StringBody(uniqueString);
         	 multipartContent.addPart("FileName", fileNameType);
 
         	 StringBody strUserName = new StringBody(userName);
         	 multipartContent.addPart("Username", strUserName);
         	 
         	 httppost.addHeader("FileName",uniqueString);
          	 // Two headers differ only in case: Username carries the userName argument and
          	 // UserName carries Constants.currentUser.
          	 httppost.addHeader("Username",userName);
          	 httppost.addHeader("UserName",Constants.currentUser);
          	 
          	 httppost.setEntity(multipartContent);
          	 String response1 = httpclient.execute(httppost, responseHandler);
             // The response body is appended to Error.txt; a non-2xx status throws from execute
             // instead.
             fi.WriteErrorFile(appFolder,response1);
             return true;	
		 }  
		 catch (UnsupportedEncodingException e) 
		 {
			 Utility.LogError(e.getMessage());
		 } 
		 catch (ClientProtocolException e) 
		 {
			Utility.LogError(e.getMessage());
			// Protocol, I/O and other failures are logged and also sent through Alerts.sendEmail;
			// an UnsupportedEncodingException is only logged.
			Alerts.sendEmail(e.getMessage(),"UploadQueueFile");
		 }
		 catch (IOException e) 
		 {
				 Utility.LogError(e.getMessage());
			 	  Alerts.sendEmail(e.getMessage(),"UploadQueueFile");
		 } catch (Exception e) {
			 Utility.LogError(e.getMessage());
		 	 Alerts.sendEmail(e.getMessage(),"UploadQueueFile");
		 } finally {
			 httpclient.getConnectionManager().shutdown();
		 }

		 return false;
	 }

	 
	 // uploads image to server using MIME into Attempt folder
	 public boolean UploadImageAttempt(String fileToupload,String projectId,String fileName) throws Exception 
	 {
		 // Sends the same parts and headers as UploadImageViaMime, to the attempt handler, but
		 // does not log the response body.
		 HttpClient httpclient = new DefaultHttpClient();
		 HttpPost httppost = new HttpPost("https://uploads.example/upload/AttemptHandler.ashx");
		 BasicResponseHandler responseHandler = new BasicResponseHandler();
		 MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		 
		 File uploadfile = new File(fileToupload);
		 
		 FileBody filebody = new FileBody(uploadfile, "image/jpeg");
		 multipartContent.addPart("fileupload", filebody);
		 FileInfo fi = new FileInfo();
		 // Called outside the try, so a failure to get the app folder is thrown to the caller
		 // before any request is sent.
		 File appFolder = fi.GetAppRootFolder();
		 StringBody fileNameType = null;
		 StringBody strprojectId = null;
		 try {
			 
			 fileNameType = new StringBody(fileName);
         	 multipartContent.addPart("FileName", fileNameType);
 
         	 strprojectId = new StringBody(projectId);
         	 multipartContent.addPart("ProjectID", strprojectId);
         	 
         	 httppost.addHeader("FileName",fileName);
          	 httppost.addHeader("ProjectID",projectId);
          	 httppost.addHeader("UserName",Constants.currentUser);
          	 
          	 httppost.setEntity(multipartContent);
          	 // A non-2xx status throws here and is handled by the ClientProtocolException branch.
          	 httpclient.execute(httppost, responseHandler);
             return true;	
		 }  
		 catch (UnsupportedEncodingException e) 
		 {
			 Utility.LogError(e.getMessage());
		     // Each branch appends the message to Error.txt; if that write throws, the exception
		     // leaves the method after the finally block runs.
		     fi.WriteErrorFile(appFolder,e.getMessage());
			 Utility.LogError(e.getMessage());
		 } 
		 catch (ClientProtocolException e) 
		 {
			 Utility.LogError(e.getMessage());
		     fi.WriteErrorFile(appFolder,e.getMessage());
		 }
		 catch (IOException e) 
		 {
			 Utility.LogError(e.getMessage());
		     fi.WriteErrorFile(appFolder,e.getMessage());
		 } catch (Exception e) {
			 Utility.LogError(e.getMessage());
		     fi.WriteErrorFile(appFolder,e.getMessage());
		 } finally {
			 httpclient.getConnectionManager().shutdown();
		 }

		 // Reached only after a caught failure.
		 return false;
	 }

	 
}
