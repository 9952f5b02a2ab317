// Stand-in for the Tappx interstitial: loadAd() "loads" at once on the main thread and, when auto
// show is on, opens a plain dialog that the user closes; no ad network is reached.
package com.tappx.sdk.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TappxInterstitial {

    private final Context context;
    private boolean autoShow = false;
    private Dialog dialog;

    public TappxInterstitial(Context context, String key) {
        this.context = context;
    }

    public void setAutoShowWhenReady(boolean autoShowWhenReady) {
        autoShow = autoShowWhenReady;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (autoShow) {
                    dialog = new AlertDialog.Builder(context)
                            .setMessage("Anuncio intersticial (Tappx)")
                            .setPositiveButton("Cerrar", null)
                            .show();
                }
            }
        });
    }

    public void destroy() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
