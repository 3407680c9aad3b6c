/*
 * Application subclass that plugs cribbage into the shared base. It names the Game, model factory,
 * game factory and create-table Activity classes the base should use, and fixes the logging and
 * debug switches as compile-time constants. It also starts Crashlytics through Fabric when the
 * process starts.
 */
package com.syvavex.cribbage;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.cribbage.game.GameFactory;
import com.syvavex.cribbage.mainhall.CreateTableActivity;
import com.syvavex.cribbage.model.ModelFactory;

import io.fabric.sdk.android.Fabric;

public class CribbageApplication extends BaseApplication {
    /**
     * Returned by isLogEnabled, logToFile and isDebugBuild; with these values logging is on and
     * written to a file, while debug mode is off.
     */
    private static final boolean LOG_TO_FILE = true;
    private static final boolean LOG_ENABLED = true;
    private static final boolean DEBUG_ENABLED = false;

    @Override
    public Class<? extends Game> getGameClass() {
        return Cribbage.class;
    }

    @Override
    public Class<? extends AbstractModelFactory> getModelFactoryClass() {
        return ModelFactory.class;
    }

    @Override
    public Class<? extends AbstractGameFactory> getGameFactoryClass() {
        return GameFactory.class;
    }

    @Override
    public Class<? extends Activity> getCreateTableActivity() {
        return CreateTableActivity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so the base application setup is finished before crash
        // reporting starts.
        Fabric.with(this, new Crashlytics());
    }
    
    @Override
    public boolean isDebugBuild() {
        return DEBUG_ENABLED;
    }

    public boolean allowBoardTesting() {
        return false;
    }

    @Override
    public boolean isLogEnabled() {
        return LOG_ENABLED;
    }

    @Override
    public boolean logToFile() {
        return LOG_TO_FILE;
    }

    @Override
    public String getBillingApiKey() {
        return "YOUR_BILLING_PUBLIC_KEY";
    }
}
