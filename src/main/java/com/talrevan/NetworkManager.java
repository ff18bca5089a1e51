/*
 * Receives connectivity broadcasts and, when the reported network is disconnected, connected, or
 * flagged as having no connectivity, asks the running service to check whether to reconnect. The
 * check is posted to a Handler on the receiving thread, so it runs after onReceive returns. It is
 * skipped when no service instance exists; any other network state is ignored.
 */
package com.talrevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

public class NetworkManager extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		if(networkInfo == null) {
			
			return;
		}

		Log.i("Talrevan Client", "Network info [" + networkInfo + "]");

		final Boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		Handler handler = new Handler();

		handler.post(new Runnable() {

			public void run() {

				if (TalrevanService.instance() == null) {
					
					return;
				}

				if(noConnectivity | (networkInfo.getState() == NetworkInfo.State.DISCONNECTED)) {
					
					TalrevanService.instance().CheckReconnect();
				} 
				else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					
					TalrevanService.instance().CheckReconnect();
				}
			}
		});
	}    
}
