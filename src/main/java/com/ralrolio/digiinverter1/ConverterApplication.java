package com.ralrolio.digiinverter1;

import android.app.Application;

/**
 * Used for receive life cycle of whole application.
 */
public class ConverterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the app-wide lifecycle callbacks before any activity is created, so the first
        // resume is seen.
        LifeCycleCallbacks.init(this);
    }
}
