// Stand-in for Crosswalk's XWalkUIClient: the page callbacks that the app overrides; a page's
// alert() and confirm() show as a plain dialog.
package org.xwalk.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class XWalkUIClient {
    public enum LoadStatus { FINISHED, FAILED, CANCELLED }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }

    public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
    }

    public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        return showDialog(view, message, result, false);
    }

    public boolean onJsConfirm(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        return showDialog(view, message, result, true);
    }

    private boolean showDialog(XWalkView view, String message, final XWalkJavascriptResult result, boolean withCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
        }
        builder.show();
        return true;
    }
}
