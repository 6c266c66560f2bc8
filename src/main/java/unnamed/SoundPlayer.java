/*
 * Plays audio clips through the Mobile Media API: createMedia wraps a clip's bytes in a Player,
 * prepare realizes and prefetches it, play rewinds and starts it and records its id, and stop
 * releases it. currentId is -1 while nothing plays, and onVolumeChanged, stop and isPlaying check
 * it before touching the player.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends AudioBase {
    SoundPlayer() {
        // Passing null asks for the content types of every protocol; the flag decides which wav
        // type createMedia uses.
        String[] types = Manager.getSupportedContentTypes(null);

        for(int i = 0; i < types.length; ++i) {
            if(types[i].equals("audio/x-wav")) {
                this.wavSupported = true;
                break;
            }
        }

    }

    public final void onVolumeChanged(int level) {
        super.onVolumeChanged(level);
        // With nothing playing, only the base class handles the change.
        if(this.currentId == -1) {
            return;
        } else {
            Player player = (Player)this.getMedia();
            if(player == null) {
                return;
            } else {
                ((VolumeControl)player.getControl("VolumeControl")).setLevel(this.volume);
            }
        }
    }

    protected final Object createMedia(byte[] data) {
        Player player = null;
        String type = null;
        // the first byte of the data tells the format
        switch(data[0]) {
        case 35:
            type = "audio/amr";
            break;
        case 77:
            type = "audio/midi";
            break;
        case 82:
            if(this.wavSupported) {
                type = "audio/x-wav";
            } else {
                type = "audio/wav";
            }
        }

        // A first byte outside the three handled values gives null, and a failure in createPlayer
        // also returns null.
        if(type == null) {
            return null;
        } else {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                player = Manager.createPlayer(in, type);
                in.close();
            } catch (Exception e) {
            }

            return player;
        }
    }

    public final void prepare(int id) {
        super.prepare(id);
        try {
            Player player = (Player)this.getMedia();
            // Failures here are ignored; start in play still moves the player through any states
            // it has not reached.
            player.realize();

            try {
                player.prefetch();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    protected final void play(int id) {
        Player player;
        if((player = (Player)this.getMedia()) == null) {
            return;
        } else {
            try {
                // Rewind and loop count are set apart from start, so a player that rejects them
                // still plays.
                player.setLoopCount(this.loopCount);
                player.setMediaTime(0L);
            } catch (Exception e) {
            }

            try {
                player.start();
                ((VolumeControl)player.getControl("VolumeControl")).setLevel(this.currentVolume());
                // currentId is set only after start and the volume call both succeed.
                this.currentId = id;
            } catch (Exception e) {
            }

        }
    }

    protected final void stop(int id) {
        if(this.currentId == -1) {
            return;
        } else {
            Player player = (Player)this.getMedia();
            if(player == null) {
                return;
            } else {
                try {
                    // 400 is Player.STARTED and 300 is Player.PREFETCHED; a started player is
                    // stopped, then a prefetched one deallocated, before close.
                    if(player.getState() == 400) {
                        player.stop();
                    }

                    if(player.getState() == 300) {
                        player.deallocate();
                    }

                    player.close();
                    this.activeMedia = null;
                } catch (Exception e) {
                    // On failure currentId stays set, so isPlaying and onVolumeChanged still reach
                    // this player.
                    return;
                }

                this.currentId = -1;
            }
        }
    }

    protected final boolean isPlaying() {
        if(this.currentId == -1) {
            return false;
        } else {
            // True only in the STARTED state.
            return ((Player)this.getMedia()).getState() == 400;
        }
    }
}
