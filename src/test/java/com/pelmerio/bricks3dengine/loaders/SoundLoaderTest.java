/*
 * Decodes an OGG Vorbis asset through SoundLoader and checks the sample rate, channel count and
 * PCM buffer it stores in a Sound. The file is generated by running the sox command-line tool, so
 * sox must be on the path. The file is then packed into a temporary APK served by a reflectively
 * built AssetManager, as in OBJLoaderTest.
 */
package com.pelmerio.bricks3dengine.loaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.pelmerio.bricks3dengine.sound.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SoundLoaderTest {

    @Test
    public void decodesOggVorbisFromTheAssetsToPcm() throws Exception {
        File dir = Files.createTempDirectory("sound").toFile();
        File ogg = new File(dir, "tone.ogg");
        // Half a second of a stereo tone at 22050 Hz: 11025 frames.
        Process sox = new ProcessBuilder("sox", "-n", "-r", "22050", "-c", "2", ogg.getPath(), "synth", "0.5", "sine", "440")
                .inheritIO().start();
        // A non-zero exit code means sox failed, and the test stops before any decoding.
        assertEquals(0, sox.waitFor());
        // The file reaches the decoder as an asset, from an APK of its own.
        File apk = new File(dir, "sounds.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/tone.ogg"));
            zip.write(Files.readAllBytes(ogg.toPath()));
        }
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // An anonymous subclass with an empty body is enough to get an instance, and the
        // assertions then read the fields that the loader filled.
        Sound sound = new Sound("tone") {
        };

        SoundLoader.load(context, "tone.ogg", sound);

        assertEquals(22050, sound.sampleRate);
        assertEquals(2, sound.channelCount);
        // The buffer holds one entry per sample per channel: 11025 frames × 2 channels = 22050.
        assertEquals(11025 * 2, sound.sampleBuffer.length);
    }
}
