package dk.beltavel.meterreadings;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import dk.beltavel.meterreadings.utils.Formatter;
import dk.beltavel.meterreadings.utils.Pixels;

/**
 * Main custom Application class for the app.
 */
public class MeterReadingsApplication extends Application {

    private static MeterReadingsApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is started before the other singletons are initialized so that it can
        // capture failures during their setup.
        Crashlytics.start(this);
        // Initialize applictation wide singletons
        PersistentState.initialize(this);
        Formatter.init(this);
        Pixels.initialize(this);
        
        // Save instance for static access
        application = this;
    }
    
    /**
     * Returns a valid Context instance. This should only be used when there is no other way to
     * obtain a context.
     */
    public static Context getContext() {
        // Returns null until onCreate has run.
        return application;
    }
}
