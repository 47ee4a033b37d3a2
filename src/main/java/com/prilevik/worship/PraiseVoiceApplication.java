/*
 * Sets up I18n at startup and again on every configuration change, such as a locale switch, then
 * refreshes all worship widgets so their text follows.
 */
package com.prilevik.worship;

import android.app.Application;
import android.content.res.Configuration;

public final class PraiseVoiceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        I18n.init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        I18n.init(this);
        WorshipWidgetProvider.refreshAll(this);
    }
}
