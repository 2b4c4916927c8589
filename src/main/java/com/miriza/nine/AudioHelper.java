/*
 * Keeps one shared set of Android MediaPlayer objects, keyed by file-name constants and split into
 * short effects and looping background tracks. A caller gets the single instance and calls preLoad
 * with a Context to create each player from its raw resource. After that, playback is driven by
 * key name through the play, stop and volume methods. playBackground pauses and rewinds every
 * other track as it starts the named one. pauseAll and resumeAll share pausePlayer and
 * pausePosition so an interrupted track can continue where it was. The loops skip any key whose
 * player is still null, so calls made before preLoad do nothing.
 */
package com.miriza.nine;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashMap;

public class AudioHelper {
    /**
     * These strings serve both as map keys and as the names rawId resolves, so a name passed to a
     * play or stop method must equal one of them exactly or the call does nothing.
     */
    final String COUNTDOWN_1 = "1.mp3";
    final String COUNTDOWN_2 = "2.mp3";
    final String COUNTDOWN_3 = "3.mp3";
    final String BUTTON = "button_1.wav";
    final String BET_DOT = "bet_dot.wav";
    final String BET_BOMB = "bet_bomb.wav";
    final String DIAMOND = "diamond.wav";
    final String COIN = "coin_1.wav";
    final String EXPLORE = "exlore.wav";
    final String FUEL_PICK = "pick_fuel.wav";
    final String GAME_OVER = "game_over.mp3";
    final String GO = "go.mp3";
    final String REWARD_POPUP = "reward_popup.wav";

    final String HELICOPTER_UP = "helicopter_up.wav";
    final String HELICOPTER_NORMAL = "helicopter_normal.wav";
    final String HELICOPTER_DEPARTURE = "helicopter_departure.wav";
    final String HELICOPTER_LANDING = "helicopter_landing.wav";

    final String MUSIC_INTRO = "music_intro.mp3";
    final String MUSIC_GAME = "music_game.mp3";

    /**
     * Pre-filled with null values so that keySet already lists every effect before preLoad runs;
     * preLoad only replaces the values.
     */
    HashMap<String, MediaPlayer> effects = new HashMap<String, MediaPlayer>(){{
        put(COUNTDOWN_1, null);
        put(COUNTDOWN_2, null);
        put(COUNTDOWN_3, null);
        put(BUTTON, null);
        put(BET_DOT, null);
        put(BET_BOMB, null);
        put(DIAMOND, null);
        put(COIN, null);
        put(EXPLORE, null);
        put(FUEL_PICK, null);
        put(GAME_OVER, null);
        put(GO, null);
        put(REWARD_POPUP, null);
        put(HELICOPTER_UP, null);
        put(HELICOPTER_NORMAL, null);
        put(HELICOPTER_DEPARTURE, null);
        put(HELICOPTER_LANDING, null);
    }};

    /**
     * Music tracks are kept apart from effects, so playBackground, updateBgVolume, pauseAll and
     * resumeAll touch only these players.
     */
    HashMap<String, MediaPlayer> backgrounds = new HashMap<String, MediaPlayer>(){{
        put(MUSIC_INTRO, null);
        put(MUSIC_GAME, null);

    }};

    /**
     * Written by pauseAll and read by resumeAll; a position of -1 means there is nothing to
     * resume.
     */
    private MediaPlayer pausePlayer;
    private int pausePosition = -1;

    private static volatile AudioHelper singletonInstance = null;
    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the lock is taken only while the field is still null.
     */
    public static AudioHelper getInstance()
    {
        if (singletonInstance == null) {
            synchronized (AudioHelper.class) {
                if (singletonInstance == null) {
                    singletonInstance = new AudioHelper();
                }
            }
        }
        return singletonInstance;
    }



    public void preLoad(Context context) {
        // put on a key that already exists replaces its value without changing the map's
        // structure, so writing inside this keySet loop does not throw
        // ConcurrentModificationException.
        for (String key : effects.keySet()) {
            int rawId = rawId(key);
            // rawId gives -1 for a name it does not know, and that entry stays null.
            if (rawId == -1) {
                continue;
            }
            // MediaPlayer.create returns a player that is already prepared, or null if creation
            // fails; a null entry is then skipped by every other method.
            effects.put(key, MediaPlayer.create(context, rawId));
        }

        for (String key : backgrounds.keySet()) {
            int rawId = rawId(key);
            if (rawId == -1) {
                continue;
            }
            backgrounds.put(key, MediaPlayer.create(context, rawId));
        }
    }

    public void playBackground(String name, float volume) {
        // For example, playBackground(MUSIC_GAME, 0.8f) while the intro plays pauses and rewinds
        // the intro, then loops the game track at 0.8. With an unknown name, the playing tracks
        // are only paused and rewound.
        for (String key : backgrounds.keySet()) {
            MediaPlayer player = backgrounds.get(key);
            if (player == null) {
                continue;
            }

            if (key.equals(name)) {
                player.setVolume(volume, volume);
                player.setLooping(true);
                player.start();
            } else {
                if (player.isPlaying()) {
                    player.pause();
                    player.seekTo(0); // 让此时的 seekbar 指向歌曲的最初始的位置
                }
            }
        }
    }

    public void updateBgVolume(float vol) {
        for (String key : backgrounds.keySet()) {
            MediaPlayer player = backgrounds.get(key);
            if (player == null) {
                continue;
            }
            // Zero is treated as mute: tracks are paused and rewound instead of being set to
            // volume 0, so they start again from the beginning.
            if (vol == 0) {
                if (player.isPlaying()) {
                    player.pause();
                    player.seekTo(0);
                }
            } else {
                player.setVolume(vol, vol);
            }
        }

        // For example, a call with 0.5 after a mute sets every track's volume, then starts the
        // intro from its start; the game track is not restarted here.
        MediaPlayer intro = backgrounds.get(MUSIC_INTRO);
        if (vol != 0 && intro != null && !intro.isPlaying()) {
            intro.start();
        }
    }

    public void pauseAll() {
        // Reset first so that, if nothing is playing, resumeAll does nothing even though
        // pausePlayer still holds an older player.
        pausePosition = -1;
        for (String key : backgrounds.keySet()) {
            MediaPlayer player = backgrounds.get(key);
            if (player == null) {
                continue;
            }

            // If several tracks are playing, each is paused, but only the one visited last in
            // HashMap order is recorded and later resumed.
            if (player.isPlaying()) {
                pausePlayer = player;
                player.pause();
                pausePosition = pausePlayer.getCurrentPosition();
            }
        }
    }

    public void resumeAll() {
        // pausePosition is not cleared here, so a second resumeAll without a new pauseAll seeks
        // the same player back to the same point.
        if (pausePlayer != null && pausePosition != -1) {
            pausePlayer.seekTo(pausePosition);
            pausePlayer.start();
        }
    }

    /**
     * Unlike pause, MediaPlayer's state rules require a stopped player to be prepared again before
     * start.
     */
    public void stopAll() {
        for (String key : backgrounds.keySet()) {
            MediaPlayer player = backgrounds.get(key);
            if (player == null) {
                continue;
            }
            player.stop();
        }

        for (String key : effects.keySet()) {
            MediaPlayer player = effects.get(key);
            if (player == null) {
                continue;
            }
            player.stop();
        }
    }

    public void playEffect(String name, float volume, int loop) {
        for (String key : effects.keySet()) {
            MediaPlayer player = effects.get(key);
            if (player == null) {
                continue;
            }
            if (key.equals(name)) {
                // Rewinding a sound that is still playing makes a repeated trigger start it again
                // from its beginning.
                if (player.isPlaying()) {
                    player.pause();
                    player.seekTo(0);
                }
                player.setVolume(volume, volume);

                // Only -1 loops the sound until stopEffect or stopAll; any other value, such as 0
                // or 3, plays it once.
                if (loop == -1) {
                    player.setLooping(true);
                } else {
                    player.setLooping(false);
                }
                player.start();
            }
        }
    }

    public void stopEffect(String name) {
        for (String key : effects.keySet()) {
            MediaPlayer player = effects.get(key);
            if (player == null) {
                continue;
            }
            if (key.equals(name)) {
                // Pause and rewind rather than stop, so the player stays in a state from which
                // playEffect can start it again.
                if (player.isPlaying()) {
                    player.pause();
                    player.seekTo(0);
                }
            }
        }
    }


    /**
     * Maps a key string to its raw resource id by exact match, returning -1 when no constant
     * matches.
     */
    private int rawId(String name) {
        if (name.equals(COUNTDOWN_1)) {
            return R.raw.count_down_1;
        } else if (name.equals(COUNTDOWN_2)) {
            return R.raw.count_down_2;
        } else if (name.equals(COUNTDOWN_3)) {
            return R.raw.count_down_3;
        } else if (name.equals(BUTTON)) {
            return R.raw.button_1;
        } else if (name.equals(BET_DOT)) {
            return R.raw.bet_dot;
        } else if (name.equals(BET_BOMB)) {
            return R.raw.bet_bomb;
        } else if (name.equals(DIAMOND)) {
            return R.raw.diamond;
        } else if (name.equals(COIN)) {
            return R.raw.coin_1;
        } else if (name.equals(EXPLORE)) {
            return R.raw.exlore_1;
        } else if (name.equals(FUEL_PICK)) {
            return R.raw.pick_fuel;
        } else if (name.equals(GAME_OVER)) {
            return R.raw.game_over;
        } else if (name.equals(GO)) {
            return R.raw.go;
        } else if (name.equals(REWARD_POPUP)) {
            return R.raw.reward_popup;
        } else if (name.equals(HELICOPTER_UP)) {
            return R.raw.helicopter_up;
        } else if (name.equals(HELICOPTER_NORMAL)) {
            return R.raw.helicopter_normal;
        } else if (name.equals(HELICOPTER_DEPARTURE)) {
            return R.raw.helicopter_departure;
        } else if (name.equals(HELICOPTER_LANDING)) {
            return R.raw.helicopter_landing;
        }else if (name.equals(MUSIC_INTRO)) {
            return R.raw.music_intro;
        }else if (name.equals(MUSIC_GAME)) {
            return R.raw.music_game;
        }

        return -1;
    }
}
