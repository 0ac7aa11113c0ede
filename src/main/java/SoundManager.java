/*
 * Loads each MIDI resource into a realized, prefetched Player that plays once. Callers switch
 * tracks through playMusic, which stops the Player it last started, and setVolume sets one volume
 * on all seven.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundManager {
    public Player currentMusic;
    public Player titleMusic = this.loadPlayer("/title.mid");
    public Player startMusic;
    public Player gameOverMusic = this.loadPlayer("/gameover.mid");
    public Player levelEndMusic = this.loadPlayer("/koniecgry.mid");
    public Player levelClearMusic = this.loadPlayer("/koniecplanszy.mid");
    public Player deathMusic = this.loadPlayer("/skucha.mid");
    public Player enemyDeathMusic = this.loadPlayer("/smiercwroga.mid");

    SoundManager() {
        // Runs after every field initializer, so startMusic is the last Player loaded.
        this.startMusic = this.loadPlayer("/startgry.mid");
    }

    /**
     * Realizing and prefetching here keeps that cost off the first start; on failure the Player is
     * closed and null is returned, so any field may be null.
     */
    private Player loadPlayer(String path) {
        Player p = null;
        try {
            p = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            p.realize();
            p.prefetch();
            p.setLoopCount(1);
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            if (p != null) {
                p.close();
                p = null;
            }
        }
        return p;
    }

    public void playMusic(Player player) {
        try {
            // A null player stops the current track but leaves currentMusic pointing at it.
            if (this.currentMusic != null) {
                this.currentMusic.stop();
            }
            if (player != null) {
                player.start();
                this.currentMusic = player;
            }
        }
        catch (Exception exception) {
        }
    }

    public void stopMusic(Player player) {
        try {
            if (player != null) {
                player.stop();
            }
        }
        catch (Exception exception) {
        }
    }

    public void setVolume(int level) {
        // Multiplies by 10 for VolumeControl's 0 to 100 scale, so the default setting of 5 becomes
        // 50.
        level *= 10;
        this.applyVolume(this.titleMusic, level);
        this.applyVolume(this.startMusic, level);
        this.applyVolume(this.gameOverMusic, level);
        this.applyVolume(this.levelEndMusic, level);
        this.applyVolume(this.levelClearMusic, level);
        this.applyVolume(this.deathMusic, level);
        this.applyVolume(this.enemyDeathMusic, level);
    }

    private void applyVolume(Player player, int level) {
        if (player != null) {
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level);
            }
        }
    }
}
