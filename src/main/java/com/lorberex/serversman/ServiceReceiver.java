/*
 * Opens the remoteStart activity for any broadcast this receiver gets, whatever its action.
 */
package com.lorberex.serversman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorberex.serversman.util.LogUtil;

public class ServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d("TTTT", "ServiceReceiver");
		Intent i = new Intent();
		i.setClass(context, remoteStart.class);
		// The flag is required because a receiver's context is not an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		
	}

}
