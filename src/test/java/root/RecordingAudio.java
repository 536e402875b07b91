package root;

import java.util.ArrayList;
import java.util.List;

import edu.nornedor.gdiac.assets.AssetDirectory;

/** The game's AudioController, noting each effect and loop that the game asks for. */
public class RecordingAudio extends AudioController {
    public final List<String> played = new ArrayList<>();
    public final List<String> looped = new ArrayList<>();

    public RecordingAudio(AssetDirectory directory) {
        super(directory);
    }

    @Override
    public void playSound(String key) {
        // Noted before the real call, so a key is listed even when nothing plays.
        played.add(key);
        super.playSound(key);
    }

    @Override
    public void loopSound(String key) {
        looped.add(key);
        super.loopSound(key);
    }
}
