/*
 * Builds a full-screen MIDlet canvas whose resources come from an embedded encrypted byte table.
 * The constructor stores the MIDlet. Then loadResources calls decodeResource to decrypt and check
 * dataTable, reads a run of big-endian ints into stringTable as decimal strings, and builds the
 * image from offset 80. Any failure ends the MIDlet through notifyDestroyed. The static check
 * methods later compare stored constants with computeKey results for stringTable entries, minus
 * keyOffset.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    static Hashtable gameKeyMap;
    static String[] stringTable;
    static long keyOffset = 0;
    private static byte[][] tileRows;
    private static int cooldownTimer;
    private static int scrollAnchorX;
    private static long blinkTimer;
    private static MIDlet mainMidlet;
    private static byte opType;
    private Image image;
    private byte expectedHeader = 2;
    private int frameMillis = 64;
    private long endTime = 2048L;
    private static byte[] dataTable;
    private static int checkSeedA = -106482985;
    private static long keyCheckB = -1597112596;

    /**
     * Returns the checked payload, or null on any failure: a table under 36 bytes, a wrong first
     * byte, a digest mismatch, a second header int other than -1, or a bad size. Bytes 1 to 7 of
     * the table and the 16-byte key are hashed to key the stream cipher, which then decrypts
     * everything after byte 8.
     */
    private final byte[] decodeResource() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("1f88a1@g").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("32462aff").getBytes(), 0, key, 8, 8);

            byte[] data = dataTable;
            int dataLen = dataTable.length;

            if (dataLen >= 36 && data[0] == this.expectedHeader) {
                this.initSha1();
                this.updateDigest(data, 1, 7);
                this.updateDigest(key, 0, key.length);
                this.initRc4Key(this.finishDigest());

                byte[] seg = new byte[dataLen - 8];
                this.rc4Crypt(data, 8, seg, 0, dataLen - 8);

                this.initSha1();
                this.updateDigest(data, 0, 8);
                // For a 100-byte table, seg holds 92 bytes, this digest covers seg[0..72), and the
                // loop compares it with seg[72..92).
                this.updateDigest(seg, 0, dataLen - 28);

                // The last 20 bytes of the decrypted block hold the digest of the rest
                byte[] checkHash = this.finishDigest();
                for (int i = 0; i < 20; i++) {
                    if (checkHash[i] != seg[dataLen - 28 + i]) {
                        throw new IllegalArgumentException();
                    }
                }

                int a = readBigEndianInt(seg, 0);
                int b = readBigEndianInt(seg, 4);

                // If a is below dataLen - 36 the copy below throws and null is returned; if a is
                // larger, the tail of result stays zero.
                byte[] result = new byte[a];

                if (b != -1) {
                    throw new IllegalArgumentException();
                }

                System.arraycopy(seg, 8, result, 0, dataLen - 36);
                return result;
            }
            throw new IllegalArgumentException();
        } catch (Exception e) {
            return null;
        }
    }

    private final void loadResources() {
        try {
            // Decrypt the embedded data
            dataTable = decodeResource();

            // Parse integer keys from the start of the data buffer
            int bufferOffset = 0;
            // Each entry takes four bytes, so stringTable must already be sized. A null dataTable
            // throws here and lands in the catch.
            for (int i = 0; i < stringTable.length; i++) {
                int b0 = dataTable[bufferOffset] & 0xFF;
                int b1 = dataTable[bufferOffset + 1] & 0xFF;
                int b2 = dataTable[bufferOffset + 2] & 0xFF;
                int b3 = dataTable[bufferOffset + 3] & 0xFF;
                stringTable[i] = (new StringBuffer()).append("").append((b0 << 24) | (b1 << 16) | (b2 << 8) | b3).toString();
                bufferOffset += 4;
            }

            // Load the image stored after offset 80.
            image = Image.createImage(dataTable, 80, dataTable.length - 80);

            // Release decoded data buffer memory.
            dataTable = null;

            if (image == null) {
                mainMidlet.notifyDestroyed();
            }
        } catch (Exception ioe) {
            dataTable = null;
            mainMidlet.notifyDestroyed();
        }
    }

    public GameCanvas(MIDlet midlet) {
        keyOffset = 0L;
        // Set before loadResources because its failure paths call notifyDestroyed on this MIDlet.
        mainMidlet = midlet;
        this.loadResources();
        ((Canvas)this).setFullScreenMode(true);
        Display.getDisplay(mainMidlet).setCurrent(this);
    }

    public static boolean isHashBInvalid() {
        // True on mismatch. keyOffset is reset to zero by the constructor, so right after
        // construction the result depends on computeKey alone.
        return keyCheckB != computeKey(stringTable[3]) - keyOffset;
    }

    public static boolean isHashAInvalid() {
        return checkSeedA != computeKey(stringTable[0]) - keyOffset;
    }

}
