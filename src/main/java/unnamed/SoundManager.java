/*
 * Manages sounds in numbered slots with Mobile Media API players. allocateSlots must run first; it
 * sizes every per-slot array. loadSound creates and realizes a player for a slot, while
 * requestPlay, stopSound, queueStopAll and setVolume only set per-slot flags. update, called
 * repeatedly, applies those flags in order: pending stops, clearing other slots before a start,
 * on-demand loading by stored name, volume, then start. loadSound refuses a new player while one
 * is loaded, and update unloads other slots before starting one. activeSlot records the slot
 * update last started.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    /**
     * When false, update does nothing, isPlaying reports false and requestPlay reports success
     * without queuing anything.
     */
    public static boolean enabled = true;

    private static int musicCount;

    private static int sfxCount;

    private static int slotCount;

    private static int activeSlot;

    /**
     * Time of the last requestPlay call, whether accepted or refused, used for its 100 ms
     * throttle.
     */
    private static long lastCallTime;

    private static int[] loopCounts;

    private static boolean[] startPending;

    private static boolean[] stopPending;

    private static boolean[] volumeDirty;

    /**
     * Volume per slot; update passes volume × 10 to VolumeControl, so the default 5 becomes level
     * 50.
     */
    private static int[] volumes;

    /**
     * Type code per slot: 6 WAV, 7 AMR, 8 MP3, 1 MIDI, 2 SP-MIDI; 999 matches none of these.
     * update never unloads a type 0 slot and never loads one on demand.
     */
    private static int[] slotTypes;

    private static String[] slotNames;

    /**
     * Number of slots holding a player; loadSound rejects a load with -4 while this is 1 or more.
     */
    private static int loadedCount;

    /**
     * Each slot's player sits in one array by type: the sampled formats in wavPlayers, MIDI in
     * midiPlayers.
     */
    private static Player[] wavPlayers;

    private static Player[] midiPlayers;

    /**
     * Must run before any other method. Each slot starts with no player, volume 5, loop count 1
     * and type 999.
     */
    public static final void allocateSlots(int count) {
        slotCount = count;
        startPending = new boolean[slotCount];
        stopPending = new boolean[slotCount];
        volumeDirty = new boolean[slotCount];
        volumes = new int[slotCount];
        loopCounts = new int[slotCount];
        slotTypes = new int[slotCount];
        activeSlot = -1;
        wavPlayers = new Player[slotCount];
        midiPlayers = new Player[slotCount];
        musicCount = 0;
        sfxCount = 0;
        slotNames = new String[slotCount];
        for (int i = 0; i < slotCount; i++) {
            startPending[i] = false;
            stopPending[i] = false;
            volumeDirty[i] = false;
            volumes[i] = 5;
            loopCounts[i] = 1;
            slotTypes[i] = 999;
            midiPlayers[i] = null;
            wavPlayers[i] = null;
        } 
    }

    /**
     * Returns -3 for a slot past the count, -2 if the slot already holds a player, -1 for a null
     * path or a failed load, -4 while another player is loaded, and 0 on success.
     */
    public static final int loadSound(int slot, String path, int type, int loopCount) {
        Player pl = null;
        if (slot >= slotCount) {
            return -3;
        }
        if (isLoaded(slot)) {
            return -2;
        }
        if (path == null) {
            return -1;
        }
        if (ResourceArchive.debugMode) {
            GameView.drawFrame();
        }
        // Type and name are stored before the -4 check, so a refused slot can still be loaded
        // later by update from slotNames.
        slotTypes[slot] = type;
        if (!path.equals(slotNames[slot])) {
            slotNames[slot] = path;
        }
        // Resources are looked up through a class of this program, so the lookup finds them on a
        // module-based runtime too.
        GameView classRef = GameView.instance;
        if (loadedCount >= 1) {
            return -4;
        }
        try {
            InputStream fs = null;
            // Each type picks a file extension and a MIME type. A type matching none of them
            // leaves pl null, and the resulting exception ends in -1.
            if (type == 6) {
                fs = classRef.getClass().getResourceAsStream(new StringBuffer("/").append(path).append(".wav").toString());
                wavPlayers[slot] = Manager.createPlayer(fs, "audio/x-wav");
                pl = wavPlayers[slot];
            } 
            if (type == 7) {
                fs = classRef.getClass().getResourceAsStream(new StringBuffer("/").append(path).append(".amr").toString());
                wavPlayers[slot] = Manager.createPlayer(fs, "audio/amr");
                pl = wavPlayers[slot];
            } 
            if (type == 8) {
                fs = classRef.getClass().getResourceAsStream(new StringBuffer("/").append(path).append(".mp3").toString());
                wavPlayers[slot] = Manager.createPlayer(fs, "audio/mp3");
                pl = wavPlayers[slot];
            } 
            if (type == 2) {
                fs = classRef.getClass().getResourceAsStream(new StringBuffer("/").append(path).append(".mid").toString());
                midiPlayers[slot] = Manager.createPlayer(fs, "audio/sp-midi");
                pl = midiPlayers[slot];
            } 
            if (type == 1) {
                fs = classRef.getClass().getResourceAsStream(new StringBuffer("/").append(path).append(".mid").toString());
                midiPlayers[slot] = Manager.createPlayer(fs, "audio/midi");
                pl = midiPlayers[slot];
            } 
            pl.realize();
            // Polls every 30 ms until the player reports REALIZED.
            while (pl.getState() != Player.REALIZED) {
                TimerUtil.sleep(30L);
            }
            loadedCount++;
            // Marks the volume dirty so the next update applies the slot's stored volume to the
            // new player.
            volumeDirty[slot] = true;
        } catch (Exception e) {
            System.err.println(new StringBuffer(String.valueOf(path)).append(" - load failed").toString());
            // Cleanup runs only when a player was created; a failure before that point keeps the
            // stored type and name.
            if (pl != null) {
                pl.close();
                wavPlayers[slot] = null;
                midiPlayers[slot] = null;
                slotTypes[slot] = 999;
                slotNames[slot] = "";
            } 
            return -1;
        } 
        return 0;
    }

    /**
     * An empty slot changes nothing. Otherwise the method waits in 30 ms polls for CLOSED, and
     * keeps the slot's type and name, so update can reload it.
     */
    public static final void unloadSound(int slot) {
        Player pl = null;
        if (wavPlayers[slot] != null) {
            pl = wavPlayers[slot];
            sfxCount--;
        } 
        if (midiPlayers[slot] != null) {
            pl = midiPlayers[slot];
            musicCount--;
        } 
        if (pl != null) {
            pl.close();
            while (pl.getState() != Player.CLOSED) {
                TimerUtil.sleep(30L);
            }
            midiPlayers[slot] = null;
            wavPlayers[slot] = null;
            loadedCount--;
            
        } 
    }

    public static final boolean isLoaded(int slot) {
        if (wavPlayers[slot] != null)
            return true; 
        if (midiPlayers[slot] != null)
            return true; 
        return false;
    }

    public static final void setAllVolumes(int vol) {
        for (int i = 0; i < slotCount; i++) {
            setVolume(i, vol);
        }
    }

    public static final void setVolume(int slot, int vol) {
        if (vol < 0) {
            vol = 0;
        }
        volumes[slot] = vol;
        volumeDirty[slot] = true;
    }

    /**
     * A pending start counts as playing. A type of -1 matches any type; 6, 7 and 8 check the
     * sampled player and 1 and 2 the MIDI player for STARTED (400).
     */
    public static final boolean isPlaying(int slot, int type) {
        if (!enabled)
            return false; 
        boolean isActive = false;
        if ((type == slotTypes[slot] || type == -1) && startPending[slot]) {
            return true;
        }
        if ((type == 6 || type == 7 || type == 8 || type == -1) && wavPlayers[slot] != null) {
            isActive = (wavPlayers[slot].getState() == Player.STARTED);
        }
        if ((type == 1 || type == 2 || type == -1) && midiPlayers[slot] != null) {
            // If both players exist and type is -1, the MIDI check runs last and decides the
            // result.
            isActive = (midiPlayers[slot].getState() == Player.STARTED);
        }
        return isActive;
    }

    public static final boolean requestPlay(int slot, int loops) {
        if (!enabled) {
            return true;
        }
        // Example: calls at 0, 50 and 120 ms. The second comes 50 ms after the first and is
        // refused. The third is 70 ms after the second, because lastCallTime moved on the refused
        // call, so it is refused too.
        long diffMs = System.currentTimeMillis() - lastCallTime;
        lastCallTime = System.currentTimeMillis();
        if (diffMs < 100L) {
            return false;
        }
        if (isPlaying(slot, -1)) {
            return false;
        }
        // A sampled sound is refused while any slot is playing or has a start pending; MIDI
        // requests skip this check.
        int playingCount = 0;
        if (slotTypes[slot] == 6 || slotTypes[slot] == 7 || slotTypes[slot] == 8) {
            for (int i = 0; i < slotCount; i++) {
                if (isPlaying(i, slotTypes[i])) {
                    playingCount++;
                }
            } 
            if (playingCount >= 1) {
                return false;
            }
        } 
        startPending[slot] = true;
        // update passes loops to Player.setLoopCount when it starts the slot; -1 there loops
        // indefinitely.
        loopCounts[slot] = loops;
        return true;
    }

    public static final void stopSound(int slot) {
        if (!enabled) {
            return;
        }
        // Only flags the slot; update stops it on its next pass.
        stopPending[slot] = true;
    }

    public static final void queueStopAll() {
        if (!enabled) {
            return;
        }
        for (int i = 0; i < slotCount; i++) {
            stopPending[i] = true;
        }
    }

    /**
     * Uses the MIDI player when one is present, else the sampled one. With checked set, only a
     * STARTED player is stopped; either way a stopped player is rewound to time 0.
     * IllegalStateException and MediaException are swallowed.
     */
    private static void stopSlot(int slot, boolean checked) {
        Player pl = null;
        if (midiPlayers[slot] != null) {
            pl = midiPlayers[slot];
        } else {
            pl = wavPlayers[slot];
        }
        try {
            if (pl != null) {
                try {
                    if (checked) {
                        if (pl.getState() == Player.STARTED) {
                            pl.stop();
                            pl.setMediaTime(0L);
                        } 
                    } else {
                        pl.stop();
                        pl.setMediaTime(0L);
                    } 
                } catch (IllegalStateException illegalStateException) {
                }
            }
        } catch (MediaException mediaException) {}
    }

    public static final void update() {
        // startPending is null until allocateSlots runs, so this check also covers update being
        // called before allocation.
        if (!enabled || startPending == null) {
            return;
        }
        for (int i = 0; i < slotCount; i++) {
            // Stops run before starts in the same pass, so a slot given both flags is stopped and
            // then restarted.
            if (stopPending[i]) {
                stopPending[i] = false;
                stopSlot(i, false);
                if (activeSlot == i) {
                    activeSlot = -1;
                }
            } 
            if (startPending[i]) {
                // With nothing active, every other slot is stopped, unloaded unless its type is 0,
                // and loses any pending start.
                if (activeSlot == -1) {
                    for (int j = 0; j < slotCount; j++) {
                        if (j == i) {
                            continue;
                        }
                        stopSlot(j, false);
                        if (slotTypes[j] != 0) {
                            unloadSound(j);
                        }
                        startPending[j] = false;
                    } 
                    // Wait until every other slot has stopped playing
                    boolean othersPlaying = true;
                    // othersPlaying ends false only after a full pass over the slots finds none
                    // playing; each pass sleeps 5 ms.
                    while (othersPlaying) {
                        for (int j = 0; j < slotCount; j++) {
                            if (j != i && isPlaying(j, -1)) {
                                othersPlaying = true;
                                break;
                            }
                            othersPlaying = false;
                        } 
                        TimerUtil.sleep(5L);
                    } 
                } else if (i != activeSlot) {
                    // When another slot is active, only that slot is stopped and unloaded, and
                    // activeSlot is cleared.
                    stopSlot(activeSlot, false);
                    startPending[activeSlot] = false;
                    if (slotTypes[activeSlot] != 0) {
                        unloadSound(activeSlot);
                    }
                    activeSlot = -1;
                } 
            } 
            if (!isLoaded(i)) {
                // A missing player is loaded only for a pending start. debugMode is turned off
                // around the load so that no frame is drawn, then restored.
                if (slotTypes[i] == 0 || !startPending[i]) {
                    continue;
                }
                boolean oldDebug = ResourceArchive.debugMode;
                ResourceArchive.debugMode = false;
                loadSound(i, slotNames[i], slotTypes[i], 0);
                ResourceArchive.debugMode = oldDebug;
            } 
            Player pl = null;
            if (midiPlayers[i] != null) {
                pl = midiPlayers[i];
            } else {
                pl = wavPlayers[i];
            } 
            if (volumeDirty[i]) {
                // Clearing the flag means volume is applied once per change, not on every pass.
                volumeDirty[i] = false;
                if (pl != null) {
                    try {
                        VolumeControl vc = null;
                        if ((vc = (VolumeControl)pl.getControl("VolumeControl")) != null) {
                            vc.setLevel(volumes[i] * 10);
                        }
                    } catch (IllegalStateException illegalStateException) {}
                } 
            } 
            if (startPending[i]) {
                // The flag is cleared even when no player could be loaded, so a failed load drops
                // the request.
                startPending[i] = false;
                try {
                    if (pl != null && pl.getState() != Player.STARTED) {
                        pl.setLoopCount(loopCounts[i]);
                        pl.start();
                        // Recording the started slot makes the next start for a different slot
                        // stop and unload this one first.
                        activeSlot = i;
                    } 
                } catch (MediaException mediaException) {}
            } 
        } 
    }

}
