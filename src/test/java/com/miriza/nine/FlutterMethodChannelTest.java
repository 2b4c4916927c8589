/*
 * Checks MainActivity's answers to the flutter channel's methods. It covers sound loading and the
 * lifecycle, init_native, the encrypt and decrypt round trip with its null answers on bad
 * arguments, and background music and effect control. It also covers share through installed apps,
 * analytics logging, and fixed and unknown methods. Each test launches a new activity through
 * Dart, and the audio checks read AudioHelper's player maps directly.
 */
package com.miriza.nine;

import static com.miriza.nine.Dart.list;
import static com.miriza.nine.Dart.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlutterMethodChannelTest {
    private Dart dart;
    /**
     * Its maps effects and backgrounds are keyed by file name, which lets tests reach each
     * MediaPlayer.
     */
    private final AudioHelper audio = AudioHelper.getInstance();

    @Before
    public void launch() {
        // A fixed locale keeps the country and language answers at US and en on any machine.
        Locale.setDefault(Locale.US);
        dart = new Dart();
    }

    @Test
    public void startLoadsAllSoundsAndLifecyclePausesResumesAndStopsThem() {
        // Launching alone loads every sound: 17 effects and 2 background tracks, each with its own
        // player.
        assertEquals(17, audio.effects.size());
        assertEquals(2, audio.backgrounds.size());
        audio.effects.values().forEach(player -> assertTrue(player != null));
        audio.backgrounds.values().forEach(player -> assertTrue(player != null));

        dart.call("audio_play_background", map("key", "music_intro.mp3", "volume", 1.0));
        MediaPlayer intro = audio.backgrounds.get("music_intro.mp3");
        // Pausing the activity must pause the playing track, and resuming must start it again.
        dart.controller.pause();
        assertFalse(intro.isPlaying());
        dart.controller.resume();
        assertTrue(intro.isPlaying());

        dart.controller.pause().stop().destroy();
        assertFalse(intro.isPlaying());
        // Destroying the activity must leave the player STOPPED, not just paused.
        assertEquals("STOPPED", shadowOf(intro).getState().name());
    }

    @Test
    public void initNativeAnswersPlatformVersionDeviceAndCountry() {
        // Robolectric lets the test write the secure setting, so the device id the app reads is
        // known.
        Settings.Secure.putString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        @SuppressWarnings("unchecked")
        Map<String, Object> answer = (Map<String, Object>) dart.call("init_native", null);
        assertEquals(map("platform", "android", "version", 1, "device_id", "device-1", "country", "US"), answer);
    }

    @Test
    public void encryptThenDecryptGivesBackTheText() {
        String key = "0123456789abcdef";
        String cipher = (String) dart.call("encrypt", map("key", key, "data", "gold=100"));
        byte[] bytes = Base64.decode(cipher, Base64.NO_WRAP);
        // An 8-byte text comes back as 16 bytes after Base64 decoding.
        assertEquals(16, bytes.length);
        // decrypt takes the raw bytes, not the Base64 string that encrypt returns.
        assertEquals("gold=100", dart.call("decrypt", map("key", key, "data", bytes)));

        // A missing key, missing data or a 5-character key each answer null instead of failing the
        // call.
        assertNull(dart.call("encrypt", map("data", "gold=100")));
        assertNull(dart.call("decrypt", map("key", key)));
        assertNull(dart.call("encrypt", map("key", "short", "data", "gold=100")));
        assertNull(dart.call("decrypt", map("key", "short", "data", bytes)));
    }

    @Test
    public void backgroundMusicSwitchesTracksAndVolumeZeroPauses() {
        MediaPlayer intro = audio.backgrounds.get("music_intro.mp3");
        MediaPlayer game = audio.backgrounds.get("music_game.mp3");
        assertEquals(true, dart.call("audio_play_background", map("key", "music_intro.mp3", "volume", 0.5)));
        // Starting a second track stops the first and rewinds it to position 0, and the new track
        // loops.
        assertEquals(true, dart.call("audio_play_background", map("key", "music_game.mp3", "volume", 0.5)));
        assertTrue(game.isPlaying());
        assertTrue(game.isLooping());
        assertFalse(intro.isPlaying());
        assertEquals(0, intro.getCurrentPosition());

        // Volume 0.0 pauses the game track.
        assertEquals(true, dart.call("audio_volume_background", map("volume", 0.0)));
        assertFalse(game.isPlaying());
        assertEquals(true, dart.call("audio_volume_background", map("volume", 0.8)));
        assertTrue(intro.isPlaying());

        // Without a key, audio_play_background answers false.
        assertEquals(false, dart.call("audio_play_background", map("volume", 0.5)));
        assertEquals(true, dart.call("audio_pause_all", null));
        assertEquals(true, dart.call("audio_resume_all", null));
        assertTrue(intro.isPlaying());
    }

    @Test
    public void soundEffectLoopsAndStops() {
        MediaPlayer coin = audio.effects.get("coin_1.wav");
        // loop -1 makes the effect loop; loop 0 further down clears looping.
        assertEquals(true, dart.call("audio_play", map("key", "coin_1.wav", "volume", 1.0, "loop", -1)));
        assertTrue(coin.isPlaying());
        assertTrue(coin.isLooping());
        assertEquals(true, dart.call("audio_stop", map("key", "coin_1.wav")));
        assertFalse(coin.isPlaying());

        dart.call("audio_play", map("key", "coin_1.wav", "loop", 0));
        assertFalse(coin.isLooping());
        // A missing key makes both audio_play and audio_stop answer false; map() with no arguments
        // is an empty map.
        assertEquals(false, dart.call("audio_play", map("volume", 1.0)));
        assertEquals(false, dart.call("audio_stop", map()));
    }

    @Test
    public void fixedAnswersAndUnknownMethod() {
        // These methods answer fixed values: purchase_restore gives true, and share-rank gives
        // null.
        assertEquals(true, dart.call("purchase_restore", null));
        assertNull(dart.call("share-rank", null));
        // A method the app does not handle reaches notImplemented, which send records as the
        // NOT_IMPLEMENTED sentinel.
        assertSame(Dart.NOT_IMPLEMENTED, dart.call("no_such_method", null));
    }

    @Test
    public void shareOffersMessagingAppsAndAnswersWhenTheAppComesBack() {
        // No installed app answers ACTION_SEND yet, so share answers false.
        assertEquals(false, dart.call("share", map("message", "Play with me")));

        dart.installApp(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.messaging");
        dart.installApp(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.notes");
        // Even with apps installed, a share without a message answers false.
        assertEquals(false, dart.call("share", map("path", "https://example.com")));

        AtomicReference<Object> answer = dart.send("share", map("message", "Play with me", "path", "https://example.com/nine.png"));
        ShadowActivity.IntentForResult started = shadowOf(dart.activity).getNextStartedActivityForResult();
        Intent target = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Of the two installed apps, only the messaging one gets the target, and no other app is
        // offered as an initial intent.
        assertEquals("com.example.messaging", target.getPackage());
        assertEquals("Play with me", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("https://example.com/nine.png"), target.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        // The share call stays unanswered until the activity gets a result back.
        assertSame(Dart.NO_ANSWER, answer.get());

        dart.controller.pause().stop();
        // A cancelled result still makes share answer true.
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(true, answer.get());
    }

    @Test
    public void analyticsEventsReachTheLogWithLanguageAndRegion() {
        // The arguments are a list of kind, name and attributes map, and the attributes may be
        // null.
        assertEquals(true, dart.call("analytics_event", list("view", "shop", null)));
        assertEquals(true, dart.call("analytics_event",
                list("event", "level_up", map("level", 3, "mode", "hard", "flag", true))));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Answers");
        // A "view" logs as ContentView, with language and region taken from the locale and
        // appended.
        assertEquals("ContentView shop {language=en, region=US}", logs.get(0).msg);
        assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("Custom level_up {"));
        assertTrue(logs.get(1).msg, logs.get(1).msg.endsWith(", language=en, region=US}"));
        assertTrue(logs.get(1).msg.contains("level=3") && logs.get(1).msg.contains("mode=hard"));
        // The boolean attribute is left out, while the integer and string attributes are kept.
        assertFalse(logs.get(1).msg.contains("flag"));

        // A two-item list or an empty kind answers false and logs nothing, so the count stays at
        // 2.
        assertEquals(false, dart.call("analytics_event", list("view", "shop")));
        assertEquals(false, dart.call("analytics_event", list("", "shop", null)));
        assertEquals(2, ShadowLog.getLogsForTag("Answers").size());
    }
}
