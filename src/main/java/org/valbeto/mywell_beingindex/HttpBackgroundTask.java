package org.valbeto.mywell_beingindex;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts its parameters form-encoded to the WBI API at wbi_url and hands the response body to the
 * subclass's onPostExecute. The result is null when the request fails.
 */
public class HttpBackgroundTask extends AsyncTask<HashMap<String, String>, Void, String> {

    private final String wbi_url;

    public HttpBackgroundTask(String wbi_url) {
        this.wbi_url = wbi_url;
    }

    @Override
    protected String doInBackground(HashMap<String, String>... params) {
        try {
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> param : params[0].entrySet()) {
                if (postData.length() > 0) {
                    postData.append('&');
                }
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(wbi_url + "/api/v1/api.php").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.getOutputStream();
            output.write(postData.toString().getBytes("UTF-8"));
            output.close();

            // A status of 400 or more makes getInputStream throw, so it ends as a failed request.
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            input.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
