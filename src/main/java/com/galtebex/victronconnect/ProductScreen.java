/*
 * Shows one device's live readings as an Android for Cars pane. The constructor pulls the device
 * JSON from FullListScreen by bindPrefix. A Timer thread has the main thread repeat that fetch
 * every 5 seconds and call invalidate(), which makes the host call onGetTemplate again on the
 * latest currentDeviceObject; the timer ends when the screen is destroyed. onGetTemplate turns
 * that object into a header image plus alarm, error and reading rows. getIcon converts the base64
 * bitmap strings returned by PlatformHelperService into car icons.
 */
package com.galtebex.victronconnect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductScreen extends Screen {
    /**
     * Holds the most recently constructed screen.
     */
    public static ProductScreen productScreen;
    private final CarContext carContext;
    public String bindPrefix;
    /**
     * Replaced wholesale by each refresh and read by onGetTemplate; it stays empty if the first
     * parse fails, which onGetTemplate answers with the failure message.
     */
    public JSONObject currentDeviceObject = new JSONObject();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Timer timer; public static ProductScreen getInstance() { return productScreen; } public ProductScreen(@NonNull CarContext carContext, String bindPrefix) {
        super(carContext);
        this.carContext = carContext; productScreen = this; this.bindPrefix = bindPrefix;
        String d = FullListScreen.getInstance().getDeviceData(this.bindPrefix);
        try { currentDeviceObject = new JSONObject(d); } catch (JSONException e) { e.printStackTrace(); }
        timer = new Timer();
        // Initial delay 0 and period 5000 ms, so the first refresh runs at once and then every 5
        // seconds on the main thread, each ending with invalidate() so the host rebuilds the
        // template.
        timer.scheduleAtFixedRate( new TimerTask() { @Override public void run() { handler.post(() -> {
                String d = FullListScreen.getInstance().getDeviceData(bindPrefix);
                try { currentDeviceObject = new JSONObject(d); } catch (JSONException e) { e.printStackTrace(); }
                invalidate(); }); }
        }, 0, 5000);
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onDestroy(@NonNull LifecycleOwner owner) { timer.cancel(); }
        });
    }
    @NonNull
    @Override
    public Template onGetTemplate() {
        try {
            JSONObject deviceObject = currentDeviceObject;
            String customName = deviceObject.getString("customName");
            String deviceIcon = deviceObject.getString("icon");
            Pane.Builder builder = new Pane.Builder();
            builder.setImage(getIcon(deviceIcon, 512, 512));
            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case skips the alarm rows.
            if(!deviceObject.isNull("alarms")) {
                for(int i = 0; i < deviceObject.getJSONArray("alarms").length(); i++) {
                    Row.Builder b = new Row.Builder();
                    b.setTitle("ALARM");
                    b.addText(new SpannableStringBuilder(deviceObject.getJSONArray("alarms").get(i).toString()));
                    b.setImage(CarIcon.ALERT, Row.IMAGE_TYPE_ICON);
                    builder.addRow(b.build());
                }
            }
            if(!deviceObject.isNull("errors")) {
                for(int i = 0; i < deviceObject.getJSONArray("errors").length(); i++) {
                    Row.Builder b = new Row.Builder();
                    b.setTitle("ERROR");
                    b.addText(new SpannableStringBuilder(deviceObject.getJSONArray("errors").get(i).toString()));
                    b.setImage(CarIcon.ERROR, Row.IMAGE_TYPE_ICON);
                    builder.addRow(b.build());
                }
            }
            if(!deviceObject.isNull("delegates")) {
                for(int i = 0; i < deviceObject.getJSONArray("delegates").length(); i++) {
                    JSONObject item = deviceObject.getJSONArray("delegates").getJSONObject(i);
                    // A reading is hidden when its data is "--" or empty, or when show is false. A
                    // delegate lacking show, data or name throws JSONException and sends the whole
                    // screen to the failure message.
                    if(item.getString("data").equals("--") || item.getString("data").isEmpty() || !item.getBoolean("show")) continue;
                    Row.Builder row = new Row.Builder();
                    row.setTitle(item.getString("name"));
                    row.addText(item.getString("data"));
                    row.setImage(getIcon(item.getString("icon"), 64, 64), Row.IMAGE_TYPE_ICON);
                    builder.addRow(row.build());
                }
            }
            Row.Builder spacerRow = new Row.Builder();
            spacerRow.setTitle(" ");
            builder.addRow(spacerRow.build());
            return new PaneTemplate.Builder(builder.build()).setTitle(customName).setHeaderAction(Action.BACK).build();
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing required key, such as customName or icon, lands here and replaces the
            // pane with a plain message that still offers Back.
            return new MessageTemplate.Builder("Product failed to load").setTitle("VictronConnect").setIcon(CarIcon.ALERT).setHeaderAction(Action.BACK).build();
        }
    }
    /**
     * Returns the generic app icon when getBitmap yields an empty string. Otherwise it decodes the
     * text as base64 with default flags into a bitmap, passing w and h through to getBitmap.
     */
    public static @NonNull CarIcon getIcon(String imageResource, int w, int h) { String imageStringData = PlatformHelperService.getBitmap(imageResource, w, h);
        if(imageStringData.isEmpty()) return CarIcon.APP_ICON;
        byte[] img = Base64.decode(imageStringData, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
        IconCompat compat = IconCompat.createWithBitmap(bmp);
        return new CarIcon.Builder(compat).build();
    }
}
