package com.lordavia.gifemoji.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File names, folders, bitmap reads and writes and the media scan for every screen.
 */
public class FileUtils {

    private static int nameCounter;

    /** A new name each call: the time stamp plus a counter, ending in ".jpg" or ".gif". */
    public static String createFileName(boolean jpg) {
        return createFileName(jpg ? "jpg" : "gif");
    }

    public static synchronized String createFileName(String ext) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "GIF_" + time + "_" + (nameCounter++) + "." + ext;
    }

    /** The public folder of saved GIFs, which the media store lists; created if absent. */
    public static File getSaveDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/GifMaker");
        dir.mkdirs();
        return dir;
    }

    /** The folder of stickers the user has cut out; created if absent. */
    public static File getStickerDir(Context context) {
        File dir = new File(context.getFilesDir(), "stickers");
        dir.mkdirs();
        return dir;
    }

    /** Hands the file to the media scanner and returns at once. */
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /** The part after the last dot of the name, or null when there is none. */
    public static String getFileExtension(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /** A font asset's file name without its extension. */
    public static String getFontName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static boolean ensureFile(String path) {
        return path != null && new File(path).canRead();
    }

    /** Decodes the image behind uri; null when it can't be read. */
    public static Bitmap loadBitmap(Context context, Uri uri, String path) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return path == null ? null : BitmapFactory.decodeFile(path);
        }
    }

    /** Decodes the file subsampled by a power of two so that it is no larger than about maxW x maxH. */
    public static Bitmap decodeBitmap(String path, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxW
                && options.outHeight / (options.inSampleSize * 2) >= maxH) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** {width, height} of the image, scaled down to fit maxW x maxH with its aspect kept. */
    public static int[] getScaledSize(Context context, String path, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = Math.max(options.outWidth, 1);
        int h = Math.max(options.outHeight, 1);
        float scale = Math.min(1f, Math.min((float) maxW / w, (float) maxH / h));
        return new int[]{Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale))};
    }

    /** Writes the bitmap as a PNG (alpha kept). */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** "512 B", "12.3 KB", "1.2 MB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
