/*
 * These Robolectric tests follow a device readout through the app after
 * PlatformHelper.instantReadoutDeviceChanged receives its JSON. The readout posts alert
 * notifications, one per alert type, with repeat throttling and acknowledgement through the delete
 * intent. It stores the JSON in SharedStorage by uid and tells registered listeners. It also feeds
 * a home-screen widget configured in WidgetConfigActivity. The readout helper calls the hook and
 * idles the main looper, so posted work has run before each assertion. Notification permission is
 * granted before every test.
 */
package com.galtebex.victronconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Device u1 has one alarm, two errors and four readings, which the widget spreads over three
     * columns.
     */
    private static final String SOLAR = "{\"uid\":\"u1\",\"customName\":\"Solar\",\"icon\":\"mppt\",\"lastUpdate\":1,"
            + "\"alarms\":[\"Low battery\"],\"errors\":[\"Overheated\",\"Fan\"],"
            + "\"delegates\":[{\"name\":\"Volt\",\"data\":\"12.6V\"},{\"name\":\"Amp\",\"data\":\"3A\"},"
            + "{\"name\":\"Yield\",\"data\":\"1kWh\"},{\"name\":\"Load\",\"data\":\"On\"}]}";

    @Before
    public void grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void readout(String id, String json) {
        PlatformHelper.instantReadoutDeviceChanged(app, id, json);
        // Idling runs the storage, notification and widget updates the hook posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void deviceUpdateWithAlertsPostsOneNotificationPerTypeAndRepeatsOnlyOnChange() {
        readout("u1", SOLAR);
        List<Notification> posted = notifications().getAllNotifications();
        // Alarms and errors each get one notification: a warning icon for alarms and an error icon
        // for errors.
        assertEquals(2, posted.size());
        List<Integer> icons = new ArrayList<>();
        for (Notification n : posted) {
            assertEquals("Solar", n.extras.getString(Notification.EXTRA_TITLE));
            icons.add(n.getSmallIcon().getResId());
        }
        assertTrue(icons.contains(android.R.drawable.stat_sys_warning) && icons.contains(android.R.drawable.stat_notify_error));
        // Notification ids are hashCodes of "uid:type"; the error text puts each error on its own
        // "• " line.
        assertEquals("• Overheated\n• Fan", notifications().getNotification(("u1:error").hashCode()).extras.getString(Notification.EXTRA_TEXT));

        app.getSystemService(NotificationManager.class).cancelAll();
        readout("u1", SOLAR);
        // Identical content is not posted again, even after the earlier notifications were
        // cancelled.
        assertEquals(0, notifications().size());
        readout("u1", SOLAR.replace("Low battery", "High voltage"));
        // A changed alarm posts only the alarm notification.
        assertEquals(1, notifications().size());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(61));
        readout("u1", SOLAR.replace("Low battery", "High voltage"));
        // After 61 minutes the unchanged content posts both again, so the repeat window is no
        // longer than that.
        assertEquals(2, notifications().size());
    }

    @Test
    public void dismissingAnAlertAcknowledgesItAndClearedDevicesPostAgainAtOnce() throws Exception {
        readout("u1", SOLAR);
        Notification alarm = notifications().getNotification(("u1:alarm").hashCode());
        Context prefsContext = app;
        // alert.u1.alarm.last holds the time the alarm was last posted or acknowledged.
        long posted = prefsContext.getSharedPreferences("alarm_notification_state", Context.MODE_PRIVATE).getLong("alert.u1.alarm.last", 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        // Sending the delete intent, as dismissing the notification does, moves the stored time
        // forward, here by the minute just idled.
        alarm.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefsContext.getSharedPreferences("alarm_notification_state", Context.MODE_PRIVATE).getLong("alert.u1.alarm.last", 0) > posted);

        // Readings with empty alarm and error lists clear the stored state, so the same alerts
        // post at once despite the repeat window.
        readout("u1", "{\"uid\":\"u1\",\"alarms\":[],\"errors\":[]}");
        app.getSystemService(NotificationManager.class).cancelAll();
        readout("u1", SOLAR);
        assertEquals(2, notifications().size());
    }

    @Test
    public void deviceUpdatesAreStoredByUidAndListenersTold() {
        List<String> heard = new ArrayList<>();
        SharedStorage.OnDataChangedListener listener = heard::add;
        SharedStorage.addListener(listener);
        try {
            readout("u1", SOLAR);
            // A readout without a uid is not stored, which is why only one device is counted.
            readout("x", "{\"customName\":\"No uid\"}");
        } finally {
            SharedStorage.removeListener(listener);
        }
        assertEquals(1, SharedStorage.getAllDevices(app).size());
        assertEquals(SOLAR, SharedStorage.getAllDevices(app).get("u1"));
        assertEquals(SOLAR, heard.get(0));

        // saveWidget takes the widget id as a string, while getWidget and removeWidget take an
        // int; a removed id reads back as null.
        SharedStorage.saveWidget(app, "5", "u1");
        assertEquals("u1", SharedStorage.getWidget(app, 5));
        SharedStorage.removeWidget(app, 5);
        assertNull(SharedStorage.getWidget(app, 5));
    }

    @Test
    public void configuredWidgetShowsItsDeviceReadingsInThreeColumns() {
        readout("u1", SOLAR);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The returned id is passed to the config activity, just as the launcher would pass it.
        int widgetId = shadowOf(manager).createWidget(VictronConnectWidgetProvider.class, R.layout.widget_layout);

        ActivityController<WidgetConfigActivity> config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = config.get().findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        // Picking the only device saves the pairing, returns RESULT_OK with the widget id and
        // renders the widget.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
        assertEquals(widgetId, shadowOf(config.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals("Solar", ((TextView) widget.findViewById(R.id.custom_name)).getText().toString());
        assertEquals(2, ((ViewGroup) widget.findViewById(R.id.col_1)).getChildCount());
        // Four readings fill the first column with two and the third with one.
        assertEquals(1, ((ViewGroup) widget.findViewById(R.id.col_3)).getChildCount());
        TextView firstValue = ((ViewGroup) widget.findViewById(R.id.col_1)).getChildAt(0).findViewById(R.id.value);
        assertEquals("12.6V", firstValue.getText().toString());

        // A new readout redraws the configured widget in place with the updated value.
        readout("u1", SOLAR.replace("12.6V", "13.1V"));
        widget = shadowOf(manager).getViewFor(widgetId);
        firstValue = ((ViewGroup) widget.findViewById(R.id.col_1)).getChildAt(0).findViewById(R.id.value);
        assertEquals("13.1V", firstValue.getText().toString());
        // Tapping the refresh area sends the ACTION_START_READOUT broadcast.
        widget.findViewById(R.id.refresh_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BleScanManager.ACTION_START_READOUT.equals(i.getAction())).findFirst().orElse(null));
    }

    @Test
    public void widgetConfigWithoutDevicesShowsTheEmptyText() {
        // No readout has been stored and widget id 3 was never created, so the activity shows its
        // empty text instead of the list.
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, config.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, config.findViewById(R.id.device_list).getVisibility());
    }
}
