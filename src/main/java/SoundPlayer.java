/*
 * Plays sounds on two channels by queuing commands per channel and carrying them out later.
 * enqueueCommand appends a command to a channel's ring buffer and turns older matching commands
 * into no-ops. processQueue first checks whether a playing sound has run its course, then runs
 * every queued command in order, building JSR-135 players from in-memory sound bytes through
 * loadPlayer. All state lives in static arrays shared by these methods. The arrays must exist
 * before enabled is set, and release tears them down.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
    public static int volume = 0;
    static boolean enabled = false;
    /**
     * Sound bytes, indexed by sound index and passed to Manager.createPlayer.
     */
    static byte[][] soundData;
    /**
     * String-table indices that GameCanvas.getString turns into each sound's content type.
     */
    static int[] soundFormats;
    /**
     * Maps an Integer sound id to an Integer sound index, read by lookupIndex.
     */
    static Hashtable indexMap;
    /**
     * Length of one play of each sound in milliseconds, compared with elapsed
     * System.currentTimeMillis time.
     */
    static int[] soundDurations;
    static Player[] players;
    static long[] startTimes;
    public static int soundCount;
    private static final int CHANNEL_COUNT = 2;
    /**
     * Field offsets inside one COMMAND_SIZE-int command record.
     */
    private static final int COMMAND_TYPE = 0;
    private static final int COMMAND_ID = 1;
    private static final int COMMAND_REPEAT = 2;
    private static final int COMMAND_VOLUME = 3;
    private static final int COMMAND_LOOP = 4;
    private static final int COMMAND_SIZE = 5;
    private static final int QUEUE_SLOTS = 6;
    /**
     * Command types also serve as channel states: OFF, ON and START are stored in channelState,
     * and STATE_PAUSED shares the value 3 with TYPE_STOP but means paused there.
     */
    private static final int TYPE_OFF = 0;
    private static final int TYPE_ON = 1;
    private static final int TYPE_START = 2;
    private static final int TYPE_STOP = 3;
    private static final int TYPE_PAUSE = 4;
    private static final int TYPE_RESUME = 5;
    private static final int STATE_PAUSED = 3;
    static int[] channelSound;
    static int[] channelRepeat;
    static int[] channelState;
    static int[] channelVolume;
    static int[] channelLoopCount;
    // Per channel a ring buffer of QUEUE_SLOTS commands, each COMMAND_SIZE ints long
    static int[] commandQueue;
    /**
     * queueHead holds the slot of each channel's oldest command, and queueCount holds how many
     * commands follow from there.
     */
    static int[] queueHead;
    static int[] queueCount;

    /**
     * Uses loops instead of %, so negative offsets also wrap: 7 gives 1 and -1 gives 5.
     */
    private static int wrap(int value) {
        while (value >= QUEUE_SLOTS) value -= QUEUE_SLOTS;
        while (value < 0) value += QUEUE_SLOTS;
        return value;
    }

    /**
     * For example, channel 1, slot 2 gives 1*30 + 2*5 = 40.
     */
    private static int slotIndex(int channel, int index) {
        return (channel * QUEUE_SLOTS * COMMAND_SIZE) + (index * COMMAND_SIZE);
    }

    private static int readQueueField(int channel, int offset) {
        return commandQueue[slotIndex(channel, queueHead[channel]) + offset];
    }

    /**
     * Commands are dropped silently while the player is disabled.
     */
    static void enqueueCommand(int channel, int type, int soundId, int repeatValue, int soundVolume, int loopCount) {
        if (!enabled) return;
        int head = queueHead[channel];
        int count = queueCount[channel];
        int tail = wrap(head + count);

        // Walks queued commands from newest to oldest. A queued START or ON is kept only when its
        // repeat value is lower than the new one's, so a queued START with repeat 1 survives a new
        // START with repeat 2, but one with repeat 3 becomes OFF. Other types are always
        // cancelled.
        for (int k = 0; k < count; k++) {
            int slot = slotIndex(channel, wrap(tail - k - 1));
            if (commandQueue[slot] == type) {
                if (type != TYPE_START && type != TYPE_ON || commandQueue[slot + COMMAND_REPEAT] >= repeatValue) {
                    commandQueue[slot] = TYPE_OFF;
                }
            }
        }

        // The new command goes at the tail, which is head plus count wrapped into the ring.
        int slot = slotIndex(channel, tail);
        commandQueue[slot] = type;
        commandQueue[slot + COMMAND_ID] = soundId;
        commandQueue[slot + COMMAND_REPEAT] = repeatValue;
        commandQueue[slot + COMMAND_VOLUME] = soundVolume;
        commandQueue[slot + COMMAND_LOOP] = loopCount;
        queueCount[channel]++;
    }

    public final void run() {
    }

    /**
     * Stops and closes the players, then clears enabled, so every entry point of this class
     * returns early afterwards.
     */
    public static void release() throws MediaException {
        // Players are unloaded before enabled is cleared, because unloadPlayer returns early once
        // it is false.
        for (int i = 0; i < CHANNEL_COUNT; i++) unloadPlayer(i);
        enabled = false;
        resetChannels();
        for (int i = 0; i < soundCount; i++) soundData[i] = null;
        soundData = null;
        soundFormats = null;
        indexMap = null;
        soundDurations = null;
        startTimes = null;
        players = null;
        channelSound = null;
        channelRepeat = null;
        channelState = null;
        channelVolume = null;
        channelLoopCount = null;
        commandQueue = null;
        queueHead = null;
        queueCount = null;
        System.gc();
    }

    /**
     * Returns -1 when disabled, for a negative id, with no map, or for an unmapped id.
     */
    static int lookupIndex(int id) {
        if (!enabled) return -1;
        if (id < 0 || indexMap == null) return -1;
        Integer key = new Integer(id);
        Integer index = (Integer) indexMap.get(key);
        return index != null ? index.intValue() : -1;
    }

    /**
     * Leaves the player alone while the channel is playing with a lower repeat value than the
     * command's. It also reuses a player that already holds the same sound in any state other than
     * OFF. Otherwise it builds a new player and leaves the channel ON.
     */
    private static void loadPlayer(int channel) throws IOException, MediaException {
        int soundId = readQueueField(channel, COMMAND_ID);
        int repeat = readQueueField(channel, COMMAND_REPEAT);
        if (channelState[channel] == TYPE_START && channelRepeat[channel] < repeat) return;
        if (channelSound[channel] == soundId && channelState[channel] != TYPE_OFF) return;

        // Keeps at most one player per channel by closing the old one first.
        unloadPlayer(channel);
        players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), GameCanvas.getString(soundFormats[soundId]));
        if (players[channel] == null) return;
        players[channel].realize();
        players[channel].prefetch();
        channelState[channel] = TYPE_ON;
        channelSound[channel] = soundId;
    }

    private static void unloadPlayer(int channel) throws MediaException {
        if (!enabled) return;
        if (players[channel] != null) {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
            System.gc();
        }
        // Set even when there was no player, so a channel with a failed load reads as OFF.
        channelState[channel] = TYPE_OFF;
    }

    public static void processQueue() {
        if (!enabled) return;
        // A START channel counts as still playing while elapsed time is within duration times loop
        // count, and always with loop count 0, which loops indefinitely. For example, a 1500 ms
        // sound with loop count 2 counts for 3000 ms. Any exception
        // while checking counts as finished, and the channel drops back to ON so queued commands
        // can start a new sound.
        for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
            // This check runs only when commands are waiting, so a finished sound with an empty
            // queue keeps its START state.
            if (queueCount[channel] > 0 && channelState[channel] == TYPE_START) {
                boolean playing;
                try {
                    int ch = channel;
                    int soundId;
                    playing = enabled && players[ch] != null
                            && (soundId = !enabled || channelSound == null ? -1 : channelSound[ch]) >= 0
                            && (channelLoopCount[ch] == 0 || System.currentTimeMillis() - startTimes[ch] <= soundDurations[soundId] * channelLoopCount[ch]);
                } catch (Exception e) {
                    playing = false;
                }
                if (!playing) channelState[channel] = TYPE_ON;
            }

            // Each command is consumed even when it throws, because exceptions are swallowed and
            // the head advances after the try.
            while (queueCount[channel] > 0) {
                try {
                    int type = readQueueField(channel, COMMAND_TYPE);
                    int ch = channel;
                    switch (type) {
                        case TYPE_ON:
                            loadPlayer(ch);
                            break;
                        case TYPE_START:
                            loadPlayer(ch);
                            // Starts only if loadPlayer left the channel ON with a player. If
                            // loadPlayer returned early because the channel is still START,
                            // nothing is started.
                            if (channelState[ch] == TYPE_ON && players[ch] != null) {
                                int soundId = readQueueField(ch, COMMAND_ID);
                                int repeat = readQueueField(ch, COMMAND_REPEAT);
                                int loop = readQueueField(ch, COMMAND_LOOP);
                                int vol = readQueueField(ch, COMMAND_VOLUME);
                                // A loop count of 0 becomes -1, which JSR-135 treats as endless
                                // looping.
                                if (loop == 0) players[ch].setLoopCount(-1); else players[ch].setLoopCount(loop);
                                // A player may have no volume control (MIDP allows null; MicroEmulator's have none).
                                VolumeControl control = (VolumeControl) ((Controllable) players[ch]).getControl("VolumeControl");
                                // The command volume and the global volume are both percentages.
                                // For example, 80 and 50 give 100*80*50/10000 = 40.
                                if (control != null) control.setLevel(100 * vol * volume / 10000);
                                players[ch].start();
                                channelState[ch] = TYPE_START;
                                channelVolume[ch] = vol;
                                channelLoopCount[ch] = loop;
                                channelRepeat[ch] = repeat;
                                channelSound[ch] = soundId;
                                startTimes[ch] = System.currentTimeMillis();
                            }
                            break;
                        case TYPE_STOP:
                            if (players[ch] != null) {
                                players[ch].stop();
                                // unloadPlayer then moves the channel to OFF, and clearing
                                // startTimes drops the stale start time.
                                channelState[ch] = TYPE_ON;
                                unloadPlayer(ch);
                                startTimes[ch] = 0L;
                            }
                            break;
                        case TYPE_PAUSE:
                            if (channelState[ch] == TYPE_START && players[ch] != null) {
                                players[ch].stop();
                                // Only a channel in START can pause, and only a paused channel can
                                // resume, which keeps stop and start calls paired.
                                channelState[ch] = STATE_PAUSED;
                            }
                            break;
                        case TYPE_RESUME:
                            if (channelState[ch] == STATE_PAUSED && players[ch] != null) {
                                players[ch].start();
                                channelState[ch] = TYPE_START;
                            }
                            break;
                        case TYPE_OFF:
                        default:
                            break;
                    }
                } catch (Exception e) {
                }

                // Advances past the command just handled, whatever type it was.
                queueHead[channel] = wrap(queueHead[channel] + 1);
                queueCount[channel]--;
            }
        }
    }

    public static void resetChannels() {
        // The STOP commands take effect on the next processQueue. While the player is disabled,
        // enqueueCommand drops them.
        for (int i = 0; i < CHANNEL_COUNT; i++) enqueueCommand(i, TYPE_STOP, -1, -1, -1, -1);
    }
}
