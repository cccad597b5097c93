/*
 * Broadcast receiver that writes one fixed log line, timestamped with TimeUtils.getNow(), for each
 * intent it receives, without reading the intent.
 */
package com.peldavia.pelletburner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.TimeUtils;

public class DummyBroadcastReciever extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logs.getInstance().createLog("Dummy broadcast received an intent", TimeUtils.getNow());
    }
}
