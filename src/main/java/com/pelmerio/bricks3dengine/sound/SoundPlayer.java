/*
 * Streams a buffer of 16-bit PCM shorts to one AudioTrack in stream mode, writing from a single
 * background thread in chunks no larger than the minimum buffer size. Each play call takes a new
 * id from a class-wide counter, and the write loop continues only while the track is not stopped
 * and that id is still current, so stop, which zeroes the current id, ends it. When the loop
 * exits, the track is stopped if no newer playback has taken over, and the caller's completion
 * callback runs on the worker thread. A player keeps one sample rate and channel count for its
 * whole life.
 */
package com.pelmerio.bricks3dengine.sound;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Mathf;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class that plays an audio buffer.
 */

public class SoundPlayer implements EventListeners.OnDestroyListener {

    /**
     * Incremented by each play that starts, so ids begin at 1 and 0 means no playback.
     */
    private static int globalPlaybackId;

    /**
     * volatile because the worker thread reads these while stop and the getters run on other
     * threads. position is an index in shorts into the buffer being written, counting each
     * channel's sample.
     */
    private volatile int currentPlaybackId = 0;
    private volatile int position = 0;

    /**
     * A single thread, so the writes for a new playback queue behind any earlier loop that has not
     * yet seen its id change.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final int sampleRate;
    private final int channelCount;
    private final int minBufferSize;
    private final AudioTrack audioTrack;

    public SoundPlayer(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;

        // Any count above one channel is treated as stereo.
        int channelOutConfig = (channelCount <= 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

        // The minimum size reported for this format serves both as the track's buffer size and as
        // the limit for each write chunk.
        this.minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelOutConfig, AudioFormat.ENCODING_PCM_16BIT);
        // Below API 26 the stream-type constructor is used; otherwise the attributes-based one
        // marks the audio as game usage and passes session id 0.
        if (Build.VERSION.SDK_INT < 26) this.audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelOutConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                this.minBufferSize,
                AudioTrack.MODE_STREAM
        );
        else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelOutConfig)
                    .build();
            this.audioTrack = new AudioTrack(
                    audioAttributes,
                    audioFormat,
                    this.minBufferSize,
                    AudioTrack.MODE_STREAM,
                    0
            );
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public boolean isPlaying() {
        return this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean isPaused() {
        return this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }

    public boolean isStopped() {
        return this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED;
    }

    public int getPosition() {
        return this.position;
    }

    public void setVolume(float volume) {
        // The single-gain setVolume exists from API 21; older versions set left and right to the
        // same gain.
        if (Build.VERSION.SDK_INT >= 21) {
            this.audioTrack.setVolume(volume);
        } else {
            this.audioTrack.setStereoVolume(volume, volume);
        }
    }

    public void setRate(float rate) {
        // Rate is a multiplier on the native sample rate: at 44100 Hz, a rate of 1.5 requests
        // 66150 Hz playback.
        this.audioTrack.setPlaybackRate(Mathf.round(this.sampleRate * rate));
    }

    /**
     * Gets the duration (in milliseconds) of an audio buffer.
     */
    public long getDurationMillis(short[] buffer) {
        // With 88200 shorts in stereo at 44100 Hz: 176400 bytes divided by 4 bytes per frame gives
        // 44100 frames, which is 1000 ms.
        return (long) (buffer.length * 2L / (this.channelCount * 2f)) * 1000L / this.sampleRate;
    }

    /**
     * Gets the current position of this player (in milliseconds).
     */
    public long getPositionMillis() {
        // position counts shorts, so it is divided by channelCount to get frames: 22050 in stereo
        // at 44100 Hz gives 11025 frames, which is 250 ms after truncating division.
        return (this.position / this.channelCount * 1000L) / this.sampleRate;
    }

    /**
     * Returns 0 and does nothing while the track is playing. Otherwise it starts the track, queues
     * the write loop and returns the new playback id.
     */
    public synchronized int play(short[] buffer, final boolean loop, final Runnable onComplete) {
        if (this.isPlaying()) {
            return 0;
        }

        globalPlaybackId++;
        final int playbackId = globalPlaybackId;
        this.currentPlaybackId = playbackId;

        this.audioTrack.play();
        executor.execute(() -> {
            // Each pass of the outer loop starts again at position 0, so a looping buffer is
            // rewritten from the start until it is stopped or superseded.
            do {
                this.position = 0;

                while (position < buffer.length
                        && !isStopped()
                        && playbackId == this.currentPlaybackId) {
                    // While paused, the loop spins without writing, so position holds until
                    // resume.
                    if (this.isPaused()) {
                        continue;
                    }

                    int offset = this.position;
                    // Each chunk is the smaller of minBufferSize and what remains; with 1000
                    // shorts left and a limit of 3528, it writes 1000. position then advances by
                    // the count write returns.
                    this.position = offset + this.audioTrack.write(
                            buffer,
                            offset,
                            Math.min(this.minBufferSize, buffer.length - offset)
                    );
                }
            } while (loop && !isStopped() && playbackId == this.currentPlaybackId);

            this.position = 0;
            // After a natural end the id still matches, so the track is stopped here; this makes
            // isStopped true and lets the handler reuse the player. A loop whose id was cleared or
            // replaced leaves the track alone.
            synchronized (this) {
                if (playbackId == this.currentPlaybackId) this.audioTrack.stop();
            }
            if (onComplete != null) {
                onComplete.run();
            }
        });

        return playbackId;
    }

    /**
     * Zeroing the id ends the worker loop at its next check, and flush discards queued audio that
     * has not played.
     */
    public synchronized void stop() {
        this.position = 0;
        this.currentPlaybackId = 0;

        this.audioTrack.stop();
        this.audioTrack.flush();
    }

    public synchronized void pause() {
        // Only the track state changes; the worker keeps its position and starts writing again
        // once the track is no longer paused.
        if (this.isPlaying()) this.audioTrack.pause();
    }

    public synchronized void resume() {
        if (this.isPaused()) this.audioTrack.play();
    }

    public int getMinBufferSize() {
        return this.minBufferSize;
    }

    /**
     * Shuts down the executor, then pauses, flushes and releases the track; once released, the
     * player is not to be used again.
     */
    @Override
    public void onDestroy() {
        executor.shutdown();
        this.audioTrack.pause();
        this.audioTrack.flush();
        this.audioTrack.release();
    }
}
