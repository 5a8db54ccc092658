/*
 * Runs one HTTP GET or POST per handler through Apache HttpClient and hands the result to a
 * listener. The constructor fixes the URL, optional body, headers and request id. sendRequest
 * builds a single-connection client, executes the request, and records the status code, raw
 * response and body text in fields that the getters expose. cancelRequest may run from another
 * thread: it sets a flag that is checked before execution and inside the response handler, and it
 * aborts whichever request is stored. The listener is notified once per sendRequest, whether the
 * request succeeded, failed or was canceled.
 */
package com.lorsara.http;

import android.util.Log;

import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpHandler {
	HttpListner httpListener;
	String urlstring="";
	/**
	 * A non-null value selects POST with this string as the body, and null selects GET.
	 */
	String postRequestParameters=null;
	
	int reqId = 0;
	/**
	 * Stays as this fallback text when execution throws or the request is canceled before it is
	 * sent.
	 */
	String resMessage = "No Response Please check Url or it may be https certificate issue.";
	/**
	 * Remains -1 until a response arrives.
	 */
	int resCode = -1;
	boolean canceled = false;
	Hashtable<String, String> header = null;
	HttpResponse httpResponse = null;
	
	HttpGet myGet = null;
	HttpPost myPost = null;
	
	public HttpHandler(String url,String postRequestParameters, Hashtable<String, String> header, int reqId) {
		this.urlstring = url;
		this.postRequestParameters = postRequestParameters;
		this.reqId = reqId;
		this.header = header;
	}

	public int getReqId(){
		return reqId;
	}
	
	public String getURL(){
		return urlstring;
	}
	
	public String getResponse(){
		return resMessage;
	}
	
	public int getResCode(){
		return resCode;
	}
	
	public HttpResponse getHTTP(){
		return httpResponse;
	}
	
	public void addHttpLisner(HttpListner listener) {
		httpListener = listener;
	}
	
	/**
	 * The flag is set first, so a sendRequest that has not yet reached execute returns without
	 * sending, while abort only reaches a request already stored in myGet or myPost.
	 */
	public void cancelRequest(){
		canceled = true;		
		if(myGet !=null){
			myGet.abort();
		}
		if(myPost !=null){
			myPost.abort();			
		}
	}
	
	public void sendRequest() throws Exception {
		SingleClientConnManager mSingleClientConnManager = null;
		try {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
			
			HttpParams params = new BasicHttpParams();
			// The connection timeout is 50000 ms, and redirects are disabled below, so 3xx
			// responses reach the handler with their own status code.
			params.setParameter("http.connection.timeout", 50000);
			params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
			params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
			params.setParameter("http.protocol.expect-continue", false);
			
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpClientParams.setRedirecting(params, false); 		
			
			mSingleClientConnManager = new SingleClientConnManager(params, schemeRegistry);
			HttpClient httpClient  = new DefaultHttpClient(mSingleClientConnManager, params);
			
			if (postRequestParameters != null) {
				// This local shadows the field, and the field is set just before execute so that
				// cancelRequest can abort it.
				HttpPost myPost = new HttpPost(urlstring);
				if(header != null){
	                  for (Enumeration<String> keys =  header.keys() ; keys.hasMoreElements() ;) {
	                	  String key = keys.nextElement();
	                      myPost.addHeader(key, header.get(key));
	                  }
				}
				
				// The body is sent as UTF-8 bytes with content type text/xml.
				StringEntity myEntity = new StringEntity(postRequestParameters, HTTP.UTF_8); 
				myEntity.setContentType("text/xml"); 
				myPost.setEntity(myEntity);		
				
				ResponseHandler<String> responseHandler=new ResponseHandler<String>(){
					   public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException{
						   // A cancel that lands during execution discards the response:
						   // resMessage becomes "" and resCode keeps its earlier value.
						   if(canceled){
							   return "";
						   }
						   
						   httpResponse = response;
					       HttpEntity entity= response.getEntity();
					       resCode = response.getStatusLine().getStatusCode();
					       StringBuffer buffer = new StringBuffer();
					       byte[] resultBuf = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
					       // The bytes are decoded with the platform default charset rather than
					       // the response's declared one, and a missing entity yields "".
					       buffer.append(new String(resultBuf, 0, resultBuf.length));
					       return buffer.toString();
					   }
				};
				
				if(canceled){
					return ;
				}
				
				this.myPost = myPost;
				resMessage=httpClient.execute(myPost, responseHandler);
				
				if(Config.debug){
					toTXT(resMessage);
					Log.d("","Post Response====="+ resMessage);
				}				
			} else {
				 ResponseHandler<String> responseHandler=new ResponseHandler<String>(){
					   public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException{
						   if(canceled){
							   return "";
						   }
						   
						   httpResponse = response;
					       HttpEntity entity= response.getEntity();
					       resCode = response.getStatusLine().getStatusCode();
					       StringBuffer buffer = new StringBuffer();
					       byte[] resultBuf = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
					       buffer.append(new String(resultBuf, 0, resultBuf.length));
					       return buffer.toString();
					   }
				};
				
				HttpGet request = new HttpGet(urlstring);
				if(canceled){
					return ;
				}
				this.myGet = request;			
				resMessage=httpClient.execute(request, responseHandler);
				
				if(Config.debug){
					Log.e("","Get Response====="+ resMessage);								
				}				
			}
			httpClient.getConnectionManager().shutdown();			
		} catch (Exception e) {
			Log.e("connection Exeception",e.toString());
			throw e;
		}finally{
			if(mSingleClientConnManager != null){
				mSingleClientConnManager.shutdown();
			}
			httpListener.notifyHTTPRespons(this);
		}
	}
	
	/**
	 * Debug helper that overwrites outputStr.txt under Config.SD_PATH with the response prefixed
	 * by a fixed string, printing and then ignoring any write error.
	 */
	private void toTXT(String paramString){
		File filePath=new File(Config.SD_PATH + "/outputStr.txt");	
		FileWriter fwriter = null;
		try {
			fwriter = new FileWriter(filePath, false);
			fwriter.write("123"+paramString);
			fwriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fwriter != null) {
				try {
					fwriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}			
	}
	 
} // end of the class
