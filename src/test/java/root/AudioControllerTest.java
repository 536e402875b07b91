/*
 * Checks AudioController's volume, loop and music rules with no sound device. The constructor
 * fills a key map with proxy sounds that log each call and with Track objects that keep their own
 * state. It then hands AudioController an AssetDirectory whose getEntry reads that map. Each test
 * drives the controller and asserts on the log or on the tracks. JUnit builds a new instance for
 * each test, so every test starts with an empty log and sound ids from 1.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import edu.nornedor.gdiac.assets.AssetDirectory;

/** AudioController's rules, over sounds and tracks that note what they are asked. */
class AudioControllerTest {
    /** Calls made on the fake sounds, as "key method volume-or-id". */
    private final List<String> calls = new ArrayList<>();
    /**
     * The fakes, by asset key: three sounds and two tracks.
     */
    private final Map<String, Object> entries = new HashMap<>();
    /**
     * The id that the next long-returning call on any fake sound gets. It is shared by all sounds,
     * so the first loop started in a test gets 1 and the second gets 2.
     */
    private long nextId = 1;

    private final AudioController audio;

    AudioControllerTest() {
        // Starts the headless backend before any AssetDirectory is built.
        Headless.directory();
        for (String key : new String[] {"click", "walk", "climb"}) entries.put(key, sound(key));
        entries.put("menu-music", new Track());
        entries.put("background-music", new Track());
        audio = new AudioController(new AssetDirectory("assets.json") {
            @Override
            public <T> T getEntry(String key, Class<T> type) {
                // Hands out an entry only when it has the requested type, so "click" asked for as
                // Music, or a key not in the map, gives null.
                return type.isInstance(entries.get(key)) ? type.cast(entries.get(key)) : null;
            }
        });
    }

    private Sound sound(String key) {
        return (Sound) Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[] {Sound.class},
            (proxy, method, args) -> {
                // Logs the first argument: the volume for play and the id for stop.
                calls.add(key + " " + method.getName() + " " + args[0]);
                // Long-returning calls such as play and loop get a fresh id; every other call
                // returns null.
                return method.getReturnType() == long.class ? nextId++ : null;
            });
    }

    private Track track(String key) {
        return (Track) entries.get(key);
    }

    @Test
    void effectsScaleWithMasterAndTheSquareOfTheEffectVolume() {
        audio.setMasterVolume(0.5f);
        audio.setSfxVolume(0.5f);
        audio.playSound("click");
        // The expected volume is 0.8 × master 0.5 × 0.5 squared = 0.1. The float product is built
        // the same way, so the string matches exactly.
        assertEquals("click play " + (0.8f * 0.5f * 0.25f), calls.get(0));
        audio.setMuted(true);
        audio.playSound("click");
        audio.setMuted(false);
        audio.setSfxVolume(0f);
        audio.playSound("click");
        // Only the first play reached a sound; the muted play and the play at effect volume 0
        // logged nothing.
        assertEquals(1, calls.size(), "nothing plays muted or at zero volume");
    }

    @Test
    void musicVolumeScalesTheTrackAndZeroPausesIt() {
        audio.loadMusic("menu-music");
        audio.playMusic();
        // With default settings the track is expected at 0.4 × 0.7 = 0.28; after a music volume of
        // 0.5 it is 0.4 × 0.5 = 0.2.
        assertEquals(0.4f * 0.7f, track("menu-music").volume, 1e-6);
        audio.setMusicVolume(0f);
        assertFalse(track("menu-music").playing);
        audio.setMusicVolume(0.5f);
        assertTrue(track("menu-music").playing);
        assertEquals(0.2f, track("menu-music").volume, 1e-6);
    }

    @Test
    void loopsAreStoppedByKeyAndTheRingKeepsTheLastTwenty() {
        audio.loopSound("walk");
        audio.loopSound("climb");
        audio.stopLoop("walk");
        // walk's loop got id 1 and climb's got id 2, so stopping by key must stop only id 1.
        assertTrue(calls.contains("walk stop 1"));
        assertFalse(calls.contains("climb stop 2"));
        // These 19 loops bring the total started to 21. In a ring of twenty slots the last one
        // takes walk's slot, so stopAllLoops makes exactly 20 stop calls and none of them for id
        // 1.
        for (int i = 0; i < 19; i++) audio.loopSound("climb");
        calls.clear();
        audio.stopAllLoops();
        assertEquals(20, calls.size());
        assertFalse(calls.contains("walk stop 1"), "the 21st loop took the first loop's slot");
    }

    @Test
    void switchingTracksStopsTheOldOneAndKeepsAPlayingOne() {
        audio.loadMusic("menu-music");
        audio.playMusic();
        audio.loadMusic("menu-music");
        audio.playMusic();
        // plays counts play calls, so loading the key that is already playing must not start it
        // over.
        assertEquals(1, track("menu-music").plays, "the same track keeps playing");
        audio.loadMusic("background-music");
        audio.playMusic();
        assertFalse(track("menu-music").playing);
        assertTrue(track("background-music").playing && track("background-music").looping);
        audio.pauseMusic();
        assertFalse(track("background-music").playing);
        audio.playMusic();
        assertTrue(track("background-music").playing);
    }

    @Test
    void mutingStillStopsTheMusicAndLoopsThatPlay() {
        audio.loadMusic("menu-music");
        audio.playMusic();
        audio.loopSound("walk");
        audio.loopSound("climb");
        // Muting is expected to block only new sound; the stops that follow must still reach the
        // loops and the track.
        audio.setMuted(true);
        audio.stopLoop("walk");
        assertTrue(calls.contains("walk stop 1"));
        audio.stopAllLoops();
        assertTrue(calls.contains("climb stop 2"));
        audio.stopMusic();
        assertFalse(track("menu-music").playing);
    }

    /** A track that keeps the state it is set to. */
    private static class Track implements Music {
        boolean playing;
        boolean looping;
        float volume;
        /**
         * How many times play was called, which tells a restart apart from a track left playing.
         */
        int plays;

        @Override public void play() { playing = true; plays++; }
        @Override public void pause() { playing = false; }
        @Override public void stop() { playing = false; }
        @Override public boolean isPlaying() { return playing; }
        @Override public void setLooping(boolean isLooping) { looping = isLooping; }
        @Override public boolean isLooping() { return looping; }
        @Override public void setVolume(float volume) { this.volume = volume; }
        @Override public float getVolume() { return volume; }
        @Override public void setPan(float pan, float volume) { }
        @Override public void setPosition(float position) { }
        @Override public float getPosition() { return 0; }
        @Override public void dispose() { }
        @Override public void setOnCompletionListener(OnCompletionListener listener) { }
    }
}
