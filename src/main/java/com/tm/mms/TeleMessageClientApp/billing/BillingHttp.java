/*
 * Sends a JSON string as a UTF-8 POST with Apache HttpClient and returns the response body as
 * text. Any exception during the request or while reading is printed and turned into a null
 * result, so callers must check for null. A new DefaultHttpClient is created on every call.
 */
package com.tm.mms.TeleMessageClientApp.billing;

import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BillingHttp {
    public static String post(String url, String data) {
        System.out.println("REQUEST: url - " + url + " data - " + data);
        try {

                // Create the POST object
                HttpPost httpPost = new HttpPost(url);

                // json
                httpPost.addHeader("Content-Type", "application/json");
                // Both headers declare JSON, but the body is sent exactly as passed in, with no
                // validation.
                httpPost.addHeader("Accept", "application/json");

                // encode
                StringEntity entity = new StringEntity(data, "UTF-8");

                httpPost.setEntity(entity);

                HttpClient httpclient = new DefaultHttpClient();
                org.apache.http.HttpResponse response = httpclient
                        .execute(httpPost);

                // getEntity can be null for a response without a body; the resulting
                // NullPointerException is caught below and the method returns null.
                InputStream is = response.getEntity().getContent();

                StringBuffer buffer = new StringBuffer();

                try {

                    int ch;
                    // Each byte read becomes one char, so a character that takes several bytes in
                    // UTF-8 comes back as several separate chars.
                    while ((ch = is.read()) != -1) {
                        buffer.append((char) ch);
                    }

                } finally {
                    // The stream is closed even when reading fails; the failure then reaches the
                    // outer catch and null is returned.
                    is.close();
                }

                return buffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
