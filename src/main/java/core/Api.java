/*
 * Sends a form-encoded POST and returns the response body as a UTF-8 string, or null when the
 * status is not 200 or anything throws, so null stands for every kind of failure.
 */
package core;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Blocking calls to the app's server; run them off the main thread.
 */
public class Api {
    /**
     * POSTs postData as a form and returns the body on status 200, else null. Errors give null.
     */
    public static String queryRaw(String url, HashMap<String, String> postData) {
        try {
            // Each map entry becomes one form field, in the map's iteration order.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : postData.entrySet())
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(pairs));
            HttpResponse response = new DefaultHttpClient().execute(post);
            // Only 200 counts as success; any other status returns null without reading the body.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return null;
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            // A malformed URL, a network error or a null postData all end here.
            return null;
        }
    }
}
