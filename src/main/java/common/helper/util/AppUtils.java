/*
 * Two static helpers: one walks text code point by code point and reports any character of a
 * rejected Unicode kind, the other crops a bitmap to its centred square and masks that square to a
 * circle.
 */
package common.helper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public final class AppUtils {

    private AppUtils() {
    }

    /** True when the text holds control characters, emoji/symbols or unpaired surrogates. */
    public static boolean containsInvalidCharacters(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int type = Character.getType(cp);
            if (Character.isISOControl(cp) || type == Character.SURROGATE || type == Character.OTHER_SYMBOL
                    || type == Character.PRIVATE_USE || type == Character.UNASSIGNED) {
                return true;
            }
            // Stepping by charCount keeps a surrogate pair together as one code point, while a
            // lone surrogate has type SURROGATE and is reported.
            i += Character.charCount(cp);
        }
        return false;
    }

    /** The centred square of the bitmap, cut to a circle (transparent outside). */
    public static Bitmap toCircle(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was already drawn, so the corners
        // stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Example: a 300x200 bitmap gives size 200, left 50 and top 0, so columns 50 to 250 are
        // copied.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }
}
