/*
 * Absolute directory paths on external storage. Each path is built once, when the class is first
 * initialised, and ends with a slash so that file names can be appended directly. Avatars and
 * images live under a SelviTia folder, and smiles, colours and logs under
 * Android/data/org.nornevo. Implementing BaseColumns brings in its _ID and _COUNT constants.
 */
package org.nornevo.chatui;

import android.os.Environment;
import android.provider.BaseColumns;

public final class StoragePaths implements BaseColumns {

    /**
     * The storage root is read only at class initialisation, so these strings keep the path found
     * at that moment.
     */
    public static final String avatarDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SelviTia/Avatars/";
    public static final String imagesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SelviTia/Images/";
    public static final String imageCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SelviTia/Images/Cache/";
    public static final String smilesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/org.nornevo/smiles/";
    public static final String colorsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/org.nornevo/colors/";
    public static final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/org.nornevo/log/";
    public static final String androidDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/";

}
