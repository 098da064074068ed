/*
 * Rewrites service URLs to use IP addresses resolved ahead of time and kept in AppSettings.
 * refreshDns resolves the cloud and backup hosts on a thread pool. Back on the main thread, it
 * stores each non-empty IP keyed by its full URL. resolveUrl looks up a stored IP by the URL's
 * lowercased scheme-and-host prefix and swaps it in, returning the URL unchanged when none is
 * stored.
 */
package com.garretix.cphone.desktop;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.b.config.AppSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostUtils {

    private static String httpPrefix = "http://";

    public static String resolveUrl(String url){
        String prefix = url.trim().toLowerCase();
        String path = "";
        int posPath = prefix.indexOf("/",httpPrefix.length()+7);
        if(posPath > 0){
            prefix = prefix.substring(0, posPath+1);
            if(posPath < url.length()){
                path = url.substring(posPath, url.length());
            }
        }
        String ip = AppSettings.getInstance().getString(prefix);
        if(!TextUtils.isEmpty(ip)){
            url = httpPrefix + ip + path;
        }
        return url;
    }

    /**
     * Errors from starting the task are swallowed, so a failed refresh leaves previously stored
     * IPs in place.
     */
    public static void refreshDns(){
        try{
            new HostResolveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e){

        }
    }

    public static String extractHost(String url){
        String host = url.trim().toLowerCase();
        if(host.startsWith(httpPrefix)){
            host = host.substring(httpPrefix.length(), host.length());
        }
        int posPath = host.indexOf("/");
        if(posPath > 0){
            host = host.substring(0, posPath);
        }
        return host;
    }

    /**
     * Returns an empty string when the name cannot be resolved, which onPostExecute treats as
     * nothing to store.
     */
    private static String resolveHostAddress(String host){
        String ip = "";
        try{
            InetAddress inetAddress = InetAddress.getByName(host);
            ip = inetAddress.getHostAddress();
        }catch (UnknownHostException e){
            e.printStackTrace();
        }
        return ip;
    }

    private static class HostResolveTask extends AsyncTask<Void, Void, Void>{

        String cloudIp = "";
        String backupIp = "";

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                cloudIp = resolveHostAddress(extractHost(ApiUrls.CLOUD_URL));
            }catch (Exception e){
                // A null here, like the empty string from a failed lookup, makes onPostExecute
                // skip this host.
                cloudIp = null;
            }
            try{
                backupIp = resolveHostAddress(extractHost(ApiUrls.getBackupUrl()));
            }catch (Exception e){
                backupIp = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(!TextUtils.isEmpty(cloudIp)){
                AppSettings.getInstance().setString(ApiUrls.CLOUD_URL, cloudIp);
            }
            if(!TextUtils.isEmpty(backupIp)){
                AppSettings.getInstance().setString(ApiUrls.getBackupUrl(), backupIp);
            }
        }
    }
}
