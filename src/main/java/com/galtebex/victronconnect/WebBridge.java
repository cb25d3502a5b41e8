/*
 * Bridges a web page's share request to the Android share chooser and sends the outcome back to
 * the page. attach walks the Activity's view tree. For each WebView whose current URL starts with
 * ownOrigin and is not yet in sAttached, it registers the VCBridge listener and a document-start
 * script, then reloads so the script runs. The script defines window.Android.nativeShare, which
 * posts JSON to VCBridge and turns the reply into a nativeShareResult event. onMessage builds an
 * ACTION_SEND chooser, optionally with an image from writeImage, and keeps the reply proxy in
 * sPending. finishShare then reports "completed" from the chooser broadcast or "closed" from
 * onAppResumed or a newer share, clearing sPending so a pending share gets at most one such
 * result.
 */
package com.galtebex.victronconnect;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Lets the VRM site offer the native Android share sheet.
 *
 *  - [VCBridge] is an origin-scoped WebMessageListener, so it is injected
 *    only into frames whose origin is one of VRM_ORIGINS.
 *  - The page script is injected only for the same origins.
 *  - The chooser only opens for calls from the main frame.
 *
 * attach() is idempotent per WebView instance.
 */
public class WebBridge {
    private static final String TAG = "[WebBridge]";

    /** Only the real VRM pages get the bridge. */
    private static final Set<String> VRM_ORIGINS = new HashSet<>(Arrays.asList(
            "https://vrm.galtebex.com",
            "https://betavrm.galtebex.com",
            "https://acceptancevrm.galtebex.com"
    ));

    /**
     * If window.VCBridge is absent, the script dispatches an error result at once. Each call
     * replaces bridge.onmessage, so only the latest call's handler receives replies.
     */
    private static final String PAGE_SCRIPT =
            "(function () {" +
            "  function result(detail) {" +
            "    window.dispatchEvent(new CustomEvent('nativeShareResult', {detail: detail}));" +
            "  }" +
            "  window.Android = {" +
            "    nativeShare: function (json) {" +
            "      var bridge = window.VCBridge;" +
            "      if (!bridge)" +
            "        return result({status: 'error', error: 'no bridge'});" +
            "      bridge.onmessage = function (event) { result(JSON.parse(event.data)); };" +
            "      bridge.postMessage(json);" +
            "    }" +
            "  };" +
            "})();";

    /**
     * Weak keys let destroyed WebViews be collected. Membership is what stops a second attach from
     * adding a duplicate listener and script to the same WebView.
     */
    private static final Set<WebView> sAttached = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Runs the delayed "closed" report on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /** The page still waiting for the result of a share. */
    @Nullable
    private static JavaScriptReplyProxy sPending;

    private static final String ACTION_CHOSEN = "com.galtebex.victronconnect.WEB_SHARE_CHOSEN";
    /**
     * The receiver is registered once, on the application context, and is kept for the life of the
     * process.
     */
    private static boolean sReceiverRegistered = false;

    /** When the user closes the sheet without choosing, no choice comes back. */
    private static final int CLOSED_DELAY_MS = 1000;

    public static void attach(Context context, String ownOrigin) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;

        // Both features are required. Without them the bridge is skipped and pages only see the
        // script's missing-bridge path, if anything.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.w(TAG, "WebView too old for the bridge");
            return;
        }

        attachIn(activity, activity.getWindow().getDecorView(), ownOrigin);
    }

    private static void attachIn(Activity activity, View view, String ownOrigin) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            String url = webView.getUrl();
            // A WebView with no URL yet is skipped, so attach only takes effect for pages that are
            // already loaded.
            if (url != null && url.startsWith(ownOrigin) && !sAttached.contains(webView)) {
                sAttached.add(webView);
                WebViewCompat.addWebMessageListener(webView, "VCBridge", VRM_ORIGINS,
                        (v, message, sourceOrigin, isMainFrame, replyProxy) ->
                                onMessage(activity, message, isMainFrame, replyProxy));
                WebViewCompat.addDocumentStartJavaScript(webView, PAGE_SCRIPT, VRM_ORIGINS);
                // A document-start script only runs when the next document loads, so the current
                // page is reloaded to receive window.Android.
                webView.reload();
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Descends through every ViewGroup, so WebViews nested at any depth are found.
            for (int i = 0; i < group.getChildCount(); i++) {
                attachIn(activity, group.getChildAt(i), ownOrigin);
            }
        }
    }

    /**
     * The sheet sends no result when the user just closes it, so the user
     * reaching the app again is the signal that it happened. After a short
     * delay the share still pending is reported as closed.
     */
    public static void onAppResumed() {
        JavaScriptReplyProxy pending = sPending;
        if (pending == null) {
            return;
        }
        sHandler.postDelayed(() -> {
            // The identity check drops this report if the share already finished or a newer share
            // replaced it during the delay. For example, if the user picks an app, the receiver
            // clears sPending first, so no "closed" follows the "completed".
            if (sPending == pending) {
                finishShare("closed", null);
            }
        }, CLOSED_DELAY_MS);
    }

    private static void onMessage(Activity activity, WebMessageCompat message, boolean isMainFrame,
                                  JavaScriptReplyProxy replyProxy) {
        // The origin-scoped listener already limits who can send; this is
        // the rule that the chooser only opens for the page itself.
        if (!isMainFrame) {
            Log.w(TAG, "ignored a call from a frame");
            return;
        }

        if (sPending != null) {
            // A second share while one is open: the first one no longer gets to finish.
            finishShare("closed", null);
        }

        try {
            JSONObject request = new JSONObject(message.getData());
            String text = request.has("text") ? request.getString("text") : null;
            String title = request.has("title") ? request.getString("title") : null;
            // Null when "image" is missing or is not an object, which selects the plain-text
            // branch.
            JSONObject image = request.optJSONObject("image");

            Intent send = new Intent(Intent.ACTION_SEND);
            if (text != null) {
                send.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (title != null) {
                send.putExtra(Intent.EXTRA_SUBJECT, title);
                send.putExtra(Intent.EXTRA_TITLE, title);
            }

            if (image != null) {
                File file = writeImage(activity, image);
                // getUriForFile throws if no provider with this authority covers the file; the
                // catch below turns that into an error result for the page.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".share", file);
                send.setType(image.optString("mimeType", "image/png"));
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // The ClipData together with the read-grant flag is what passes read access to the
                // URI on to whichever app is chosen.
                send.setClipData(ClipData.newRawUri(title != null ? title : "", uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                send.setType("text/plain");
            }

            // Registered before the chooser opens, so the selection broadcast cannot arrive before
            // a receiver exists.
            registerReceiver(activity);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. On Android 12 and
            // later it must be mutable, because the system fills in EXTRA_CHOSEN_COMPONENT when it
            // sends it.
            PendingIntent chosen = PendingIntent.getBroadcast(activity, 0,
                    new Intent(ACTION_CHOSEN).setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0));
            activity.startActivity(Intent.createChooser(send, title, chosen.getIntentSender()));

            // Set only after the chooser started. Any exception leaves sPending unchanged and
            // answers this page directly with an error.
            sPending = replyProxy;
        } catch (Exception e) {
            Log.e(TAG, "share failed", e);
            sendShareResult(replyProxy, "error", null, e.toString());
        }
    }

    private static File writeImage(Context context, JSONObject image) throws Exception {
        // One fixed directory is emptied on every call, so only the newest shared image remains on
        // disk.
        File dir = new File(context.getFilesDir(), "Temp/share");

        // Remove the files left from earlier shares.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }

        // getName keeps only the last path segment; for example, "a/b/chart.png" becomes
        // "chart.png", so the file is written directly in dir. A missing or empty name falls back
        // to share.png.
        String fileName = new File(image.optString("fileName", "")).getName();
        if (fileName.isEmpty()) {
            fileName = "share.png";
        }

        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A missing "base64" key or undecodable content throws here, and onMessage's catch
            // reports it.
            out.write(Base64.decode(image.getString("base64"), Base64.DEFAULT));
        }
        return file;
    }

    private static void registerReceiver(Context context) {
        if (sReceiverRegistered) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Reports "completed" with the chosen app's package, or without one if the extra
                // is absent.
                ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
                finishShare("completed", chosen != null ? chosen.getPackageName() : null);
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which matches the
        // package-scoped PendingIntent.
        ContextCompat.registerReceiver(context.getApplicationContext(), receiver,
                new IntentFilter(ACTION_CHOSEN), ContextCompat.RECEIVER_NOT_EXPORTED);
        sReceiverRegistered = true;
    }

    private static void finishShare(String status, @Nullable String pkg) {
        JavaScriptReplyProxy pending = sPending;
        // Cleared before sending, so a re-entrant call finds nothing pending and cannot report
        // twice.
        sPending = null;
        if (pending != null) {
            sendShareResult(pending, status, pkg, null);
        }
    }

    /**
     * Builds a reply such as {"status":"completed","activity":"<package>"}. A failure is only
     * logged, so callers never see an exception.
     */
    private static void sendShareResult(JavaScriptReplyProxy replyProxy, String status, @Nullable String pkg,
                                        @Nullable String error) {
        try {
            JSONObject result = new JSONObject();
            result.put("status", status);
            if (pkg != null) {
                result.put("activity", pkg);
            }
            if (error != null) {
                result.put("error", error);
            }
            replyProxy.postMessage(result.toString());
        } catch (Exception e) {
            Log.e(TAG, "cannot send the share result", e);
        }
    }
}
