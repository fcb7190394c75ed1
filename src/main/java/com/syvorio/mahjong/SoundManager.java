/*
 * Keeps one shared SoundPool and the sounds loaded into it, all in static state. initialize
 * creates the pool; until then, the SoundEffect methods and the sample players do nothing. Two
 * kinds of sound coexist. One is a numbered sample set, replaced as a whole by loadSounds, played
 * by index through playSound or in turn through playTick. The other is the SoundEffect constants,
 * each holding its own pool sound id. The enabled flag silences all playback without unloading
 * anything.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

public abstract class SoundManager {
    private static SoundPool soundPool;
    private static int[] sampleResIds;
    private static int[] sampleSoundIds;
    /**
     * Index of the next sample playTick plays. It starts and resets at 1, so sample 0 is reached
     * only through playSound.
     */
    private static int tickIndex = 1;
    private static boolean enabled = true;

    static boolean isEnabled() {
        return enabled;
    }

    static SoundPool getSoundPool() {
        return soundPool;
    }

    static void initialize(Activity activity) {
        // Makes the volume keys adjust the music stream, the same stream the pool plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (soundPool == null) {
            // Allows up to 10 simultaneous streams on the music stream. The pool is created once
            // and reused on later calls.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }
    }

    static void playEffect(SoundEffect effect) {
        effect.play();
    }

    static void loadEffects(Activity activity, int gameWonId, int gameLostId, int tickId) {
        SoundEffect.GAME_WON.load(activity, gameWonId);
        SoundEffect.GAME_LOST.load(activity, gameLostId);
        SoundEffect.TICK_TOCK.load(activity, tickId);
    }

    static void loadNewGameSound(Activity activity, int newGameRawId) {
        SoundEffect.NEW_GAME.load(activity, newGameRawId);
    }

    static void loadSounds(Activity activity, int[] samples) {
        // The comparison is by array identity: the same array again skips reloading, but an equal
        // copy reloads every sample.
        if (samples != sampleResIds) {
            sampleResIds = samples;
            if (sampleSoundIds != null) {
                // sampleSoundIds holds the sound ids returned by load, which are what unload
                // expects.
                for (int soundId : sampleSoundIds) {
                    soundPool.unload(soundId);
                }
            }
            // The id array is reused when the sample count matches, otherwise replaced.
            if (sampleSoundIds == null || samples.length != sampleSoundIds.length) {
                sampleSoundIds = new int[samples.length];
            }
            for (int j = 0; j < samples.length; j++) {
                sampleSoundIds[j] = soundPool.load(activity, samples[j], 1);
            }
        }
        // The tick resets even when nothing was reloaded.
        tickIndex = 1;
    }

    static void playSound(int sampleNo) {
        // Out-of-range sample numbers, including negative ones, are ignored.
        if (enabled && soundPool != null && sampleSoundIds != null && sampleNo >= 0 && sampleNo < sampleSoundIds.length) {
            soundPool.play(sampleSoundIds[sampleNo], 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    // Cycles through the loaded samples, wrapping back to the second one.
    static void playTick() {
        if (enabled && soundPool != null && sampleSoundIds != null) {
            int index = tickIndex;
            // Example with 4 samples: ticks play 1, 2, 3, then 1 again. With a single sample,
            // index 1 is out of range, so nothing plays.
            if (index >= 0 && index < sampleSoundIds.length) {
                tickIndex = index + 1;
                soundPool.play(sampleSoundIds[index], 1.0f, 1.0f, 0, 0, 1.0f);
            }
            if (tickIndex >= sampleSoundIds.length) {
                tickIndex = 1;
            }
        }
    }

    static void unloadEffects() {
        SoundEffect.GAME_WON.unload();
        SoundEffect.GAME_LOST.unload();
        SoundEffect.TICK_TOCK.unload();
    }

    static void unloadIntro() {
        SoundEffect.INTRO.unload();
    }

    public static void resetTick() {
        tickIndex = 1;
    }

    static void setEnabled(boolean state) {
        enabled = state;
    }

    public enum SoundEffect {
        INTRO,
        GAME_WON,
        GAME_LOST,
        TICK_TOCK,
        NEW_GAME;

        /**
         * Pool ids for this constant. Enum constants are single instances, so these ids are shared
         * across the whole process.
         */
        int soundId = 0;
        int streamId = 0;

        void load(Activity activity, int rawId) {
            // A soundId of 0 means not loaded. Loading while already loaded is ignored, so unload
            // must run before a different resource can load.
            if (this.soundId == 0 && SoundManager.getSoundPool() != null) {
                this.soundId = SoundManager.getSoundPool().load(activity, rawId, 1);
            }
        }

        int play() {
            return playWithVolume(1.0f);
        }

        int playWithVolume(float volume) {
            // Reset first so a skipped or failed play returns 0, the same value SoundPool.play
            // gives on failure.
            this.streamId = 0;
            if (SoundManager.isEnabled() && this.soundId != 0 && SoundManager.getSoundPool() != null) {
                this.streamId = SoundManager.getSoundPool().play(this.soundId, volume, volume, 0, 0, 1.0f);
            }
            return this.streamId;
        }

        void unload() {
            if (this.soundId != 0 && SoundManager.getSoundPool() != null) {
                SoundManager.getSoundPool().unload(this.soundId);
                // Zeroed so load can load again.
                this.soundId = 0;
            }
        }
    }
}
