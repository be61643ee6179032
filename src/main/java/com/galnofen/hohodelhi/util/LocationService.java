package com.galnofen.hohodelhi.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the main screen starts on each loaded arrival list; it binds nothing.
 */
public class LocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
