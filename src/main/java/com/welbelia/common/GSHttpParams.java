/*
 * What GSHttpRequest needs for one request: URL, HTTP method and result callback.
 */
package com.welbelia.common;

public class GSHttpParams {
    public String url;
    public String method;
    public GSHttpResult.GSHttpResultCallback callback;
}
