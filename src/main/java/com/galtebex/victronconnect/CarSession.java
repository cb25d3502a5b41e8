package com.galtebex.victronconnect;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * Gives each Android Auto session a FullListScreen and stops PlatformHelperService when the
 * session's lifecycle reaches ON_DESTROY.
 */
public class CarSession extends Session {
    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        // The observer watches the session lifecycle, not the screen's, and a new observer is
        // added each time onCreateScreen runs.
        getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroyEvent() {
                // Handle the destruction of the screen
                Log.d("LifecycleObserver", "Session or Screen destroyed");
                Intent serviceIntent = new Intent(getCarContext(), PlatformHelperService.class);
                getCarContext().stopService(serviceIntent);
            }
        });
        return new FullListScreen(getCarContext());
    }
}
