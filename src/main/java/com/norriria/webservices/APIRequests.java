/*
 * Sends the app's form posts over HttpURLConnection. The pairs are URL-encoded in UTF-8 into one
 * body, which is written, and the reply is read whole and decoded as UTF-8. Any IOException is
 * logged through ErrorReporting with the signed-in customer's name and turns into an empty string,
 * so callers see a failure only as "".
 */
package com.norriria.webservices;

import android.content.Context;

import com.norriria.helpers.ErrorReporting;
import com.norriria.helpers.HelperFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class APIRequests {

    private final Context context;

    public APIRequests(Context context) {
        this.context = context;
    }

    /**
     * Posts the pairs as a url-encoded form and returns the reply's body, or "" when the request
     * fails.
     */
    public String postRequest(String url, List<NameValuePair> pairs) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : pairs) {
                // Puts & before every pair but the first, so a=1 and b=2 give a=1&b=2 with no
                // leading or trailing separator.
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // HttpURLConnection throws IOException here for a status of 400 or more, so error
            // replies also come back as "".
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            ErrorReporting.reportError(e, getClass().getName(), new HelperFunctions(context).getCustomerName());
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
