package com.syvavex.base;

import android.app.Activity;
import android.app.Application;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.TableOptions;
import com.sebbia.utils.Log;

/**
 * Application singleton: each game plugs in its classes through the getters and may change the
 * protocol switches.
 */
public abstract class BaseApplication extends Application {

	private static BaseApplication instance;

	public static BaseApplication getInstance() {
		return instance;
	}

	public abstract Class<? extends Game> getGameClass();
	public abstract Class<? extends AbstractModelFactory> getModelFactoryClass();
	public abstract Class<? extends AbstractGameFactory> getGameFactoryClass();
	public abstract Class<? extends Activity> getCreateTableActivity();
	public abstract boolean isDebugBuild();
	public abstract boolean isLogEnabled();
	public abstract boolean logToFile();
	public abstract String getBillingApiKey();

	public boolean isNeedSendLocaleToSerever() {
		return true;
	}

	/** False: moves are XOR-encoded bytes (Decoder), not UTF strings. */
	public boolean isExtendedMoveCommand() {
		return false;
	}

	/** True: client frames start with their 2-byte length. */
	public boolean isNeedAddSizeInfoToTCPMessage() {
		return true;
	}

	public Class<? extends TableOptions> getTableOptionsClass() {
		return TableOptions.class;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance() is already non-null for the logging switch and the three
		// factories created below.
		instance = this;
		// Switched before anything here can log.
		Log.LOG_ENABLED = isLogEnabled();
		// Created in this order: game, model factory, game factory. If a class cannot be
		// instantiated, the RuntimeException ends the app start.
		Game.create(getGameClass());
		AbstractModelFactory.create(getModelFactoryClass());
		AbstractGameFactory.create(getGameFactoryClass());
	}
}
