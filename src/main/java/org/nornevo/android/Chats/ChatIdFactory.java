package org.nornevo.android.Chats;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the chat screens: message stamps, grid columns and picked files.
 */
public class ChatIdFactory {

    /** Width of one grid cell of the badge grid, in dp. */
    private static final int CELL_DP = 90;

    /** The current time in the stamp form the history stores: dd/MM/yyyy HH:mm:ss. */
    public static String newStamp() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
    }

    /** How many cells of CELL_DP fit across the screen, at least one. */
    public static int getSpanCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int columns = (int) (metrics.widthPixels / metrics.density / CELL_DP);
        return Math.max(1, columns);
    }

    /** The file path behind a picked Uri: a file Uri's path, or the media store's data column. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /** Copies the file to the app's scratch folder (cache/scratch/<name>); a missing path is skipped. */
    public static void cacheFile(String path, Context context) {
        if (path == null) {
            return;
        }
        File source = new File(path);
        File dir = new File(context.getCacheDir(), "scratch");
        dir.mkdirs();
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(new File(dir, source.getName()))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
