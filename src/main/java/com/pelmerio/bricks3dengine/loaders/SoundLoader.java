/*
 * Loads an audio asset through native code from the bricks3dengine library, loaded once at class
 * initialization, and stores the returned samples in the Sound.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelmerio.bricks3dengine.sound.Sound;

public class SoundLoader {

    static {
        System.loadLibrary("bricks3dengine");
    }

    public static void load(Context context, String filepath, Sound audio) {
        audio.sampleBuffer = load(context.getAssets(), filepath, audio);
    }

    private static native short[] load(AssetManager assetManager, String filepath, Sound sound);

}
