package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the APICloud host's call context: only what PosPrinterModule calls. It holds the
 * params of one JavaScript call as a JSON object and hands each answer to the caller as
 * (ret, err) JSON text, one of them null, as the page's callback(ret, err) gets it.
 */
public class UZModuleContext {

    private final JSONObject mParams;
    private final Context mContext;
    private final BiConsumer<String, String> mCallback;

    public UZModuleContext(JSONObject params, Context context, BiConsumer<String, String> callback) {
        mParams = params;
        mContext = context;
        mCallback = callback;
    }

    public Context getContext() {
        return mContext;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public String optString(String name, String defaultValue) {
        return mParams.optString(name, defaultValue);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return mParams.optBoolean(name, defaultValue);
    }

    public JSONArray optJSONArray(String name) {
        return mParams.optJSONArray(name);
    }

    /** The answer as JSON text; isJson and delete only tell the host how to pass it on. */
    public void success(String json, boolean isJson, boolean delete) {
        mCallback.accept(json, null);
    }

    public void success(JSONObject ret, boolean delete) {
        mCallback.accept(ret == null ? null : ret.toString(), null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        mCallback.accept(ret == null ? null : ret.toString(), err.toString());
    }
}
