/*
 * Broadcast receiver whose only action, for any intent it receives, is writing one error-level log
 * line.
 */
package io.dcloud.uniplugin.yunxin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class YXCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("YXCallReceiver","YXCallReceiver！");
	}
}
