package com.unity3d.player;

import androidx.multidex.MultiDexApplication;

public class LansaVanMultiCenter extends MultiDexApplication {
    public static boolean GameStartFlag = false;
    private static LansaVanMultiCenter instance;
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity runs, so code checking this flag can tell the application object
        // has finished its own startup.
        GameStartFlag = true;
        instance = this;
    }

    public static LansaVanMultiCenter getInstance() {
        return instance;
    }
}
