/*
 * Renders the car-display list of nearby products from a JSON array polled through
 * PlatformHelperService. The constructor posts a self-repeating main-looper task. That task copies
 * the latest JSON into dataDevices, sets noDevices when the JSON is empty or "{}", and calls
 * invalidate, which makes the host ask onGetTemplate for a fresh template. onGetTemplate turns
 * each named device into a row with its icon, its alarm and error lines and a padded grid of
 * delegate values, and falls back to the waiting message whenever nothing can be shown. The
 * polling task updates its own screen and ends when that screen is destroyed; the static accessor
 * goes through mainScreen, which each constructor call overwrites.
 */
package com.galtebex.victronconnect;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarIconSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullListScreen extends Screen {
    private final CarContext carContext;
    /**
     * Bound to the main looper, so the polling task and the invalidate calls it makes run on the
     * UI thread.
     */
    private Handler handler = new Handler (Looper.getMainLooper());
    private Runnable runnable;
    /**
     * Latest JSON text from getAllData; it starts as "{}", the same value the poller treats as no
     * devices.
     */
    private String dataDevices = "{}";
    /**
     * Set by each constructor call; the click handlers reach screen state through it via
     * getInstance.
     */
    public static FullListScreen mainScreen;
    /**
     * While true, onGetTemplate shows only the waiting message without parsing dataDevices.
     */
    private boolean noDevices;
    int logicalDPI = 0;


    public FullListScreen(CarContext carContext) {
        super(carContext);
        this.carContext = carContext;
        mainScreen = this;
        noDevices = true;

        // Periodically pulls the device data and redraws the screen.
        runnable = new Runnable() {
            @Override
            public void run(){
                // Polls every second until the app reports ready, then every five seconds. Before
                // readiness getAllData returns "{}", so the fast loop only keeps the waiting
                // message up.
                int updateInterval = 1000;
                if(PlatformHelperService.appIsReady())
                    updateInterval= 5000;

                dataDevices = PlatformHelperService.getAllData();

                if(dataDevices.equals("{}") || dataDevices.isEmpty())
                    noDevices = true;
                else
                    noDevices = false;

                // Re-posting itself keeps the loop alive until the screen is destroyed; the
                // invalidate after it makes the host call onGetTemplate with the new data.
                handler.postDelayed(this, updateInterval);
                invalidate();
            }
        };

        // Converts display density to dots per inch; a density of 2.0 gives 320.
        logicalDPI = (int) (carContext.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);

        // Runs the first poll as soon as the main looper reaches it rather than after a delay.
        handler.post(runnable);
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onDestroy(@NonNull LifecycleOwner owner) { handler.removeCallbacks(runnable); }
        });
    }

    public static FullListScreen getInstance() {
        return mainScreen;
    }

    /**
     * Scans the polled array for the first entry whose bindPrefix matches and returns it
     * re-serialized. With no match, "{}" is returned. When dataDevices is not a JSON array, such
     * as the initial "{}", the parse error is logged and "{}" is also returned.
     */
    public String getDeviceData(String bindPrefix)
    {
        try {
            JSONArray jsonArray = new JSONArray(dataDevices);

            for (int i=0; i<jsonArray.length(); i++){
                JSONObject jObject = jsonArray.getJSONObject(i);

                if(jObject.getString("bindPrefix").equals(bindPrefix)) {
                    return jObject.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @Override
    public Template onGetTemplate() {

        if(noDevices)
            return onInitTemplate();

        ItemList.Builder itemListBuilder = new ItemList.Builder();

        Action.Builder refreshBuilder = new Action.Builder();
        refreshBuilder.setBackgroundColor(CarColor.BLUE);
        refreshBuilder.setIcon(new CarIcon.Builder(
                IconCompat.createWithResource(getCarContext(), R.drawable.ic_refresh)
        ).build());
        refreshBuilder.setEnabled(true);
        // The refresh action restarts scanning and switches back to the waiting message until the
        // next poll finds devices again.
        refreshBuilder.setOnClickListener(() -> {

            PlatformHelperService.restartScan();

            noDevices = true;
            getInstance().invalidate();
        });

        try{
            JSONArray jsonArray = new JSONArray(dataDevices);

            // An empty array also shows the waiting message.
            if(jsonArray.length() <= 0)
                return onInitTemplate();

            for (int i=0; i<jsonArray.length(); i++){
                JSONObject jObject = jsonArray.getJSONObject(i);
                String customName = jObject.getString("customName");

                // Devices without a custom name get no row.
                if(customName.isEmpty())
                    continue;

                CarIcon icon = getIcon(jObject.getString("icon"), 128, 128);

                Row.Builder rowBuilder = new Row.Builder().setTitle(customName);
                rowBuilder.setImage(icon, Row.IMAGE_TYPE_LARGE);

                // jObject is captured per row, so a tap opens ProductScreen for that row's own
                // bindPrefix.
                rowBuilder.setOnClickListener(() -> {
                    try{
                        getScreenManager().push(new ProductScreen(getCarContext(), jObject.getString("bindPrefix")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

                SpannableStringBuilder builderDetails = new SpannableStringBuilder("");


                if(!jObject.isNull("alarms")) {
                    for (int y = 0; y < jObject.getJSONArray("alarms").length(); y++) {
                        SpannableStringBuilder builderAlarms = new SpannableStringBuilder("- " + jObject.getJSONArray("alarms").get(y).toString() + "\n");
                        // The span covers only the leading dash, so the host draws the alert icon
                        // in its place and the message text follows it.
                        builderAlarms.setSpan(CarIconSpan.create(CarIcon.ALERT), 0, "-".length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                        builderDetails.append(builderAlarms);
                    }
                }
                if(!jObject.isNull("errors")) {
                    for (int y = 0; y < jObject.getJSONArray("errors").length(); y++) {
                        SpannableStringBuilder builderErrors = new SpannableStringBuilder("- " + jObject.getJSONArray("errors").get(y).toString() + "\n");
                        builderErrors.setSpan(CarIconSpan.create(CarIcon.ERROR), 0, "-".length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                        builderDetails.append(builderErrors);
                    }
                }

                if(!jObject.isNull("delegates")) {
                    List<SpannableStringBuilder> delegates = new ArrayList<SpannableStringBuilder>();

                    for (int y = 0; y < jObject.getJSONArray("delegates").length(); y++) {
                        JSONObject delegateObj = jObject.getJSONArray("delegates").getJSONObject(y);
                        Log.d("JSON OBJECT:", delegateObj.getString("name"));
                        // Only delegates marked show whose value is neither empty nor "--" are
                        // listed.
                        if(!delegateObj.getString("data").equals("--") && !delegateObj.getString("data").isEmpty() && delegateObj.getBoolean("show")) {
                            String valueDelegate = delegateObj.getString("data");

                            // The underscore is a placeholder that the icon span replaces; hyphens
                            // in the value become Unicode minus signs, so -3.2 is shown with a
                            // true minus.
                            SpannableStringBuilder builderDelegatesRow = new SpannableStringBuilder("_ " + valueDelegate.replace('-', '\u2212'));

                            CarIcon delegateIcon = getIcon(delegateObj.getString("icon"), 64, 64);

                            builderDelegatesRow.setSpan(CarIconSpan.create(delegateIcon), 0, "_".length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                            delegates.add(builderDelegatesRow);

                        }
                    }

                    int itemsOnLine = 0;
                    int spaces = 0;
                    float difference = 0;
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    paint.setTextSize(24f);

                    // Lay the delegates out in rows, padding each to a common width and breaking after every third one.
                    for (int y = 0; y < delegates.size(); y++) {
                        boolean lastOnLine;
                        // itemsOnLine counts the items already placed on the current line. The
                        // third item (counter 2) ends the line with a newline instead of padding
                        // and a tab, and resets the counter.
                        if (itemsOnLine == 2)
                            lastOnLine = true;
                        else
                            lastOnLine = false;

                        SpannableStringBuilder delegateRow = delegates.get(y);

                        // Pads each item toward 14 reference-glyph widths. For example, if an item
                        // measures 9 widths and a space measures 0.5, difference is 5 and 10
                        // spaces are appended. Items wider than 14 get no padding.
                        difference   = (14 - relativeStringWidth(delegateRow.toString(), paint));
                        spaces       = Math.round(difference/relativeStringWidth(" ", paint));

                        if(difference > 0 && !lastOnLine)
                            delegateRow.append(" ".repeat(spaces));

                        if(!lastOnLine)
                            delegateRow.append("\t");
                        builderDetails.append(delegateRow);

                        if(!lastOnLine)
                            itemsOnLine += 1;
                        else {
                            builderDetails.append("\n");
                            itemsOnLine = 0;
                        }

                        delegates.set(y, delegateRow); //Replace
                    }
                }


                // A device row appears only if it has at least one alarm, error or visible
                // delegate line.
                if(!builderDetails.toString().isEmpty()) {
                    rowBuilder.addText(builderDetails);
                    itemListBuilder.addItem(rowBuilder.build());
                }

            }

        } catch (JSONException e) {
            // A malformed entry stops the loop, but rows built before it are still shown.
            e.printStackTrace();
        }
        ItemList list = itemListBuilder.build();

        // If nothing is displayable, for example every device is unnamed or has no details, the
        // waiting message is shown instead.
        if(list.getItems().isEmpty())
            return onInitTemplate();

        return new ListTemplate.Builder()
                .setTitle("VictronConnect")
                .setSingleList(list)
                .addAction(refreshBuilder.build())
                .setHeaderAction(Action.APP_ICON)
                .build();
    }

    /**
     * Widths are ratios to the width of "A" in the same paint, so "AA" measures 2.0 at any text
     * size; null or empty gives 0.
     */
    private static float relativeStringWidth(String s, Paint widthPaint) {
        if (s == null || s.isEmpty()) return 0f;
        // Use a stable reference glyph for consistent scaling
        float refWidth = widthPaint.measureText("A");
        return widthPaint.measureText(s) / refWidth;
    }

    public Template onInitTemplate() {
        // Shown while no device data is available yet.
        return new MessageTemplate.Builder("Getting Instant Readout from nearby known products...")
                .setTitle("VictronConnect")
                .setHeaderAction(Action.BACK)
                .build();
    }

    /**
     * Asks the native side for a Base64-encoded image of the named icon and builds a CarIcon from
     * it. An empty reply, which is always what comes back before the app is ready, or any
     * exception while decoding yields the app icon.
     */
    public static CarIcon getIcon(String nameOfIcon, int width, int height){
        String stringIcon = PlatformHelperService.getIconBitmap(nameOfIcon, width, height);

        if(stringIcon.isEmpty())
            return CarIcon.APP_ICON;

        final byte[] imageBytes = Base64.decode(stringIcon, Base64.DEFAULT);

        CarIcon bitmapIcon = null;

        try {
            bitmapIcon = new CarIcon.Builder(
                    IconCompat.createWithBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length))
            ).build();
        }catch (Exception e)
        {
            e.printStackTrace();
            return CarIcon.APP_ICON;
        }
        return bitmapIcon;
    }

}
