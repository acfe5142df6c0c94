package com.daldazo.VWConnect.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldazo.VWConnect.VWConnect;

// Al descartar la notificacion de aviso se recupera el modo de sonido anterior
public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        VWConnect.returnToSoundMode();
    }
}
