/*
 * Sends blocking HTTP GET, POST and PUT requests through the Apache client, passing each call
 * through FirebasePerfHttpClient.execute. All four senders follow one pattern: a new client for
 * each attempt, the body returned once it is non-empty, "KO" when the server answers with an error
 * status, and null once the attempts run out. get and getWithCacheControl only fill in defaults
 * for getWithRetry. The calls block the calling thread for the network time plus one second for
 * each failed attempt.
 */
package app.net2;

import android.graphics.Typeface;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class HttpRequests {

    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    /**
     * cache false adds a no-cache header, and encode true re-encodes the URL before each attempt.
     */
    public static String getWithRetry(String url, boolean cache, boolean encode){
        int retryTime = 0;
        // Up to 11 attempts; an HTTP error status ends with "KO", other failures wait a second and retry.
        while (retryTime <= 10){
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                // 200000 ms is 200 seconds, both for connecting and for each wait for data. A
                // server that keeps stalling for 200 s over 11 attempts, with a one-second pause
                // after each, holds the caller for about 37 minutes.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 200000);
                HttpConnectionParams.setSoTimeout(httpParameters, 200000);

                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                String requestUrl = url;
                if (encode) {
                    // When encoding is requested, only what a URL can't hold as it is (spaces,
                    // accented letters) is percent-encoded; the scheme, host, slashes and the
                    // query's = and & stay. url itself stays as given, so no retry encodes it twice.
                    URL parsed = new URL(url);
                    requestUrl = new URI(parsed.getProtocol(), parsed.getAuthority(), parsed.getPath(), parsed.getQuery(), parsed.getRef()).toASCIIString();
                }
                HttpGet request = new HttpGet(requestUrl);
                if (!cache) {
                    request.addHeader("Cache-Control", "no-cache");
                }
                // BasicResponseHandler returns the body for a status below 300 and throws
                // HttpResponseException otherwise, which the catch below turns into "KO" without a
                // retry.
                String resp = FirebasePerfHttpClient.execute(client, request, new BasicResponseHandler());
                if (resp != null && !resp.equalsIgnoreCase("")) {
                    return resp;
                } else {
                    // An empty body uses up an attempt but retries at once, without the one-second
                    // pause that other failures get.
                    retryTime++;
                }
            } catch (HttpResponseException e) {
                return "KO";
            } catch (Exception e) {
                // Any other failure, such as a timeout or a malformed URL, waits one second and
                // counts as one attempt.
                try {
                    Thread.sleep(1000);
                    retryTime++;
                } catch (InterruptedException e1) {
                }
            }
        }
        return null;
    }

    /**
     * Sends params as a URL-encoded form body, with the retry and "KO" rules of getWithRetry but
     * 20-second timeouts.
     */
    public static String postForm(String url, List<NameValuePair> params) {
        String resp = null;
        int retryTime = 0;
        while (retryTime <= 10){
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
                HttpConnectionParams.setSoTimeout(httpParameters, 20000);

                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                HttpPost request = new HttpPost(url);
                try {
                    request.setEntity(new UrlEncodedFormEntity(params));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                resp = FirebasePerfHttpClient.execute(client, request, new BasicResponseHandler());
                if (resp!=null && !resp.equalsIgnoreCase("")) {
                    return resp;
                } else {
                    retryTime++;
                }
            } catch (HttpResponseException e) {
                return "KO";
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                    retryTime++;
                } catch (InterruptedException e1) {
                }
            }
        }
        return null;
    }

    public static String postJson(String url, List<NameValuePair> params) {
        String resp = null;
        int retryTime = 0;
        String jsonString = null;
        while (retryTime <= 10){
            try {

                // The pairs become one flat JSON object with string values; when two pairs share a
                // name, put keeps the later value. The object is rebuilt on each attempt.
                JSONObject asJsonObject = new JSONObject();
                for (NameValuePair nameValuePair : params)
                    asJsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
                jsonString = asJsonObject.toString();

                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
                HttpConnectionParams.setSoTimeout(httpParameters, 20000);

                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                HttpPost request = new HttpPost(url);
                try {
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
                    entity.setContentType("application/json");
                    // The body is the JSON text as UTF-8 bytes, and the Content-Type and Accept
                    // headers both name JSON.
                    request.setEntity(new ByteArrayEntity(
                            jsonString.getBytes("UTF8")));
                    request.setHeader("Content-Type", "application/json");
                    request.setHeader("Accept", "application/json");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                resp = FirebasePerfHttpClient.execute(client, request, new BasicResponseHandler());
                if (resp!=null && !resp.equalsIgnoreCase("")) {
                    return resp;
                } else {
                    retryTime++;
                }
            } catch (HttpResponseException e) {
                return "KO";
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                    retryTime++;
                } catch (InterruptedException e1) {
                }
            }
        }
        return null;
    }

    /**
     * Sends a PUT with no body, with the 200-second timeouts and retry rules of getWithRetry.
     */
    public static String putWithRetry(String url){
        int retryTime = 0;
        while (retryTime <= 10){
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 200000);
                HttpConnectionParams.setSoTimeout(httpParameters, 200000);
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpPut request = new HttpPut(url);
                String resp = FirebasePerfHttpClient.execute(client, request, new BasicResponseHandler());
                if (resp!=null && !resp.equalsIgnoreCase("")) {
                    return resp;
                } else {
                    retryTime++;
                }

            } catch (HttpResponseException e) {
                return "KO";
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                    retryTime++;
                } catch (InterruptedException e1) {
                }
            }
        }
        return null;
    }

    /**
     * Plain GET that allows cached responses and sends url as given, without re-encoding.
     */
    public static String get(String url){
        return getWithCacheControl(url, true);
    }

    /**
     * Never re-encodes the URL; cache false adds the no-cache header.
     */
    public static String getWithCacheControl(String url, boolean cache){
        return getWithRetry(url, cache, false);
    }
}
