/*
 * Holds two looping MIDI players, loaded once from /sound/ when constructed, and switches between
 * them by index. MenuCanvas plays index 0 in menu states and index 1 during play. Starting a track
 * first stops both, so only one of these tracks plays at a time, and nothing starts while soundOn
 * is false.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    static String[] TRACK_FILES = {"menu.mid", "bg0.mid"};
    static String[] TRACK_TYPES = {"audio/midi", "audio/midi"};

    private static Player[] players = new Player[2];

    static boolean soundOn = true;
    static boolean sfxOn = true;

    static VolumeControl volumeControl;
    static int volume = 100;

    public SoundManager() {
        for (int i = 0; i < players.length; i++) {
            // A loop count of -1 repeats the track without end, and realizing and prefetching up
            // front lets start begin quickly. If loading fails, the stack trace is printed and
            // that slot stays empty, so later calls on it end in the empty catch blocks.
            InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(TRACK_FILES[i]).toString());
            try {
                players[i] = Manager.createPlayer(stream, TRACK_TYPES[i]);
                players[i].realize();
                players[i].prefetch();
                players[i].setLoopCount(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void play(int index) {
        if (!soundOn) return;

        stopAll();

        try {
            players[index].start();
        } catch (Exception e) {}
    }

    public static final void stopTrack(int index) {
        try {
            players[index].stop();
        } catch(Exception _e) {}
    }

    public static final void stopOtherTracks(int excludedIndex) {
        for (int i = 0; i < players.length; i++) {
            if (i != excludedIndex) {
                stopTrack(i);
            }
        }
    }

    public static final void stopAll() {
        for(int i = 0; i < players.length; i++)
            stopTrack(i);
    }

    public static final void closeAll() {
        for(int i = 0; i < players.length; i++)
            if (players[i] != null) players[i].close();
    }

}
