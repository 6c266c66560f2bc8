package unnamed;

import java.util.Hashtable;

/**
 * The sound player's base: one player open at a time (activeMedia), made by the subclass from
 * the sound's data, which the listener gives (GameCanvas.getSoundBytes). Volume is 0..100.
 */
public abstract class AudioBase {
    private static SoundPlayer instance;
    private GameListener listener;
    /** The data of each preloaded sound, by id. */
    private Hashtable sounds = new Hashtable();
    /** The sound activeMedia was made for, -1 for none. */
    private int mediaId = -1;
    /** The sound whose player has started, -1 when none is open. */
    protected int currentId = -1;
    protected int volume = 100;
    /** Loop count of the next play: -1 loops forever. */
    protected int loopCount = 1;
    protected Object activeMedia;
    protected boolean wavSupported;

    public static SoundPlayer getInstance() {
        if(instance == null) {
            instance = new SoundPlayer();
        }

        return instance;
    }

    public final void setListener(GameListener listener) {
        this.listener = listener;
    }

    public final void init() {
        this.currentId = -1;
        this.mediaId = -1;
        this.activeMedia = null;
        this.loopCount = 1;
    }

    public final void setVolume(int level) {
        this.onVolumeChanged(level);
    }

    public void onVolumeChanged(int level) {
        this.volume = level < 0 ? 0 : level > 100 ? 100 : level;
    }

    public final int currentVolume() {
        return this.volume;
    }

    public final void setLoopCount(int count) {
        this.loopCount = count;
    }

    /** Keeps the data of sound id at hand for prepare. */
    public final void preload(int id) {
        this.sounds.put(new Integer(id), this.listener.getSoundBytes(id));
    }

    /** Closes the open player and makes sound id's player the active one. */
    public void prepare(int id) {
        this.stop();
        byte[] data = (byte[])this.sounds.get(new Integer(id));
        if(data == null) {
            data = this.listener.getSoundBytes(id);
        }

        this.activeMedia = data == null || data.length == 0 ? null : this.createMedia(data);
        this.mediaId = this.activeMedia == null ? -1 : id;
    }

    public final Object getMedia() {
        return this.activeMedia;
    }

    /** Plays sound id from its start, keeping its player when it is the one already open. */
    public final void playSound(int id) {
        if(this.activeMedia == null || this.mediaId != id) {
            this.prepare(id);
        }

        this.play(id);
    }

    /** Plays sound id unless it is the one playing now. */
    public final void resume(int id) {
        if(this.currentId != id || !this.isPlaying()) {
            this.playSound(id);
        }
    }

    /** Stops and closes the open player. */
    public final void stop() {
        if(this.currentId == -1 && this.activeMedia != null) {
            // prepared but never started: closing needs currentId set
            this.currentId = this.mediaId;
        }

        this.stop(this.currentId);
        if(this.activeMedia == null) {
            this.mediaId = -1;
        }
    }

    protected abstract Object createMedia(byte[] data);

    protected abstract void play(int id);

    protected abstract void stop(int id);

    protected abstract boolean isPlaying();
}
