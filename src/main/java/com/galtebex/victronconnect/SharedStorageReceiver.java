/*
 * Stores the JSON carried by a device-update broadcast through SharedStorage and notifies
 * in-process listeners. The message is ignored unless both the id and JSON extras are present,
 * though only the JSON is used.
 */
package com.galtebex.victronconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SharedStorageReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (SharedStorage.ACTION_DEVICE_UPDATED.equals(intent.getAction())) {
            String deviceId = intent.getStringExtra(SharedStorage.EXTRA_DEVICE_ID);
            String deviceJson = intent.getStringExtra(SharedStorage.EXTRA_DEVICE_JSON);
            if (deviceId != null && deviceJson != null) {
                SharedStorage.saveDeviceAndNotify(context, deviceJson); } } }
}
