/*
 * Sends one HTTP or HTTPS POST with an optional UTF-8 text body and collects the status code and
 * response text into an HttpResponse. Any exception along the way is logged and turns the whole
 * result into null, so callers get either a complete response or nothing.
 */
package com.norledor.forscancore;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpClient 
{
  public HttpResponse postRequest(String sURL, String sData) 
  { 
    HttpResponse result = null;
    
    URL url;
    HttpURLConnection c;
    
    InputStream  stream = null;
  
    try
    {
      url = new URL(sURL);
     
      c  = (HttpURLConnection)url.openConnection();
    
      if (sURL.startsWith("https") || sURL.startsWith("HTTPS"))
      {    
        // SSLContext.init with null key and trust managers uses the platform defaults; if setting
        // it up fails, the connection keeps its default socket factory.
        try 
        {
          SSLContext ctx = SSLContext.getInstance("TLS");
          ctx.init(null, null, new SecureRandom());
        
          HttpsURLConnection conn = (HttpsURLConnection)c;
        
          conn.setSSLSocketFactory(ctx.getSocketFactory());  
        } 
        catch (Exception e) 
        {      
          Log.d(logTag, "FSHTTPClient: Failed to construct SSL object", e);    
        }
      }
      
      c.setRequestMethod("POST"); 
      c.setDoOutput(true);
    
      // A null or empty sData sends a POST with no body.
      if (sData!=null && sData.isEmpty()==false)
      {
        byte[] bytes = sData.getBytes();
      
        c.setFixedLengthStreamingMode(bytes.length);
      
        OutputStream os = c.getOutputStream();
        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        wr.write(sData);
        wr.flush();
        wr.close();
        os.close();
      }
     
      // getInputStream throws for HTTP error statuses, so the body is then read from the error
      // stream instead.
      try
      {
        stream = c.getInputStream();
      }
      catch (IOException e)
      {
        stream = c.getErrorStream();
      }
  
      result = new HttpResponse(HttpResponse.HTTP);
      
      // getResponseCode is read after the streams are opened, so the request has already been
      // sent.
      result.statusCode = c.getResponseCode();
      
      // An error status without a body has no error stream: the body is then empty.
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream != null ? stream : new ByteArrayInputStream(new byte[0]))); 
    
      result.body = "";
    
      String inputLine;
      
      // readLine drops line terminators, so a multi-line body is joined without separators: "a\nb"
      // becomes "ab".
      while ((inputLine = reader.readLine()) != null) 
        result.body = result.body + inputLine;
      reader.close();
    } 
    catch (Exception e)
    {
      Log.d(logTag, "FSHTTPClient: Exception", e);
      result = null; // no partial response on failure
    }
    
    return result;
  }
  
  /**
   * Inner class that is not static, so instances are tied to an HttpClient; the constructor is
   * package-private and postRequest always sets kind to HTTP.
   */
  public class HttpResponse
  {
    HttpResponse(int _type) { kind = _type; }
    
    public static final int HTTP = 1;
    
    public String body;
    public int    statusCode;
    public int    kind;
  }
  
  static protected String logTag = "FSLITE_LOG_TAG";  
}
