/*
 * Declares static native methods that pass a URL or URI string to native code.
 */
package com.galtebex.victronconnect;

class UrlHandler {
    public static native void openCustomUrl(String url);
    public static native void openUri(String uri);
}
