/*
 * Plays game audio through a single shared Player that holds raw clip bytes. The constructor
 * allocates a 100-entry clip table, and it must run before loadSounds fills that table. playSound
 * and playLoop detect the format from each clip's header, reuse the current player when it already
 * holds a clip of the same byte length, and otherwise close it and build a new one. Slot 0 of the
 * parallel arrays records that player's clip length, frame time and loop marker. bgmNumber
 * remembers the endlessly looping clip so pauseSound, replayBgm and tickBgm can restart it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    /**
     * Percent levels handed to VolumeControl.setLevel, indexed by volumeIndex, so valid indices
     * run from 0 to 4; index 0 also makes both play methods return before doing anything.
     */
    private static int[] volumeLevels = {0, 20, 50, 80, 100};
    static byte volumeIndex = 0;
    /**
     * Clip byte arrays by sound index; resetData allocates 100 entries, so nothing can be loaded
     * or played until the constructor has run.
     */
    private static byte[][] soundData = null;
    private static Player player;
    private static String[] soundNames = new String[1];
    /**
     * Byte length of the clip loaded in the shared player, or -1 when empty. It is the only key
     * used to recognise a loaded clip, so two clips of equal length count as the same sound.
     */
    private static int[] soundLengths = new int[1];
    /**
     * Frame time of the last play request on the slot, -1 when empty; the fallback slot scan reads
     * it.
     */
    private static int[] soundTimes = new int[1];
    /**
     * Loop marker: the count given to setLoopCount (-1 for endless), also -1 after playSound
     * builds a player, 0 after playSound reuses one, and -2 after release.
     */
    private static byte[] soundLoops = new byte[1];
    /**
     * Index of the clip last started with a negative loop count, or -1; pauseSound preserves it so
     * replayBgm and tickBgm can restart that clip.
     */
    private static int bgmNumber = -1;
    /**
     * Index of the clip last requested by either play method; stopSound and clearSounds set it
     * back to -1, and pauseSound stops only while it is set.
     */
    private static int soundNumber = -1;
    static int soundCount = 0;
    /**
     * Number of table entries after soundCount that clearSounds nulls out; resetData zeroes it.
     */
    private static int pendingCount = 0;
    private static int tickCounter = 0;
    private static int playCounter = 0;

    public SoundManager() {
        resetData(100);
    }

    /**
     * Stops and closes the shared player and marks slot 0 empty. If stop or close throws, the
     * MediaException is printed and the player stays referenced, but the slot records are reset
     * anyway.
     */
    private static void releasePlayer() {
        if (player == null) {
            return;
        }
        for (int i = 0; i < 1; i++) {
            if (player != null) {
                try {
                    player.stop();
                    player.close();
                    player = null;
                    System.gc();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            }
            soundNames[0] = null;
            soundLengths[0] = -1;
            soundTimes[0] = -1;
            soundLoops[0] = -2;
        }
    }

    /**
     * Releases the player and replaces the clip table with 100 empty entries; the argument is not
     * read.
     */
    private static void resetData(int ignored) {
        releasePlayer();
        soundData = new byte[100][];
        for (int i = 0; i < soundData.length; i++) {
            soundData[i] = null;
        }
        soundCount = 0;
        pendingCount = 0;
    }

    /**
     * Copies clip references into the table starting at index 0. A table that already holds clips
     * is reset first, so stale entries beyond the new count disappear. An empty array changes
     * nothing, and more than 100 clips would overrun the table.
     */
    static void loadSounds(int ignored, byte[][] sounds) {
        if (sounds.length <= 0) {
            return;
        }
        if (soundCount != 0) {
            resetData(100);
        }
        for (int i = 0; i < sounds.length; i++) {
            soundData[i] = sounds[i];
        }
        soundCount = sounds.length;
    }

    /**
     * Stops and releases the player, nulls any pending entries and forgets both remembered
     * indices, leaving the loaded clips in the table.
     */
    static void clearSounds(int ignored) {
        stopIfStarted();
        releasePlayer();
        if (pendingCount != 0) {
            for (int slot = soundCount; slot < soundCount + pendingCount; slot++) {
                soundData[slot] = null;
            }
        }
        bgmNumber = -1;
        soundNumber = -1;
    }

    /**
     * Closes the player only while it is STARTED, so a prefetched but idle player is kept; any
     * exception is swallowed.
     */
    static void stopIfStarted() {
        try {
            for (int i = 0; i < 1; i++) {
                if (player != null && player.getState() == Player.STARTED) {
                    player.stop();
                    player.close();
                    player = null;
                    System.gc();
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Prepares a one-shot clip. If the current player already holds a clip of the same length,
     * only the slot time is refreshed and the loop marker set to 0. Otherwise the old player is
     * closed and a realized, prefetched one is built at the current volume; start is not called
     * here. Out-of-range indices, missing clips and volume index 0 return silently.
     */
    static void playSound(int soundIndex, int ignored) {
        if (soundData == null) {
            return;
        }
        if (soundIndex >= 0 && soundIndex < soundData.length) {
            if (soundData[soundIndex] == null) {
                return;
            }
            if (volumeIndex == 0) {
                return;
            }
            InputStream stream = null;
            String[] formats = {"audio/x-wav", "audio/mpeg", "audio/midi"};
            int formatType;
            // Detect format from the header: "MThd" is MIDI, "WAVE" is WAV, anything else MP3
            if (soundData[soundIndex][0] == 77 && soundData[soundIndex][1] == 84
                    && soundData[soundIndex][2] == 104 && soundData[soundIndex][3] == 100) {
                formatType = 2;
            } else if (soundData[soundIndex][8] == 87 && soundData[soundIndex][9] == 65
                    && soundData[soundIndex][10] == 86 && soundData[soundIndex][11] == 69) {
                formatType = 0;
            } else {
                formatType = 1;
            }
            soundNumber = soundIndex;
            int freeSlot = -1;
            int checkSlot = 0;
            try {
                for (; checkSlot < 1; checkSlot++) {
                    // Reuse is decided by byte length alone, not by sound index.
                    if (player != null && soundLengths[checkSlot] == soundData[soundIndex].length) {
                        soundTimes[checkSlot] = (int) GameScreen2.lastFrameTime;
                        soundLoops[checkSlot] = 0;
                        return;
                    }
                }
                // With one slot this loop always ends with freeSlot 0. An absent player frees it
                // at once; an existing one is stopped, closed, polled in 100 ms sleeps until
                // CLOSED, and dropped.
                for (int slot = 0; slot < 1; slot++) {
                    if (player == null) {
                        freeSlot = slot;
                        break;
                    }
                    player.stop();
                    player.close();
                    while (player.getState() != Player.CLOSED) {
                        GameScreen2.sleepMillis(100);
                    }
                    freeSlot = slot;
                    player = null;
                    System.gc();
                }
                if (freeSlot == -1) {
                    // Fallback choice: the first slot never used (time -1), otherwise the one with
                    // the earliest time whose loop marker is not -1; if none qualifies, the method
                    // gives up.
                    int minTime = 524287;
                    int oldestSlot = -1;
                    for (int scan = 0; scan < 1; scan++) {
                        if (soundTimes[scan] == -1) {
                            oldestSlot = scan;
                            break;
                        }
                        if (soundTimes[scan] < minTime && soundLoops[scan] != -1) {
                            minTime = soundTimes[scan];
                            oldestSlot = scan;
                        }
                    }
                    freeSlot = oldestSlot;
                }
                if (freeSlot == -1) {
                    return;
                }
                stream = new ByteArrayInputStream(soundData[soundIndex]);
                player = Manager.createPlayer(stream, formats[formatType]);
                player.realize();
                player.prefetch();
                // Waits at most ten 100 ms sleeps, about one second, for PREFETCHED, then
                // continues either way.
                for (int attempt = 0; attempt < 10 && player.getState() != Player.PREFETCHED; attempt++) {
                    GameScreen2.sleepMillis(100);
                }
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevels[volumeIndex]);
                soundNames[freeSlot] = null;
                soundLengths[freeSlot] = soundData[soundIndex].length;
                soundTimes[freeSlot] = (int) GameScreen2.lastFrameTime;
                soundLoops[freeSlot] = -1;
                stream.close();
                return;
            } catch (Exception ex) {
                // Any failure while building or preparing the player is swallowed after the byte
                // stream is closed, and the method returns without reporting it.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                    return;
                } catch (Exception ex2) {
                    return;
                }
            }
        }
    }

    /**
     * Starts a clip with a loop count, where 0 becomes -1 (endless) and any negative count also
     * records the clip in bgmNumber. A player already holding a clip of equal length is stopped,
     * rewound and restarted; otherwise the old player is closed and a new one built as in
     * playSound. While GameScreen.paused is nonzero, the player is prepared but not started.
     */
    static void playLoop(int soundIndex, int loopCount) {
        if (soundData == null) {
            return;
        }
        if (soundIndex >= 0 && soundIndex < soundData.length) {
            if (soundData[soundIndex] == null) {
                return;
            }
            if (volumeIndex == 0) {
                return;
            }
            InputStream stream = null;
            String[] formats = {"audio/x-wav", "audio/mpeg", "audio/midi"};
            int formatType;
            // Detect format from the header: "MThd" is MIDI, "WAVE" is WAV, anything else MP3
            if (soundData[soundIndex][0] == 77 && soundData[soundIndex][1] == 84
                    && soundData[soundIndex][2] == 104 && soundData[soundIndex][3] == 100) {
                formatType = 2;
            } else if (soundData[soundIndex][8] == 87 && soundData[soundIndex][9] == 65
                    && soundData[soundIndex][10] == 86 && soundData[soundIndex][11] == 69) {
                formatType = 0;
            } else {
                formatType = 1;
            }
            soundNumber = soundIndex;
            int freeSlot = -1;
            int checkSlot = 0;
            try {
                for (; checkSlot < 1; checkSlot++) {
                    if (player != null && soundLengths[checkSlot] == soundData[soundIndex].length) {
                        player.stop();
                        if (loopCount == 0) {
                            loopCount = -1;
                        }
                        player.setLoopCount(loopCount);
                        try {
                            // A failed rewind is ignored so the restart below still happens.
                            player.setMediaTime(0L);
                        } catch (Exception ex) {
                        }
                        player.prefetch();
                        if (GameScreen.paused == 0) {
                            player.start();
                            playCounter += 10;
                        }
                        if (loopCount < 0) {
                            bgmNumber = soundIndex;
                        }
                        soundTimes[checkSlot] = (int) GameScreen2.lastFrameTime;
                        // Example: replayBgm passes 0, so the marker stored here ends up as -1.
                        soundLoops[checkSlot] = (byte) loopCount;
                        return;
                    }
                }
                for (int slot = 0; slot < 1; slot++) {
                    if (player == null) {
                        freeSlot = slot;
                        break;
                    }
                    // A player that exists but is not started is closed and replaced; a started
                    // player goes through stop and close.
                    if (player.getState() != Player.STARTED) {
                        // The reference is not nulled here; the new player assigned below replaces
                        // it.
                        player.close();
                        freeSlot = slot;
                        break;
                    }
                    player.stop();
                    player.close();
                    while (player.getState() != Player.CLOSED) {
                        GameScreen2.sleepMillis(100);
                    }
                    player = null;
                    System.gc();
                    freeSlot = slot;
                }
                if (freeSlot == -1) {
                    int minTime = 524287;
                    int oldestSlot = -1;
                    for (int scan = 0; scan < 1; scan++) {
                        if (soundTimes[scan] == -1) {
                            oldestSlot = scan;
                            break;
                        }
                        if (soundTimes[scan] < minTime && soundLoops[scan] != -1) {
                            minTime = soundTimes[scan];
                            oldestSlot = scan;
                        }
                    }
                    freeSlot = oldestSlot;
                }
                if (freeSlot == -1) {
                    return;
                }
                stream = new ByteArrayInputStream(soundData[soundIndex]);
                player = Manager.createPlayer(stream, formats[formatType]);
                player.realize();
                player.prefetch();
                for (int attempt = 0; attempt < 10 && player.getState() != Player.PREFETCHED; attempt++) {
                    GameScreen2.sleepMillis(100);
                }
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevels[volumeIndex]);
                if (loopCount == 0) {
                    loopCount = -1;
                }
                if (loopCount < 0) {
                    bgmNumber = soundIndex;
                }
                player.setLoopCount(loopCount);
                try {
                    player.setMediaTime(0L);
                } catch (Exception ex) {
                }
                if (GameScreen.paused == 0) {
                    player.start();
                    playCounter += 100;
                }
                soundNames[freeSlot] = null;
                soundLengths[freeSlot] = soundData[soundIndex].length;
                soundTimes[freeSlot] = (int) GameScreen2.lastFrameTime;
                soundLoops[freeSlot] = (byte) loopCount;
                stream.close();
            } catch (Exception ex) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ex2) {
                }
            }
            System.out.println("cur player = " + soundIndex);
            return;
        }
    }

    /**
     * Stores the new index before applying it, so it is kept even if applying fails. The level is
     * pushed only to a player that is STARTED or PREFETCHED, and later players take it when
     * created. An index outside 0 to 4 throws on the table lookup and is swallowed.
     */
    static void setVolume(int level) {
        volumeIndex = (byte) level;
        int checkSlot = 0;
        try {
            for (; checkSlot < 1; checkSlot++) {
                if (player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED)) {
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevels[volumeIndex]);
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Stops the current clip but restores bgmNumber afterwards, because stopSound clears it when
     * the stopped clip is the background track; replayBgm can then resume it.
     */
    static void pauseSound() {
        try {
            playCounter++;
            if (player != null && soundNumber >= 0) {
                int savedBgm = bgmNumber;
                System.out.println("snd_number = " + soundNumber + ",bgm_number = " + bgmNumber);
                stopSound(soundNumber, false);
                bgmNumber = savedBgm;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Passing 0 makes playLoop loop the clip endlessly.
     */
    static void replayBgm() {
        if (bgmNumber >= 0) {
            playLoop(bgmNumber, 0);
        }
    }

    /**
     * Finds the clip by matching its length against slot 0, then closes the player if it is
     * playing and clears bgmNumber when this is the background clip. With keepLoaded false, the
     * slot is marked empty before the player calls, so that record is cleared even when the player
     * was already closed above and the remaining calls throw into the catch.
     */
    static void stopSound(int soundIndex, boolean keepLoaded) {
        if (soundData == null) {
            return;
        }
        if (soundIndex >= 0 && soundIndex < soundData.length) {
            if (soundData[soundIndex] == null) {
                return;
            }
            int foundSlot = -1;
            for (int scan = 0; scan < 1; scan++) {
                if (soundLengths[0] != -1 && soundLengths[0] == soundData[soundIndex].length) {
                    foundSlot = 0;
                    break;
                }
            }
            if (foundSlot == -1) {
                return;
            }
            soundNumber = -1;
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                    player.close();
                    player = null;
                    System.gc();
                }
                if (bgmNumber == soundIndex) {
                    bgmNumber = -1;
                }
                if (!keepLoaded) {
                    soundLengths[0] = -1;
                    player.stop();
                    player.close();
                    player = null;
                    System.gc();
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Closes the player when no background track is set or the loaded clip's length differs from
     * the background clip's. The -1 test comes first, so soundData is never indexed with -1.
     */
    static void stopStaleBgm() {
        try {
            for (int i = 0; i < 1; i++) {
                if (player != null && (bgmNumber == -1 || soundLengths[0] != soundData[bgmNumber].length)) {
                    player.stop();
                    player.close();
                    player = null;
                    System.gc();
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    static void tickBgm() {
        // On every fifth call (counter 5, 10, ...), restarts the background track if a player
        // exists but is not playing; with no background track, replayBgm does nothing.
        if (++tickCounter % 5 == 0 && player != null && player.getState() != Player.STARTED) {
            replayBgm();
        }
    }
}
