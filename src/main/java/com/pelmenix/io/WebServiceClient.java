/*
 * Wraps a remote HTTP service that exchanges JSON and plain text. Most methods append an endpoint
 * name, and sometimes path segments, to baseUrl, make one blocking request, and read the reply
 * into a string. That string is then returned, parsed by Gson into a list, written to a file, or
 * only logged. Apache HttpClient handles most GETs and JSON POSTs, with a new client created per
 * call, while readURLasString uses HttpURLConnection for the server-time and version checks.
 * Exceptions are caught inside each method, logged through Utility and sometimes shown or emailed
 * through Alerts, and replaced by a fallback value. The only state the methods share is baseUrl,
 * so they can be called in any order.
 */
package com.pelmenix.io;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.pelmenix.Alerts;
import com.pelmenix.DataPacket;
import com.pelmenix.GPSData;
import com.pelmenix.InstallPic;
import com.pelmenix.Utility;
import com.pelmenix.entity.DataPacketDRC;
import com.pelmenix.entity.ErrorPacket;
import com.pelmenix.entity.FileNamePacket;
import com.pelmenix.entity.ImageRequest;
import com.pelmenix.entity.InitialDataPacket;
import com.pelmenix.entity.PictureFile;
import com.pelmenix.entity.Project;
import com.pelmenix.entity.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class WebServiceClient {

    /**
     * Endpoints are built by plain concatenation onto this base. It must keep its trailing slash:
     * "GetVersion" becomes the base followed directly by GetVersion, and path parameters follow as
     * further slash-separated segments.
     */
    String baseUrl = "https://tablet.service.example/CCITabletService/CCITabletService.CCIInstallerData.svc/";

    public WebServiceClient() {

        // StrictMode is relaxed only on API levels above Gingerbread, where that API is used here.
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion > Build.VERSION_CODES.GINGERBREAD) {
            // A permit-all thread policy lets the blocking network and file calls in this class
            // run without StrictMode penalties. setThreadPolicy affects only the current thread,
            // which is the thread that constructs this client.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Log.d("WebSericeClient","Created");
    }

    public List<Project> GetCELLProjects_(String userName){
        Project p = new Project();
        p.Address = "teset";
        p.Building = "000";
        p.ContactName = "person";
        p.ProjectId = "p1";
        p.Status = "Pending";
        List<Project> projects = new ArrayList<Project>();
        projects.add(p);
        return projects;
    }

    /**
     * Returns the server's time text with quotes, backslashes and newlines stripped, or "" on any
     * failure. readURLasString adds a '\n' after each line, so a body of "\"12:30\"" becomes
     * "12:30" after the three replacements.
     */
    public String GetServerTime(){
        String result = "";
        try {
            result = readURLasString(baseUrl + "GetServerTime");
            result = result.replace("\"", "");
            result = result.replace("\\", "");
            result = result.replace("\n", "");
        }
        catch(Exception e){
            // The failure is reported through both the crash reporter and the error log, and
            // result keeps its initial "".
            Utility.ReportCrash(e);
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
        }
        return  result;
    }

    public List<Project> GetMDMTProjects_(String userName){
        Project p = new Project();
        p.Address = "test";
        p.Building = "000";
        p.ContactName = "person";
        p.ProjectId = "test";
        p.Status = "Pending";
        List<Project> projects = new ArrayList<Project>();
        projects.add(p);
        return projects;
    }

    /**
     * Sends Username, Registrationid, Version and Imei as one JSON POST and returns the reply
     * body. A failure inside the request block returns the exception message itself, so the
     * returned string may be either server text or error text. A failure outside that block
     * returns "".
     */
    public String UpdateRegistrationGCM(String userName, String registrationId, String buildNo, String IMEINo){
        String result = "";
        try
        {
            userName.replace(" ","%20");
            // An empty registration id is sent as "-", so the server always receives a non-empty
            // value. A null id throws here and ends in the outer catch with "".
            if (registrationId.equals(""))
                registrationId = "-";
            HttpClient client = new DefaultHttpClient();
            // The 10000 ms limit bounds only establishing the connection. It does not bound
            // waiting for or reading the reply.
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    10000); //Timeout Limit
            HttpResponse response;
            JSONObject obj = new JSONObject();
            try {
                String getURL = baseUrl + "UpdateRegistrationGCM";
                HttpPost post = new HttpPost(getURL);
                obj.put("Username", userName);
                obj.put("Registrationid", registrationId);
                obj.put("Version", buildNo);
                obj.put("Imei", IMEINo);
                // The JSON is carried as a string entity. Its content type and the extra
                // Content-Type header both declare UTF-8 JSON.
                StringEntity se = new StringEntity(obj.toString());
                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                post.setEntity(se);
                response = client.execute(post);
                // The reply is read with readInputStreamAsString, which keeps the body's bytes and
                // line breaks as they are, unlike convertStreamToString.
                if (response != null) {
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    result = readInputStreamAsString(in);
                    in.close();
                }
            } catch (Exception e) {
                result = e.getMessage();
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
        }
        return result;
    }

    /**
     * GET form of registration: the four values travel as path segments after
     * UpdateRegistrationEx. Returns the reply text, or "" on any failure.
     */
    public String UpdateRegistration(String userName, String registrationId, String buildNo, String IMEINo){
        String result = "";
        try
        {
            // Only spaces are encoded, so "Ann Lee" becomes "Ann%20Lee". Every other character is
            // inserted into the path as it is.
            userName = userName.replace(" ","%20");
            // Without the "-" substitution an empty id would leave two adjacent slashes in the
            // path, an empty segment between the user name and the build number.
            if (registrationId.equals(""))
                registrationId = "-";
            String getURL = baseUrl + "UpdateRegistrationEx/"+userName+"/"+registrationId+"/"+buildNo+"/"+IMEINo;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse responseGet = client.execute(get);
            InputStream in  = responseGet.getEntity().getContent(); //Get the data in the entity
            // convertStreamToString appends '\n' after every line, so a one-line reply "abc"
            // returns as "abc\n". It also closes the stream itself before the close call below.
            result = convertStreamToString(in);
            in.close();
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
            result = "";
        }
        return result;
    }

    /**
     * Opens the app's store listing. The market scheme is tried first and is handled when a store
     * app is installed.
     */
    public void LoadStore(Context context){

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.pelmenix")));
        } catch (ActivityNotFoundException anfe) {
            // Used only when no activity accepts the market URI. This second start is not guarded,
            // so an ActivityNotFoundException thrown here reaches the caller.
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.pelmenix")));
        }
    }

    /**
     * Returns "-1" when the request fails or the status is outside 200–210. Otherwise it returns
     * the raw body with a '\n' after each line, so a reply of 5 comes back as "5\n".
     */
    public String GetRemoteVersion(){
        String remoteVersion = "-1";

        try
        {
            remoteVersion = readURLasString(baseUrl + "GetVersion");
        } catch (Exception e) {
        }

        return remoteVersion;
    }

    /**
     * Reports an image as missing for a project. projectId and imageName are inserted into the
     * path without encoding. Returns the reply text, or "" on failure.
     */
    public String MarkImageMissing(String projectId,String imageName){
        String result = "";
        try
        {
            String getURL = baseUrl + "MarkImageMissing/"+projectId+"/"+imageName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            result = convertStreamToString(in);
            in.close();
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
            result = "";
        }
        return result;
    }

    /**
     * Fetches the queue flag text for a user, with spaces in the name encoded. A successful reply
     * carries a trailing newline, and a failure gives "".
     */
    public String GetQueueFlag(String userName){
        String result = "";
        try
        {
            userName = userName.replace(" ","%20");
            String getURL = baseUrl + "GetQueueFlag/"+userName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            result = convertStreamToString(in);
            in.close();
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
            result = "";
        }
        return result;
    }

    /**
     * Sends the user name and manager name as two space-encoded path segments. On failure result
     * keeps its initial "", because the catch does not assign it.
     */
    public String UpdateManager(String userName,String manager){
        String result = "";
        try
        {
            userName = userName.replace(" ","%20");
            manager = manager.replace(" ","%20");
            String getURL = baseUrl + "UpdateManager/"+userName+"/"+manager;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            result = convertStreamToString(in);
            in.close();
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
        }
        return result;
    }


    /**
     * Fetches the user's projects from GetGasProjectsByUser and parses them as a JSON array of
     * Project. Returns null when the request or the parse fails. Gson also yields null for an
     * empty body, so callers must null-check.
     */
    public List<Project> GetGasProjects(String userName){
        List<Project> projects = null;

        try
        {
            userName = userName.replace(" ","%20");
            String getURL = baseUrl + "GetGasProjectsByUser/"+userName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            String jpString = convertStreamToString(in);
            in.close();

            try
            {
                // The anonymous TypeToken subclass captures the full generic type List<Project>,
                // so Gson builds Project elements rather than generic maps.
                Type listType = new TypeToken<List<Project>>(){}.getType();
                projects  = new Gson().fromJson(jpString, listType);
            }
            catch (Exception e){
                // A parse failure is logged separately from a network failure. In both cases
                // projects stays null.
                Utility.LogError(e.getMessage());
                Log.d("Error: ",e.getMessage());
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
        }

        return projects;
    }

    /**
     * Posts FileNames, Project and UserName as JSON to UploadFileNames. Failures are only logged
     * and nothing is returned, so the caller cannot tell whether the upload succeeded.
     */
    public void sendFileNamesPacket(FileNamePacket packet){
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    10000); //Timeout Limit
            HttpResponse response;
            JSONObject obj=new JSONObject();
            try {
                String getURL = baseUrl+"UploadFileNames";
                HttpPost post = new HttpPost(getURL);
                // org.json drops a key whose value is null, so a null packet field is left out of
                // the body instead of being sent as null.
                obj.put("FileNames",  packet.FileNames);
                obj.put("Project", packet.Project);
                obj.put("UserName", packet.UserName);

                StringEntity se = new StringEntity( obj.toString());
                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                post.setEntity(se);
                response = client.execute(post);
                if(response!=null){
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    String result = readInputStreamAsString(in);
                    in.close();
                }
            } catch(Exception e) {
                Utility.LogError(e.getMessage());
            }
        }
        catch (Exception e)
        {
            Utility.LogError(e.getMessage());
        }
    }

    /**
     * Posts a single Message field to AddError. Every exception, including those thrown while
     * building the request, is caught and ignored without logging, so this method never throws.
     */
    public void sendErrorPacket(ErrorPacket packet){
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    10000); //Timeout Limit
            HttpResponse response;
            JSONObject obj = new JSONObject();

            String getURL = baseUrl + "AddError";
            HttpPost post = new HttpPost(getURL);
            obj.put("Message", packet.Message);

            StringEntity se = new StringEntity(obj.toString());
            se.setContentType("application/json;charset=UTF-8");
            se.setContentEncoding(new BasicHeader("Content-Type",
                    "application/json;charset=UTF-8"));
            post.setEntity(se);
            response = client.execute(post);
            if (response != null) {
                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                String result = readInputStreamAsString(in);
                in.close();
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Same fetch-and-parse sequence as GetGasProjects, against the Projects endpoint. The result
     * is null on any failure or on an empty body.
     */
    public List<Project> GetProjects(String userName){
        List<Project> projects = null;

        try
        {
            userName = userName.replace(" ","%20");
            String getURL = baseUrl + "Projects/"+userName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            String jpString = convertStreamToString(in);
            in.close();

            try
            {
                Type listType = new TypeToken<List<Project>>(){}.getType();
                projects  = new Gson().fromJson(jpString, listType);
            }
            catch (Exception e){
                Utility.LogError(e.getMessage());
                Log.d("Error: ",e.getMessage());
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
        }

        return projects;
    }

    /**
     * Parses the reply as a JSON array of strings. Returns null on a network failure, a parse
     * failure or an empty body.
     */
    public List<String> GetAllManagers(){
        List<String> managers = null;

        try
        {
            String getURL = baseUrl + "GetAllManagers";
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            String jpString = convertStreamToString(in);
            in.close();

            try
            {
                Type listType = new TypeToken<List<String>>(){}.getType();
                managers  = new Gson().fromJson(jpString, listType);
            }
            catch (Exception e){
                Utility.LogError(e.getMessage());
                Log.d("Error: ",e.getMessage());
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
        }

        return managers;
    }

    /**
     * Fetches pending image requests from RemoteFetch, which takes no parameters. The result is a
     * list of ImageRequest, or null on failure or empty input.
     */
    public List<ImageRequest> GetRemoteFetch(){
        List<ImageRequest> requests = null;

        try
        {
            String getURL = baseUrl + "RemoteFetch";
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            String jpString = convertStreamToString(in);
            in.close();

            try
            {
                Type listType = new TypeToken<List<ImageRequest>>(){}.getType();
                requests  = new Gson().fromJson(jpString, listType);
            }
            catch (Exception e){
                Utility.LogError(e.getMessage());
                Log.d("Error: ",e.getMessage());
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
        }

        return requests;
    }

    /**
     * Project list from the DRCProjects endpoint, with the user name space-encoded. Null on
     * failure.
     */
    public List<Project> GetMDMTProjects(String userName){
        List<Project> projects = null;

        try
        {
            userName = userName.replace(" ","%20");
            String getURL = baseUrl + "DRCProjects/"+userName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            String jpString = convertStreamToString(in);
            in.close();

            try
            {
                Type listType = new TypeToken<List<Project>>(){}.getType();
                projects  = new Gson().fromJson(jpString, listType);
            }
            catch (Exception e){
                Utility.LogError(e.getMessage());
                Log.d("Error: ",e.getMessage());
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
        }

        return projects;
    }

    /**
     * Project list from the CellProjects endpoint. It follows the same encoding, parsing and
     * null-on-failure rules as the other project fetches.
     */
    public List<Project> GetCELLProjects(String userName){
        List<Project> projects = null;

        try
        {
            userName = userName.replace(" ", "%20");
            String getURL = baseUrl + "CellProjects/"+userName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            String jpString = convertStreamToString(in);
            in.close();

            try
            {
                Type listType = new TypeToken<List<Project>>(){}.getType();
                projects  = new Gson().fromJson(jpString, listType);
            }
            catch (Exception e){
                Utility.LogError(e.getMessage());
                Log.d("Error: ",e.getMessage());
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Log.d("Error:",e.getMessage());
        }

        return projects;
    }

    /**
     * Reads the stream line by line with the platform default charset and ends every line with
     * '\n'. For example, "a\r\nb" becomes "a\nb\n". If an IOException interrupts reading, whatever
     * was read so far is returned. The stream is always closed in the finally block.
     */
    private String convertStreamToString(java.io.InputStream is) {
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {

            while((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch(IOException ex) {
            Utility.LogError(ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            try {
                is.close();
            }
            catch(IOException ex) {
                Utility.LogError(ex.getMessage());
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }

    private String convertStreamToStringEx(java.io.InputStream is) {
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {

            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();
            Utility.LogError(ex.getMessage());
        }
        finally {
            try {
                is.close();
            }
            catch(IOException ex) {
                Utility.LogError(ex.getMessage());
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Posts a DRC job record to UploadDataPacketDRC. On success the server's reply is shown to the
     * user through Alerts and logged. If the request itself fails, the error is logged and
     * emailed. A failure outside the request block is shown and emailed.
     */
    public void sendDataPacket(Context context, DataPacketDRC packet) {
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    10000); //Timeout Limit
            HttpResponse response;
            JSONObject obj=new JSONObject();
            try {
                String getURL = baseUrl+"UploadDataPacketDRC";
                HttpPost post = new HttpPost(getURL);
                // Each JSON key equals the packet field it reads. A field that is null is omitted
                // from the body, because org.json removes keys set to null.
                obj.put("StartTime",  packet.StartTime);
                obj.put("EndTime",  packet.EndTime);
                obj.put("Status",  packet.Status);
                obj.put("ProjectID", packet.ProjectID);
                obj.put("TechComments", packet.TechComments);
                obj.put("UserId", packet.UserId);
                obj.put("BeforeLatitude", packet.BeforeLatitude);
                obj.put("InProgressLatitude", packet.InProgressLatitude);
                obj.put("AfterLatitude", packet.AfterLatitude);
                obj.put("FrontLatitude", packet.FrontLatitude);
                obj.put("FrontLongitude", packet.FrontLongitude);
                obj.put("FrontPictureTime", packet.FrontPictureTime);
                obj.put("BeforeLongitude", packet.BeforeLongitude);
                obj.put("InProgressLongitude",packet.InProgressLongitude);
                obj.put("AfterLongitude", packet.AfterLongitude);
                obj.put("BeforePictureTime", packet.BeforePictureTime);
                obj.put("InProgressPictureTime", packet.InProgressPictureTime);
                obj.put("AfterPictureTime", packet.AfterPictureTime);
                obj.put("SignLatitude", packet.SignLatitude);
                obj.put("SignLongitude", packet.SignLongitude);
                obj.put("SignPictureTime", packet.SignPictureTime);
                obj.put("Item1", packet.Item1);
                obj.put("Item2", packet.Item2);
                obj.put("Item3", packet.Item3);
                obj.put("Item4", packet.Item4);
                obj.put("Item5", packet.Item5);
                obj.put("Item6", packet.Item6);
                obj.put("Item7", packet.Item7);
                obj.put("Qty1", packet.Qty1);
                obj.put("Qty2", packet.Qty2);
                obj.put("Qty3", packet.Qty3);
                obj.put("Qty4", packet.Qty4);
                obj.put("Qty5", packet.Qty5);
                obj.put("Qty6", packet.Qty6);
                obj.put("Qty7", packet.Qty7);
                obj.put("Address", packet.Address);
                obj.put("Building", packet.Building);

                StringEntity se = new StringEntity( obj.toString());
                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                post.setEntity(se);
                response = client.execute(post);
                if(response!=null){
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    String result = Utility.readInputStreamAsString(in);
                    in.close();
                    Alerts alert = new Alerts();
                    // The raw reply text is what the user sees, read through Utility's stream
                    // reader.
                    alert.showMessage(context, result);
                    Log.e("--------->",result);
                }
            } catch(Exception e) {
                Utility.LogError(e.getMessage());
                Log.e("----------->",e.getMessage());
                Alerts.sendEmail(e.getMessage(), context, "sendDataPacket of WebServiceClient");
            }
        }
        catch (Exception e)
        {
            Utility.LogError(e.getMessage());
            Alerts alert = new Alerts();
            alert.showMessage(context, e.getMessage());
            Alerts.sendEmail(e.getMessage(), context, "sendDataPacket1 of WebServiceClient");
        }
    }

    /**
     * Posts the starting record of a job to UploadDataPacketInitial. Returns the reply body, or ""
     * if anything fails. Failures are shown to the user and emailed through the sendEmail overload
     * that takes no Context.
     */
    public String sendInitialDataPacket(Context context, InitialDataPacket packet) {
        String result = "";

        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    10000); //Timeout Limit
            HttpResponse response;
            JSONObject obj=new JSONObject();
            try {
                String getURL = baseUrl+"UploadDataPacketInitial";
                HttpPost post = new HttpPost(getURL);
                obj.put("StartTime",  packet.StartTime);
                obj.put("ProjectID", packet.ProjectID);
                obj.put("Building", packet.Building);
                obj.put("FrontLatitude", packet.FrontLatitude);
                obj.put("FrontLongitude", packet.FrontLongitude);
                obj.put("Address", packet.Address);
                obj.put("Notes", packet.Notes);
                obj.put("TechName", packet.TechName);
                obj.put("ImageName", packet.ImageName);
                obj.put("UId", packet.UId);

                StringEntity se = new StringEntity( obj.toString());
                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                post.setEntity(se);
                response = client.execute(post);
                if(response!=null){
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    result = Utility.readInputStreamAsString(in);
                    in.close();
                    Log.e("--------->",result);
                }
            } catch(Exception e) {
                Utility.LogError(e.getMessage());
                Log.e("----------->",e.getMessage());
                Alerts alert = new Alerts();
                alert.showMessage(context, e.getMessage());
                // The email label here reads sendDataPacket, so reports from this method carry
                // that text.
                Alerts.sendEmail(e.getMessage(), "sendDataPacket of WebServiceClient");
            }
        }
        catch (Exception e)
        {
            Utility.LogError(e.getMessage());
            Alerts alert = new Alerts();
            alert.showMessage(context, e.getMessage());
            Alerts.sendEmail(e.getMessage(), "sendDataPacket1 of WebServiceClient");
        }

        return result;
    }

    /**
     * Fetches the attempt number text for a space-encoded user name. A successful reply carries a
     * trailing newline. On failure it shows an alert, sends an email and returns "".
     */
    public String getAttemptNo(Context context, String userName) {
        String result = "";
        try
        {
            userName = userName.replace(" ","%20");
            String getURL = baseUrl + "GetAttemptNo/"+userName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            result = convertStreamToString(in);
            in.close();
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Alerts alert = new Alerts();
            alert.showMessage(context, e.getMessage());
            Alerts.sendEmail(e.getMessage(), context, "getAttemptNo of WebServiceClient");
        }
        return result;
    }

    /**
     * Posts the same ten fields as sendInitialDataPacket, but to MakeAttempt. The reply is only
     * logged. A failure inside the request block is emailed without being shown, while an outer
     * failure is both shown and emailed.
     */
    public void makeAttempt(Context context, InitialDataPacket packet) {
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    10000); //Timeout Limit
            HttpResponse response;
            JSONObject obj=new JSONObject();
            try {
                String getURL = baseUrl+"MakeAttempt";
                HttpPost post = new HttpPost(getURL);
                obj.put("StartTime",  packet.StartTime);
                obj.put("ProjectID", packet.ProjectID);
                obj.put("Building", packet.Building);
                obj.put("FrontLatitude", packet.FrontLatitude);
                obj.put("FrontLongitude", packet.FrontLongitude);
                obj.put("Address", packet.Address);
                obj.put("Notes", packet.Notes);
                obj.put("TechName", packet.TechName);
                obj.put("ImageName", packet.ImageName);
                obj.put("UId", packet.UId);

                StringEntity se = new StringEntity( obj.toString());
                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                post.setEntity(se);
                response = client.execute(post);
                if(response!=null){
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    String result = Utility.readInputStreamAsString(in);
                    in.close();
                    Log.e("--------->",result);
                }
            } catch(Exception e) {
                Utility.LogError(e.getMessage());
                Log.e("----------->",e.getMessage());
                Alerts.sendEmail(e.getMessage(), context, "sendDataPacket of WebServiceClient");
            }
        }
        catch (Exception e)
        {
            Utility.LogError(e.getMessage());
            Alerts alert = new Alerts();
            alert.showMessage(context, e.getMessage());
            Alerts.sendEmail(e.getMessage(), context, "sendDataPacket1 of WebServiceClient");
        }
    }

    private String isValidDevice(Context context) {
        String result = "";
        try
        {
            String IMEINo = Utility.GetID(context);

            String getURL = baseUrl+"IsValidDevice/"+IMEINo;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in = response.getEntity().getContent(); //Get the data in the entity
            result = convertStreamToString(in);
            in.close();
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Alerts alert = new Alerts();
            alert.showMessage(context, e.getMessage());
            result = "Invalid";
        }
        return result;
    }

    /**
     * Posts Latitude, Longitude and UserName to UploadGPSLog. Failures inside the request block
     * are only logged, and outer failures are also shown as a long Toast.
     */
    public void sendGPSPacket(GPSData data, Context context)
    {
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    10000); //Timeout Limit
            HttpResponse response;
            JSONObject obj=new JSONObject();
            try {
                String getURL = baseUrl+"UploadGPSLog";
                HttpPost post = new HttpPost(getURL);
                obj.put("Latitude",  data.Latitude);
                obj.put("Longitude",  data.Longitude);
                obj.put("UserName", data.UserName);
                StringEntity se = new StringEntity( obj.toString());
                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                post.setEntity(se);
                response = client.execute(post);
                /*Checking response */
                if(response!=null){
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    String result = readInputStreamAsString(in);
                    in.close();
                }
            } catch(Exception e) {
                Utility.LogError(e.getMessage());
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts an extended job record to UploadDataPacketExtended. Returns "" when the post
     * completes, whatever the server replied. On a failure inside the request block it returns
     * uploadResult + " ---" + the message. For example, if execute throws "timeout" before any
     * reply is read, the result is " ---timeout". An outer failure returns "".
     */
    public String sendDataPacket(DataPacket packet, Context context)
    {
        String result = "";
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    10000); //Timeout Limit
            HttpResponse response;
            JSONObject obj=new JSONObject();
            // Declared outside the inner try so the catch can include any reply text already read
            // in the returned error string.
            String uploadResult = "";
            try {
                String getURL = baseUrl+"UploadDataPacketExtended";
                HttpPost post = new HttpPost(getURL);
                obj.put("StartTime",  packet.StartTime);
                obj.put("EndTime",  packet.EndTime);
                obj.put("Status",  packet.Status);
                obj.put("ProjectID", packet.ProjectID);
                obj.put("TechComments", packet.TechComments);
                obj.put("UserId", packet.UserId);
                obj.put("ExposedLatitude",packet.ExposedLatitude);
                obj.put("ExposedLongitude",packet.ExposedLongitude);
                obj.put("ExposedPictureTime",packet.ExposedPictureTime);
                obj.put("FrontLatitude",packet.FrontLatitude);
                obj.put("FrontLongitude",packet.FrontLongitude);
                obj.put("FrontPictureTime",packet.FrontPictureTime);
                obj.put("RedLatitude",packet.RedLatitude);
                obj.put("RedLongitude",packet.RedLongitude);
                obj.put("RedPictureTime",packet.RedPictureTime);
                obj.put("GreenLatitude",packet.GreenLatitude);
                obj.put("GreenLongitude",packet.GreenLongitude);
                obj.put("GreenPictureTime",packet.GreenPictureTime);
                obj.put("SignLatitude", packet.SignLatitude);
                obj.put("SignLongitude", packet.SignLongitude);
                obj.put("SignPictureTime", packet.SignPictureTime);
                StringEntity se = new StringEntity( obj.toString());
                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                post.setEntity(se);
                response = client.execute(post);
                if (response != null) {
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    uploadResult = Utility.readInputStreamAsString(in);
                    in.close();
                    Log.e("--------->", uploadResult);
                }
            } catch (Exception e) {
                Utility.LogError(e.getMessage());
                Log.e("----------->",e.getMessage());
                result =  uploadResult + " ---"  + e.getMessage();
                Alerts.sendEmail(e.getMessage(), context, "SendDataPacket of JobTable");
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Alerts alert = new Alerts();
            alert.showMessage(context, e.getMessage());
            Alerts.sendEmail(e.getMessage(), context, "SendDataPacket2 of JobTable");
        }
        return result;
    }

    /**
     * Sends one piece of a picture as JSON: PictureName, PictureStream content and the
     * IsFirstChunk flag, all taken from the caller. The reply is only logged, and an outer failure
     * is shown through Alerts.
     */
    protected void UploadFile(InstallPic picture, Context context) {
        try {
            HttpClient client = new DefaultHttpClient();
            // A connection timeout of 0 means no limit in HttpClient parameters, so connecting
            // waits indefinitely.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 0); //Timeout Limit
            HttpResponse response;
            JSONObject obj = new JSONObject();
            try {
                String getURL = baseUrl + "UploadPic";
                HttpPost post = new HttpPost(getURL);
                obj.put("PictureName", picture.PictureName);
                obj.put("PictureStream", picture.PictureStream);
                obj.put("IsFirstChunk", picture.IsFirstChunk);
                StringEntity se = new StringEntity(obj.toString());
                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                post.setEntity(se);
                response = client.execute(post);
                if (response != null) {
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    String result = Utility.readInputStreamAsString(in);
                    in.close();
                    Log.e("--------->", result);
                }
            } catch (Exception e) {
                Utility.LogError(e.getMessage());
                Log.e("----------->", e.getMessage());
            }
        } catch(Exception e){
            Utility.LogError(e.getMessage());
            Alerts alert = new Alerts();
            alert.showMessage(context, e.getMessage());
        }
    }

    /**
     * Uploads a whole picture with its name, size and content to UploadFile. The reply is only
     * logged, and failures are logged and emailed, with the outer ones also shown.
     */
    public void UploadFile(PictureFile file, Context context) {
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(),
                    100000); //Timeout Limit
            HttpResponse response;
            JSONObject obj=new JSONObject();
            try {
                String getURL = baseUrl+"UploadFile";
                HttpPost post = new HttpPost(getURL);
                obj.put("PictureName",  file.PictureName);
                obj.put("PictureSize", file.PictureSize);
                obj.put("PictureStream", file.PictureStream);

                StringEntity se = new StringEntity( obj.toString());
                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                post.setEntity(se);
                response = client.execute(post);
                if (response != null) {
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    String result = Utility.readInputStreamAsString(in);
                    in.close();
                    Log.e("--------->", result);
                }
            } catch (Exception e) {
                Utility.LogError(e.getMessage());
                Log.e("----------->",e.getMessage());
                Alerts.sendEmail(e.getMessage(), context, "UploadFile of JobTable");
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Alerts alert = new Alerts();
            alert.showMessage(context, e.getMessage());
            Alerts.sendEmail(e.getMessage(), context, "Uploadfile1 of JobTable");
        }
    }

    /**
     * Fetches the MDMT project count and writes the raw reply to a file through
     * SaveProjectMDMTCount. Unlike most other methods, the user name is inserted without encoding
     * spaces. Failures are only logged.
     */
    protected void getProjectsMDMTCount(String userName) {
        try
        {
            String getURL = baseUrl+"GetProjectsMDMTCount/"+userName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in = response.getEntity().getContent(); //Get the data in the entity
            // readInputStreamAsString keeps the body exactly as sent, so the file receives the
            // bytes with no added newline.
            String result = readInputStreamAsString(in);
            in.close();

            SaveProjectMDMTCount(result);

        }
        catch (Exception e){
            // The inner try keeps an exception thrown by the logging calls themselves from
            // escaping this method.
            try {
                Utility.LogError(e.getMessage());
                Log.e("--------->",e.getMessage());
            }
            catch (Exception ex) {
                Utility.LogError(ex.getMessage());
                Log.e("----------->",ex.getMessage());
            }
        }
    }

    /**
     * Same sequence as getProjectsMDMTCount, but against GetProjectsCount. The reply is stored
     * through SaveProjectCount.
     */
    protected void getProjectsCount(String userName) {
        try
        {
            String getURL = baseUrl+"GetProjectsCount/"+userName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in = response.getEntity().getContent(); //Get the data in the entity
            String result = readInputStreamAsString(in);
            in.close();

            SaveProjectCount(result);

        }
        catch (Exception e){
            try {
                Utility.LogError(e.getMessage());
                Log.e("--------->",e.getMessage());
            }
            catch (Exception ex) {
                Utility.LogError(ex.getMessage());
                Log.e("----------->",ex.getMessage());
            }
        }
    }

    /**
     * Writes the count text to projectscount.txt at the root of external storage, replacing any
     * earlier content because FileWriter does not append. When the root is not writable, nothing
     * is written and nothing is reported.
     */
    private void SaveProjectCount(String count)
    {
        try
        {
            File root = Environment.getExternalStorageDirectory();

            if(root.canWrite()) {
                File countFile = new File(root, "projectscount.txt");
                FileWriter countWriter = new FileWriter(countFile);
                BufferedWriter out = new BufferedWriter(countWriter);
                out.write(count);
                out.close();
            }
        }
        catch(Exception ex){
            Utility.LogError(ex.getMessage());
        }
    }

    /**
     * Same as SaveProjectCount, but the target file is projectsMDMTcount.txt.
     */
    private void SaveProjectMDMTCount(String count)
    {
        try
        {
            File root = Environment.getExternalStorageDirectory();

            if(root.canWrite()) {
                File countFile = new File(root, "projectsMDMTcount.txt");
                FileWriter countWriter = new FileWriter(countFile);
                BufferedWriter out = new BufferedWriter(countWriter);
                out.write(count);
                out.close();
            }
        }
        catch(Exception ex){
            Utility.LogError(ex.getMessage());
        }
    }

    /**
     * Copies the stream one byte at a time through a buffer, then decodes all bytes at once with
     * the platform default charset. Line breaks are kept as they arrive, an empty stream gives "",
     * and the stream is not closed here. IOExceptions propagate to the caller.
     */
    public static String readInputStreamAsString(InputStream in)
            throws IOException {

        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int result = bis.read();
        while(result != -1) {
            buf.write(result);
            result = bis.read();
        }
        return buf.toString();
    }

    /**
     * Looks up a user through AuthenticateUser and returns the first element of the JSON array. An
     * empty array, or any failure, returns the freshly constructed User with default fields. An
     * empty body makes Gson return null, so users.size() throws, the inner catch handles it, and
     * the default user is returned. Network failures are also shown through Alerts.
     */
    public User GeUserFromDB(String userName,Context context){
        User user = new User();
        try
        {
            userName = userName.replace(" ","%20");
            String getURL = baseUrl + "AuthenticateUser/"+userName;
            HttpGet get = new HttpGet(getURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            InputStream in  = response.getEntity().getContent(); //Get the data in the entity
            String jpString = convertStreamToString(in);
            in.close();

            List<User> users = null;
            try
            {
                Type listType = new TypeToken<List<User>>(){}.getType();
                users = new Gson().fromJson(jpString, listType);
                // Only the first match is used; any further users in the array are ignored.
                if (users.size() > 0)
                {
                    user = users.get(0);
                }
            }
            catch (Exception e){
                Utility.LogError(e.getMessage());
                Log.d("Error: ",e.getMessage());
            }
        }
        catch (Exception e){
            Utility.LogError(e.getMessage());
            Alerts alert = new Alerts();
            alert.showMessage(context, e.getMessage());
        }
        return user;
    }

    /**
     * Performs a plain GET with HttpURLConnection and returns the body with '\n' after each line.
     * Statuses 200 through 210 inclusive are accepted: 204 reads the body, while 304 or 404 throws
     * an IOException reading, for example, "Failed with error code 404". All exceptions reach the
     * caller, so the return is reached only after sb has been created.
     */
    public static String readURLasString(String url) throws Exception {
        StringBuffer sb = null;
        BufferedReader in = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The request sends no body and bypasses caches, so each call reaches the server.
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.connect();
            int HttpResult = conn.getResponseCode();
            // The status check runs before any body is read, so an error page is never returned as
            // a result.
            if (HttpResult < 200 || HttpResult > 210)
                throw new IOException("Failed with error code " + HttpResult);
            else {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                sb = new StringBuffer();
                String line = null;
                while ((line = in.readLine()) != null) {
                    sb.append(line + '\n');
                }
            }
        } catch (MalformedURLException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            if (conn != null)
                conn.disconnect();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Utility.ReportCrash(e);
                }
            }
        }
        return sb.toString();
    }
}
