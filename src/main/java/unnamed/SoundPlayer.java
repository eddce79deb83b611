/*
 * Holds one MMAPI Player for a bundled resource, choosing MIDI or WAV by the name's ending. Each
 * play closes the old player, then creates, realizes and prefetches a new one and sets its loop
 * count and volume. It does not start playback: resume starts the player and pause stops it. play,
 * resume and pause swallow exceptions, so a failed load leaves player null or unstarted.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import midlet.GameEngine;

public final class SoundPlayer {

    public SoundPlayer() {
    }

    public final void play(String s) {
        try {
            closePlayer();
            // With neither ending, type keeps its earlier value. At its initial 0, no player is
            // made and the null player ends the call in the catch.
            if (s.endsWith("mid")) {
                type = 1;
            } else if (s.endsWith("wav")) {
                type = 2;
            }
            switch (type) {
                case 1:
                    player = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
                    break;
                case 2:
                    player = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/X-wav");
                    break;
            }
            // Steps through state 100 (unrealized) and then 200 (realized), so a fresh player ends
            // prefetched.
            if (player.getState() == 100) {
                player.realize();
            }
            if (player.getState() == 200) {
                player.prefetch();
            }
            // -1 makes playback loop without end.
            setLoopCount(-1);
            applyVolume();

        } catch (Exception exception) {
        }
    }

    /**
     * Same sequence as play(s), but uses the caller's loop count.
     */
    public final void play(String s, int loopCount) {
        try {
            closePlayer();
            if (s.endsWith("mid")) {
                type = 1;
            } else if (s.endsWith("wav")) {
                type = 2;
            }
            switch (type) {
                case 1:
                    player = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
                    break;
                case 2:
                    player = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/X-wav");
                    break;
            }
            if (player.getState() == 100) {
                player.realize();
            }
            if (player.getState() == 200) {
                player.prefetch();
            }
            setLoopCount(loopCount);
            applyVolume();

        } catch (Exception exception) {
        }
    }

    private void setLoopCount(int i) {
        if (player != null) {
            player.setLoopCount(i);
        }
    }

    /**
     * Sets the level to 70 * volumeLevel / 6 with integer division: level 6 gives 70, level 3
     * gives 35 and level 1 gives 11.
     */
    public final void applyVolume() {
        if (player != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(70 * GameEngine.volumeLevel / 6);
        }
    }

    /**
     * Starts the player unless it is already in state 400 (started); a freshly prefetched player
     * begins sounding here.
     */
    public final void resume() {
        try {
            if (player != null) {
                if (player.getState() != 400) {
                    player.start();
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Stops the player only when it is started, which returns it to prefetched so resume can
     * continue.
     */
    public final void pause() {
        try {
            if (player != null) {
                if (player.getState() == 400) {
                    player.stop();
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Deallocates the player in state 300 or 100, then closes it and clears the field so later
     * calls skip it. Unlike play, this method passes exceptions on to its caller.
     */
    public final void closePlayer() {
        if (player != null) {
           if (player.getState() == 300) {
                player.deallocate();
            }
            if (player.getState() == 100) {
                player.deallocate();
            }
            player.close();
            player = null;
        }
    }

    /**
     * Null between closePlayer and the next successful play.
     */
    public Player player;
    private byte type;

}
