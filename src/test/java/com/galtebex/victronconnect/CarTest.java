/*
 * These Robolectric tests cover the Android Auto side of the app. CarService's session opens a
 * FullListScreen, which shows a MessageTemplate until PlatformHelperService.appLoadCompleted is
 * called. After that it shows a ListTemplate built from the device JSON named by the
 * nativecore.data property. Tapping a row pushes a ProductScreen with a PaneTemplate, and
 * destroying both screens must stop their periodic refresh. A second test checks that the host
 * validator refuses an unknown host.
 */
package com.galtebex.victronconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.car.app.CarAppService;
import androidx.car.app.HostInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarTest {
    /**
     * Two devices: the first has one alarm, a shown delegate and a hidden one whose value must not
     * appear. The second's value begins with a hyphen, which the list is expected to render as the
     * minus sign U+2212.
     */
    private static final String DEVICES = "[{\"bindPrefix\":\"p1\",\"customName\":\"Solar\",\"icon\":\"none.png\",\"alarms\":[\"Low battery\"],\"errors\":null,"
            + "\"delegates\":[{\"name\":\"Volt\",\"data\":\"12.6V\",\"icon\":\"none.png\",\"show\":true},{\"name\":\"Hidden\",\"data\":\"-1A\",\"icon\":\"\",\"show\":false}]},"
            + "{\"bindPrefix\":\"p2\",\"customName\":\"Shunt\",\"icon\":\"none.png\",\"alarms\":null,\"errors\":null,"
            + "\"delegates\":[{\"name\":\"SOC\",\"data\":\"-80%\",\"icon\":\"none.png\",\"show\":true}]}]";

    /**
     * Fails the test if a simulated click reports failure; success uses the callback's default
     * handling.
     */
    private static final OnDoneCallback CLICK_DONE = new OnDoneCallback() {
        @Override
        public void onFailure(Bundleable response) {
            throw new AssertionError("click failed");
        }
    };

    @After
    public void clearData() {
        System.clearProperty("nativecore.data");
    }

    /**
     * Builds the service, creates a session, moves it to RESUMED and returns the top screen. The
     * cast fails if the session opens anything other than a FullListScreen.
     */
    private FullListScreen openCarApp(TestCarContext carContext) {
        CarAppService service = Robolectric.buildService(CarService.class).create().get();
        new SessionController(service.onCreateSession(), carContext, new Intent()).moveToState(Lifecycle.State.RESUMED);
        return (FullListScreen) carContext.getCarService(TestScreenManager.class).getTop();
    }

    @Test
    public void carShowsOneRowPerDeviceAndOpensItsProductScreen() throws Exception {
        File data = File.createTempFile("devices", ".json");
        Files.write(data.toPath(), DEVICES.getBytes());
        System.setProperty("nativecore.data", data.getPath());
        // Resetting appReady puts the screen in its loading state, which shows as a
        // MessageTemplate until appLoadCompleted runs.
        ReflectionHelpers.setStaticField(PlatformHelperService.class, "appReady", false);
        TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        FullListScreen screen = openCarApp(carContext);
        // Opening the car app posts a notification on AUTO_SERVICE_CHANNEL with this fixed text.
        Notification posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("AUTO_SERVICE_CHANNEL", posted.getChannelId());
        assertEquals("App is running in Android Auto", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.onGetTemplate() instanceof MessageTemplate);

        PlatformHelperService.appLoadCompleted();
        // Idling one second lets the screen's posted refresh run after the load completes, so the
        // next template is the device list.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ListTemplate list = (ListTemplate) screen.onGetTemplate();
        ItemList items = list.getSingleList();
        assertEquals(2, items.getItems().size());
        Row solar = (Row) items.getItems().get(0);
        assertEquals("Solar", solar.getTitle().toString());
        // For the icon none.png, the asserted row image is CarIcon.APP_ICON.
        assertSame(CarIcon.APP_ICON, solar.getImage());
        String details = solar.getTexts().get(0).toString();
        // The row's first text joins the alarm with the values of shown delegates only, so the
        // hidden "-1A" is left out.
        assertTrue(details.contains("Low battery") && details.contains("12.6V") && !details.contains("1A"));
        assertTrue(((Row) items.getItems().get(1)).getTexts().get(0).toString().contains("\u221280%"));

        NativeCore.calls.clear();
        // The list's first action restarts scanning, which is recorded as a startScan call into
        // the core.
        list.getActions().get(0).getOnClickDelegate().sendClick(CLICK_DONE);
        assertTrue(NativeCore.calls.contains("startScan()"));

        solar.getOnClickDelegate().sendClick(CLICK_DONE);
        ProductScreen product = (ProductScreen) carContext.getCarService(TestScreenManager.class).getTop();
        PaneTemplate pane = (PaneTemplate) product.onGetTemplate();
        // On the product screen the alarm row comes first, above the delegate rows.
        assertEquals("ALARM", pane.getPane().getRows().get(0).getTitle().toString());
        assertEquals("Volt", pane.getPane().getRows().get(1).getTitle().toString());

        // The timer is read before the screens are destroyed. Afterwards, ten seconds of idling
        // record no sendAllData, and java.util.Timer throws IllegalStateException on schedule once
        // it has been cancelled.
        Timer refresh = ReflectionHelpers.getField(product, "timer");
        for (Screen shown : new Screen[] {product, screen})
            new ScreenController(shown).moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.DESTROYED);
        NativeCore.calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(NativeCore.calls.contains("sendAllData()"));
        assertThrows(IllegalStateException.class, () -> refresh.schedule(new TimerTask() {
            @Override public void run() { }
        }, 0));
    }

    @Test
    public void carServiceRefusesAnUnknownHost() {
        CarAppService service = Robolectric.buildService(CarService.class).create().get();
        // HostInfo carries a package name and a uid; this package must not pass the validator.
        assertFalse(service.createHostValidator().isValidHost(new HostInfo("org.example.host", 10123)));
    }
}
