import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
  public Player player;
  public int angleIndex, playerX, playerY;
  public byte currentLevel;
  public short[] maskPos;
  public int[] depthBuffer;
  public short[] cellData;
  public byte[] envelope;
  public short[] frameBuffer;
  public short[][] patternTable;
  public int[][] cellGrid;
  public int[][] enemyData;
  public byte[][] animFrames;
  public int[][] extraData, groupTable;
  public byte[][] frameBuffersSource = { null, null, null };
  public byte cheatStep;
  public int[] cornerX = { 0, 176, 176, 0 };
  public int[] bounds = { 0, 0, 208, 208 };
  public short textIndex;
  public byte levelIndex;
  public String[] texts = new String[58];
  public String[][] labelTable;
  public byte speed, colIndex, animFrame3;
  /**
   * Doubles as the 6-byte options record: level, fx, music, gameOver, fullScreen, levelIndex.
   * These initial values seed a new store.
   */
  public byte[] directions = { 0, 1, 1, 1, 1, -1 };
  /**
   * -2 matches no real track, so the first playTrack(n >= 0) always builds a player.
   */
  public byte currentTrack = -2;
  public boolean fullScreenOn, musicEnabled, gameOver, downHeld;
  public byte baseSpeedA = (byte) 12, baseSpeedB = (byte) 76, baseSpeedC = (byte) 40;
  public byte gridSize = (byte) 39, cellPad = (byte) 4, borderWidth = (byte) 2;
  public boolean collected, fxOn;
  /**
   * Row n is {2n, 2n + 1}.
   */
  public static final byte[][] cellIndex = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 }, { 10, 11 },
      { 12, 13 }, { 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21 }, { 22, 23 }, { 24, 25 }, { 26, 27 }, { 28, 29 },
      { 30, 31 }, { 32, 33 }, { 34, 35 }, { 36, 37 } };

  // Draws each column twice-wide, mirrored up and down from the screen's middle row.
  private void drawColumns() {
    for (int cell = baseSpeedA; cell < baseSpeedB; cell++) {
      short data = cellData[cell];
      int depth = (depthBuffer[cell] >>> 10) + borderWidth;
      int shiftA = data >>> 12 & 0x3f;
      int shiftB = data >>> 6 & 0x3f;
      // The low 6 bits must be 1..19; 0 gives index -1 and throws.
      byte rowA = cellIndex[(data & 0x3f) - 1][0];
      byte rowB = cellIndex[(data & 0x3f) - 1][1];
      // While collected, every column uses mask 0xff00 instead of its envelope entry.
      int mask = collected ? 0xff00 : maskPos[envelope[cell]];
      short[] patternA = patternTable[rowA];
      short[] patternB = patternTable[rowB];
      int maxDepth = depth > baseSpeedC ? baseSpeedC : depth;
      // Rows are 176 shorts wide and 9504 is 54 * 176, so top starts on row 54 and bottom on row
      // 55; each pass writes one row above and one below that seam.
      int top = (cell << 1) + 9504;
      int bottom = top + 176;
      // end is row 55 + maxDepth, so at most baseSpeedC rows are drawn each way however large
      // depth gets.
      int end = maxDepth * 176 + 9680;
      int step = 0;
      while (bottom < end) {
        // step grows by 32 per row, so screen row k reads pattern row 32k / depth before the shift
        // and OR; with depth 16, row k reads row 2k.
        int index = (step / depth << shiftA | shiftB);
        // bottom | 1 equals bottom + 1 only because bottom is always even (176 and cell << 1 are
        // both even), so each column fills two adjacent pixels.
        frameBuffer[bottom | 1] = frameBuffer[bottom] = (short) (patternA[index] & mask);
        frameBuffer[top | 1] = frameBuffer[top] = (short) (patternB[index] & mask);
        bottom += 176;
        top -= 176;
        step += 32;
      }
    }
  }

  private void loadGridData(int index) throws IOException {
    DataInputStream stream = new DataInputStream(getClass()
        .getResourceAsStream(String.valueOf(String.valueOf(new StringBuffer("/hp").append(index).append(".l")))));
    // skip the file header
    for (int skip = 0; skip < 68 * 2; skip++) {
      stream.readByte();
    }
    // 32 x 32 ints: 4096 bytes after the 136-byte header.
    cellGrid = new int[32][32];
    for (int row = 0; row < cellGrid.length; row++) {
      for (int col = 0; col < cellGrid[row].length; col++) {
        cellGrid[row][col] = stream.readInt();
      }
    }
    stream.close();
  }

  private void loadLevel(byte level, boolean full) throws IOException {
    // Level 0 reads "/1.l".
    DataInputStream stream = new DataInputStream(getClass()
        .getResourceAsStream(String.valueOf(String.valueOf(new StringBuffer("/").append(level + 1).append(".l")))));
    // skip the file header
    for (int skip = 0; skip < 68 * 2; skip++) {
      stream.readByte();
    }
    if (full) {
      angleIndex = stream.readByte();
      playerX = stream.readShort();
      playerY = stream.readShort();
    } else {
      // The spawn fields are still read so the stream stays aligned with the tables after them.
      stream.readByte();
      stream.readShort();
      stream.readShort();
    }
    // Counts are signed bytes, so a count byte of 128 or more reads as negative and throws.
    enemyData = new int[stream.readByte()][];
    for (int i = 0; i < enemyData.length; i++) {
      enemyData[i] = new int[stream.readByte()];
      for (int j = 0; j < enemyData[i].length; j++) {
        enemyData[i][j] = stream.readInt();
      }
    }
    animFrames = new byte[stream.readByte()][7 * 2];
    for (int i = 0; i < animFrames.length; i++) {
      for (int j = 0; j < 7 * 2; j++) {
        animFrames[i][j] = stream.readByte();
      }
    }
    extraData = new int[stream.readByte()][(byte) (6 + 3)];
    for (int i = 0; i < extraData.length; i++) {
      for (int j = 0; j < extraData[0].length; j++) {
        extraData[i][j] = stream.readInt();
      }
    }
    groupTable = new int[stream.readByte()][3];
    for (int i = 0; i < groupTable.length; i++) {
      for (int j = 0; j < groupTable[0].length; j++) {
        groupTable[i][j] = stream.readInt();
      }
    }
    stream.close();
  }

  public void syncOptions(boolean save, boolean levelOnly) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("rl3da2", true);
      if (save) {
        if (levelOnly) {
          directions[0] = currentLevel;
        } else {
          directions[1] = (byte) (fxOn ? 1 : 0);
          directions[2] = (byte) (musicEnabled ? 1 : 0);
          directions[3] = (byte) (gameOver ? 1 : 0);
          directions[4] = (byte) (fullScreenOn ? 1 : 0);
          directions[5] = levelIndex;
        }
        // The whole 6-byte array is written, so a levelOnly save also stores slots 1..5 as last
        // loaded or saved, not the current flags.
        store.setRecord(1, directions, 0, 6);
      } else {
        if (store.getNumRecords() > 0) {
          directions = store.getRecord(1);
        } else {
          // An empty store is seeded with the current array, which becomes record 1, the id
          // setRecord and getRecord use.
          store.addRecord(directions, 0, 6);
        }
        fxOn = directions[1] != 0;
        musicEnabled = directions[2] != 0;
        gameOver = directions[3] != 0;
        fullScreenOn = directions[4] != 0;
        // Slot 0 is not read back; currentLevel stays as it was.
        levelIndex = directions[5];
      }
    } catch (Exception e) {
      System.out.println(e);
    } finally {
      try {
        // If opening failed, store is null and the empty catch absorbs the resulting exception.
        store.closeRecordStore();
      } catch (Exception ig) {
      }
    }
  }

  private void loadMusic() throws Exception {
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("hudba.mid"));
    frameBuffersSource[0] = new byte[stream.available()];
    DataInputStream stream1 = new DataInputStream(getClass().getResourceAsStream("bonus.mid"));
    frameBuffersSource[1] = new byte[stream1.available()];
    DataInputStream stream2 = new DataInputStream(getClass().getResourceAsStream("samopal.mid"));
    frameBuffersSource[2] = new byte[stream2.available()];
    stream.readFully(frameBuffersSource[0]);
    stream1.readFully(frameBuffersSource[1]);
    stream2.readFully(frameBuffersSource[2]);
    try {
      stream.close();
      stream1.close();
      stream2.close();
    } catch (Exception ig) {
    }
  }

  // track -1 stops the current player, -2 restarts it without rewinding
  private void playTrack(int track) {
    try {
      if (track >= 0 && currentTrack != track) {
        currentTrack = (byte) track;
        Player newPlayer = Manager.createPlayer(new ByteArrayInputStream(frameBuffersSource[track]), "audio/midi");
        newPlayer.realize();
        newPlayer.prefetch();
        // Track 0 loops forever; the others play once.
        if (track == 0)
          newPlayer.setLoopCount(-1);
        else
          newPlayer.setLoopCount(1);
        player = null;
        player = newPlayer;
      }
      // Requesting the track already playing lands here and restarts it from time 0.
      if (track > -2 && player.getState() == Player.STARTED) {
        player.stop();
        player.setMediaTime(0);
      }
      if (track != -1)
        player.start();
    } catch (MediaException exc) {
      System.out.println(exc);
    } catch (Exception exc) {
      System.out.println(exc);
    }
  }

  // Each language line reads "xx,Name": a two-letter code before the comma, the label after it.
  private void loadLanguage() {
    short[] chars = readCharArray("/lang.txt");
    // Three slots per comma; 25 slots fit at most 8 entries and leave marks[24] as the zero that
    // ends the second loop, so a ninth comma throws.
    short[] marks = new short[25];
    int count = 0;
    // textIndex is a shared short field that readCharArray and these loops all reset.
    for (textIndex = 0; textIndex < chars.length; textIndex++) {
      if (chars[textIndex] == ',') {
        // A comma needs at least two chars before it.
        marks[count] = chars[textIndex - 2];
        marks[count + 1] = chars[textIndex - 1];
        marks[count + 2] = textIndex;
        count += 3;
      }
    }
    labelTable = new String[2][count / 3];
    for (textIndex = 0; marks[textIndex] != 0; textIndex += 3) {
      labelTable[0][textIndex / 3] = String.valueOf(String.valueOf(new StringBuffer(
          String.valueOf(String.valueOf((char) marks[textIndex]))).append("").append((char) marks[textIndex + 1])));
      int pos = marks[textIndex + 2] + 1;
      labelTable[1][textIndex / 3] = "";
      // A label runs to the next CR (13) or the end of the file, so it keeps any later commas on
      // its line.
      while (pos < chars.length && chars[pos] != 13) {
        String[] row = labelTable[1];
        int slot = textIndex / 3;
        row[slot] = String.valueOf(String.valueOf(row[slot])).concat(String.valueOf(String.valueOf((char) chars[pos++])));
      }
    }
  }

  private void loadText(String name) {
    short[] chars = readCharArray(String.valueOf(String.valueOf(new StringBuffer("/text-").append(name).append(".txt"))));
    int pos = 0;
    for (textIndex = 0; textIndex < texts.length; textIndex++) {
      texts[textIndex] = "";
      // Every line must end in CR LF; the loop stops at the CR and pos += 2 skips both. The file
      // must hold all 58 lines, or chars runs out and throws.
      while (chars[pos] != 13 && chars[pos + 1] != 10) {
        String[] t = texts;
        short s = textIndex;
        t[s] = String.valueOf(String.valueOf(t[s])).concat(String.valueOf(String.valueOf((char) chars[pos++])));
      }
      pos += 2;
    }
  }

  private byte[] readResource(String name) {
    byte[] data = null;
    InputStream stream = null;
    ByteArrayOutputStream outStream = null;
    try {
      stream = getClass().getResourceAsStream(name);
      if (stream != null) {
        outStream = new ByteArrayOutputStream();
        for (int value = stream.read(); value >= 0; value = stream.read()) {
          outStream.write(value);
        }
        data = outStream.toByteArray();
      }
    } catch (Exception exc) {
    } finally {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (Exception ig) {
      }
      try {
        if (outStream != null) {
          outStream.close();
        }
      } catch (Exception ig) {
      }
    }
    return data;
  }

  // Decodes a UTF-8 resource into chars, dropping the first one.
  private short[] readCharArray(String name) {
    // readResource returns null when the resource is absent or reading fails.
    byte[] bytes = readResource(name);
    short[] chars = new short[bytes.length];
    int count = 0;
    for (textIndex = 0; textIndex < bytes.length;) {
      // Two-byte example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
      short lead = (short) (bytes[textIndex] & 0xff);
      switch (lead >> 5) {
        default:
          break;
        case 0:
        case 1:
        case 2:
        case 3:
          textIndex++;
          chars[count++] = lead;
          break;
        case 6:
          textIndex += 2;
          chars[count++] = (short) ((lead & 0x1f) << 6 | (bytes[textIndex - 1] & 0x3f));
          break;
        case 7:
          textIndex += 3;
          chars[count++] = (short) ((lead & 0xf) << 12 | (bytes[textIndex - 2] & 0x3f) << 6
              | (bytes[textIndex - 1] & 0x3f) << 0);
          break;
      }
    }
    // Needs at least one decoded char; an empty resource gives a negative size.
    short[] result = new short[count - 1];
    System.arraycopy(chars, 1, result, 0, count - 1);
    return result;
  }
}
