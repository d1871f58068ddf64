package com.lorvevio.kinfamily.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.lorvevio.kinfamily.R;

import java.io.ByteArrayOutputStream;

/**
 * Avatar placeholders and the photo conversions used for profile pictures.
 */
public class ImageUtiles {

    private static final int[] AVATARS = {R.drawable.avatar_0, R.drawable.avatar_1,
            R.drawable.avatar_2, R.drawable.avatar_3};

    /**
     * The placeholder avatar of a contact; the same id always gets the same one.
     */
    public static int getBitmapForId(String id) {
        // The remainder lies in -3..3 before abs, so the index is always 0..3. A null id hashes as
        // "null" and so also gets a fixed avatar.
        return AVATARS[Math.abs(String.valueOf(id).hashCode() % AVATARS.length)];
    }

    /**
     * Scales the image so its longer side is at most maxImageSize, keeping its proportions.
     */
    public static Bitmap scaleDown(Bitmap image, float maxImageSize, boolean filter) {
        // Example with max 500: a 2000x1000 image gives min(0.25, 0.5) = 0.25 and becomes 500x250.
        float ratio = Math.min(maxImageSize / image.getWidth(), maxImageSize / image.getHeight());
        // An image already within the limit comes back as the same object, not a copy.
        if (ratio >= 1) {
            return image;
        }
        return Bitmap.createScaledBitmap(image, Math.round(ratio * image.getWidth()),
                Math.round(ratio * image.getHeight()), filter);
    }

    /**
     * The image as Base64 JPEG, as the API host takes photos.
     */
    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the string on one line, with no line breaks inside it.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap convert(String base64) {
        // DEFAULT decoding also accepts text that has line breaks.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
