/*
 * Downloads the text at a URL on its own thread with Apache HttpClient and posts one Message to
 * the handler. The message has what 0 and the body string on success, or what -1 with no obj on
 * any exception.
 */
package com.fenrolix.taxista.threads;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ThreadVersion extends Thread {

    private Handler myHandler;
    private String mUrl;

    public ThreadVersion(Handler handler, String url) {
        myHandler = handler;
        mUrl = url;
    }

    @Override
    public void run() {
        Message msg = new Message();
        HttpClient client = null;
        HttpGet get = null;
        InputStream content = null;
        try {
            URL url = new URL(mUrl);
            get = new HttpGet(url.toURI());
            client = new DefaultHttpClient();
            // The status code is not checked, so an error page's body also arrives with what 0.
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            content = bufHttpEntity.getContent();
            String result = "";
            int ch;
            while ((ch = content.read()) != -1) {
                // Each byte becomes one char, with no charset decoding.
                result += (char) ch;
            }
            content.close();
            msg.what = 0;
            msg.obj = result;
        } catch (Exception e) {
            msg.what = -1;
        } finally {
            // Sent from finally, so exactly one message goes out on each run, whether it succeeds
            // or fails.
            myHandler.sendMessage(msg);
            if (client != null) client.getConnectionManager().shutdown();
        }

    }

}
