/*
 * Broadcast receiver whose onReceive is empty, so every delivered intent is ignored.
 */
package com.dravitix.md;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
}
