package com.melrolin.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers.
 */
public class FileUtils {

    /** The whole asset as UTF-8 text; throws when it can't be read. */
    public static String getStringFromAssetsFile(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            return Misc.convertStreamToString(in);
        }
    }
}
