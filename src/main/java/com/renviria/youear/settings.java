package com.renviria.youear;

import android.content.Context;

import utils.Connectivity;
import utils.Preferencias;

public class settings {

    /**
     * False only when the user asked for Wi-Fi alone and the device is not on Wi-Fi.
     */
    public static boolean canPlayOrDown(Context context) {
        return !(Preferencias.getSoloWifi(context) && !Connectivity.isConnectedWifi(context));
    }
}
