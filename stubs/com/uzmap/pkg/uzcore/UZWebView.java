package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Stand-in for the APICloud host's web view: only what PosPrinterModule calls. The host's SDK is
 * not served by any registry; this holds the context the page runs in.
 */
public class UZWebView {

    private final Context mContext;

    public UZWebView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
