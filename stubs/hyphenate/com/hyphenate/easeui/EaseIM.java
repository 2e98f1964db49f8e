// Stand-in for the chat UI kit's entry point (the kit is built on the chat SDK, which can't run
// here).
package com.hyphenate.easeui;

import android.content.Context;

import com.hyphenate.easeui.provider.EaseSettingsProvider;

public class EaseIM {
    private static final EaseIM INSTANCE = new EaseIM();
    private EaseSettingsProvider mSettingsProvider;

    public static EaseIM getInstance() {
        return INSTANCE;
    }

    /** @param options the chat options, null for the defaults */
    public boolean init(Context context, Object options) {
        return true;
    }

    public void setSettingsProvider(EaseSettingsProvider provider) {
        mSettingsProvider = provider;
    }
}
