/*
 * Downloads an APK through the system DownloadManager and, when that download completes
 * successfully, opens the package installer on it, but only if the package has this app's package
 * name and signature set. onStartCommand reads the url and version extras, registers a completion
 * receiver, then enqueues the download. The receiver matches completions against the enqueued id
 * kept in a field. Once the matching completion arrives, the receiver closes the cursor and stops
 * the service whether or not the download succeeded or passed the check, and onDestroy unregisters
 * the receiver.
 */
package cn.raltalin.skp.helper;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateService extends Service {

    /**
     * Registered in onStartCommand and unregistered in onDestroy; each new start replaces the
     * previous receiver.
     */
    private BroadcastReceiver receiver;
    private DownloadManager dm;
    /**
     * Id returned by DownloadManager.enqueue for the latest request; completion broadcasts are
     * compared against it.
     */
    private long enqueue;
    private String fileName;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        String version = intent.getStringExtra("version");

        // Without this, a repeated start would leave the earlier receiver registered next to the
        // new one.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // The completion broadcast is system-wide, so completions of other or earlier
                // downloads are filtered out here.
                if (downloadId == enqueue) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cur = dm.query(query);
                    // An empty cursor skips straight to closing it and stopping the service.
                    if (cur.moveToFirst()) {
                        int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == cur.getInt(columnIndex)) {
                            String uriString = cur.getString(
                                    cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // The local URI points into the app's external files directory, and
                            // its path gives the APK file to check and install.
                            File mFile = new File(Uri.parse(uriString).getPath());
                            // The installer is offered only after the signature check passes; on a
                            // mismatch the service just logs and stops.
                            if (isSignedLikeThisApp(mFile)) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
                                startActivity(i);
                            } else {
                                Log.w("@@", "downloaded package does not match installed app signature");
                            }
                        }
                    }
                    cur.close();
                    stopSelf();
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        startDownload(url, version);
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and has a
     * signature set equal to the installed app's. Comparing sets ignores order, so [A,B] matches
     * [B,A], but [A] does not match [A,B].
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void startDownload(String url, String version) {
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        fileName = "WeiPai_v" + version + ".apk";
        request.setMimeType("application/vnd.android.package-archive");
        // Saved in the app-specific external Downloads directory; the version string goes into the
        // file name between a fixed prefix and ".apk".
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        enqueue = dm.enqueue(request);
        Log.w("@@", enqueue + "");
    }
}
