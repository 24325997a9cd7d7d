package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

/**
 * The game's static configuration: one asset file per section, ttpGameConfig/&lt;name&gt;.json.
 */
public class TTPConfiguration {
    private static final String CONFIG_FOLDER = "ttpGameConfig/";

    private final TTPAppInfo mAppInfo;

    public TTPConfiguration(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    /**
     * Read on each call, so every caller gets its own copy. Never null: an absent or malformed
     * section gives an empty object.
     */
    public JSONObject getConfiguration(String name) {
        // A name of "ads" reads ttpGameConfig/ads.json. The name is not checked, so one containing
        // "/" reaches a subfolder.
        JSONObject config = new TTPFileUtils().getConfiguration(CONFIG_FOLDER + name + ".json", mAppInfo);
        return config != null ? config : new JSONObject();
    }
}
