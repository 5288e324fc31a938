/*
 * Game core that keeps its state in shared statics: key bitmasks fed by keyPressed and
 * keyReleased, fixed-point trig and integer root helpers, a chunked resource archive reader, a
 * tagged binary value decoder, RecordStore loading, and per-instance RC4 and SHA-1 routines.
 * Archive reads go loadResource, which reads the header and the first offset table, then
 * seekToOffset, which picks the chunk file and moves the stream, then readBytes or readObject for
 * the payload. Every byte consumed must be counted in streamPos, because seeking decides between
 * skipping forward and reopening from that count. A digest needs resetDigest, then any number of
 * updateDigest calls, then finishDigest.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
   private static byte[][] tileRows;
   private static byte[] animData;
   private static byte[] cosTable;
   private static int[] activeIndices;
   private static int attackHold;
   private static int attackStep;
   private static int scaleFactor;
   private static int activeTimer;
   private static int animTicks;
   private static int animFrame;
   private static int[] hpArr;
   private static byte[] iconData;
   private static short[] attackTable;
   private static boolean gameOver2;
   public static int mapWidth;
   public static int[] statValues;
   public static BattleUnit[] animSet;
   public static BattleUnit[] enemies;
   public static short[] resourceAmounts;
   public static byte[] cellLevels;
   public static byte[][] pathRoutes;
   private static Graphics graphics;
   private static long frameStartTime;
   private static Display display;
   /**
    * keysDown, keyLatch, keysActive, keysPressed and keysReleased are bitmasks with one bit per
    * action number from keyToAction; keysActive is set on press and cleared on release, while
    * keysPressed and keysReleased only accumulate until resetKeys.
    */
   private static int keysDown;
   private static int keyLatch;
   private static int keysActive;
   private static int keysPressed;
   private static int keysReleased;
   private static Hashtable keyMap;
   private static Hashtable gameKeyMap;
   public static Random random;
   /**
    * Quarter-wave table read by sinLookup; rotation1 to rotation4 mark the quarter, half,
    * three-quarter and full-turn positions, and rotation4 must be a power of two because it is
    * used as a mask.
    */
   private static int[] sinTable;
   private static int rotation1;
   private static int rotation2;
   private static int rotation3;
   private static int rotation4;
   private static String currentResource;
   private static InputStream resourceStream;
   /**
    * Count of bytes consumed since the current stream was opened; chunk offsets are compared
    * against it, so it starts at 0 on every open.
    */
   private static int streamPos;
   private static short totalSize;
   /**
    * Little-endian offsets for the current chunk, one more than its entry count, so entry k spans
    * chunkOffsets[k] to chunkOffsets[k+1].
    */
   private static int[] chunkOffsets;
   private static short chunkCount;
   /**
    * First global entry index held by each chunk file, read from the archive header.
    */
   private static short[] chunkStarts;
   private static int currentChunk;
   /**
    * First byte of the most recently sought entry, taken off before its payload is returned.
    */
   private static int recordPosition;
   private static byte[] skipBuffer;
   /**
    * Byte strings filled once by loadStringTable and decoded by getString.
    */
   private static byte[][] resources;
   private static long vibrateUntil;
   /**
    * Bytes consumed by readValue, which reads the stream directly, so readObject can add them to
    * streamPos.
    */
   private static int counter;
   private static RecordStore recordStore;
   static String[] stringTable;
   static long keyOffset;
   private final byte[] keyBuffer = new byte[256];
   private int cursorX6;
   private int cursorY4;
   private int digestA;
   private int digestB;
   private int digestC;
   private int digestD;
   private int digestE;
   private long elapsedTime;
   private int bufferLen;
   private int[] frameInts;
   private byte[] blockBuffer;
   /**
    * Must be at least 1 for openResourceStream and getMillis to return anything but null or 0.
    */
   private static int index;
   /**
    * checksum and checkSeedD are compared with computeKey of a stringTable entry minus keyOffset,
    * gating sqrt and getTimeChecked.
    */
   private static long checksum = -108681091L;
   private static long checkSeedD = -1256792633L;

   public final void keyPressed(int keyCode) {
      int bit = 1 << keyToAction(keyCode);
      keysPressed |= bit;
      keysActive |= bit;
   }

   public final void keyReleased(int keyCode) {
      int bit = 1 << keyToAction(keyCode);
      keysReleased |= bit;
      keysActive &= ~bit;
   }

   /**
    * Looks in keyMap first and then in gameKeyMap; an unmapped code gives action 0, so it sets bit
    * 0 in the callers' masks.
    */
   private static byte keyToAction(int keyCode) {
      Integer key = new Integer(keyCode);
      Integer action;
      if ((action = (Integer)keyMap.get(key)) != null) {
         return action.byteValue();
      } else if ((action = (Integer)gameKeyMap.get(key)) != null) {
         return action.byteValue();
      } else {
         return 0;
      }
   }

   private static void resetKeys() {
      keysDown = 0;
      keyLatch = 0;
      keysActive = 0;
      keysPressed = 0;
      keysReleased = 0;
   }

   /**
    * Clears every key mask, not only the given key, but only when that key's bit is set in
    * keyLatch.
    */
   private static void releaseKeyIfSet(int key) {
      if ((keyLatch & 1 << key) != 0) {
         keysDown = 0;
         keyLatch = 0;
         keysActive = 0;
         keysPressed = 0;
         keysReleased = 0;
      }
   }

   private static boolean isKeyHeld(int key) {
      if ((keyLatch & 1 << key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Scans bits 0 to 19 from the lowest up, so with bits 3 and 7 set it returns 3; it returns -1
    * when nothing is down or only bits 20 and higher are set.
    */
   private static int lowestKeyPressed() {
      if (keysDown == 0) {
         return -1;
      } else {
         for(int key = 0; key < 20; ++key) {
            if ((keysDown & 1 << key) != 0) {
               return key;
            }
         }

         return -1;
      }
   }

   public static boolean isKeyDown(int key) {
      if ((keysDown & 1 << key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The result lies in [min, max) when max exceeds min. For min 3, max 7 and a draw of 10 it
    * returns 3 + 10 % 4 = 5; equal bounds return max without drawing.
    */
   public static int randomRange(int min, int max) {
      if (max == min) {
         return max;
      } else {
         int value;
         if ((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min);
      }
   }

   /**
    * Maps degrees onto a 256-step circle: 90 gives 23040 / 360 = 64 and 360 gives 256.
    */
   private static int degreesToFixed(int degrees) {
      return (degrees << 8) / 360;
   }

   /**
    * The angle is reflected about rotation1 and wrapped with the mask, then one of four quadrant
    * cases reads only table entries 0 to rotation1. With rotation1 64, rotation2 128, rotation3
    * 192 and rotation4 256, angle 200 gives offset 136, which lands in the third case and returns
    * -sinTable[8].
    */
   private static int sinLookup(int angle) {
      int offset;
      if ((offset = rotation1 - angle) < 0) {
         offset = -offset;
      }

      int pos = offset & rotation4 - 1;
      if (pos <= rotation1) {
         return sinTable[pos];
      } else if (pos < rotation2) {
         return -sinTable[rotation2 - pos];
      } else if (pos <= rotation3) {
         return -sinTable[pos - rotation2];
      } else {
         return sinTable[rotation4 - pos];
      }
   }

   // Bitwise integer square root; returns 0 unless the key check passes
   public static int sqrt(long value) {
      if (checksum != computeKey(stringTable[5]) - keyOffset) {
         return 0;
      } else {
         // Digit-by-digit method: while bit equals 2 to the power shift, trial is (2 * root + bit)
         // * bit, which is exactly (root + bit) squared minus root squared. The 16 result bits
         // give the floor root for inputs below 2 to the 32; 100 yields 10.
         long root = 0L;
         long bit = 32768L;
         long shift = 15L;

         do {
            long trial = (root << 1) + bit << (int)shift;
            --shift;
            if (value >= trial) {
               root += bit;
               value -= trial;
            }
         } while ((bit >>= 1) > 0L);

         return (int)root;
      }
   }

   /**
    * Header layout is total entry count, chunk count, then the first entry of each chunk, all
    * 16-bit little endian, followed by chunk 0's offset table. A repeat call with the loaded name
    * does nothing.
    */
   private static void loadResource(String name) {
      if (currentResource == null || name.compareTo(currentResource) != 0) {
         closeStream();
         currentResource = name;
         resourceStream = openResourceStream(name);
         totalSize = (short)readShort();
         chunkStarts = new short[chunkCount = (short)readShort()];

         for(int i = 0; i < chunkCount; ++i) {
            chunkStarts[i] = (short)readShort();
         }

         currentChunk = 0;
         loadChunkIndex();
      }
   }

   private static InputStream openResourceStream(String name) {
      // Lookup goes through the String class's getResourceAsStream; a missing resource leaves the
      // stream null.
      Class type = name.getClass();
      String path = name;
      if (index >= 1) {
         if (type != null) {
            return type.getResourceAsStream(path);
         } else {
            if (!path.startsWith("/")) {
               path = new StringBuffer().append("/").append(path).toString();
            }

            return "".getClass().getResourceAsStream(path);
         }
      } else {
         return null;
      }
   }

   /**
    * The last chunk runs up to totalSize. With chunkStarts {0, 40} and totalSize 100, chunk 1
    * holds 60 entries, so 61 offsets are read.
    */
   private static void loadChunkIndex() {
      int entries;
      if (currentChunk == chunkCount - 1) {
         entries = totalSize - chunkStarts[currentChunk];
      } else {
         entries = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
      }

      chunkOffsets = new int[entries + 1];

      for(int i = 0; i < entries + 1; ++i) {
         chunkOffsets[i] = readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
      }
   }

   private static void closeStream() {
      if (resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         resourceStream = null;
      }

      // Reset because the next opened stream starts again at byte 0.
      streamPos = 0;
      System.gc();
   }

   // Positions the stream at the given entry (switching chunk files as needed) and returns its remaining length
   private static int seekToOffset(int entry) {
      int chunk;
      // Walks down to the last chunk whose first entry is not past the requested one; entry 45
      // with starts {0, 40} selects chunk 1.
      for(chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > entry; --chunk) {
      }

      if (currentChunk != chunk) {
         currentChunk = chunk;
         closeStream();
         // Chunk 0 is reopened through loadResource, with currentResource cleared to get past its
         // same-name check, because that file begins with the archive header; other chunks are
         // named "<name>.<n>" and begin straight with their offset table.
         if (currentChunk == 0) {
            String name = currentResource;
            currentResource = null;
            loadResource(name);
         } else {
            resourceStream = openResourceStream(new StringBuffer(String.valueOf(currentResource)).append(".").append(currentChunk).toString());
            loadChunkIndex();
         }
      } else if (resourceStream == null) {
         if (currentChunk == 0) {
            String name = currentResource;
            currentResource = null;
            loadResource(name);
         } else {
            resourceStream = openResourceStream(new StringBuffer(String.valueOf(currentResource)).append(".").append(currentChunk).toString());
         }
      }

      int localIndex = entry - chunkStarts[currentChunk];
      int offset = chunkOffsets[localIndex];
      int length = chunkOffsets[localIndex + 1] - chunkOffsets[localIndex];
      // An InputStream cannot rewind, so a backward seek reopens the file and skips from 0, while
      // a forward seek skips only the gap.
      if (streamPos != offset) {
         if (streamPos > offset) {
            closeStream();
            if (currentChunk == 0) {
               resourceStream = openResourceStream(currentResource);
            } else {
               resourceStream = openResourceStream(new StringBuffer(String.valueOf(currentResource)).append(".").append(currentChunk).toString());
            }
         } else {
            offset -= streamPos;
         }

         skipBytes(offset);
      }

      // For an entry spanning offsets 120 to 130 this reads one byte into recordPosition and
      // returns 9.
      if (length > 0) {
         recordPosition = readByte();
         --length;
      }

      return length;
   }

   private static byte[] readBytes(int entry) {
      byte[] data;
      readInto(data = new byte[seekToOffset(entry)], 0, data.length);
      return data;
   }

   /**
    * Skips by reading into a shared 256-byte scratch buffer, so readInto advances streamPos along
    * with the stream.
    */
   private static void skipBytes(int count) {
      if (count == 0) {
         return;
      } else {
         if (skipBuffer == null) {
            skipBuffer = new byte[256];
         }

         while(count > 256) {
            readInto(skipBuffer, 0, 256);
            count -= 256;
         }

         if (count > 0) {
            readInto(skipBuffer, 0, count);
         }

      }
   }

   /**
    * A read failure yields 0 and end of stream yields -1, and streamPos advances either way.
    */
   private static int readByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception e) {
      }

      ++streamPos;
      return value;
   }

   private static int readShort() {
      return readByte() & 255 | (readByte() & 255) << 8;
   }

   private static int readInto(byte[] buffer, int offset, int length) {
      int pos = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = resourceStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
         }
      } catch (Exception e) {
      }

      // streamPos advances by the requested length, not by what the loop counted.
      streamPos += length;
      return length;
   }

   private static Object readObject(int entry) {
      seekToOffset(entry);
      counter = 0;
      Object value = readValue(resourceStream);
      // readValue bypasses readByte, so its byte count is added here to keep streamPos in step.
      streamPos += counter;
      return value;
   }

   /**
    * Runs only once. The format is a count byte, then for each string a length byte and its bytes,
    * so both limits are 255. The archive's stream is saved and put back afterwards.
    */
   private static void loadStringTable(String name) {
      if (resources == null) {
         InputStream previous = resourceStream;
         resourceStream = openResourceStream(name);
         int count;
         resources = new byte[count = readByte()][];

         for(int i = 0; i < count; ++i) {
            int length = readByte();
            resources[i] = new byte[length];
            readInto(resources[i], 0, length);
         }

         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         resourceStream = previous;
      }
   }

   /**
    * An id past the table or a failed UTF-8 decode gives an empty string.
    */
   public static String getString(int id) {
      if (id >= resources.length) {
         return "";
      } else {
         try {
            return new String(resources[id], "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   private static long getTimeChecked() {
      if (checkSeedD != computeKey(stringTable[9]) - keyOffset) {
         return 0L;
      } else {
         return frameStartTime;
      }
   }

   public static final void drawLine(int x1, int y1, int x2, int y2) {
      // Endpoints are swapped so the line is always drawn from its upper end.
      if (y1 > y2) {
         int swapX = x1;
         x1 = x2;
         x2 = swapX;
         int swapY = y1;
         y1 = y2;
         y2 = swapY;
      }

      graphics.drawLine(x1, y1, x2, y2);
   }

   private static void vibrate() {
      try {
         // frameStartTime is the clock here, and the next vibration is allowed 200 ms later even
         // though each one is asked to last 500 ms; any failure is ignored.
         if (vibrateUntil < frameStartTime) {
            display.vibrate(500);
            vibrateUntil = frameStartTime + 200L;
         }
      } catch (Exception e) {
      }

   }

   private static int writeByte(byte[] buffer, int pos, byte value) {
      buffer[pos++] = value;
      return pos;
   }

   /**
    * Little endian with the returned next position, so calls chain: value 0x1234 writes 0x34 then
    * 0x12 and returns pos + 2.
    */
   static int writeShort(byte[] buffer, int pos, short value) {
      buffer[pos++] = (byte)value;
      buffer[pos++] = (byte)(value >>> 8);
      return pos;
   }

   static int writeInt(byte[] buffer, int pos, int value) {
      buffer[pos++] = (byte)value;
      buffer[pos++] = (byte)(value >>> 8);
      buffer[pos++] = (byte)(value >>> 16);
      buffer[pos++] = (byte)(value >> 24);
      return pos;
   }

   /**
    * getShort and getInt read back the little-endian layout of writeShort and writeInt.
    */
   static short getShort(byte[] buffer, int pos) {
      return (short)(buffer[pos++] & 255 | (buffer[pos] & 255) << 8);
   }

   static int getInt(byte[] buffer, int pos) {
      return buffer[pos++] & 255 | (buffer[pos++] & 255) << 8 | (buffer[pos++] & 255) << 16 | (buffer[pos] & 255) << 24;
   }

   // Header byte: high nibble is the element width, bit 3 selects a 16-bit count, low bits the element type
   private static Object readValue(InputStream stream) {
      Object value = null;

      try {
         int header = readUnsignedByte(stream);
         int width = header >> 4;
         int kind = header & 7;
         int count;
         // For example, header 0x1A gives width 1, a 16-bit count and kind 2, so it holds that
         // many 16-bit values sign-extended into an int array.
         if ((header & 8) != 0) {
            count = readUnsignedShort(stream);
         } else {
            count = readUnsignedByte(stream);
         }

         switch(kind) {
         case 0: {
            byte[] bytes = new byte[count];

            for(int i = 0; i < count; ++i) {
               bytes[i] = (byte)readUnsignedByte(stream);
            }

            value = bytes;
            break;
         }
         case 1: {
            short[] shorts = new short[count];
            // Width 0 stores each element as one byte, sign-extended through the byte cast.
            if (width == 0) {
               for(int i = 0; i < count; ++i) {
                  shorts[i] = (byte)readUnsignedByte(stream);
               }
            } else {
               for(int i = 0; i < count; ++i) {
                  shorts[i] = (short)readUnsignedShort(stream);
               }
            }

            value = shorts;
            break;
         }
         case 2: {
            int[] ints = new int[count];
            if (width == 0) {
               for(int i = 0; i < count; ++i) {
                  ints[i] = (byte)readUnsignedByte(stream);
               }
            } else if (width == 1) {
               for(int i = 0; i < count; ++i) {
                  ints[i] = (short)readUnsignedShort(stream);
               }
            } else {
               for(int i = 0; i < count; ++i) {
                  ints[i] = readUnsignedByte(stream) & 255 | (readUnsignedByte(stream) & 255) << 8 | (readUnsignedByte(stream) & 255) << 16 | (readUnsignedByte(stream) & 255) << 24;
               }
            }

            value = ints;
            break;
         }
         // Kinds 3 to 7 are arrays of nested values: kind & 3 picks byte, short or int, where 3
         // counts as int. Width 2 makes each element a plain array, and any other width makes it
         // an array of arrays; every element is decoded recursively.
         default: {
            Object[] items;
            switch(kind & 3) {
            case 0:
               if (width == 2) {
                  items = new byte[count][];
               } else {
                  items = new byte[count][][];
               }
               break;
            case 1:
               if (width == 2) {
                  items = new short[count][];
               } else {
                  items = new short[count][][];
               }
               break;
            default:
               if (width == 2) {
                  items = new int[count][];
               } else {
                  items = new int[count][][];
               }
            }

            for(int i = 0; i < count; ++i) {
               items[i] = readValue(stream);
            }

            value = items;
         }
         }
      } catch (Exception e) {
      }

      return value;
   }

   private static int readUnsignedByte(InputStream stream) throws IOException {
      int read;
      // Only bytes actually read are counted; end of stream returns -1 uncounted.
      if ((read = stream.read()) >= 0) {
         ++counter;
      }

      return read;
   }

   private static int readUnsignedShort(InputStream stream) throws IOException {
      return readUnsignedByte(stream) & 255 | (readUnsignedByte(stream) & 255) << 8;
   }

   private static void closeRecordStore() {
      if (recordStore == null) {
         return;
      } else {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
         }

         recordStore = null;
      }
   }

   private static void openRecordStore(String name) throws RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
   }

   /**
    * Opens the store, creating it if absent, and returns record 1 when there is one; the store is
    * closed again on every path, and an empty store or any store error gives null.
    */
   private static byte[] loadRecord(String name) {
      byte[] data = null;

      try {
         openRecordStore(name);
         if (recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         data = null;
      }

      closeRecordStore();
      return data;
   }

   // RC4 key schedule
   private void initCipher(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.keyBuffer[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // keyBuffer holds signed bytes, but the final mask keeps j in 0 to 255 anyway. An empty
         // key would divide by zero here.
         j = j + this.keyBuffer[i] + key[i % key.length] & 255;
         byte swap = this.keyBuffer[i];
         this.keyBuffer[i] = this.keyBuffer[j];
         this.keyBuffer[j] = swap;
      }

      // The cursors are reset so that decrypt starts at the beginning of the keystream.
      this.cursorX6 = 0;
      this.cursorY4 = 0;
   }

   /**
    * Walks the bytes from last to first with hash = hash * 147 ^ byte, starting from 147; "A"
    * gives 21609 ^ 65 = 21544 and an empty string returns 147.
    */
   static final int computeKey(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int pos = bytes.length;

         while(pos > 0) {
            --pos;
            hash = hash * 147 ^ bytes[pos];
         }

         return hash;
      } catch (Exception e) {
         return hash;
      }
   }

   public static long getMillis() {
      if (index >= 1) {
         return System.currentTimeMillis();
      } else {
         return 0L;
      }
   }

   private static String decodeString(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = 0;

      for(int i = 0; i < chars.length; ++i) {
         // Each char becomes (c - 1) XOR its position: 'b' at position 0 gives 'a', and 'c' at
         // position 1 gives 98 ^ 1 = 99.
         chars[i] = (char)(chars[i] - 1 ^ key++);
      }

      return new String(chars);
   }

   // RC4 keystream applied to input from offset 8, written to output from offset 0
   private void decrypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
      // The i and j cursors are carried over between calls, so consecutive calls continue one
      // keystream.
      int i = this.cursorX6;
      int j = this.cursorY4;

      for(int n = 0; n < length; ++n) {
         i = i + 1 & 255;
         j = j + this.keyBuffer[i] & 255;
         byte swap = this.keyBuffer[i];
         this.keyBuffer[i] = this.keyBuffer[j];
         this.keyBuffer[j] = swap;
         output[0 + n] = (byte)(input[8 + n] ^ this.keyBuffer[this.keyBuffer[i] + this.keyBuffer[j] & 255]);
      }

      this.cursorX6 = i;
      this.cursorY4 = j;
   }

   // SHA-1 initial state
   private final void resetDigest() {
      this.digestA = 1732584193;
      this.digestB = -271733879;
      this.digestC = -1732584194;
      this.digestD = 271733878;
      this.digestE = 0;
      // elapsedTime counts message bits already compressed and bufferLen counts bytes waiting in
      // blockBuffer.
      this.elapsedTime = 0L;
      this.bufferLen = 0;
      this.digestE = -1009589776;
      this.blockBuffer = new byte[64];
      this.frameInts = new int[80];
   }

   private static void putIntBE(byte[] buffer, int pos, int value) {
      buffer[pos] = (byte)(value >> 24);
      buffer[pos + 1] = (byte)(value >>> 16);
      buffer[pos + 2] = (byte)(value >>> 8);
      buffer[pos + 3] = (byte)value;
   }

   // SHA-1 compression of one 64-byte block
   private void processBlock(byte[] block, int pos) {
      int[] words = this.frameInts;

      for(int i = 0; i < 16; pos += 4) {
         words[i] = block[pos] << 24 | (block[pos + 1] & 255) << 16 | (block[pos + 2] & 255) << 8 | block[pos + 3] & 255;
         ++i;
      }

      // The 16 big-endian words are expanded to 80, each the XOR of four earlier words rotated
      // left by one.
      for(int i = 16; i < 80; ++i) {
         int mixed = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
         words[i] = mixed << 1 | mixed >>> 31;
      }

      int stateA = this.digestA;
      int stateB = this.digestB;
      int stateC = this.digestC;
      int stateD = this.digestD;
      int stateE = this.digestE;

      int round;
      for(round = 0; round < 20; ++round) {
         int temp = (stateA << 5 | stateA >>> 27) + (stateB & stateC | ~stateB & stateD) + stateE + words[round] + 1518500249;
         stateE = stateD;
         stateD = stateC;
         stateC = stateB << 30 | stateB >>> 2;
         stateB = stateA;
         stateA = temp;
      }

      for(; round < 40; ++round) {
         int temp = (stateA << 5 | stateA >>> 27) + (stateB ^ stateC ^ stateD) + stateE + words[round] + 1859775393;
         stateE = stateD;
         stateD = stateC;
         stateC = stateB << 30 | stateB >>> 2;
         stateB = stateA;
         stateA = temp;
      }

      for(; round < 60; ++round) {
         int temp = (stateA << 5 | stateA >>> 27) + (stateB & stateC | stateB & stateD | stateC & stateD) + stateE + words[round] - 1894007588;
         stateE = stateD;
         stateD = stateC;
         stateC = stateB << 30 | stateB >>> 2;
         stateB = stateA;
         stateA = temp;
      }

      for(; round < 80; ++round) {
         int temp = (stateA << 5 | stateA >>> 27) + (stateB ^ stateC ^ stateD) + stateE + words[round] - 899497514;
         stateE = stateD;
         stateD = stateC;
         stateC = stateB << 30 | stateB >>> 2;
         stateB = stateA;
         stateA = temp;
      }

      this.digestA += stateA;
      this.digestB += stateB;
      this.digestC += stateC;
      this.digestD += stateD;
      this.digestE += stateE;
      // Each compressed block adds 512 bits to the message length used for padding.
      this.elapsedTime += 512L;
   }

   private final byte[] finishDigest() {
      byte[] digest = new byte[20];
      byte[] block;
      if ((block = this.blockBuffer) != null) {
         int length = this.bufferLen;
         // The total length in bits covers compressed blocks plus buffered bytes.
         long bits = this.elapsedTime + (length << 3);
         block[length++] = -128;
         // The 0x80 marker plus the 8-byte length must fit in one block. With 60 bytes buffered,
         // length becomes 61, so an extra zero-padded block is flushed first; with 55 buffered,
         // everything fits in one block.
         if (length > 56) {
            while(length < 64) {
               block[length++] = 0;
            }

            this.processBlock(block, 0);
            length = 0;
         }

         while(length < 56) {
            block[length++] = 0;
         }

         putIntBE(block, 56, (int)(bits >> 32));
         putIntBE(block, 60, (int)bits);
         this.processBlock(block, 0);
         // The buffers are dropped, so a second call returns the same digest without padding
         // again; updateDigest cannot be used after this until resetDigest runs.
         this.blockBuffer = null;
         this.frameInts = null;
      }

      putIntBE(digest, 0, this.digestA);
      putIntBE(digest, 4, this.digestB);
      putIntBE(digest, 8, this.digestC);
      putIntBE(digest, 12, this.digestD);
      putIntBE(digest, 16, this.digestE);
      return digest;
   }

   private final void updateDigest(byte[] data, int offset, int length) {
      // A partly filled block is completed first. With 50 bytes buffered and 100 incoming, 14
      // finish that block, one 64-byte block is compressed straight from data, and 22 are
      // buffered.
      if (this.bufferLen > 0) {
         int free = 64 - this.bufferLen;
         if (length >= free) {
            System.arraycopy(data, offset, this.blockBuffer, this.bufferLen, free);
            this.processBlock(this.blockBuffer, 0);
            this.bufferLen = 0;
            offset += free;
            length -= free;
         }
      }

      for(; length >= 64; length -= 64) {
         this.processBlock(data, offset);
         offset += 64;
      }

      // Leftover bytes, or all of a short input that cannot fill the block, wait in blockBuffer
      // for the next update or for finishDigest.
      System.arraycopy(data, offset, this.blockBuffer, this.bufferLen, length);
      this.bufferLen += length;
   }

   /**
    * Big-endian read, the counterpart of putIntBE.
    */
   private static int getIntBE(byte[] buffer, int pos) {
      return (buffer[pos] & 255) << 24 | (buffer[pos + 1] & 255) << 16 | (buffer[pos + 2] & 255) << 8 | buffer[pos + 3] & 255;
   }
}
