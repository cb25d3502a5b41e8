/*
 * Chooses between an ephemeral Custom Tab and a plain browser view for a login URL. open checks
 * that it has an Activity and that the default Custom Tabs browser supports ephemeral browsing,
 * and otherwise hands the URL to openInBrowser. When ephemeral tabs are supported, it binds to
 * that browser's Custom Tabs service through the single static connection. Once connected, it
 * warms the browser up, creates a session, calls openInTab and unbinds; if binding fails, openInTab
 * runs at once without a session. openInTab falls back to openInBrowser if the launch throws.
 */
package com.galtebex.victronconnect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

/**
 * Opens a VRM login in an ephemeral Custom Tab, shown as a sheet 90% of
 * the screen high. When the default browser does not support ephemeral
 * tabs, or no Activity is available, the login opens in the browser
 * instead.
 */
public class VrmLogin {
    private static final String TAG = "[VrmLogin]";

    /**
     * The current connection to the Custom Tabs service, unbound once the tab opens or before the
     * next open.
     */
    private static CustomTabsServiceConnection sConnection;

    /**
     * Opens the login page in an ephemeral tab when possible, otherwise in
     * the browser.
     */
    public static void open(Context context, String url) {
        // Null when no installed browser offers a Custom Tabs service, which sends the call to the
        // browser fallback.
        String browser = CustomTabsClient.getPackageName(context, null);

        if (!(context instanceof Activity) || browser == null
                || !CustomTabsClient.isEphemeralBrowsingSupported(context, browser)) {
            // No ephemeral tabs: fall back to the browser.
            Log.i(TAG, "no ephemeral tabs, opening the browser");
            openInBrowser(context, url);
            return;
        }

        final Activity activity = (Activity) context;
        // Unbinding from the application context matches the context used for binding below, so
        // repeated opens keep at most one binding alive.
        if (sConnection != null) {
            activity.getApplicationContext().unbindService(sConnection);
            sConnection = null;
        }

        sConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Called before the session is created, so the browser can start its process work
                // while the intent is built.
                client.warmup(0L);
                CustomTabsSession session = client.newSession(null);
                openInTab(activity, browser, session, url);
                // Unbound once the tab is open, so the activity is not held and a reconnect does
                // not open the tab again.
                activity.getApplicationContext().unbindService(this);
                sConnection = null;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // A false return means no connection callback will ever arrive. The field is cleared
        // because there is nothing to unbind later, and the tab opens directly without a session.
        if (!CustomTabsClient.bindCustomTabsService(activity.getApplicationContext(), browser, sConnection)) {
            sConnection = null;
            openInTab(activity, browser, null, url);
        }
    }

    private static void openInTab(Activity activity, String browser, @Nullable CustomTabsSession session, String url) {
        // 90 percent of the screen height.
        int heightPx = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9);

        CustomTabsIntent.Builder builder =
                (session != null) ? new CustomTabsIntent.Builder(session) : new CustomTabsIntent.Builder();

        CustomTabsIntent intent = builder
                .setEphemeralBrowsingEnabled(true)
                .setInitialActivityHeightPx(heightPx)
                .setToolbarCornerRadiusDp(16)
                .setShowTitle(true)
                .build();

        // Open the tab in the browser that was checked for ephemeral browsing.
        intent.intent.setPackage(browser);

        try {
            // Errors such as no activity handling the intent in the chosen package are caught
            // here, so the user still reaches the page in the browser.
            intent.launchUrl(activity, Uri.parse(url));
        } catch (Exception e) {
            Log.w(TAG, "cannot open the tab, opening the browser", e);
            openInBrowser(activity, url);
        }
    }

    /** Opens the URL in the browser the user chose for it. */
    private static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the fallback from open may receive a non-Activity context, and starting
        // an activity from one requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
