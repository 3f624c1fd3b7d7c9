package com.tv.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RadioInfoUpdateReceiver extends BroadcastReceiver {
    /**
     * A public no-argument constructor is required so the system can create the receiver.
     */
    public RadioInfoUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO: This method is called when the BroadcastReceiver is receiving
        // an Intent broadcast.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
