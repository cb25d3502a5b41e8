package com.galtebex.victronconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest {
    @Before
    public void clearCalls() {
        NativeCore.calls.clear();
    }

    @Test
    public void launchShowsSplashUntilCoreLoadedAndAsksForNotificationsFirst() {
        ActivityController<PlatformHelper> controller = Robolectric.buildActivity(PlatformHelper.class).create();
        PlatformHelper app = controller.get();
        ViewGroup content = app.findViewById(android.R.id.content);
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, splash.getVisibility());

        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(Arrays.asList("startNativeCore(PlatformHelper)", "appInForeground()"), NativeCore.calls);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
    }
}
