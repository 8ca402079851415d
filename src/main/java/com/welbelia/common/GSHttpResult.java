/*
 * Status code and UTF-8 body of a finished GSHttpRequest, plus the callback type that receives
 * them.
 */
package com.welbelia.common;

public class GSHttpResult {

    public interface GSHttpResultCallback {
        void callback(GSHttpResult result);
    }

    public int status;
    public String body;
}
