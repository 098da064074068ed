/*
 * Reads a packaged asset as UTF-8 text through the shared application context, using
 * FileUtils.readAll to take in the whole stream.
 */
package com.garretix.apputil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AssetUtils {

    /** The asset's text, or "" when it is missing. */
    public static String readAsset(String name) {
        try (InputStream in = AppGlobals.context.getAssets().open(name)) {
            return new String(FileUtils.readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure lands here, including a missing asset, a null AppGlobals.context
            // before init, or a read error.
            return "";
        }
    }
}
