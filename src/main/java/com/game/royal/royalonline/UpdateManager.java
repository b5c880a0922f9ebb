/*
 * Checks for a newer build and offers to download it: UpdateTask fetches the update XML through
 * the activity's XMLTask machinery, reads the version and url elements, and compares the version
 * with the installed versionCode. Only a strictly higher number opens the dialog, whose download
 * button hands the URL to the system DownloadManager.
 */
package com.game.royal.royalonline;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Downloads the update description, {@code <update><version>N</version><url>APK</url></update>},
 * and offers the APK for download when N is above the app's versionCode.
 */
public class UpdateManager {

    private static String m_UpdateURL = "https://config.example/xmlConfig/Update.xml";
    private static final String UPDATE_TAG = "UPDATE";
    private MainActivity mActivity;

    public UpdateManager(MainActivity activity) {
        mActivity = activity;
    }

    public void checkUpdateInfo() {
        new UpdateTask().execute(m_UpdateURL);
    }

    /**
     * Downloads like the site list, then compares the versions instead of loading a page.
     */
    class UpdateTask extends MainActivity.XMLTask {
        UpdateTask() {
            // XMLTask is an inner class of MainActivity, so its constructor must be called with an
            // enclosing MainActivity instance, here the one this manager holds.
            mActivity.super();
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty download skips parsing, and a null document ends the check without any
            // dialog.
            Document doc = (result.length() == 0) ? null : getDomElement(result);
            if (doc == null) {
                return;
            }
            Element update = doc.getDocumentElement();
            final String apkUrl = getValue(update, "url").trim();
            try {
                // Trimming lets whitespace around the number in the XML still parse, and a
                // non-numeric version lands in the catch below. For example, version 12 against
                // installed 11 offers the update, while 11 against 11 does nothing.
                int version = Integer.parseInt(getValue(update, "version").trim());
                int current = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
                Log.d(UPDATE_TAG, "version " + version + ", installed " + current);
                if (version > current) {
                    showUpdateDialog(apkUrl);
                }
            } catch (NumberFormatException | PackageManager.NameNotFoundException e) {
                Log.d(UPDATE_TAG, "Error: " + e.getMessage());
            }
        }
    }

    private void showUpdateDialog(final String apkUrl) {
        Log.d(UPDATE_TAG, "offer --> " + apkUrl);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(apkUrl);
                    }
                })
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    /**
     * Saves the APK in the public Downloads folder; the notification tells when it is there.
     */
    private void downloadApk(String apkUrl) {
        Uri uri = Uri.parse(apkUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        Log.d(UPDATE_TAG, "download --> " + apkUrl);
        // The download runs in the system service after this returns; the returned id is not kept.
        manager.enqueue(request);
    }
}
