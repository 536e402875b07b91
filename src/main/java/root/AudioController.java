/*
 * Plays sound effects and background music looked up by asset key in the shared asset directory.
 * Each is scaled by the master volume and its own category volume, and nothing new starts while
 * muted. Music takes two calls: loadMusic stages a track as nextMusic with looping and volume set,
 * then playMusic swaps it in, stopping a different current track or leaving the same one running.
 * Looped effects record their play IDs and keys in a 20-slot ring so stopLoop and stopAllLoops can
 * stop them later.
 */
package root;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import edu.nornedor.gdiac.assets.AssetDirectory;

public class AudioController {
	/**
	 * Source of every Sound and Music entry; getSound and getMusic only look up by key.
	 */
	private AssetDirectory directory;

	// audio settings
	private float masterVolume = 1.0f;
	private float sfxVolume = 0.8f;
	private float musicVolume = 0.7f;
	/**
	 * Only checked before starting playback; setting it does not stop audio that is already
	 * playing.
	 */
	private boolean muted = false;

	// background music (different per level and scene)
	private Music currentMusic;
	private Music nextMusic;
	private boolean musicPaused = false;

	// sound effects
	private long[] loopedSoundID;                //holds IDs to stop looped sounds
	private String[] loopedSounds;                    //holds asset name of looped sounds
	/**
	 * Next slot to write in the two parallel loop arrays; it wraps from 19 back to 0, so a 21st
	 * loop overwrites the record of the first.
	 */
	private int loopidx = 0;

	public AudioController(AssetDirectory directory) {
		this.directory = directory;
		// Both arrays have length 20 and share an index, so loopedSoundID[i] is the instance
		// started for key loopedSounds[i].
		this.loopedSoundID = new long[20];
		this.loopedSounds = new String[20];
	}


	// GENERAL GAME VOLUME
	public void setMasterVolume(float master_volume) {
		masterVolume = master_volume;
	}

	// MUTE
	public void setMuted(boolean mute) {
		muted = mute;
	}

	// SFX VOLUME
	public void setSfxVolume(float sfx_volume){
		sfxVolume = sfx_volume;
	}

	// MUSIC VOLUME
	public void setMusicVolume(float music_volume) {
		// A music volume of 0 pauses the track rather than only silencing it; any nonzero value
		// restarts it if it was not playing, unless audio is muted.
		musicVolume = music_volume;
		if (currentMusic != null) {
			if (music_volume == 0) {
				currentMusic.setVolume(0);
				currentMusic.pause();
			} else {
				// Music is scaled by 0.4, so master 1.0 and music 0.7 give 0.4 * 1.0 * 0.7 = 0.28.
				currentMusic.setVolume(0.4f * masterVolume * musicVolume);
				if (!muted && !currentMusic.isPlaying()) {
					currentMusic.play();
				}
			}
		}
	}

	// HELPER FUNCTIONS
	private Sound getSound(String key) {
		return directory.getEntry(key, Sound.class);
	}

	private Music getMusic(String key) {
		return directory.getEntry(key, Music.class);
	}


	// ONE-TIME SOUND FUNCTIONS
	//plays sound
	public void playSound(String key) {
		if (muted || sfxVolume <= 0) {
			return;
		}
		Sound sound = getSound(key);
		if (sound != null) {
			// sfxVolume is applied twice, so master 1.0 and sfx 0.8 give 0.8 * 1.0 * 0.8 * 0.8 =
			// 0.512.
			sound.play(0.8f * masterVolume * sfxVolume * sfxVolume);
		} else {
			System.out.println("Missing sound: " + key);
		}
	}



	// MUSIC FUNCTIONS
	public void playMusic() {
		if (muted) {
			return;
		}
		if (nextMusic == null) {
			return;
		}
		if (musicPaused) {
			currentMusic.play();
		}
		if (currentMusic != null && currentMusic.isPlaying()) {
			// Asking for the track already playing returns without restarting it; a different
			// playing track is stopped before the staged one starts.
			if (currentMusic.equals(nextMusic)) {
				return;
			} else {
				currentMusic.stop();
			}
		}
		nextMusic.play();
		currentMusic = nextMusic;
	}
	public void loadMusic(String key) {
		if (muted) {
			return;
		}
		// The staged track is replaced even when the lookup returns null, and playMusic then does
		// nothing.
		nextMusic = getMusic(key);
		if (nextMusic == null) return;
		if (currentMusic != null && currentMusic.isPlaying()) {
			// A track already playing keeps its old looping and volume; they are not reapplied
			// here.
			if (currentMusic.equals(nextMusic)) {
				return;
			}
		}
		nextMusic.setLooping(true);
		nextMusic.setVolume(0.4f * masterVolume * musicVolume);
	}
	public void stopMusic() {
		if (currentMusic != null) {
			currentMusic.stop();
		}
	}
	public void pauseMusic() {
		if (currentMusic != null) {
			currentMusic.pause();
			// The flag makes the next playMusic resume currentMusic before deciding whether to
			// switch.
			musicPaused = true;
		}
	}

	// LOOPED SOUND FUNCTIONS
	public void loopSound(String key) {
		if (muted || sfxVolume <= 0) {
			return;
		}
		Sound sound = getSound(key);
		if (sound != null) {
			// loop returns an instance ID, which is what stop needs to end this one playback of
			// the sound.
			long id = sound.loop(0.8f * masterVolume * sfxVolume * sfxVolume);
			loopedSoundID[loopidx] = id;
			loopedSounds[loopidx] = key;
			loopidx++;
			if (loopidx == 20) {
				loopidx = 0;
			}
			return;
		}
		System.out.println("Missing sound: " + key);
	}
	public void stopLoop(String key){
		Sound sound = getSound(key);
		// Every slot holding the key is stopped, since the same key can be looped several times;
		// slots are not cleared afterwards.
		for (int i = 0; i < loopedSounds.length; i++){
			if (loopedSounds[i] != null && loopedSounds[i].equals(key)){
				sound.stop(loopedSoundID[i]);
				System.out.println("Stop Sound: " + key);
			}
		}
	}

	public void stopAllLoops(){
		for (int i = 0; i < loopedSounds.length; i++){
			if (loopedSounds[i] != null) {
				Sound sound = getSound(loopedSounds[i]);
				sound.stop(loopedSoundID[i]);
				System.out.println("Stop Sound: " + loopedSounds[i]);
			}
		}
	}

	public float getMusicVolume() {return musicVolume;}
	public float getSfxVolume() {return sfxVolume;}
}
