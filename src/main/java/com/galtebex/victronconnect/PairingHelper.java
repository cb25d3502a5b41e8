/*
 * Answers Bluetooth PIN pairing requests automatically for devices whose PIN was stored
 * beforehand, keyed by upper-case MAC. setPinForDevice and register must both run before the
 * request arrives. The pairing receiver then looks up the PIN, supplies it with setPin and aborts
 * the broadcast so no system dialog appears. The bond-state receiver deletes the stored PIN once
 * bonding succeeds or an attempt fails, so each PIN serves one attempt. Devices without a stored
 * PIN, and requests of any other variant, are left to the normal system prompt.
 */
package com.galtebex.victronconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PairingHelper {
    private static final String TAG = "PairingHelper";

    /**
     * Application context, so the receiver registrations are not tied to the caller's activity
     * lifetime.
     */
    private final Context ctx;
    /**
     * Null when the device has no Bluetooth service; register then returns without registering
     * anything.
     */
    private final BluetoothAdapter bluetoothAdapter;

    // MAC -> PIN
    private final Map<String, String> pinByMac = new HashMap<>();

    private final BroadcastReceiver pairingRequestReceiver;
    private final BroadcastReceiver bondStateReceiver;

    public PairingHelper(Context context) {
        this.ctx = context.getApplicationContext();

        // Get Bluetooth adapter
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = (manager != null) ? manager.getAdapter() : null;

        if (this.bluetoothAdapter == null) {
            Log.e(TAG, "BluetoothManager not available. Pairing will fail.");
        }

        pairingRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    return;
                }

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // With Integer.MIN_VALUE as the default, a request missing the variant extra never
                // matches the PIN variant below.
                int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
                        Integer.MIN_VALUE);

                if (device == null) {
                    return;
                }

                // Upper-casing matches the keys written by setPinForDevice, so the case the caller
                // used does not matter.
                String mac = device.getAddress().toUpperCase();
                String pin = pinByMac.get(mac);

                if (pin == null || variant != BluetoothDevice.PAIRING_VARIANT_PIN) {
                    Log.i(TAG, "No PIN known or variant is not PIN_CODE. Allowing system UI.");
                    return;
                }

                Log.i(TAG, "Attempting to supply PIN for " + mac);
                try {

                    // The PIN is sent as its UTF-8 bytes. Any exception is logged without
                    // aborting, so the system dialog still handles pairing.
                    boolean setOk = device.setPin(pin.getBytes(StandardCharsets.UTF_8));
                    if (setOk) {
                        // abortBroadcast() tells the OS to stop processing this broadcast
                        // and prevents the system's default pairing dialog from showing.
                        abortBroadcast();
                        Log.i(TAG, "Successfully supplied PIN and aborted system broadcast for " + mac);
                    } else {
                        Log.w(TAG, "** setPin() returned false. Allowing system UI to prompt user.");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error supplying PIN: " + e.getMessage(), e);
                }
            }
        };

        bondStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    return;
                }

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        Integer.MIN_VALUE);

                // Check for final bonding states (either success or timeout/failure)
                if (device != null) {
                    String deviceAddress = device.getAddress().toUpperCase();

                    // If we overrode the PIN for this device...
                    if (pinByMac.containsKey(deviceAddress)) {

                        // ...and bonding has succeeded or failed, clean up.
                        if (state == BluetoothDevice.BOND_BONDED || (state == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDING)) {
                            // BOND_NONE counts as a failure only when it follows BOND_BONDING.
                            // Other transitions, such as entering BONDING, keep the PIN for the
                            // request still to come.
                            Log.i(TAG, "Bonding finished (Success or Failure) for " + deviceAddress + ". Cleaning up PIN.");
                            removePinForDevice(deviceAddress);
                        }
                    }
                }
            }
        };
    }

    public void register() {
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Cannot register: Bluetooth is not supported on this device.");
            return;
        }

        // Set high priority to receive the pairing request before the system UI
        IntentFilter pairFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Priority 1000 places this receiver ahead of lower-priority receivers of the ordered
        // pairing broadcast, which is what lets abortBroadcast stop them.
        pairFilter.setPriority(1000);
        ctx.registerReceiver(pairingRequestReceiver, pairFilter);

        // Register for bonding state changes (to clean up PIN map after success OR failure)
        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        ctx.registerReceiver(bondStateReceiver, bondFilter);

        Log.i(TAG, "PairingHelper receivers registered.");
    }

    public void unregister() {
        try {
            // Exceptions, for example from unregistering a receiver that is not registered, are
            // ignored. If the first call throws, the second receiver stays registered.
            ctx.unregisterReceiver(pairingRequestReceiver);
            ctx.unregisterReceiver(bondStateReceiver);
            Log.i(TAG, "PairingHelper receivers unregistered.");
        } catch (Exception ignored) {
        }
    }

    /** Stores a PIN for the device, normalizing the MAC to uppercase for consistent lookups. */
    public void setPinForDevice(String macAddress, String pin) {
        // A null MAC or PIN is logged and ignored; a second call for the same MAC replaces the
        // earlier PIN.
        if (macAddress == null || pin == null) {
            Log.e(TAG, "MAC or PIN is null.");
            return;
        }

        String macKey = macAddress.toUpperCase();
        pinByMac.put(macKey, pin);

        Log.i(TAG, "Adding PIN for: " + macAddress);
    }

    /** Remove a stored PIN for the device. */
    public void removePinForDevice(String macAddress) {
        // Also called by the bond-state receiver after bonding ends; removing an absent MAC
        // changes nothing but still logs.
        if (macAddress == null)
            return;
        pinByMac.remove(macAddress.toUpperCase());
        Log.i(TAG, "Removing PIN for: " + macAddress);
    }
}
