/*
 * Fetches a URL with GET on a background thread and judges the body by substring checks. On
 * failure it starts a fresh task with one fewer attempt left. Every task reports to one static
 * listener, which hears only a success or the last failed attempt.
 */
package com.melvirex.baidu;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class TPNSTask extends AsyncTask<String, Void, String>{
	private final String TAG = TPNSTask.class.getSimpleName();
	/**
	 * Attempts left, counting this one. With the default of 3, a URL is tried at most three times
	 * before the listener gets the failing result.
	 */
	private int retryCount = 3;
	private String last_url = null;
    private static ResponseListener listener = null;
    public interface ResponseListener{
    	public void httpResponse(String response);
    }
    
    public TPNSTask(){
    	
    }
    
    public TPNSTask(int count){
    	retryCount = count;
    }

    // BaiduPush's kinds (register 0, mapping 1, unmapping 2, map sync 3) all answer to the one registered listener.
    public TPNSTask(Context context, int requestKind){
    }
	
	@Override
	protected String doInBackground(String... http_url) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		// No URL gives an empty result, which onPostExecute treats as a failure.
		if(http_url == null || http_url.length <= 0){
			return "";
		}
		last_url = http_url[0];
		// The substring may appear anywhere in the URL. This check comes before "http" because any
		// URL containing "https" also contains "http". A URL with neither returns an empty string.
		if(http_url[0].contains("https")){
			HttpsURLConnection connection = null;
			try{
				connection = (HttpsURLConnection) new URL(http_url[0]).openConnection();
				connection.setConnectTimeout(3000);
				connection.setRequestMethod("GET");
				
				br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
				br.close();
				connection.disconnect();
			}catch(IOException e){
				// On a read error the lines already appended are still returned, so a partial body
				// can reach onPostExecute.
				e.printStackTrace();
			}finally{
				try{
					if(br != null){
						br.close();
					}
					if(connection != null){
						connection.disconnect();
					}
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else if(http_url[0].contains("http")){
			HttpURLConnection connection = null;
			try{
				connection = (HttpURLConnection) new URL(http_url[0]).openConnection();
				connection.setConnectTimeout(3000);
				connection.setRequestMethod("GET");
				
				br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
				br.close();
				connection.disconnect();
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				try{
					if(br != null){
						br.close();
					}
					if(connection != null){
						connection.disconnect();
					}
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	@Override
	protected void onPostExecute(String result) {
		Boolean bSuccess = false;
		// A body counts as a success only when it contains both "Success" and "200", in any
		// position.
		if(!TextUtils.isEmpty(result) && result.contains("Success") && result.contains("200")){	// 云端返回成功
			bSuccess = true;
			if(listener != null)listener.httpResponse(result);
		}else{
			if(retryCount > 1){
				if(last_url.contains("https")){
					// retried over HTTPS again: the request's tokens and ids never go out in cleartext
					new TPNSTask(retryCount - 1).execute(last_url);
				}else{
					new TPNSTask(retryCount - 1).execute(last_url);
				}
			}
		}
		
		// Only the last attempt forwards a failure, so with three tries the listener sees one
		// failure, not three.
		if(retryCount <= 1 && !bSuccess){
			if(listener != null)listener.httpResponse(result);
		}
		
		Log.i(TAG, last_url + "\n-->response:" + result + ", No." + retryCount);
	}

    public static void registResponseListener(ResponseListener l){
        listener = l;
    }
}
