/*
 * Performs one form-encoded POST for each intent it receives, on the IntentService worker thread,
 * and reports the outcome in a broadcast. The caller names the PHP page and supplies parallel
 * lists of keys and values. Before posting, the service checks that an active network is available
 * and that a ping page answers HTTP 200. Every path ends with a broadcast on
 * "com.e7net.action.RECEIVE_MESSAGE" that carries the page name, a result flag (PostOK,
 * StatusCode<>200, HttpException, PingPageFailed or NetworkProblem) and the response body, which
 * is empty unless the status was 200.
 */
package com.ie7.e7netparking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HTTPIntentService extends IntentService {

	public HTTPIntentService() {
		super("HTTPIntentService");
	}

	@Override
	//背景執行，對server端發送Post，並發送廣播回傳Server的結果
	protected void onHandleIntent(Intent intent) {
	    System.out.println("---Start HTTPIntentService---");
	    boolean NetworkStatus = CheckNetworkState();
        String ResultFlag = "";
        String responseStr = "";
        // "Page" must be present. PostKey and PostData pair by index, and PostData must have at
        // least as many entries as PostKey; if PostKey is absent, both lists stay empty and the
        // form has no fields.
        Bundle data = intent.getExtras();
        String Page = data.getString("Page");
        ArrayList<String> PostKey = new ArrayList<String>();
        ArrayList<String> PostData = new ArrayList<String>();
        if(data.getStringArrayList("PostKey") != null) {
        	PostKey = data.getStringArrayList("PostKey");
    	    PostData = data.getStringArrayList("PostData");
        }
        
        String url = "";
 	    if(NetworkStatus)	{
 	    	String PingPage = "https://app.parking-service.example/api/PingPage.php";
 	    	// A value of 10 becomes 15000 ms for both the connect and read timeouts inside
 	    	// CheckIfURLExists.
 	    	boolean PingOK = CheckIfURLExists(PingPage, 10);
 	    	System.out.println("PingStatus:" + PingOK);
 	    	if(PingOK == true) {
 	    		// The page name is inserted as it is, so a Page of "Login" posts to
 	    		// .../api/Login.php.
 	    		url = "https://app.parking-service.example/api/" + Page + ".php";
 	    		System.out.println("Post url:" + url);
 	    		
 			    HttpPost request = new HttpPost(url);
 			    List<NameValuePair> params = new ArrayList<NameValuePair>();
 			    for (int i = 0; i < PostKey.size(); i++) {
         			System.out.println("Post:" + PostKey.get(i));
 	    		    params.add(new BasicNameValuePair(PostKey.get(i), PostData.get(i)));
 	    		}
     		    HttpClient httpclient = new DefaultHttpClient();
     		    try {
     		        // Keys and values are URL-encoded as UTF-8 form fields.
     		        request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
     		        
     		        HttpResponse response = httpclient.execute(request);
     		        
     		        System.out.println("HTTP Code:" + response.getStatusLine().getStatusCode());
     		        
     		        // The body is read only on 200; any other code leaves responseStr empty and
     		        // records the failure in ResultFlag.
     		        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
     		        	ResultFlag = "PostOK";
     	            	responseStr = EntityUtils.toString(response.getEntity());
     	            	System.out.println(responseStr);
     		        }
     		        else {
     		        	ResultFlag = "StatusCode<>200";
     		        	System.out.println("Error statuscode:" + response.getStatusLine().getStatusCode());
     		        }
     		    } catch (Exception e) {
     		    	ResultFlag = "HttpException";
     		    	System.out.println("HTTP exception!");
     		        e.printStackTrace();
     		    } finally {
     		    	// A new client is created for every request, and its connection manager is
     		    	// shut down whether the request succeeded, failed or threw.
     		    	httpclient.getConnectionManager().shutdown();
     		    }
 	    	}
 	    	else {
 	    		ResultFlag = "PingPageFailed";
 	    		System.out.println("Ping failed");
 	    	}		   		    
	    }
	    else	{
	    	ResultFlag = "NetworkProblem";
	    }
			    
	    // This broadcast is sent on every path, so a receiver always gets exactly one reply for
	    // each request intent.
	    Intent broadcastIntent = new Intent();
	   		    
		broadcastIntent.setAction("com.e7net.action.RECEIVE_MESSAGE");
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		broadcastIntent.putExtra("Request_Page", Page);
   		broadcastIntent.putExtra("Http_Result_Code", ResultFlag);
   		broadcastIntent.putExtra("Http_Result", responseStr);
   		sendBroadcast(broadcastIntent);
	}
		    
    /**
     * Returns true only when the URL answers 200 within the timeouts, which are seconds multiplied
     * by 1500 ms each. Any other status, a malformed URL, a timeout or an I/O error yields false.
     */
    private boolean CheckIfURLExists(String host, int seconds)
    {
		try {
		    HttpURLConnection httpUrlConn = (HttpURLConnection) new URL(host).openConnection();
		    try {
			    httpUrlConn.setConnectTimeout(seconds * 1500);
			    httpUrlConn.setReadTimeout(seconds * 1500);
		
			    // Attempt to establish a connection.
			    if(httpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK)
				return true;
			    else
				return false;
		    } finally {
		    	// The connection is released even when getResponseCode returns normally.
		    	httpUrlConn.disconnect();
		    }
		}
		catch(Exception e) {
		    return false; // Either we have a bad URL or something else went wrong making the connection.
		}
    }
    
    /**
     * Reports true only when there is an active network and it is available; having no active
     * network and having an unavailable one both yield false.
     */
    private boolean CheckNetworkState() {
	    boolean NetworkStatus = false;	//網路狀態是否正常
	    ConnectivityManager MyNetwork = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo NetworkInfo = MyNetwork.getActiveNetworkInfo();
	    if (NetworkInfo != null) {
	    	if(NetworkInfo.isAvailable()) {
	    		NetworkStatus = true;
				System.out.println("Network OK");
			}
			else {
				System.out.println("Not Available");
			}
		} else {
			System.out.println("Network not connected");
		}
    	return NetworkStatus;
    }    
}
