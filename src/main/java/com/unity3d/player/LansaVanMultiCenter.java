package com.unity3d.player;

import androidx.multidex.MultiDexApplication;

public class LansaVanMultiCenter extends MultiDexApplication {
    /** True while the game screen (UnityPlayerActivity) runs: set when it is created, cleared when it is destroyed. */
    public static boolean GameStartFlag = false;
    private static LansaVanMultiCenter instance;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static LansaVanMultiCenter getInstance() {
        return instance;
    }
}
