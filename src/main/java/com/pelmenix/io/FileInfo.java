package com.pelmenix.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Pair;

import com.pelmenix.Constants;
import com.pelmenix.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 Handles Write,Read,Folder, File copy, Resize etc
 **/

public class FileInfo {

	// finds the Application root folder and creates a new one if no available
	public File GetAppRootFolder() throws Exception {
	    try {
	    	 File file = null;
	    	 // All app folders hang off this one root under external storage. Callers get the same
	    	 // path back whether or not mkdir succeeds, since its result is never checked.
	    	 file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CCIPad");
			 if (!file.exists()) {
				 // folder not exists
				 file.mkdir();
		     } else {
		    	 // file exists and process the rest
		    	 if (file.isDirectory()) {
		    		 return new File(file.getPath());
		    	 } else {
			    	 // its a file and not an folder -so we make a directory here
                     file.mkdir();
		    	 }
		     }
			 return file;	
	    } catch(Exception ex){
	         	Utility.LogError(ex.getMessage());
	    		throw ex;
	    }
	}
		// copies a project image into the project's attempt folder and returns the copy's path
		public String MoveToAttemptFolder(String projectId, String fileName, String uniqueString) {
          // Stays "" when any step throws, so callers see an empty path instead of an exception.
          String filePath = "";
		    try {
		    	 File file = null;
		    	 File requestedProjectFolder = GetProjectFolder(projectId);
		    	 String source = requestedProjectFolder.getAbsolutePath() + "/" + fileName;
		    	 // This "Attemp" folder sits inside the project folder and is a different folder
		    	 // from the root-level "Attempt" returned by GetAttemptFolder.
		    	 String path = requestedProjectFolder.getAbsolutePath() + "/Attemp";
		    	 file = new File(path);
		    	 if (!file.exists()) {
				 // folder not exists
				 file.mkdir();
		         } 
		    	 // Example: projectId "P1" and uniqueString "_7" give
		    	 // ".../CCIPad/P1/Attemp/P1-front_7.jpg".
		    	 filePath = path + "/" + projectId + "-front" + uniqueString + ".jpg";
		    	 // This copies rather than moves, so the source image stays in the project folder.
		    	 copy(source,filePath);
	         	
		    } catch (Exception ex) {
	         	Utility.LogError(ex.getMessage());
	         	ex.printStackTrace();
	         	filePath = "";
	        } 
		    return filePath;
	}
		
 /**
  * Creates or truncates dest. read returns -1 at end of stream, which ends the loop. Both streams
  * are closed even when a read or write throws.
  */
 public void copy(String source, String dest) throws IOException {
	    try (InputStream in = new FileInputStream(source);
	         OutputStream out = new FileOutputStream(dest)) {
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0){
	        out.write(buf, 0, len);
	    }
	    }
	}
	
	// Retrieves the folder for the Project
	public File GetProjectFolder(String projectId) throws Exception {
	    try {
	    	 File appRoot = null;
	    	 File projectFolder=null;
	    	 appRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CCIPad");
	    	 projectFolder = new File(appRoot.getAbsolutePath() + "/" + projectId );
		     // mkdir creates only the last path segment, so the root must be made before the
		     // project folder.
		     if (!projectFolder.exists()) {
				 // folder not exists
		    	 if (appRoot.exists()) {
		    		 if (!appRoot.isDirectory()) {
		    			 appRoot.mkdir();
		    			 projectFolder.mkdir();
		    		 } else {
		    			 projectFolder.mkdir();
		    		 }
		    	 } else {
		    		 // app folder doesnt exist also
		    		 appRoot.mkdir();
		    		 projectFolder.mkdir();
		    	 }

		     } 
			return projectFolder;	
	    } catch(Exception ex){
	         Utility.LogError(ex.getMessage());
	         throw ex;
	    }
	}

	// Retrieves the folder for the Attempt images
	public File GetAttemptFolder() throws Exception {
	    try {
	    	 File appRoot = null;
	    	 File attempt=null;
	    	 appRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CCIPad");
	    	 attempt = new File(appRoot.getAbsolutePath() + "/" + "Attempt" );
		     // As with the project folder, the root is created before the Attempt folder because
		     // mkdir does not create parents.
		     if (!attempt.exists()) {
				 // folder not exists
		    	 if (appRoot.exists()) {
		    		 if (!appRoot.isDirectory()) {
		    			 appRoot.mkdir();
		    			 attempt.mkdir();
		    		 } else {
		    			 attempt.mkdir();
		    		 }
		    	 } else {
		    		 // app folder doesnt exist also
		    		 appRoot.mkdir();
		    		 attempt.mkdir();
		    	 }

		     } 
			return attempt;	
	    } catch(Exception ex){
	         Utility.LogError(ex.getMessage());
	         throw ex;
	    }
	}

	
    // Retrieves the meta folder for the project paased as parameter
	public File GetProjectMetaFolder(String projectId) throws Exception {
	    try {
	    	 File appRoot = null;
	    	 File projectFolder=null;
	    	 File meta=null;
	    	 String Rootpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CCIPad";
	    	 appRoot = new File(Rootpath);
	    	 projectFolder = new File(Rootpath + "/" + projectId );
	    	 meta = new File(Rootpath + "/" + projectId + "/Meta" );
		     // Creation runs root, then project, then Meta, because each mkdir needs its parent to
		     // exist.
		     if (!meta.exists()) {
				 // folder not exists
		    	 if (projectFolder.exists()) {
		    		 //project exists
		    		 // So create the Meta folder inside
		    			 meta.mkdir();
		    		 
		    	 } else {
		    		 // check if app folder exists
		    		 if (appRoot.exists()) {
		    			 if (!appRoot.isDirectory()) {
		    				 appRoot.mkdir();
		    				 projectFolder.mkdir();
		    				 meta.mkdir();
		    			 } else {
		    				 projectFolder.mkdir();
		    				 meta.mkdir();
		    			 }
		    		 } else {
		    			     // app folder doesnt exist also
		    			     appRoot.mkdir();
		    			     projectFolder.mkdir();
				    		 meta.mkdir();

		    		 }
		    		 
		    	 }

		     } 
			return meta;	
	    } catch(Exception ex){
	         Utility.LogError(ex.getMessage());
	         throw ex;
	    }
	}

   // Read key from Meta file
   public String ReadKeyFromMetaFile(File file, String metaFile, String key) throws IOException{
	   // Entries are stored as key to {count, value}. The returned string is the count field only.
	   HashMap<String, String[]> metaValues = ReadMetaFile(file, metaFile);
	   String retVal = "";
	   String[] status ;
	   
	   // A missing file and a missing key both give "".
	   if (metaValues == null)      // empty meta file or key Not exists - return
		    return retVal;
	   
	   if (metaValues.containsKey(key)) {
		   status = metaValues.get(key);             // get the full value of the key
		   retVal = status[0].toString();           // select the first value
	   }
	   return retVal;
   }
   
   // Read first entry from Meta file
   public Pair<String,String> ReadFirstFromMetaFile(File file, String metaFile) throws IOException {
	   HashMap<String, String[]>metaValues = ReadMetaFile(file, metaFile);
	   String value="";
	   String[] status ;
	   String first = "";
	   Pair<String, String> pair = null;
	   
	   if (metaValues == null)      
		    return null;
	 
	   // "First" means first in HashMap key order, not first line in the file. The result is null
	   // when the file is missing or has no entries.
	   if(metaValues.size() > 0){
		   
	   ArrayList<String> list = new ArrayList<String>(metaValues.keySet());
       first = list.get(0);
       status = metaValues.get(first);
       value = status[0].toString(); 
        // prepare a pair object
        pair = new Pair<String, String>(first, value);

        }
	  return pair;

   }

   // Read second entry from Meta file
   public Pair<String,String> ReadSecondFromMetaFile(File file, String metaFile) throws IOException {
	   HashMap<String, String[]>metaValues = ReadMetaFile(file, metaFile);
	   String value="";
	   String[] status ;
	   String second = "";
	   Pair<String, String> pair = null;
	   
	   if (metaValues == null)      
		    return null;
	 
	   // Uses the same HashMap key order as ReadFirstFromMetaFile. The result is null unless there
	   // are at least two entries.
	   if(metaValues.size() > 1){
		   
	   ArrayList<String> list = new ArrayList<String>(metaValues.keySet());
       second = list.get(1);
       status = metaValues.get(second);
       value = status[0].toString(); 
        // prepare a pair object
        pair = new Pair<String, String>(second, value);

        }
	  return pair;

   }

   // Read third entry from Meta file
   public Pair<String,String>  ReadThirdFromMetaFile(File file, String metaFile) throws IOException{
	   HashMap<String, String[]> metaValues = ReadMetaFile(file, metaFile);
	   String value="";
	   String[] status ;
	   String third = "";
	   Pair<String, String> pair = null;
	   
	   if (metaValues == null)      
		    return null;
	 
	   // The result is null unless there are at least three entries. Order follows HashMap keys,
	   // not file lines.
	   if(metaValues.size() > 2){
	   ArrayList<String> list = new ArrayList<String>(metaValues.keySet());
       third = list.get(2);
       status = metaValues.get(third);
       value = status[0].toString(); 
        // prepare a pair object
        pair = new Pair<String, String>(third, value);

     }
	  return pair;

   }


   /**
    * Expects the meta file to exist, because ReadMetaFile returns null for a missing file. The
    * whole file is rewritten as name=count=value lines.
    */
   public void  RemoveKeyFromMetaFile(File file, String metaFile, String key) throws IOException{
	   HashMap<String, String[]> HashTable = ReadMetaFile(file, metaFile);
	   String headerLine = "";
	   String name = "";
	   String count = "";
	   
	   if(HashTable.containsKey(key)){
		   HashTable.remove(key);      // remove from hashtable
		   }
	   
	   
	   //  read values back to file again
	   ArrayList<String> list = new ArrayList<String>(HashTable.keySet());
       
       for(String  item : list){			   
    	   name = item;
    	   String[] status = HashTable.get(item);
           count = status[0].toString();
           // Every stored entry has two fields, so status[1] is always present. It is "" for queue
           // entries.
           headerLine =  headerLine +  name + "="  + count + "=" + status[1].toString() + "\r\n";
       }	   
      
       // write String to File
		File filename = new File(file,metaFile);
		// FileWriter without append truncates, so the remaining entries replace the old contents.
		FileWriter MyFileWriter = new FileWriter(filename);
		BufferedWriter out = new BufferedWriter(MyFileWriter);
		out.write(headerLine);
        out.close();
		
   }
   

   // Reads Meta file
   public HashMap<String, String[]> ReadMetaFile(File file, String metaFile) throws IOException{
	   FileReader fr;
	   File f;
	   BufferedReader tr;
	   String thisLine = "";;
	   int indexOfequalto;
	   String name,count;
	   HashMap<String, String[]> HashTable = new HashMap<String, String[]>();
	   f = new File(file, metaFile);
	   if (!f.exists()){
		   // file doesnt exist nd not perform any operation
		    return null;
	   }
	   fr = new FileReader(f);
	   tr = new BufferedReader(fr);
	   
	   // read from start of file till end
	   while ((thisLine = tr.readLine()) != null){

		   // Reading stops at the first empty line, so entries after it are never loaded.
		   if (thisLine == "" || thisLine.equals("")){
			 // an empty line ends the meta entries
			   break;
		   } else {
			   name = "";
			   count = "";
		   indexOfequalto = thisLine.indexOf("=");
		   // A line without '=' is skipped rather than ending the read.
		   if (indexOfequalto ==  -1){
			    continue;
		   } else {
			   name = thisLine.substring(0, indexOfequalto);
			   count = thisLine.substring(indexOfequalto+1);
			   
			   // For the queue file, only names that are image paths under the app root folder
			   // (<external storage>/CCIPad) are kept. The text after a second '=' is discarded and
			   // the value is "". Example: "<root>/P1/a.jpg=2=x" stores {"2", ""}.
			   if (metaFile.endsWith(Constants.queueFileName)  ){
				   if(name.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CCIPad"))
				   {
			   // get value only till next "=" char
			   if (count.contains("=")){
				   count = count.substring(0, count.indexOf("="));
			   }
		       HashTable.put(name, new String[] { count, "" });
				   }
			  }
			   else {
			   // try to get the 3rd parametere if any
			   String value= "";
			   // Only the first '=' after the name splits count from value. Example: "a.jpg=3=k=z"
			   // gives count "3" and value "k=z", while "a.jpg=3" gives value "".
			   if(count.contains("=")){
				   int posTwo = count.indexOf("=");
				   // get the attempt unique string 
				   value = count.substring(posTwo+1);
				   count = count.substring(0, posTwo);
			   }
			   
		       HashTable.put(name, new String[] { count, value});
			   }
		       
		   }
		   
		   }
	   }
	   
	    fr.close();
		tr.close();
		
		return HashTable;
   }
     
   // appends a line to the error log file
   public void WriteErrorFile(File file, String text) throws IOException{
   	   File errorFile;
   	   FileWriter MyFileWriter;
	   BufferedWriter out;
	   
	   errorFile = new File(file,"Error.txt");
	   MyFileWriter = new FileWriter(errorFile,true);
       out = new BufferedWriter(MyFileWriter);
       // The text reaches the file when out is closed, which flushes its buffer into the writer.
       out.append("\r\n" + text + " - " + Utility.getDateTime());
       MyFileWriter.flush();
       //save and close the stream
       out.close();
       MyFileWriter.close();
       	   
  }
      
   // appends a line to the fetch log file
   public void WriteFile(File file, String text) throws IOException{
	   	   File fetchFile;
	   	   FileWriter MyFileWriter;
		   BufferedWriter out;
		   
		   fetchFile = new File(file,"Fetch.txt");
		   MyFileWriter = new FileWriter(fetchFile,true);
	       out = new BufferedWriter(MyFileWriter);
	       out.append("\r\n" + text + " - " + Utility.getDateTime());
	       MyFileWriter.flush();
	       //save and close the stream
	       out.close();
	       MyFileWriter.close();
	       	   
	  }
     	   
   // logs the full logcat from the device to a file
   public void WriteLogToFile(File file){
		try
		{
			Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
	        BufferedReader bufferedReader = new BufferedReader(
	        new InputStreamReader(process.getInputStream()));
			StringBuilder log = new StringBuilder();
			String line;
			// With -d logcat dumps the log and exits, so readLine returns null at the dump's end.
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\r\n");
			}
			
			File logile = new File(file, "logfile" + ".txt");
			// Overwrites logfile.txt on each call. Failures are only logged and never thrown.
			FileWriter fstream = new FileWriter(logile);
			BufferedWriter out = new BufferedWriter(fstream);
	        out.write(log.toString());
	        out.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			Utility.LogError(e.getMessage());
		}
    }
	  
    // Writes meta values to file for a project
    // Updates if key already exists

    public void WriteToMetaFile1(File file, String metaFile, String key, String count, String UniqueString) throws IOException{
	   FileWriter MyFileWriter;
	   BufferedWriter out;
	   String Header = "";
	   File filename = new File(file,metaFile);
	   HashMap<String, String[]> HashTable  = new  HashMap<String, String[]>();
	   // first read the metafile for the project if the key already exists
	   // so update that value with the new one.
	   if (filename.exists()) 
			HashTable = ReadMetaFile(file,metaFile);
		
	   if(HashTable.containsKey(key)){
		   HashTable.put(key,new String[] { count, UniqueString});
	    } else {
	    
		// new key: its line goes first
		Header = Header + key + "=" + count +"="+ UniqueString + "\r\n";
       }

	   //  read values back to file again
	   ArrayList<String> list = new ArrayList<String>(HashTable.keySet());
	   String name1;
       String count1;
       String uniqueString = "";
       for(String  item : list){			   
    	name1 = item;
    	String[] status = HashTable.get(item);
        count1 = status[0];
        uniqueString = status[1];

     
        Header =  Header +  name1 + "="  + count1 + "=" + uniqueString + "\r\n";
       }

        // write String to File
		MyFileWriter = new FileWriter(filename);
        out = new BufferedWriter(MyFileWriter);
        out.write(Header);
        out.close();
   }


    
    // Writes meta values to file for a project
    // Updates if key already exists
    public void WriteToMetaFile(File file, String metaFile, String key, String count) throws IOException{
   	   FileWriter MyFileWriter;
   	   BufferedWriter out;
	   String Header = "";
	   File filename = new File(file,metaFile);
	   HashMap<String, String[]> HashTable  = new  HashMap<String, String[]>();
	   // first read the metafile for the project if the key already exists
	   // so update that value with the new one.
	   if (filename.exists()) 
			HashTable = ReadMetaFile(file,metaFile);
		
	   // An updated key loses any previous value field and stores "".
	   if(HashTable.containsKey(key)){
		   HashTable.put(key,new String[] { count, "" });
	    } else {
	    
		// new key: its line goes first
		Header = Header + key + "=" + count +"=" + "\r\n";
       }

	   //  read values back to file again
	   ArrayList<String> list = new ArrayList<String>(HashTable.keySet());
	   String name1;
       String count1="";
       
       for(String  item : list){			   
    	name1 = item;
    	String[] status = HashTable.get(item);
        count1 = status[0].toString();
        // Every line is written as name=count=, so no entry keeps a third field after this call.
        Header =  Header +  name1 + "="  + count1 +"=" + "\r\n";
       }

        // write String to File
		MyFileWriter = new FileWriter(filename);
        out = new BufferedWriter(MyFileWriter);
        out.write(Header);
        out.close();
   }
   
   // Reads the first line of a file on external storage
   public static String ReadFile1(String filename) throws Exception{
	   File sdcard;
	   FileReader fileReader;
	   BufferedReader textReader;
	   String thisLine = "";;
	   File file;
       try 
       {
	    sdcard = Environment.getExternalStorageDirectory();
   
	    if (sdcard.canWrite()) 
	    {

	    	file = new File(sdcard,filename);
	    	fileReader = new FileReader(file);
		    textReader = new BufferedReader(fileReader);
		    thisLine = textReader.readLine();
		    textReader.close();
	    }  
       } catch (Exception ex) {
  		Utility.LogError(ex.getMessage());
	    throw ex;
       }
		return thisLine;
  }

   
   /**
    * Overwrites the file under the external storage root. When storage is not writable, nothing is
    * written and no error is raised.
    */
   public static void WriteFile1(String filename, String text) throws Exception{

	   File sdcard;
	   File file;
	   FileWriter MyFileWriter;
	   BufferedWriter out;

	   try 
	   {   
		   	sdcard = Environment.getExternalStorageDirectory();
   	
		   	if (sdcard.canWrite()) 
		   	{
		   		file = new File(sdcard,filename);
		   		MyFileWriter = new FileWriter(file);
		   		out = new BufferedWriter(MyFileWriter);
		   		out.write(text);
		   		out.close();

		   	}    
	   } catch(Exception ex){
  			Utility.LogError(ex.getMessage());
  	    	throw ex;
	   }
	      	   
 }


 public static void DeleteFile(String filename) throws Exception{

	   File sdcard;
	   File file;

	   try 
	   {   
		   	sdcard = Environment.getExternalStorageDirectory();
		   	file = new File(sdcard,filename);
		   	// delete's result is not checked, so a missing file passes silently.
		   	file.delete();
	   } catch(Exception ex){
  			Utility.LogError(ex.getMessage());
  	    	throw ex;
	   }
	      	   
}

	// resize original image to a smaller one for upload
	public void ResizeToUpload(String sourceFile, String destFile) {
		Bitmap originalImg;
		Bitmap scaledBitmap;
		File resizedImg;
		FileOutputStream fos;
		try {
			  // decodeFile returns null for an unreadable image. The resulting exception is only
			  // logged, and no output file is written.
			  originalImg= BitmapFactory.decodeFile(sourceFile);
			  Double mywidth = Double.valueOf(originalImg.getWidth());
			  Double myHeight = Double.valueOf(originalImg.getHeight());
			  
			  // Width is fixed at 1296 and height keeps the aspect ratio, truncated to int. For
			  // example, 2592x1944 becomes 1296x972, and 1944x2592 becomes 1296x1728.
			  if(mywidth > myHeight ){
				  // width is bigger than height so scale to a width of 1296
		          scaledBitmap = Bitmap.createScaledBitmap(originalImg,1296, (int)(myHeight/mywidth*1296),true);
			  } else {
			     // height is not smaller than width, also scaled to a width of 1296
			      scaledBitmap = Bitmap.createScaledBitmap(originalImg,1296, (int)(myHeight/mywidth*1296),true);
			  }
			  
			  resizedImg = new File(destFile);
			  // createNewFile does nothing if the file exists, and the stream below truncates it
			  // either way.
			  resizedImg.createNewFile();
			  fos = new FileOutputStream(resizedImg);
			  // Quality 100 is the maximum JPEG quality setting.
			  scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			  fos.close();
			  originalImg.recycle();
			} catch (Exception e) {

				 Utility.LogError(e.getMessage());
		}
 }

	// resize original image to a thumb for upload
	public void ResizeToThumb(String sourceFile, String targetFile) {
		Bitmap originalImg;
		Bitmap scaledBitmap;
		File resizedImg;
		FileOutputStream fos;
		try {
		      originalImg= BitmapFactory.decodeFile(sourceFile);
			  double mywidth = Double.valueOf(originalImg.getWidth());
			  double myheight = Double.valueOf(originalImg.getHeight());
			  // Width is fixed at 200 and height keeps the aspect ratio, truncated. For example,
			  // 4000x3000 becomes 200x150.
			  scaledBitmap = Bitmap.createScaledBitmap(originalImg, 200, (int)(myheight/mywidth * 200), true);
			  resizedImg = new File(targetFile);
			  resizedImg.createNewFile();
			  fos = new FileOutputStream(resizedImg);
			  scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			  fos.close();
			  // release unused resources
			  originalImg.recycle();
		} catch(Exception ex){
			Utility.LogError(ex.getMessage());
		}

 }


  
  }
