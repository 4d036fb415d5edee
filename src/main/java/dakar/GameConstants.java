/*
 * Holds the game's fixed text, key and layout numbers, default scores, and the size, palette and
 * transparency tables passed to FrameSet; FrameSet and MainClass implement the interface to read
 * them unqualified. The tables follow FrameSet's rule that a one-entry palette or transparency
 * array, or a two-value size array, applies to every frame. Longer arrays give one entry, or one
 * width and height pair, per frame, and must agree on the frame count. scoreDefaults holds five
 * ascending values: MainClass copies the first four in loadDefaultScores and the fifth in
 * resetLastScore.
 */
package dakar;

/**
 * Constantes del juego Dakar
 */
public interface GameConstants {
    
    // ============ Textos del menú ============
    public static final String[] menuLabels = {
        "Resume", "Main menu", "Loading", "Back", "Clear", "High Score", 
        "Controls", " ", "Time Out", "finish!", "Ok", "completed"
    };
    
    /**
     * Three menus of 5, 3 and 3 labels; each row ends with its exit or main-menu entry.
     */
    public static final String[][] menuItemLabels = {
        {"hiscore>", "controls>", "start>", "options>", "exit>"},
        {"vibration", "sound", "main menu>"},
        {"1 player>", "2 players>", "main menu>"}
    };
    
    // ============ Paletas de color ============
    public static final int[] paletteA = {
        -1165788, -16742194, -9591905
    };
    
    /**
     * The same as paletteA except for its third value.
     */
    public static final int[] paletteB = {
        -1165788, -16742194, -1199343
    };
    
    // ============ Mensajes de texto ============
    public static final String[] textMessages = {
        "pl. 1", "pl. 2", "cpu", "stage record!", "new raid record!",
        "eliminated", "Congratulations!", "(press any key)", "final", "",
        " raid standings", "Stage ", " results", "player ", "get ready!",
        "best raid time", "time:", "", "you are in Dakar!"
    };
    
    /**
     * Index 0 reads off and index 1 reads on, matching the 1 that MainClass stores for sound and
     * vibration on first run.
     */
    public static final String[] onOffLabels = {" off>", " on>"};
    
    /**
     * Nine pages of up to four lines each. The first two cover the controls and the goal, and each
     * of the other seven describes one pickup.
     */
    public static final String[][] helpPages = {
        {
            "      MOVIMIENTO", "6:Derecha, 4:Izquierda", 
            "5:Freno. El acelerador", "es automatico."
        },
        {
            "Completa las etapas en", "el limite de tiempo.", 
            "Consejo: recoge los", "iconos que necesites."
        },
        {
            "Icono para", "reponer tu nivel", "de combustible."
        },
        {
            "Repara pinchazos", "debidos a las", "piedras."
        },
        {
            "Arregla las", "averias debidas", "a accidentes."
        },
        {
            "Evita el gasto", "de fuel durante", "un tiempo."
        },
        {
            "Impide todo", "pinchazo durante", "un tiempo."
        },
        {
            "Hace el coche", "invulnerable en", "los accidentes."
        },
        {
            "Segundos extra", "para completar", "la etapa."
        }
    };
    
    // ============ Puntuaciones por defecto ============
    public static final int[] scoreDefaults = {
        100500, 117800, 150100, 154700, 523100
    };
    
    // ============ Estados del juego ============
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_ACTIVE = 1;
    public static final byte STATE_ENDED = 2;
    
    public static final byte DIR_LEFT = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_LONG = 2;
    
    public static final byte[] MENU_START_ITEMS = {2, 0, 0};
    
    // ============ Configuración de posición ============
    public static final short POS_X = 51;
    public static final byte POS_Y = 0;
    public static final byte POS_W = 0;
    public static final byte POS_H = 16;
    public static final byte POS_ID = 36;
    public static final byte POS_Z = 13;
    public static final byte POS_SPACING = 10;
    public static final short POS_FRAME = 78;
    public static final short POS_FRAME2 = 60;
    
    // ============ Constantes del juego ============
    public static final short GAME_ROWS = 5;
    public static final short GAME_TOLERANCE = 0;
    public static final short CAR_COL = 174;
    public static final short WHEEL_RADIUS = 64;
    public static final byte WHEEL_SPEED = 8;
    public static final byte EXPLOSION_FRAME = 6;
    public static final byte FRAME_RATE = 6;
    public static final short LOOK_AHEAD = 64;
    
    public static final int ROAD_WIDTH = 8;
    public static final int ROAD_DIVERGENCE = 8;
    public static final byte ROAD_FORMAT = 2;
    public static final int CAR_COUNT = 48;
    public static final int CAR_COUNT_ALT = 48;
    public static final short CAR_SIZE = 64;
    public static final int CAR_SPACING = 4;
    public static final int CAR_REDUCTION = 8;
    public static final int THRESHOLD_LOW = 192;
    public static final int THRESHOLD_HIGH = 384;
    public static final int ROAD_MAX_SPEED = 40;
    public static final int ROAD_LIVES = 5;
    public static final long ROAD_OBSTACLES = 125829120L;
    public static final long ROAD_DAMAGE = 1920L;
    public static final long ROAD_EFFECTS = 2304L;
    public static final long ROAD_ITEMS = 503316480L;
    public static final long ROAD_SIGNS = 7680L;
    public static final short COLOR_MASK = 2559;
    public static final byte FLAG_1 = 32;
    public static final short MAX_GEARS = 10;
    public static final short MAX_FUEL = 6;
    public static final short CURSOR_MIN = 6;
    public static final short MOUSE_X = 13056;
    public static final short MOUSE_Y = 3840;
    
    public static final byte LABEL_MIN_LEN = 4;
    public static final byte LABEL_X = 20;
    public static final short LABEL_RIGHT = 202;
    public static final short LABEL_TOP = 40;
    public static final short LABEL_W = 650;
    public static final short LABEL_H = 250;
    public static final short LABEL_X2 = 150;
    public static final short LABEL_Y = 200;
    public static final short LABEL_BOX_W = 200;
    public static final short LABEL_BOX_H = 16;
    public static final short SCROLL_BASE = 0;
    public static final short SCROLL_X = 1;
    public static final short SCROLL_Y = 5;
    
    /**
     * 32 values, two for each of the 16 entries in DIGIT_PALETTES.
     */
    public static final short[] DIGIT_SIZES = {
        64, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8
    };
    
    /**
     * Entry 0 uses palette 33, entries 1-4 use 27 and the rest use 35. With 576 colours loaded at
     * 16 per palette, palette numbers run from 0 to 35.
     */
    public static final byte[] DIGIT_PALETTES = {33, 27, 27, 27, 27, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35};
    
    public static final short TIMER_W = 27;
    public static final short TIMER_H = 21;
    public static final short TIMER_SIZE = 26;
    
    /**
     * 54 values, two for each of the 27 entries in BIKE_SPRITE_PALETTES and
     * BIKE_SPRITE_TRANSPARENCY. The three lengths must stay in step.
     */
    public static final short[] BIKE_SPRITE_SIZES = {
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 11, 12, 11, 12, 11, 12, 11, 12, 11, 12, 10, 12, 9, 12, 9,
        12, 8, 12, 10, 12, 11, 12, 12, 12, 8, 12, 8, 12, 12, 12, 12, 12, 10, 12, 12, 12, 12, 12, 11, 12, 12, 18, 65
    };
    
    /**
     * One palette per bike frame; only the last frame uses palette 34.
     */
    public static final byte[] BIKE_SPRITE_PALETTES = {
        28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 29, 29, 29, 29, 29,
        34
    };
    
    /**
     * Only the last frame, the 18×65 one, is drawn opaque.
     */
    public static final boolean[] BIKE_SPRITE_TRANSPARENCY = {
        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
        true, true, true, true, true, true, true, true, true, false
    };
    
    public static final short SCENE_MARGIN = 13;
    public static final short SCENE_MARGIN2 = 4;
    
    /**
     * 26 values, two for each of the 13 entries in ICON_PALETTES.
     */
    public static final short[] ICON_SIZES = {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16
    };
    
    /**
     * Thirteen 16×16 icons: the first four use palette 30 and the other nine use 31.
     */
    public static final byte[] ICON_PALETTES = {
        30, 30, 30, 30, 31, 31, 31, 31, 31, 31, 31, 31, 31
    };
    
    /**
     * A two-value size table and a one-value palette table make FrameSet apply both to every
     * frame.
     */
    public static final short[] ARROW_SIZE = {16, 16};
    public static final byte[] ARROW_PALETTE = {26};
    public static final byte SCENE_OFFSET = 16;
    public static final short[] BAR_SIZE = {78, 5};
    public static final byte[] BAR_PALETTE = {32};
    
    public static final byte KEY_NONE = 0;
    /**
     * KEY_1, KEY_3, KEY_4, KEY_6 and KEY_5 are distinct single bits (1, 2, 4, 8, 16), so several
     * of them fit in one byte mask and can be tested with &.
     */
    public static final byte KEY_1 = 1;
    public static final byte KEY_3 = 2;
    public static final byte KEY_4 = 4;
    public static final byte KEY_6 = 8;
    public static final byte KEY_5 = 16;
    /**
     * KEY_0 to KEY_POUND reuse values from the bit group (KEY_7 equals KEY_1, and KEY_2 equals
     * KEY_4), so they form a separate numbering and cannot share that mask.
     */
    public static final byte KEY_0 = 0;
    public static final byte KEY_7 = 1;
    public static final byte KEY_8 = 2;
    public static final byte KEY_9 = 3;
    public static final byte KEY_2 = 4;
    public static final byte KEY_UP = 7;
    public static final byte KEY_DOWN = 8;
    public static final byte KEY_LEFT = 9;
    public static final byte KEY_RIGHT = 10;
    public static final byte KEY_STAR = 127;
    public static final byte KEY_POUND = 20;
    
    /**
     * One-entry transparency tables shared by every frame of a set; MainClass passes TRANSPARENT
     * for the font.
     */
    public static final boolean[] OPAQUE = {false};
    public static final boolean[] TRANSPARENT = {true};
    /**
     * A single row 96 pixels wide.
     */
    public static final short[] SCREEN_ROW_SIZE = {96, 1};
    public static final byte[] SCREEN_PALETTE = {5};
    public static final short FONT_Y = 51;
    public static final short FONT_X = 30;
    
    /**
     * Size table for introFrames: three width/height pairs, 96×19, 88×16 and 32×32. Format 6
     * draws them into images at 4 bits per pixel.
     */
    public static final short[] INTRO_SIZES = {96, 19, 88, 16, 32, 32};
    /**
     * One palette and one flag per intro frame; the third frame, 32×32, is drawn opaque.
     */
    public static final byte[] INTRO_PALETTES = {0, 1, 2};
    public static final boolean[] INTRO_TRANSPARENCY = {true, true, false};
    public static final byte[] FONT_PALETTE = {4};
    
    public static final byte MAX_MENU_ITEMS = 3;
    public static final byte MIN_MENU_ITEMS = 4;
    
    /**
     * With format 8 (2 bits per pixel), each 8×11 glyph packs into (88 >> 2) × 1 = 22 bytes, so
     * the 91 glyphs MainClass loads take 2002 bytes.
     */
    public static final short[] GLYPH_SIZE = {8, 11};
    
    /**
     * No width here exceeds 8, the glyph width in GLYPH_SIZE.
     */
    public static final byte[] CHAR_WIDTHS = {
        4, 6, 8, 8, 8, 8, 8, 4, 5, 7, 8, 8, 6, 7, 6, 8, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 7, 6, 8, 8, 4,
        4, 4, 4, 4, 4, 5, 4, 2, 4, 4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4, 4, 5, 7, 7, 6, 6, 3, 4, 4, 4, 4, 4,
        4, 4, 4, 2, 3, 4, 2, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4, 4
    };
    
    public static final byte MAX_GEARS_ALT = 5;
    /**
     * A byte array, unlike the short[] size tables, so it cannot be passed to FrameSet as it is.
     */
    public static final byte[] LOADING_BAR_SIZE = {50, 5};
}
