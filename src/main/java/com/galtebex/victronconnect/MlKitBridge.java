/*
 * Converts a native ARGB pixel buffer into a Bitmap, runs ML Kit on it asynchronously and reports
 * back through nativeDeliver with the caller's callbackId. Each branch of the task chain calls
 * nativeDeliver once, recycles the bitmap and closes the clients it made, so the native side
 * receives one delivery per scanFromInts call. requiredPrefix decides whether a QR value counts as
 * a match that skips text recognition.
 */
package com.galtebex.victronconnect;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/**
 * Thin JNI-friendly wrapper around Google ML Kit on-device scanners.
 *
 * Scans each frame for QR codes first; if none matches the required prefix,
 * falls back to text recognition. Results are handed to native code through
 * nativeDeliver() as the barcode value and the recognized text.
 */
public final class MlKitBridge {

    /**
     * Private constructor; only the static members are used.
     */
    private MlKitBridge() {}

    /** Native callback receiving the barcode value and OCR text. Empty strings on failure. */
    public static native void nativeDeliver(long callbackId, String barcode, String ocrText);

    public static void scanFromInts(int[] pixels, int width, int height,
                                    String requiredPrefix, long callbackId) {
        // Invalid input is answered at once with two empty strings, so the waiting native caller
        // still gets its callback.
        if (pixels == null || width <= 0 || height <= 0) {
            nativeDeliver(callbackId, "", "");
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The row stride equals width, so pixels must hold width*height values in row-major order;
        // for example, 640x480 needs 307200 ints.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        BarcodeScanner barcodeScanner = BarcodeScanning.getClient(options);
        // Rotation 0: the frame is scanned as given.
        InputImage inputImage = InputImage.fromBitmap(bitmap, 0);

        barcodeScanner.process(inputImage)
                .addOnSuccessListener(barcodes -> {
                    // The scanner has answered, so it is closed before any OCR starts.
                    barcodeScanner.close();
                    String barcodeValue = "";
                    for (Barcode b : barcodes) {
                        // An empty requiredPrefix accepts any non-empty QR value, and the first
                        // accepted value wins. barcodeValue is reset for each code, so when none
                        // matches, the fallback carries the last code's raw value, or an empty
                        // string if that code had none.
                        String raw = b.getRawValue();
                        if (raw != null && !raw.isEmpty())
                            barcodeValue = raw;
                        else
                            barcodeValue = "";
                        // Skip OCR if we already have a barcode match.
                        if (!barcodeValue.isEmpty() && (requiredPrefix.isEmpty() || barcodeValue.startsWith(requiredPrefix))) {
                            nativeDeliver(callbackId, raw, "");
                            bitmap.recycle();
                            return;
                        }
                    }
                    // Fall back to OCR, passing along the last barcode value seen.
                    final String bcFallback = barcodeValue;
                    // Text recognition reuses the same InputImage, so the bitmap must stay
                    // unrecycled until this task finishes.
                    TextRecognizer textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                    textRecognizer
                            .process(inputImage)
                            .addOnSuccessListener(visionText -> {
                                nativeDeliver(callbackId, bcFallback, visionText.getText());
                                bitmap.recycle();
                                textRecognizer.close();
                            })
                            .addOnFailureListener(e -> {
                                nativeDeliver(callbackId, "", "");
                                bitmap.recycle();
                                textRecognizer.close();
                            });
                })
                .addOnFailureListener(e -> {
                    barcodeScanner.close();
                    // Barcode failed for some reason — try OCR alone before giving up.
                    TextRecognizer textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                    textRecognizer
                            .process(inputImage)
                            .addOnSuccessListener(visionText -> {
                                // The barcode value is empty on this path because the barcode task
                                // produced none.
                                nativeDeliver(callbackId, "", visionText.getText());
                                bitmap.recycle();
                                textRecognizer.close();
                            })
                            .addOnFailureListener(e2 -> {
                                nativeDeliver(callbackId, "", "");
                                bitmap.recycle();
                                textRecognizer.close();
                            });
                });
    }
}
