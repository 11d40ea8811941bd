/*
 * Started service that hosts the Melon and Cayir client wrappers. onCreate builds both with this
 * service as context, every start request forwards onStart to them, and onDestroy shuts them down.
 * Binding is not offered.
 */
package com.obvevo.nigeriadatingsite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that keeps the Melon and Cayir client connections running.
 */
public class WSService extends Service {
    private MelonClientWrapper mMelonClientWrapper = null;
    private CayirClientWrapper mCayirClientWrapper = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate always precedes the first onStartCommand, so both wrappers exist here; repeated
        // start requests call onStart again on the same instances.
        mMelonClientWrapper.onStart();
        mCayirClientWrapper.onStart();

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means bindService never connects; the service is driven only by start
        // requests.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mMelonClientWrapper = new MelonClientWrapper(WSService.this);
        mCayirClientWrapper = new CayirClientWrapper(WSService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMelonClientWrapper.onDestroy();
        mCayirClientWrapper.onDestroy();
    }

}
