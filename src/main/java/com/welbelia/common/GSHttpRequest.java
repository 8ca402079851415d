/*
 * The request parameters travel from doInBackground to onPostExecute in mParams, so each task
 * object carries one request and is executed once with one GSHttpParams.
 */
package com.welbelia.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request off the UI thread and hands its status and body to the callback on the
 * UI thread. A request that gets no answer does not reach the callback.
 */
public class GSHttpRequest extends AsyncTask<GSHttpParams, Void, GSHttpResult> {

    private GSHttpParams mParams;

    @Override
    protected GSHttpResult doInBackground(GSHttpParams... params) {
        // Only the first GSHttpParams is used; any further ones are ignored.
        mParams = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mParams.url).openConnection();
            connection.setRequestMethod(mParams.method);

            GSHttpResult result = new GSHttpResult();
            result.status = connection.getResponseCode();

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Codes of 400 and above carry their body on the error stream, which can be null, and
            // the body then stays empty.
            InputStream in = result.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
            }
            connection.disconnect();

            // A status with no readable stream still yields a result, with an empty body.
            result.body = body.toString("UTF-8");
            return result;
        } catch (Exception err) {
            // Any failure, such as a refused connection or a malformed URL, is logged and gives
            // null, which onPostExecute skips.
            Log.e("GSHttpRequest", mParams.url + ": " + err.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(GSHttpResult result) {
        if (result != null && mParams.callback != null) {
            mParams.callback.callback(result);
        }
    }
}
