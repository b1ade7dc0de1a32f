package app.net;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import app.net2.HttpRequests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Client of the REST API (url_apibase, /api/...), beside HttpRequests for the old API. It answers as
 * HttpRequests does: the body, "KO" for an HTTP error status, null when no attempt got through.
 */
public class ApiClient {

    public static String getRequest(String url) {
        return HttpRequests.get(url);
    }

    /**
     * Returns the body on a 2xx status. BasicResponseHandler throws HttpResponseException at
     * status 300 or above, which becomes "KO"; timeouts and other failures give null.
     */
    public static String postJsonDefault(String url, JSONObject body) {
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Allows 20 s to connect and 20 s of read silence before giving up.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            HttpPost request = new HttpPost(url);
            // Sent as UTF-8 bytes; "UTF8" is a Java alias for that charset.
            request.setEntity(new ByteArrayEntity(body.toString().getBytes("UTF8")));
            request.setHeader("Content-Type", "application/json");
            request.setHeader("Accept", "application/json");
            return FirebasePerfHttpClient.execute(client, request, new BasicResponseHandler());
        } catch (org.apache.http.client.HttpResponseException e) {
            return "KO";
        } catch (Exception e) {
            return null;
        }
    }

    /** The parameters go as one JSON object; the centre is already named in the url. */
    public static String postParamsAsJson(String url, List<NameValuePair> params, int installationId) {
        return HttpRequests.postJson(url, params);
    }

    /** Saves the PDF at url as files/name.pdf and returns its path, or null when it can't be had. */
    public static String downloadPdf(String url, String name, Context context) {
        try {
            // This client uses default parameters, without the 20 s timeouts of postJsonDefault.
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = FirebasePerfHttpClient.execute(client, new HttpGet(url));
            // Only 200 counts; any other status returns before a file is created.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            // Any existing file with the same name is overwritten.
            File file = new File(context.getFilesDir(), name + ".pdf");
            InputStream in = response.getEntity().getContent();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
