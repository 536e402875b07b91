/*
 * Holds the music volume, effects volume and display mode; volumes start at 0.5 and are stored
 * without range checks, and the display mode starts windowed.
 */
package root;

public class SettingsManager {
	/**
	 * The values 0, 1 and 2 are the only accepted display modes; setDisplayMode ignores any other
	 * value.
	 */
	private static final int FULLSCREEN = 2;
	private static final int WINDOWED = 0;
	private static final int BORDERLESS = 1;

	private float musicVolume = 0.5f;
	private float sfxVolume = 0.5f;
	private int displayMode = WINDOWED;

	public float getMusicVolume() {
		return musicVolume;
	}

	public void setMusicVolume(float musicVolume) {
		this.musicVolume = musicVolume;
	}

	public float getSfxVolume() {
		return sfxVolume;
	}

	public void setSfxVolume(float sfxVolume) {
		this.sfxVolume = sfxVolume;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * The switch only filters the value: setDisplayMode(1) stores borderless, while
	 * setDisplayMode(3) reaches default and returns, leaving the mode unchanged.
	 */
	public void setDisplayMode(int displayMode) {
		switch(displayMode) {
			case WINDOWED:
				break;
			case FULLSCREEN:
				break;
			case BORDERLESS:
				break;
			default: return;
		}
		this.displayMode = displayMode;
	}
}
