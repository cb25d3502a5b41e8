/*
 * Stand-in for ML Kit's on-device engines: barcode scanning and text recognition are native
 * Android libraries that don't load on the JVM. These are Robolectric shadows (listed in
 * robolectric.properties) of BarcodeScanning.getClient and TextRecognition.getClient whose clients
 * work on the InputImage's pixels: QR codes are decoded by ZXing, text is recognized by Tesseract
 * (tess4j over Debian's tesseract-ocr, eng). Results come as completed Tasks; a decode that finds
 * nothing gives an empty list or empty text. As the real engines hold native resources until
 * close(), openClients counts the clients not yet closed.
 */
package nativecore;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sourceforge.tess4j.Tesseract;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.mlkit.vision.barcode.BarcodeScanning", isInAndroidSdk = false)
public class MlKitEngine {
    private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    public static final AtomicInteger openClients = new AtomicInteger();

    @Implementation
    protected static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return client(BarcodeScanner.class, (pixels, width, height) -> {
            List<Barcode> found = new ArrayList<>();
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
                for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap))
                    found.add(new Barcode(proxy(BarcodeSource.class, (self, method, args) ->
                            method.getName().equals("getRawValue") ? result.getText() : null)));
            } catch (NotFoundException e) {
                // No QR code in the frame: an empty list.
            }
            return found;
        });
    }

    @Implements(className = "com.google.mlkit.vision.text.TextRecognition", isInAndroidSdk = false)
    public static class Ocr {
        @Implementation
        protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
            return client(TextRecognizer.class, (pixels, width, height) -> {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                Tesseract tesseract = new Tesseract();
                tesseract.setDatapath(TESSDATA);
                tesseract.setLanguage("eng");
                return new Text(tesseract.doOCR(image).trim(), Collections.emptyList());
            });
        }
    }

    private interface Engine {
        Object run(int[] pixels, int width, int height) throws Exception;
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    // process(InputImage) runs the engine on the image's ARGB pixels; close() releases the client.
    private static <T> T client(Class<T> type, Engine engine) {
        openClients.incrementAndGet();
        return proxy(type, (self, method, args) -> {
            if (method.getName().equals("close"))
                openClients.decrementAndGet();
            if (!method.getName().equals("process"))
                return null;
            Bitmap bitmap = ((InputImage) args[0]).getBitmapInternal();
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                return Tasks.forResult(engine.run(pixels, width, height));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        });
    }
}
