/*
 * Starts TalrevanService when a broadcast arrives and no service instance exists yet, using
 * startForegroundService on Android 8.0 and later. If the service already exists, a CheckReconnect
 * call and a log line are posted to a Handler instead.
 */
package com.talrevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TalrevanService.instance() == null) {
            // A value above N_MR1 means Android 8.0 or later, where starting a service from the
            // background needs startForegroundService.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                context.startForegroundService(new Intent(context,TalrevanService.class));
            } else {
                context.startService(new Intent(context,TalrevanService.class));
            }

        } else {
            Handler handler = new Handler();
            handler.post(new Runnable() {
             public void run()
             {
                 TalrevanService.instance().CheckReconnect();
                 Log.i("Talrevan Client", "BootReceiver broadcast received, start talrevan service now.");
             }
           });
        }
    }
}
