package com.syvavex.base.game.model;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The running game's notification service. TCPClient stops it whenever the connection is lost or
 * torn down; this client starts no notification, so it holds nothing.
 */
public class NotificationService extends Service {

	/**
	 * Returns null, so nothing can bind; the service is only started and stopped.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
