/*
 * Each music track listed in SoundManager.TRACK_FILES must exist under /sound/ and parse as a
 * standard MIDI sequence.
 */
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class MusicTest {
    @Test
    public void menuAndPlayMusicAreStandardMidiFiles() throws Exception {
        for (String track : SoundManager.TRACK_FILES) {
            InputStream in = SoundManager.class.getResourceAsStream("/sound/" + track);
            assertNotNull(track, in);
            assertNotNull(track, MidiSystem.getSequence(in));
        }
    }
}
