/*
 * Runs the game as a MIDlet: the first startApp loads the high-score record, seven tunes, the
 * colour palettes and the intro and font sprites, then builds one RaceCanvas, which later starts
 * only show again. The scores and the sound and vibration settings live in record 1 of the
 * "HiScore" store, and loadScores and saveScores must write and read its fields in the same order.
 * The static app reference lets quitGame end the MIDlet from anywhere.
 */
package dakar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet principal del juego Dakar
 */
public class MainClass extends MIDlet implements GameConstants {
    
    /**
     * Five score slots. saveScores writes them as five ints, then soundOn and vibrationOn, so
     * the stored record is 7 × 4 = 28 bytes.
     */
    public static int[] scores;
    public int vibrationOn;
    /**
     * Written and read as a full int after the five scores, with soundOn before vibrationOn.
     */
    public int soundOn;
    
    // Estado
    public int flagB;
    private RaceCanvas gameCanvas;
    public static MainClass app;
    public byte modeByte;
    /**
     * Each load or save opens and closes the store, so it is not held open between calls.
     */
    public static RecordStore recordStore;
    
    static {
        System.gc();
        // Allocated when the class loads, so the score helpers work before loadScores runs; until
        // they are filled, every slot is 0.
        scores = new int[5];
    }
    
    public MainClass() {
        // Set when the platform creates the MIDlet and cleared by quitGame, so static callers
        // cannot use it after quitting.
        app = this;
    }
    
    public void startApp() {
        // Sets light 0 to level 100 while the game runs; destroyApp turns it back to 0.
        DeviceControl.setLights(0, 100);
        System.gc();
        
        // Besides the record store, this fills RaceCanvas's static sounds, palette buffer and
        // sprite sets, so it runs before the canvas is built. A resume shows the running canvas.
        if (gameCanvas == null) {
            loadScores();
            gameCanvas = new RaceCanvas();
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
        DeviceControl.setLights(0, 0);
    }
    
    public static void quitGame() {
        // destroyApp only turns the light off; notifyDestroyed then tells the platform that the
        // MIDlet has ended.
        app.destroyApp(true);
        app.notifyDestroyed();
        app = null;
    }
    
    public static void resetScores() {
        loadDefaultScores();
        resetLastScore();
    }
    
    /**
     * Fills slots 0-3 only; resetLastScore restores slot 4, and resetScores calls both.
     */
    public static void loadDefaultScores() {
        for (int i = 0; i < 4; i++) {
            scores[i] = GameConstants.scoreDefaults[i];
        }
    }
    
    public static void resetLastScore() {
        scores[4] = GameConstants.scoreDefaults[4];
    }
    
    /**
     * Mode 1 adds the record, which gets ID 1 in a new store; any other mode overwrites record 1,
     * so that record must already exist. Any exception is swallowed.
     */
    public void saveScores(byte mode) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            for (int i = 0; i < 5; i++) {
                dos.writeInt(scores[i]);
            }
            dos.writeInt(soundOn);
            dos.writeInt(vibrationOn);
            dos.close();
            
            byte[] buffer = baos.toByteArray();
            recordStore = RecordStore.openRecordStore("HiScore", true);
            
            if (mode == 1) {
                recordStore.addRecord(buffer, 0, buffer.length);
            } else {
                recordStore.setRecord(1, buffer, 0, buffer.length);
            }
            
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    private void loadScores() {
        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            
            // On first run this sets defaults, sound on and vibration on. The store is closed
            // before saveScores because that method opens and closes it again.
            if (recordStore.getNumRecords() == 0) {
                resetScores();
                soundOn = 1;
                vibrationOn = 1;
                recordStore.closeRecordStore();
                saveScores((byte)1);
            } else {
                // Only record 1 is read, and its first 28 bytes fill the five scores and the two
                // settings.
                byte[] buffer = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                
                for (int i = 0; i < 5; i++) {
                    scores[i] = dis.readInt();
                }
                soundOn = dis.readInt();
                vibrationOn = dis.readInt();
                dis.close();
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        
        // Cargar sonidos
        byte[] buffer = new byte[156];
        // tunes.bin holds seven tunes back to back (156, 114, 18, 27, 53, 43 and 51 bytes, 462 in
        // all). Each readFully takes the next one, so the sizes and their order must match the
        // file.
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/dakar/resources/tunes.bin"));
            is.readFully(buffer);
            RaceCanvas.introSound = new Sound(buffer, 1);
            
            buffer = new byte[114];
            is.readFully(buffer);
            RaceCanvas.titleSound = new Sound(buffer, 1);
            
            buffer = new byte[18];
            is.readFully(buffer);
            RaceCanvas.waitSound = new Sound(buffer, 1);
            
            buffer = new byte[27];
            is.readFully(buffer);
            RaceCanvas.pickupSound = new Sound(buffer, 1);
            
            buffer = new byte[53];
            is.readFully(buffer);
            RaceCanvas.finishSound = new Sound(buffer, 1);
            
            buffer = new byte[43];
            is.readFully(buffer);
            RaceCanvas.timeOutSound = new Sound(buffer, 1);
            
            buffer = new byte[51];
            is.readFully(buffer);
            RaceCanvas.gameOverSound = new Sound(buffer, 1);
            
            is.close();
        } catch (IOException e) {
        }
        buffer = null;
        
        // Cargar paletas
        try {
            DataInputStream dis = new DataInputStream(
                getClass().getResourceAsStream("/dakar/resources/paletas.bin"));
            // 576 shorts make 36 palettes of 16 colours, in the 4444 ARGB form that FrameSet draws
            // with.
            RaceCanvas.paletteColors = new short[576];
            for (int i = 0; i < 576; i++) {
                RaceCanvas.paletteColors[i] = dis.readShort();
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
        }
        
        // Cargar sprites
        RaceCanvas.introFrames = new FrameSet(null, "/dakar/resources/topgam_total.bin",
                (short) 3, (short) 0, INTRO_PALETTES, INTRO_TRANSPARENCY, (byte) 6, INTRO_SIZES);
        
        // The palettes must already be loaded for the intro set above, which format 6 decodes into
        // images while it is being built. The font, format 8, keeps its packed bytes and needs the
        // palettes only when it is decoded later.
        RaceCanvas.fontSprites = new FrameSet(null, "/dakar/resources/typo.bin",
                (short) 91, (short) 0, FONT_PALETTE, TRANSPARENT, (byte) 8, GLYPH_SIZE);
    }
}
