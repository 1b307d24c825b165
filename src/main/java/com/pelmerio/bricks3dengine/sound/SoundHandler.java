/*
 * Keeps a registry of named sounds and plays them through a pool of reusable players, creating no
 * more than ten over the handler's life. File-backed sounds stay unloaded until init runs; init
 * loads every registered sound, optionally on a worker thread, and sounds added from a file after
 * that are loaded as they are added. play reuses an idle pooled player whose sample rate and
 * channel count match, or creates one while under the cap, and the player's completion callback
 * puts it back in the pool. Where both locks are taken, the handler's monitor is acquired before
 * the sounds map's.
 */
package com.pelmerio.bricks3dengine.sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Window;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.loaders.SoundLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundHandler implements EventListeners.OnDestroyListener {

    public interface OnStopListener {
        void onStop(Sound sound);
    }

    /**
     * Keyed by sound name. Both addSound variants refuse a name already present, so each name maps
     * to one sound.
     */
    protected final ArrayAssoc<Sound> sounds = new ArrayAssoc<>();
    private boolean initialized = false;
    private Context context;
    private boolean enabled = true;
    private OnStopListener onStopListener;

    /**
     * numSoundPlayers counts players created against this cap; only play increments it.
     */
    private final byte maxSoundPlayers = 10;
    private byte numSoundPlayers = 0;
    /**
     * Holds only idle players: play removes the one it takes, and that playback's completion
     * callback adds it back. It is a synchronized list because the callback runs on the player's
     * worker thread.
     */
    private final List<SoundPlayer> soundPlayers = Collections.synchronizedList(new ArrayList<>(maxSoundPlayers));

    public SoundHandler(Context context) {
        // Kept so load can hand it to SoundLoader; onDestroy clears it.
        this.context = context;

        // Force to use the volume keys to control the music sound volume
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            if (window != null) {
                window.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * Registers already-decoded PCM data and marks it loaded immediately, so it can play before
     * init. autoplay is only stored here, because load returns early for sounds that are already
     * loaded.
     */
    public synchronized boolean addSound(String name, short[] sampleBuffer, int channelCount, int sampleRate, boolean loop,
                                         boolean autoplay) {
        synchronized (sounds) {
            if (has(name)) {
                return false;
            }
            Sound sound = new Sound(name);
            sound.sampleBuffer = sampleBuffer;
            sound.channelCount = (byte) channelCount;
            sound.sampleRate = sampleRate;
            sound.loop = loop;
            sound.autoplay = autoplay;
            sound.loaded = true;
            sounds.put(name, sound);

            return true;
        }
    }

    /**
     * Before init this only records the filename. After init it loads straight away, or, when
     * async, on a new single-thread executor; shutdown still lets that queued load run, so the
     * call returns while the sound is still unloaded.
     */
    public synchronized boolean addSound(String name, String filename, boolean loop, boolean autoplay, boolean async) {
    	synchronized (sounds) {
            if (has(name)) return false;

            Sound sound = new Sound(name);
            sound.filename = filename;
            sound.loop = loop;
            sound.autoplay = autoplay;
            sounds.put(name, sound);

            if (this.initialized) {
                if (async) {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> load(sound));
                    executor.shutdown();
                } else {
                    load(sound);
                }
            }

            return true;
		}
    }

    /**
     * @return True if the sound has been added.
     */
    public boolean addSound(String name, String filename, boolean loop) {
        return addSound(name, filename, loop, false, false);
    }

    public boolean has(String name) {
        return sounds.containsKey(name);
    }

    public synchronized boolean removeSound(String name) {
        synchronized (sounds) {
            if (!sounds.containsKey(name)) {
                return false;
            }
            Sound sound = sounds.get(name);
            // stop(Sound) would return false for an unloaded sound anyway; either way the entry is
            // then dropped from the registry.
            if (sound != null && sound.loaded) {
                stop(name);
            }
            sounds.remove(name);
            return true;
        }
    }

    /**
     * Success is judged only by whether sampleBuffer is non-null after SoundLoader.load. On
     * success the filename is cleared; on failure it is kept and loaded stays false, so a later
     * load call would try the file again.
     */
    private void load(Sound sound) {
        if (sound.loaded) {
            return;
        }

        SoundLoader.load(this.context, sound.filename, sound);
        sound.loaded = sound.sampleBuffer != null;
        if (sound.loaded) {
            sound.filename = null;
        }

        if (sound.autoplay) {
            play(sound.name);
        }
    }

    public OnStopListener getOnStopListener() {
        return this.onStopListener;
    }

    public void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    /**
     * Narrowed to a short, so the usable debounce window tops out at 32767 ms.
     */
    public void setMinMillisToPlay(String name, int value) {
        Sound sound = sounds.get(name);
        if (sound == null) return;
        sound.minMillisToPlay = (short) value;
    }

    /**
     * Stops every sound before clearing the flag. While the handler is disabled, play and
     * playDelayed return false.
     */
    public synchronized void setEnabled(boolean enabled) {
        if (!enabled) {
            stopAll();
        }

        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean setRate(String name, float value) {
        Sound sound = sounds.get(name);
        if (sound == null) {
            return false;
        }
        return setRate(sound, value);
    }

    /**
     * The rate is stored even when it cannot be applied, so the next play with a NaN rate uses it.
     * Returns true only when a current player received the new rate; setVolume below follows the
     * same rule.
     */
    private boolean setRate(Sound sound, float value) {
        sound.rate = value;
        if (!sound.loaded) {
            return false;
        }
        if (sound.player != null) {
            sound.player.setRate(value);
            return true;
        }
        return false;
    }

    private boolean setVolume(Sound sound, float value) {
        sound.volume = value;
        if (!sound.loaded) {
            return false;
        }
        if (sound.player != null) {
            sound.player.setVolume(value);
            return true;
        }
        return false;
    }

    public boolean setVolume(String name, float value) {
        Sound sound = sounds.get(name);
        if (sound == null) {
            return false;
        }
        return setVolume(sound, value);
    }

    /**
     * Schedules play(soundName, volume, rate) after delay milliseconds on a fresh Timer. It
     * refuses while the sound already has a timer, whether that is a pending delay or a duration
     * stop. For an unloaded sound nothing is scheduled, yet true is returned.
     */
    public synchronized boolean playDelayed(final String soundName, final float volume, final float rate, final int delay) {
        Sound sound = sounds.get(soundName);
        if (sound == null || !this.enabled || sound.timer != null) {
            return false;
        }

        if (sound.loaded) {
            final Timer timer = new Timer();
            sound.timer = timer;
            sound.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Clearing sound.timer before playing lets a new playDelayed be accepted;
                    // cancelling from inside the task lets the Timer thread end once the task
                    // returns.
                    sound.timer = null;
                    timer.cancel();
                    play(soundName, volume, rate);
                }
            }, delay);
        }

        return true;
    }

    /**
     * NaN for volume or rate means use the value stored on the sound. An unloaded sound is flagged
     * to autoplay once load runs, and the call still returns true.
     */
    public synchronized boolean play(final String soundName, float volume, float rate, int duration) {
        Sound sound = sounds.get(soundName);
        if (sound == null || !this.enabled) {
            return false;
        }

        if (sound.loaded) {
            // Debounce: with minMillisToPlay at 100, a play 80 ms after the last accepted one
            // returns false, while one at 150 ms plays and resets lastTime.
            if (sound.minMillisToPlay > 0) {
                if (sound.lastTime > 0 && (SystemClock.elapsedRealtime() - sound.lastTime) <= sound.minMillisToPlay) {
                    return false;
                }
                sound.lastTime = SystemClock.elapsedRealtime();
            }

            // A loop that is already running is not restarted. Any non-NaN volume or rate is
            // applied to it and stored, and the call returns false.
            if (sound.isLoopPlaying()) {
                if (!Float.isNaN(volume)) {
                    this.setVolume(sound, volume);
                }

                if (!Float.isNaN(rate)) {
                    this.setRate(sound, rate);
                }

                return false;
            } else {
                if (Float.isNaN(volume)) {
                    volume = sound.volume;
                }

                if (Float.isNaN(rate)) {
                    rate = sound.rate;
                }
            }
            // Ends any earlier playback of this sound, which holds only one player field; if a
            // player was attached, the stop listener fires.
            stop(sound);

            SoundPlayer player = null;
            synchronized (this.soundPlayers) {
                // Searches from the end of the list for an idle player with the same sample rate
                // and channel count, because a SoundPlayer keeps the format it was built with.
                for (int i = this.soundPlayers.size() - 1; i >= 0; i--) {
                    SoundPlayer p = this.soundPlayers.get(i);
                    if (p.isStopped() && p.getSampleRate() == sound.sampleRate && p.getChannelCount() == sound.channelCount) {
                        player = this.soundPlayers.remove(i);
                        break;
                    }
                }

                if (player == null && this.numSoundPlayers < this.maxSoundPlayers) {
                    player = new SoundPlayer(sound.sampleRate, sound.channelCount);
                    this.numSoundPlayers++;
                }
            }
            // No idle player matches and the creation cap is reached, so the sound does not play.
            if (player == null) {
                return false;
            }
            player.setVolume(volume);
            player.setRate(rate);
            sound.player = player;

            final SoundPlayer p = player;
            // The callback runs on the player's worker thread when its write loop ends, whether
            // the buffer finished or the playback was stopped, and returns the player to the pool.
            sound.playbackId = player.play(sound.sampleBuffer, sound.loop, () -> soundPlayers.add(p));

            // Stop the sound after the given duration
            if (duration > 0) {
                // Replaces any pending timer with a stop timer: for example, a duration of 2000
                // calls stop(Sound) two seconds after playback starts.
                sound.onStop();
                sound.timer = new Timer();
                sound.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SoundHandler.this.stop(sound);
                    }
                }, duration);
            }
        } else {
            sound.autoplay = true;
        }

        return true;
    }

    public synchronized boolean play(String name, float volume, float rate) {
        return play(name, volume, rate, 0);
    }

    public boolean play(String name, float volume) {
        return play(name, volume, Float.NaN);
    }

    public boolean play(String name) {
        return play(name, Float.NaN, Float.NaN);
    }

    /**
     * Cancels the sound's timer, then stops and detaches its player. Returns true, and notifies
     * the listener on the calling thread (which can be a Timer thread), only when a player was
     * attached. The player goes back to the pool through its completion callback, not here.
     */
    private synchronized boolean stop(Sound sound) {
        if (sound == null || !sound.loaded) {
            return false;
        }

        sound.onStop();

        if (sound.player != null) {
            sound.player.stop();
            sound.player = null;
            sound.playbackId = 0;

            if (this.onStopListener != null) {
                this.onStopListener.onStop(sound);
            }

            return true;
        }

        return false;
    }

    public boolean stop(String name) {
        return stop(sounds.get(name));
    }

    /**
     * Only looping sounds count, because isLoopPlaying requires loop; a paused loop still counts,
     * since its track is not in the stopped state.
     */
    public synchronized boolean isAnyPlaying() {
        synchronized (sounds) {
            for (int i = 0; i < sounds.size(); i++) {
                Sound sound = sounds.valueAt(i);
                if (sound.isLoopPlaying()) {
                    return true;
                }
            }
            return false;
        }
    }

    public synchronized void stopAll() {
        synchronized (this.sounds) {
            for (int i = 0; i < this.sounds.size(); i++) {
                stop(this.sounds.valueAt(i));
            }
        }
    }

    /**
     * Acts only on players attached at this moment, and stopped sounds have none; resumeAll below
     * works the same way.
     */
    public synchronized void pauseAll() {
        synchronized (this.sounds) {
            for (int i = 0; i < this.sounds.size(); i++) {
                Sound sound = this.sounds.valueAt(i);
                if (sound.player != null) {
                    sound.player.pause();
                }
            }
        }
    }

    public synchronized void resumeAll() {
        synchronized (this.sounds) {
            for (int i = 0; i < this.sounds.size(); i++) {
                Sound sound = this.sounds.valueAt(i);
                if (sound.player != null) {
                    sound.player.resume();
                }
            }
        }
    }

    /**
     * Clears the context first. When initialized, every sound is stopped, then each player
     * currently in the idle pool is destroyed and the pool emptied. The registry is cleared and
     * initialized reset in every case, so init can run again.
     */
    @Override
    public synchronized void onDestroy() {
        context = null;

        if (initialized) {
            synchronized (sounds) {
                for (int i = 0; i < sounds.size(); i++) {
                    Sound sound = sounds.valueAt(i);
                    sound.onStop();
                    stop(sound);
                }
            }

            synchronized (this.soundPlayers) {
                for (SoundPlayer player : this.soundPlayers) {
                    player.onDestroy();
                }
            }

            this.soundPlayers.clear();
        }

        sounds.clear();
        initialized = false;
    }

    public synchronized void init() {
        init(false);
    }

    /**
     * The flag is set before loading, so any sound added from here on is loaded by addSound
     * itself; load returns early for sounds already marked loaded.
     */
    public synchronized void init(boolean async) {
        if (this.initialized) {
            return;
        }

        this.initialized = true;

        // The worker holds the handler's lock and then the map's for the whole pass, so
        // synchronized plays and additions wait until every sound has been processed.
        Runnable loadAll = () -> {
            synchronized (SoundHandler.this) {
                synchronized (sounds) {
                    for (int i = 0; i < sounds.size(); i++) {
                        Sound sound = sounds.valueAt(i);
                        load(sound);
                    }
                }
            }
        };

        if (async) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(loadAll);
            executor.shutdown();
        } else {
            loadAll.run();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }
}
