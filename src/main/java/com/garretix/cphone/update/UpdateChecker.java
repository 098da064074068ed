/*
 * Keeps the app-update state in one shared instance. init must run first: startDownload needs
 * rootDir and install needs context. setUrl fetches the version JSON on an OkHttp thread and fills
 * the volatile fields that the UI reads. startDownload streams the package to rootDir/update.apk,
 * hashing it as it writes, and posts progress and the result to the main thread. install works
 * only after a download whose checksum matched.
 */
package com.garretix.cphone.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garretix.apputil.PackageUtils;
import com.garretix.apputil.SpUtil;
import com.garretix.apputil.log.Logger;
import com.garretix.cphone.core.AppConstants;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphone.core.net.HttpClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app update: setUrl checks the version; startDownload fetches the package with progress and
 * checks its MD5 (code 104 when it differs); install hands it to the package installer.
 */
public class UpdateChecker {
    private static final UpdateChecker instance = new UpdateChecker();
    /**
     * Listener calls are posted through this handler so they run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String rootDir;
    /**
     * Written on an OkHttp thread and read from the UI, hence volatile. It stays None if the check
     * fails.
     */
    private volatile UpdateType type = UpdateType.None;
    private volatile String description = "";
    private volatile String apkUrl;
    private volatile String md5;
    private volatile String version = "";
    private Call download;
    /**
     * Set only once the checksum matches, so install never gets a file that failed the check.
     */
    private String localPath;

    public static UpdateChecker getInstance() {
        return instance;
    }

    public void init(Context context, String rootDir) {
        this.context = context;
        this.rootDir = rootDir;
    }

    public void setUrl(String url) {
        HttpClient.getInstance().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn(AppConstants.TAG, "version check failed " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A missing field, a wrong type or an unknown type name throws a
                    // RuntimeException, which is caught. Fields assigned before the failure keep
                    // their new values; for example, with an unknown type the version and url are
                    // updated but type is not.
                    JsonObject data = JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("data");
                    version = data.get("version").getAsString();
                    description = data.get("description").getAsString();
                    apkUrl = data.get("url").getAsString();
                    md5 = data.get("md5").getAsString();
                    type = UpdateType.valueOf(data.get("type").getAsString());
                } catch (RuntimeException e) {
                    Logger.warn(AppConstants.TAG, "no update: " + e);
                }
            }
        });
    }

    public UpdateType getUpdateType() {
        return type;
    }

    public boolean isForceUpdate() {
        return type == UpdateType.Force;
    }

    /** The user declined this version's recommended update. */
    public boolean isRecommendSkipped() {
        // The stored value is the version last passed to declineUpdate, so the question comes back
        // once the server offers a different version.
        return version.equals(SpUtil.getString("SkippedUpdate", ""));
    }

    public void declineUpdate() {
        SpUtil.putString("SkippedUpdate", version);
    }

    public String getDescription() {
        return description;
    }

    public void startDownload(final DownloadListener listener) {
        final File file = new File(rootDir, "update.apk");
        // Kept so that cancelDownload can stop this call.
        download = HttpClient.getInstance().newCall(new Request.Builder().url(apkUrl).build());
        download.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result(listener, new ApiResponse(-1, String.valueOf(e.getMessage())), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("MD5");
                } catch (Exception e) {
                    // A missing MD5 algorithm is turned into an IOException so it leaves
                    // onResponse the same way a read error would.
                    throw new IOException(e);
                }
                // This is -1 when the server sends no length, and then progress stays 0 (see the
                // line computing progress).
                long total = response.body().contentLength();
                long done = 0;
                // Creates rootDir if it does not exist yet, so the FileOutputStream can open the
                // file.
                file.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) > 0) {
                        out.write(chunk, 0, n);
                        digest.update(chunk, 0, n);
                        done += n;
                        // For example, 4096 of 16384 bytes gives 0.25.
                        final float progress = total > 0 ? done / (float) total : 0;
                        // Posts one progress update per chunk, each with its own copy of that
                        // chunk's value.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress);
                            }
                        });
                    }
                }
                // BigInteger drops leading zeros, so %032x pads the hex back to 32 digits. The
                // signum of 1 keeps the number positive.
                String sum = String.format("%032x", new BigInteger(1, digest.digest()));
                // Compared without regard to case against the md5 from the version check.
                if (sum.equalsIgnoreCase(md5)) {
                    localPath = file.getPath();
                    result(listener, new ApiResponse(0, ""), localPath);
                } else {
                    // A file that fails the check is deleted, and the listener gets code 104.
                    file.delete();
                    result(listener, new ApiResponse(104, "checksum"), null);
                }
            }
        });
    }

    private void result(final DownloadListener listener, final ApiResponse response, final String path) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(response, path);
            }
        });
    }

    public void cancelDownload() {
        if (download != null) {
            // Does nothing before the first startDownload.
            download.cancel();
        }
    }

    public boolean install() {
        // Returns false until a download has passed the checksum; after that it returns what
        // PackageUtils.installApk returns.
        return localPath != null && PackageUtils.installApk(context, localPath);
    }
}
