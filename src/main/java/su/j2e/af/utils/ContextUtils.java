/*
 * Static helpers that need a Context: permission and locale checks, theme attribute lookup, dp to
 * pixel conversion, bitmap creation from drawables, resources and content URIs, package lookup,
 * and clipboard copy. The bitmap helpers chain together: roundCorners and resourceToBitmap both
 * draw through drawableToBitmap, which sizes its bitmap with dpToPx.
 */
package su.j2e.af.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.IOException;

import su.j2e.af.R;

public class ContextUtils {
    public static boolean hasPermissions(Context context, String... permissions) {
        if (permissions == null || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Always true pre-M
            return true;
        }

        // A single missing permission gives false, while an empty array gives true.
        for (String permission : permissions) {
            int res = ContextCompat.checkSelfPermission(context, permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if current locale != "jp" (japan)
     */
    public static boolean isNotJapanLocale(Context context) {
        // Up to N this reads only the primary locale's country. Later versions return false if any
        // locale in the list has the country "jp".
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            return !"jp".equalsIgnoreCase(context.getResources().getConfiguration().locale.getCountry());
        }

        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        for (int i = 0; i < localeList.size(); i++) {
            if ("jp".equalsIgnoreCase(localeList.get(i).getCountry())) {
                return false;
            }
        }
        return true;
    }


    public static int getThemeValue(Context context, int attribute) {
        // Both public lookups go through resolveThemeValue and give the same result.
        return resolveThemeValue(context, attribute);
    }

    public static int getThemeData(Context context, int attr) {
        return resolveThemeValue(context, attr);
    }

    private static int resolveThemeValue(Context context, int attribute) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value. If the theme lacks the
        // attribute, value is left as new and data is 0.
        context.getTheme().resolveAttribute(attribute, value, true);
        return value.data;
    }

    /**
     * @param dp value in dp
     * @return displayed pixels
     */
    public static int dpToPx(Context context, int dp) {
        // The cast truncates: at density 1.5, 10 dp gives 15 px, but 3 dp gives 4.5 and so 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * @param sizeDp width and height of the resulting bitmap in DP
     * @return null if bitmap is null
     */
    public static Bitmap roundCorners(Context context, Bitmap bitmap, int sizeDp) {
        if (bitmap == null) {
            return null;
        }

        //создаем сам "закругленый" изображение
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        // Circular mode draws the bitmap as a circle inside the square bitmap, which is sizeDp by
        // sizeDp.
        drawable.setCircular(true);

        return drawableToBitmap(context, drawable, sizeDp, sizeDp);
    }

    /**
     * @param width  - ширина рисунка в dp
     * @param height - высота рисунка в dp
     * @return опбъект типа Bitmap с данным изображением
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }

        // создаем объект для рисования изображения
        Bitmap bitmap = Bitmap.createBitmap(dpToPx(context, width), dpToPx(context, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // рисуем в канвасе
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * @see ContextUtils#drawableToBitmap(Context, Drawable, int, int)
     */
    public static Bitmap resourceToBitmap(Context context, int resourceId, int width, int height) {
        // A null drawable from getDrawable becomes a null result in drawableToBitmap.
        return drawableToBitmap(context, ContextCompat.getDrawable(context, resourceId), width, height);
    }

    public static Bitmap uriToBitmap(Context context, String bitmapUri, int width, int height) {
        if (TextUtils.isEmpty(bitmapUri)) {
            return null;
        }

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(bitmapUri));
            // Unlike drawableToBitmap, width and height here are pixels passed straight to the
            // scaler, with filtering off.
            return Bitmap.createScaledBitmap(bitmap, width, height, false);
        } catch (IOException e) {
            // A failed read gives null, the same result as an empty URI.
            return null;
        }
    }


    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignore) {
            return false;
        }
    }

    public static void copyToClipboard(Context context, CharSequence text, boolean showAlert) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(text, text));
        if (showAlert) {
            Toast.makeText(context, R.string.af_text_copied, Toast.LENGTH_SHORT).show();
        }
    }
}
