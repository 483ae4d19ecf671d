/*
 * Encodes a Bitmap as a Base64 string of its JPEG bytes at quality 100, and returns null for a
 * null bitmap or when compression or encoding throws.
 */
package cn.lorrovel.basic.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static String bitmapToBase64(Bitmap bitmap){
        String result = null;
        if(bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                // Base64.DEFAULT breaks the output into lines, and toByteArray still reads the
                // buffer after close.
                result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
