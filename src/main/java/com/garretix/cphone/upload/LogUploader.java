/*
 * Uploads log files as multipart form posts carrying a time label, log type, file name, the file
 * itself and the shared request parameters. Uploads run asynchronously, and each result reaches an
 * UploadCallback with the file path and a success flag. uploadAllLogs() scans every subdirectory
 * of a fixed folder in external storage, derives a time label from each folder name, and hands it
 * to uploadDirectory(). uploadDirectory() recurses into subfolders and removes files after a
 * successful upload. Empty files are deleted without being sent.
 */
package com.garretix.cphone.upload;

import android.os.Environment;
import android.text.TextUtils;

import com.garretix.corassist.util.TimeFormat;
import com.garretix.apputil.log.LogUploadable;
import com.garretix.apputil.log.Logger;
import com.garretix.apputil.log.UploadCallback;
import com.garretix.cphone.core.AppConstants;
import com.garretix.cphone.core.net.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * 日志上传
 */

public class LogUploader implements LogUploadable {
    private static final String TAG = AppConstants.LOG_TAG_PREFIX + "LogUpload";

    private static LogUploader instance = new LogUploader();

    private LogUploader() {
    }

    public static LogUploader getInstance() {
        return instance;
    }

    /**
     * Returns the text before the first dot. "app_log.txt" becomes "app_log", "log" stays "log",
     * and ".hidden" stays ".hidden" because a dot at index 0 is not treated as a separator.
     */
    private static String getBaseName(String fileName) {
        int index = fileName.indexOf(".", 0);
        int length = index > 0 ? index : fileName.length();
        return fileName.substring(0, length);
    }

    /**
     * A null type becomes "". A null time becomes "", which makes doUpload() use the file's base
     * name instead. A null path returns false. Any exception is caught and reported as false.
     */
    private boolean uploadLogFile(String logType, String logPath, String time, UploadCallback callback) {
        boolean ret = false;
        try {
            if (logType == null) {
                logType = "";
            }
            if (logPath != null) {
                if (time == null) {
                    time = "";
                }
                ret = doUpload(logType, logPath, time, callback);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    private boolean doUpload(final String logType, final String logPath, String time, final UploadCallback callback) {
        boolean ret = false;
        File file = new File(logPath);
        // File.length() is 0 for an empty file and also for one that does not exist. Such files
        // are deleted and the method returns false, with no request sent.
        if (file.length() <= 0) {
            file.delete();
        } else {
            ret = true;
            String fileName = file.getName();
            if (TextUtils.isEmpty(time)) {
                time = getBaseName(fileName);
            }
            MediaType fileType = MediaType.parse("text/plain");
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("time", time)
                    .addFormDataPart("logType", logType)
                    .addFormDataPart("fileName", fileName)
                    .addFormDataPart("file", fileName, new FileRequestBody(RequestBody.create(fileType, file), file.length()));
            Map<String, String> params = RequestParams.commonParams();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
            MultipartBody multipartBody = builder.build();
            // Stays -1 if the multipart length cannot be computed. That value is then sent as the
            // Content-Length header.
            long contentLength = -1;
            try {
                contentLength = multipartBody.contentLength();
            } catch (IOException e) {
                Logger.error(e);
            }
            Request request = new Request.Builder()
                    .url("https://api.example/log_upload.php")
                    .addHeader("Content-Type", "multipart/form-data")
                    .addHeader("Content-Length", String.valueOf(contentLength))
                    .post(multipartBody)
                    .build();

            Call call = HttpClient.getInstance().newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onUploaded(logPath, false);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    boolean succeed = false;
                    // An upload counts as succeeded only on HTTP 200 with a body containing
                    // "[succeed]" at an index greater than 0.
                    if (response.code() == 200) {
                        String content = response.body().string();
                        if (!TextUtils.isEmpty(content) && content.indexOf("[succeed]") > 0) {
                            succeed = true;
                        }
                    }
                    response.close();
                    Logger.info(TAG, "upload complete. succeed: " + succeed);
                    if (callback != null) {
                        callback.onUploaded(logPath, succeed);
                    }
                }
            });
            // Returns true as soon as the request is queued, before its outcome is known. The
            // outcome arrives only through the callback.
            return true;
        }
        return ret;
    }

    @Override
    public void uploadAppLog(String path, UploadCallback callback) {
        // The time is passed as null, so the label becomes the log file's base name.
        uploadLogFile("app", path, null, callback);
    }

    public void uploadDirectory(String path, String uploadTime) {
        final File dir = new File(path);
        // listFiles() returns null when the path is not a directory or cannot be read. In that
        // case, as with an empty directory, the directory itself is deleted.
        File[] files = new File(path).listFiles();
        if (files == null || files.length == 0) {
            dir.delete();
            return;
        }

        // One callback is shared by all files in this directory. File.delete() on a non-empty
        // directory fails, so the folder is removed only when its last file has been uploaded
        // successfully.
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onUploaded(String path, boolean succ) {
                if (succ) {
                    try {
                        new File(path).delete();
                        dir.delete();
                    } catch (Exception e) {
                    }
                }
            }
        };
        for (File file : files) {
            String filePath = file.getPath();
            if (file.isDirectory()) {
                // Subfolders inherit the parent's time label.
                uploadDirectory(filePath, uploadTime);
            } else {
                // A false result means the file was empty or the attempt failed before sending.
                // The file is deleted and the directory removal is tried again.
                if (!uploadLogFile("sdk", filePath, uploadTime, callback)) {
                    file.delete();
                    dir.delete();
                }
            }
        }
    }

    public void uploadAllLogs() {
        String path = Environment.getExternalStorageDirectory().getPath() + "/ExampleCo/cphone";
        File root = new File(path);
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                String filePath = file.getPath();
                if (file.isDirectory()) {
                    String dirName = file.getName();
                    // Names longer than 12 characters keep their first 10 characters, a space
                    // replaces the character at index 10, and the rest follows. For example,
                    // "abcdefghij_klm" becomes "abcdefghij klm". Shorter names use
                    // TimeFormat.now() instead.
                    if (dirName.length() > 12) {
                        dirName = dirName.substring(0, 10) + " " + dirName.substring(11);
                    } else {
                        dirName = TimeFormat.now();
                    }
                    uploadDirectory(filePath, dirName);
                }
            }
        }
    }

    // 包装请求体，使用给定的长度作为内容长度
    private class FileRequestBody extends RequestBody {
        private RequestBody body = null;
        private long contentLength = 0;

        FileRequestBody(RequestBody body, long contentLength) {
            this.body = body;
            this.contentLength = contentLength;
        }

        @Override
        public MediaType contentType() {
            return this.body.contentType();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            this.body.writeTo(sink);
        }

        @Override
        public long contentLength() {
            // Returns the length given to the constructor rather than asking the wrapped body for
            // its length.
            return contentLength;
        }
    }
}
