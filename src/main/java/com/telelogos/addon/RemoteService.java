/*
 * A bound service that gives each onBind call a new RemoteServiceStub built on this service, which
 * then handles every incoming transaction.
 */
package com.telelogos.addon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import remote.RemoteServiceStub;

public class RemoteService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new RemoteServiceStub(this);
	}
}
