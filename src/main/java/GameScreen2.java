/*
 * Sizes the drawing area from a MIDP GameCanvas, loads the packed resources and the 860-byte save
 * record, paces frames, and draws the shared interface pieces: fades, shaded boxes, record popups,
 * time digits, the pause, options, help and credits menus, and a character-by-character text box.
 * All state is held in static fields shared between methods. attachCanvas must run first because
 * it sets viewWidth, viewHeight, font and lineHeight. clearCaches allocates the image arrays, and
 * loadGameData fills layoutTable and the text arrays that most drawing methods index. Each frame,
 * tickFrame sets frameDelta, which updateFade, updateTextBox and drawCredits consume; the update
 * methods change state that the matching draw methods then render.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen2
{
    /**
     * Stored by attachCanvas, where it is read only for the screen size.
     */
    private static GameCanvas canvas      = null;
    static boolean            running     = true;
    /**
     * Both values are reset to 255 by attachCanvas. updateMenu compares mode with 2 to decide
     * whether the quit item returns to a screen or stops the loop.
     */
    static int                mode        = 0xff;
    static int                nextMode    = 255;
    /**
     * counters, textSlots, sprites and buffers are allocated once by clearCaches, with 50, 50, 60
     * and 10 slots. sprites is indexed by sheet number in drawSprite, and advanceText replaces
     * slot 10 with a portrait image.
     */
    static int[]              counters    = null;
    private static String[]   textSlots   = null;
    static Image[]            sprites     = null;
    /**
     * Slot 4 holds the off-screen image that the text box is typed into. It must be filled before
     * layoutText runs.
     */
    static Image[]            buffers     = null;
    /**
     * Encoded image blobs. advanceText decodes entries from index 80 onward as portrait glyphs.
     */
    static byte[][]           raceImageData = null;
    /**
     * Offset that centres the view inside the screen. With the sizes attachCanvas finally sets,
     * both offsets come out 0.
     */
    static int                offsetX;
    static int                offsetY;
    static int                screenWidth;
    static int                screenHeight;
    static int                viewWidth;
    static int                viewHeight;
    static int                centerX;
    static int                centerY;
    /**
     * Half the pixel width of a two-character sample string, measured in the chosen font.
     */
    static int                charHalfWidth;
    static int                lineHeight;
    /**
     * Added to every y coordinate in drawText before drawing with a TOP anchor.
     */
    private static int        baselineOffset = 1;
    private static Font       baseFont    = null;
    static Font               font        = null;
    static int                sizeIndex   = 0;
    static int                pageIndex;
    static int                menuMode;
    static int                pageStep;
    static int                gateRow;
    static int                storyRival;
    static int                listOffset;
    static int                menuPage;
    static int                blinkTick;
    static int                pageCols;
    static int[]              stepValues  = new int[] { 1, 2, 3, 4, 5 };
    static int[]              indexMap    = new int[] { 0,
            1, 2, 3,
            4, 5 };
    static int[]              levelSteps  = new int[] { 1, 2, 3,
            4, 5, 6 };
    public static boolean     loading     = false;
    public static int         loadProgress = 0;
    public static boolean     settingUp   = false;
    /**
     * Minimum milliseconds between accepted frames, set by setFrameRate. While it is 0, every
     * tickFrame call accepts a frame.
     */
    private static int        frameDelayMs = 0;
    static long               lastFrameTime = 0L;
    private static int        frameCount  = 0;
    /**
     * Milliseconds between the last two accepted frames, capped at 200. Fades, text-box hold
     * timers and credit scrolling all advance by this amount.
     */
    private static int        frameDelta  = 0;
    static int                frameRate   = 15;
    /**
     * Maps drawFrame's transform index 0..3 to the MIDP Sprite transform constants, so only those
     * four indices are valid.
     */
    private static int[]      regionTransforms = new int[] {
            Sprite.TRANS_NONE,          Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };
    /**
     * Frame numbers in sprite sheet 2 for the left and right corner icons. A value of -1 hides
     * that icon.
     */
    private static int[]      hudIcons = new int[] { -1, -1 };
    private static Random     random  = null;
    /**
     * Milliseconds elapsed in the current fade; startFade and the first updateFade call reset it
     * to 0.
     */
    private static int        fadeElapsed = 0;
    private static int        fadeDuration = 0;
    /**
     * 0 means no fade. 1 runs alpha from 255 down to 0 and then clears itself. 2 runs alpha from 0
     * up to 255. 3 is reached at the end of state 2 and stays until startFade(0).
     */
    private static int        fadeState  = -1;
    private static int        fadeAlpha;
    /**
     * Four ARGB words whose alpha byte follows fadeAlpha. Its being null is what getFadeState and
     * updateFade treat as "no fade".
     */
    private static int[]      fadeBuffer = null;
    /**
     * False until the first updateFade after startFade, which then zeroes fadeElapsed so the fade
     * starts timing from that frame.
     */
    private static boolean    fadeStarted = false;
    /**
     * 64 colours decoded by loadGameData from the first resource chunk.
     */
    private static int[]      palette    = new int[64];
    /**
     * Raw chunks 2, 3, 5 and 6 of the main resource, kept in that order.
     */
    static byte[][]           dataTables = new byte[4][];
    /**
     * layoutTable[sheet][frame] holds a source rectangle {x, y, w, h} in the image sprites[sheet].
     * Sheets whose chunk declared no rectangles stay null.
     */
    static short[][][]        layoutTable = null;
    static byte[]             params     = null;
    /**
     * Byte 0 marks an initialised record. Byte 10 is the sound level, 0..4, and any non-zero level
     * also enables sound playback. Bytes 11 and 12 are on/off option values. Best times are
     * four-byte big-endian ints, read through readInt, at offset 72 and onward and at offset 192
     * and onward.
     */
    static byte[]             saveData   = null;
    private static String[]   helpLines;
    /**
     * Largest valid index into helpLines. A scroll offset stops at this value minus (visibleRows -
     * 1).
     */
    private static int        helpMaxScroll = 0;
    /**
     * loadGameData overwrites this with 6, and the help and credits views show this many rows.
     */
    private static int        visibleRows = 8;
    private static int        creditsMaxScroll = 0;
    /**
     * Set to 255 or 41 by the pause menu's last two items. Other code reads it to switch screens.
     */
    static int                pendingScreen = -1;
    /**
     * attachCanvas sets all three scale values to the same 16.16 fixed-point 0.7.
     */
    static int                scaleFactor;
    static int                scaleX;
    /**
     * Text-box state, kept in the low four bits. 0 is hidden, 1 starts a page, 2 is typing, 3
     * means a full page is waiting, 4 means the end of the text is waiting, and 5 is the end when
     * endMode is 1. The value 128 marks a finished box, and its low bits read as 0.
     */
    static int                drawState;
    private static int        typeTimer;
    private static int        textX;
    private static int        textY;
    private static int        textBufWidth;
    private static int        textBufHeight;
    /**
     * charsPerLine and linesPerBox are the column and row limits of the current box, copied from
     * layoutText's arguments. textLines must be at least that large, because advanceText writes
     * into it at those indices.
     */
    private static int        charsPerLine;
    private static int        linesPerBox;
    private static int        textColor;
    /**
     * Index in textChars of the next character or markup symbol to consume.
     */
    private static int        charPos;
    private static int        typeDelay;
    private static int        pageTurns;
    /**
     * 1 makes the end marker finish in state 5 instead of 4. 2 lets a full page (state 3) continue
     * typing without a key press.
     */
    private static int        endMode;
    private static int        lineIndex;
    private static int        colIndex;
    private static int        drawPhase;
    private static char[]     textChars;
    /**
     * Character grid of the visible box: four rows of forty cells. Cleared cells hold blankChar.
     */
    private static char[][]   textLines  = new char[4][40];
    private static byte       wrapState;
    /**
     * Set after a page turn so that updateTextBox skips one frame before drawing characters again.
     */
    private static byte       skipFrame;
    static byte               cursorFrame;
    private static byte       typingFlag;
    private static byte       blinkCounter;
    private static byte       blinkPhase;
    /**
     * Set by advanceText when a character was placed, so that the next updateTextBox draws just
     * that one cell.
     */
    private static byte       dirtyFlag;
    /**
     * When non-zero, the box advances pages on its own after a 1600 ms hold instead of waiting for
     * a key.
     */
    static byte               pauseFlag;
    private static char       blankChar  = ' ';
    static byte[][]           courseScripts = null;
    static byte               textRows;
    static byte               smallScreen;
    static int                scaleRatio;
    static int                textColumns;
    static int                dataLoaded;
    static byte               fadeStep   = 16;
    static byte               course;
    static byte               raceMode;
    static byte               raceLevel;
    static byte               selectAlpha;
    static byte               menuPadding;
    static byte               titleFrame;
    static byte               boxBorder;
    static byte               iconFrame  = 0;
    static int                charWidth;
    static int                lineSpacing;
    /**
     * Off-screen image built by buildPopup and drawn centred by drawPopup. It is null while no
     * popup is shown.
     */
    static Image              popupImage = null;
    static int                recordOffset;
    /**
     * 1 while the pause or option overlay is active. openMenu ignores new requests while it is
     * set, and updateTextBox freezes the text box.
     */
    public static byte        menuOpen;
    /**
     * 0 is the pause list, 1 standalone help, 2 standalone options, 4 credits, 10 help opened from
     * pause, and 20 options opened from pause. 3 and 30 close the menu on the next update.
     */
    private static byte       menuState;
    private static byte       menuCursor;
    private static byte       blinkState;
    private static byte       subCursor;
    private static byte       scrollOffset;
    private static int        menuItemCount;
    private static int        menuKind;
    static int                loadStep   = 0;
    static int                returnMode = 0;
    static int                endState;
    static int                introShown;
    static int                blinkCount;
    static int                pauseRequested;
    private static byte       helpTick   = 0;
    private static int        holdTimer  = 0;
    /**
     * Portrait code taken from the text markup. -1 means no portrait, and drawTextBox then skips
     * it.
     */
    private static byte       glyphIndex = -1;
    /**
     * Index into sprites of the portrait that drawTextBox draws above the box. -1 disables it.
     */
    static byte               portraitSlot = -1;
    private static int        animTimer  = 0;
    static byte               listSelection = -1;
    static byte[]             cars        = new byte[] { 0, 1 };
    static int                lastKey     = 0;
    static int                lastKeyHold;
    static byte               textStyle   = 0;
    static String[]           menuLabels  = null;
    static String[][]         menuData;
    static String[]           optionLabels = null;
    static String[][]         modeData    = null;
    static String[][]         levelData   = null;
    static String[]           yesNoLabels = null;
    static String[]           okLabels    = null;
    private static String[]   pauseMenuItems = null;
    static String[]           challengePrompt = null;
    static String[]           challengeRequiredText = null;
    static String[]           replayPrompt = null;
    static String[][]         stageData   = null;
    private static String[]   creditsLines = null;
    private static String[][] optionData  = null;
    static int                creditsScroll;
    /**
     * Stores the canvas and derives every size the other methods use. It resets the mode fields
     * and running, so it must run before any drawing or loading.
     */
    static void attachCanvas(GameCanvas canvas0, int desiredW,
            int desiredH)
    {
        canvas = canvas0;
        Runtime.getRuntime();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        if (desiredW == -1 || desiredH == -1)
        {
            // With no requested size, the view becomes a square of the shorter screen side, for
            // example 240 for a 240x320 screen.
            int dim = (screenWidth > screenHeight
                ? screenHeight : screenWidth);
            viewWidth = dim;
            viewHeight = dim;
        }
        else
        {
            viewWidth = desiredW;
            viewHeight = desiredH;
        }
        // These assignments replace whatever the branch above chose: the view is always the full
        // screen width and 320 pixels tall. centerX and centerY are then half of those, and both
        // offsets are 0.
        screenHeight = 320;
        viewHeight = 320;
        viewWidth = screenWidth;
        centerX = viewWidth >> 1;
        centerY = viewHeight >> 1;
        offsetX = screenWidth - viewWidth >> 1;
        offsetY = screenHeight - viewHeight >> 1;
        frameRate = 15;
        pageCols = 38;
        // Known view sizes as {width, height}. A match sets sizeIndex to half its row index, so
        // row 3 (176x208) gives 1. Since the height here is always 320, no row matches and
        // sizeIndex stays 0.
        short[][] table = new short[][] { { 240, 240 },
                { 208, 208 }, { 176, 220 }, { 176, 208 }, { 128, 160 }, { 128, 128 } };
        sizeIndex = 0;
        for (int i = 0; i < table.length; i++)
        {
            if (table[i][0] == viewWidth && table[i][1] == viewHeight)
            {
                sizeIndex = i >> 1;
                break;
            }
        }
        if (viewWidth > viewHeight)
        {
            scaleFactor = (viewHeight << 16) / 240;
        }
        else
        {
            scaleFactor = (viewWidth << 16) / 240;
        }
        // fixed scale of 0.7 in 16.16 fixed point
        scaleFactor = 45875;
        scaleX = 45875;
        scaleRatio = 45875;
        // Text boxes use four rows, or two rows on a 128-pixel-wide view.
        textRows = 4;
        smallScreen = 0;
        if (viewWidth == 128)
        {
            textRows = 2;
            smallScreen = 1;
        }
        baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        font = baseFont;
        charHalfWidth = font.stringWidth("你好") >> 1;
        // One spare pixel is added to the font height, so every line stride used by the menus and
        // popups includes a one-pixel gap.
        lineHeight = font.getHeight() + 1;
        mode = 0xff;
        nextMode = 255;
        running = true;
    }
    /**
     * Loads the save record. When byte 0 is 0 it replaces it with a fresh record: marker 1, sound
     * level 2, option 11 on and option 12 off, and writes that before continuing. Bytes 52..57 are
     * zeroed only in memory after the write.
     */
    static void loadSaveData()
    {
        saveData = SaveStore.loadRecord("save.dat", 0, 860);
        if (saveData[0] == 0)
        {
            saveData = new byte[860];
            for (int i = 0; i < 860; i++)
            {
                saveData[i] = 0;
            }
            saveData[0] = 1;
            saveData[10] = 2;
            saveData[11] = 1;
            saveData[12] = 0;
            SaveStore.saveBytes("save.dat", 0, saveData);
            for (int i = 0; i < 6; i++)
            {
                saveData[i + 52] = 0;
            }
        }
        System.out.println("sound " + saveData[10]);
    }
    /**
     * Allocates each cache array the first time it is called, then nulls every slot on each call.
     * Repeated calls keep the same arrays and sizes while dropping all references to text and
     * images.
     */
    static void clearCaches()
    {
        if (textSlots == null)
        {
            textSlots = new String[50];
        }
        for (int i = 0; i < textSlots.length; ++i)
        {
            textSlots[i] = null;
        }
        if (counters == null)
        {
            counters = new int[50];
        }
        for (int i = 0; i < counters.length; ++i)
        {
            counters[i] = 0;
        }
        if (sprites == null)
        {
            sprites = new Image[60];
        }
        for (int i = sprites.length - 1; i >= 0; --i)
        {
            sprites[i] = null;
        }
        if (buffers == null)
        {
            buffers = new Image[10];
        }
        for (int i = buffers.length - 1; i >= 0; --i)
        {
            buffers[i] = null;
        }
    }
    /**
     * Converts a target rate into a minimum frame gap using integer division, so 15 fps gives 66
     * ms. An fps of 0 throws ArithmeticException.
     */
    static void setFrameRate(int fps)
    {
        frameDelayMs = 1000 / fps;
    }
    /**
     * Returns true only when at least frameDelayMs has passed. In that case it records the frame
     * gap in frameDelta and counts the frame. On a false return frameDelta keeps its previous
     * value.
     */
    static boolean tickFrame()
    {
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        // A negative gap from a clock that moved backwards is always below the delay, so only the
        // inner check can resynchronise lastFrameTime. Without it, no frame would pass until the
        // clock caught up.
        if (elapsed < frameDelayMs)
        {
            // clock went backwards
            if (now < lastFrameTime)
            {
                lastFrameTime = System.currentTimeMillis();
            }
            return false;
        }
        else
        {
            frameDelta = (int) (now - lastFrameTime);
            // Capping at 200 ms keeps a long stall, such as a 1.5 s pause or the very first call
            // with lastFrameTime 0, from jumping fades and timers to their end in one step.
            if (frameDelta > 200)
            {
                frameDelta = 200;
            }
            lastFrameTime = now;
            ++frameCount;
            return true;
        }
    }
    /**
     * Returns frameDelta / divisor in 16.16 fixed point. For example, 66 ms with divisor 1000
     * gives (66 << 16) / 1000 = 4325, about 0.066.
     */
    static int computeDeltaScale(int divisor)
    {
        return (frameDelta << 16) / divisor;
    }
    static int getFrameDelta()
    {
        return frameDelta;
    }
    /**
     * Draws a whole image or a region of it. A width or height of -1 means the full image. The
     * transform indexes regionTransforms, so it must be 0..3.
     */
    static void drawFrame(Graphics g, Image image, int x, int y,
            int srcX, int srcY, int width,
            int height, int transform)
    {
        // The untransformed full-image case uses drawImage directly. Every other case goes through
        // drawRegion with the rectangle filled in.
        if (transform == 0 && (width == -1 || height == -1))
        {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            if (width == -1 || height == -1)
            {
                srcX = 0;
                srcY = 0;
                width = image.getWidth();
                height = image.getHeight();
            }
            g.drawRegion(image, srcX, srcY, width, height, regionTransforms[transform], x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    static void drawImageAt(Graphics g, Image image, int x, int y,
            int anchor)
    {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Clears only the view rectangle. fillScreen clears the whole screen.
     */
    static void fillBackground(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, viewWidth, viewHeight);
    }
    static void fillScreen(Graphics g, int unused)
    {
        g.translate(0, 0);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
    /**
     * Draws a box that fades from dark red to about half its brightness, then three outlines. The
     * colour argument is not read. Height must be at least 2, because the steps divide by height -
     * 1.
     */
    static void drawGradientBox(Graphics g, int x, int y, int width,
            int height, int color)
    {
        int rowY = y;
        int red = 0;
        int green = 0;
        int blue = 0;
        // each channel fades to about half of its start value, 16.16 fixed point
        int redStep = (149 << 15) / (height - 1);
        int greenStep = (36 << 15) / (height - 1);
        int blueStep = (32 << 15) / (height - 1);
        int remaining = height - 1;
        // The loop fills height - 1 rows at width - 1 pixels, which leaves the bottom row and the
        // right column for the outlines.
        while (remaining-- != 0)
        {
            g.setColor(149 + (red >> 16), 36 + (green >> 16), 32 + (blue >> 16));
            red -= redStep;
            green -= greenStep;
            blue -= blueStep;
            g.fillRect(x, rowY, width - 1, 1);
            ++rowY;
        }
        // A grey outer and inner outline with a lighter one between them give a bevelled edge.
        g.setColor(128, 128, 128);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(198, 198, 198);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }
    /**
     * Places the corner icons along the bottom of the view. They are lifted by the height of frame
     * 0 in sheet 2, with the left icon anchored left and the right icon anchored right. The
     * boolean argument is not read.
     */
    static void drawHudIcons(Graphics g, boolean isTop)
    {
        int y = viewHeight - layoutTable[2][0][3];
        if (hudIcons[0] != -1) drawSprite(g, 2, hudIcons[0], 0, y, Graphics.LEFT | Graphics.TOP);
        if (hudIcons[1] != -1) drawSprite(g, 2, hudIcons[1], viewWidth, y, Graphics.RIGHT | Graphics.TOP);
    }
    static void setHudIcons(int left, int right)
    {
        hudIcons[0] = left;
        hudIcons[1] = right;
    }
    /**
     * Creates the generator on first use. The absolute remainder lies in 0..bound-1; for example,
     * a raw value of -7 with bound 5 gives -2, which becomes 2. A bound of 0 throws
     * ArithmeticException.
     */
    static int randomInt(int bound)
    {
        if (random == null)
        {
            random = new Random();
        }
        int value = random.nextInt() % bound;
        if (value < 0)
        {
            value = -value;
        }
        return value;
    }
    /**
     * Pauses the calling thread. An interruption ends the sleep early and is ignored.
     */
    static void sleepMillis(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
        }
    }
    private static void fillArray(int[] array, int value)
    {
        for (int i = array.length - 1; i >= 0; --i)
        {
            array[i] = value;
        }
    }
    /**
     * Starts or stops a fade. Asking for the state already running does nothing, so calling this
     * every frame does not restart the fade. The second argument is not read.
     */
    static void startFade(int state, int unused, int duration)
    {
        if (fadeState == state)
        {
            return;
        }
        fadeState = state;
        // State 0 drops the buffer, which getFadeState and the draw and update methods all read as
        // "no fade".
        if (state == 0)
        {
            if (fadeBuffer != null)
            {
                fadeBuffer = null;
            }
        }
        else
        {
            fadeDuration = duration;
            // updateFade divides by fadeDuration, so a zero duration is raised to 1 ms and
            // completes on the first update.
            if (duration == 0)
            {
                fadeDuration = 1;
            }
            if (fadeBuffer == null)
            {
                fadeBuffer = new int[4];
                if (fadeBuffer == null)
                {
                    fadeState = 0;
                    return;
                }
            }
            // Timing restarts on the next updateFade rather than now, so the time between this
            // call and the first frame is not counted.
            fadeStarted = false;
            switch (state)
            {
                case 1:
                {
                    fadeAlpha = 255;
                    fillArray(fadeBuffer, fadeAlpha << 24);
                }
                break;
                case 2:
                {
                    fadeAlpha = 0;
                    fillArray(fadeBuffer, fadeAlpha << 24);
                }
                break;
                case 3:
                {
                    fadeAlpha = 255;
                    fillArray(fadeBuffer, fadeAlpha << 24);
                    fadeElapsed = 0;
                }
            }
        }
    }
    /**
     * Reports 0 whenever no buffer exists, even if fadeState still holds another value.
     */
    static int getFadeState()
    {
        return fadeBuffer == null ? 0 : fadeState;
    }
    /**
     * Advances the active fade by frameDelta and recomputes fadeAlpha from elapsed / duration. The
     * low 24 bits of the buffer are kept and only the alpha byte changes.
     */
    static void updateFade()
    {
        if (fadeState != 0 && fadeBuffer != null)
        {
            if (!fadeStarted)
            {
                fadeElapsed = 0;
                fadeStarted = true;
            }
            // Elapsed time is clamped to the duration, so progress tops out at exactly 1.0, 65536
            // in 16.16 form, which the completion checks below rely on.
            fadeElapsed += frameDelta;
            if (fadeElapsed > fadeDuration)
            {
                fadeElapsed = fadeDuration;
            }
            // progress = elapsed / duration in 16.16 fixed point
            int progress = (fadeElapsed << 16) / fadeDuration;
            switch (fadeState)
            {
                case 1:
                {
                    // For example, with duration 500 and elapsed 250, progress is 32768, 32768 *
                    // 255 >> 16 = 127, and alpha becomes 128.
                    fadeAlpha = 255 - (progress * 255 >> 16);
                    fillArray(fadeBuffer, fadeAlpha << 24 | fadeBuffer[0] & 16777215);
                    // State 1 frees its buffer and returns to state 0 once complete. States 2 and
                    // 3 settle in 3 and keep the buffer, so the view stays covered until
                    // startFade(0).
                    if (progress >> 16 == 1)
                    {
                        fadeBuffer = null;
                        fadeState = 0;
                    }
                }
                break;
                case 2:
                case 3:
                {
                    fadeAlpha = progress * 255 >> 16;
                    fillArray(fadeBuffer, fadeAlpha << 24 | fadeBuffer[0] & 16777215);
                    if (progress >> 16 == 1)
                    {
                        fadeState = 3;
                    }
                }
            }
        }
    }
    /**
     * Draws two black bars, one from the top and one from the bottom, each up to half the view
     * tall and scaled by fadeAlpha / 256. With a 320-pixel view and alpha 128, each bar is 160 *
     * 128 >> 8 = 80 pixels. At alpha 255 each bar is a full 160 and they cover the view.
     */
    static void drawFadeBars(Graphics g)
    {
        if (fadeState != 0 && fadeBuffer != null)
        {
            g.setColor(0x000000);
            int barHeight = viewHeight >> 1;
            if (fadeAlpha < 255)
            {
                barHeight = barHeight * fadeAlpha >> 8;
            }
            g.fillRect(0, 0, viewWidth, barHeight);
            g.fillRect(0, viewHeight - barHeight, viewWidth, barHeight);
        }
    }
    /**
     * Returns null when decoding throws, so callers see a bad blob the same way as a missing one.
     */
    static Image decodeImage(byte[] data)
    {
        Image image = null;
        try
        {
            image = Image.createImage(data, 0, data.length);
            if (image != null)
            {
                return image;
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }
    /**
     * Inputs that are null or shorter than 5 bytes yield null without an attempt to decode.
     */
    static Image loadImageSafe(byte[] data)
    {
        if (data == null)
        {
            return null;
        }
        else if (data.length < 5)
        {
            return null;
        }
        else
        {
            return decodeImage(data);
        }
    }
    /**
     * Loads all packed resources in a fixed order: the main binary (palette, tables, parameters),
     * the text file, the sounds, and then the layout rectangles. Chunk references are dropped and
     * the garbage collector is invoked between stages to limit peak memory. dataLoaded is set to 1
     * at the end.
     */
    static void loadGameData()
    {
        byte[][] blobs = new byte[10][];
        String text;
        String[] values;
        byte[] bytes;

        SaveStore.openResource("binary.out");
        blobs[0] = SaveStore.readRemaining();
        SaveStore.closeInput();
        // The raw blob is reopened as an in-memory stream and split into its chunk arrays. After
        // that the blob itself is released.
        SaveStore.openBytes(blobs[0]);
        byte[][] chunks = SaveStore.readByteArrays();
        SaveStore.closeInput();
        blobs[0] = null;
        // palette entries are little-endian 16-bit values
        for (int i = 0; i < palette.length; ++i)
        {
            // Entry i is built from bytes 2i and 2i+1. For example, bytes {0x34, 0x12} give
            // 0x1234.
            palette[i] = (chunks[0][(i << 1) + 1] & 255) << 8 | chunks[0][i << 1] & 255;
        }
        dataTables[0] = chunks[2];
        dataTables[1] = chunks[3];
        dataTables[2] = chunks[5];
        dataTables[3] = chunks[6];
        // A param.txt file, if present, takes priority over chunk 4. Its comma-separated fields
        // are parsed with parseIntSafe, so a field that does not parse, for example "12\r\n" at
        // the end of the file, becomes 0. Each value is stored as a byte.
        if ((bytes = SaveStore.loadBytes("param.txt"))
                != null)
        {
            text = new String(bytes);
            values = splitString(text, ',');
            params = new byte[values.length];
            text = "param.txt ";
            for (int i = 0; i < params.length; ++i)
            {
                params[i] = (byte) parseIntSafe(values[i]);
                text = text + (params[i] & 255) + ",";
            }
        }
        else
        {
            params = chunks[4];
            text = "";
            for (int i = 0; i < params.length; ++i)
            {
                text = text + (params[i] & 255) + ",";
            }
        }
        // The chunk arrays are nulled before the gc call so their memory can be reclaimed. params
        // may still share chunk 4, which keeps that chunk alive.
        for (int i = 0; i < chunks.length; ++i)
        {
            chunks[i] = null;
        }
        System.gc();
        try
        {
            // The text file is UTF-8 with its byte-order mark removed. Sections are separated by
            // '^', rows within a section by '~', and fields by ','. Sections 0 and 3 are not read
            // here.
            bytes = SaveStore.loadBytes("init.txt");
            text = new String(bytes, "UTF-8");
            text = SaveStore.stripBom(text);
            String[] sections = splitString(text, '^');
            yesNoLabels = splitString(sections[1], ',');
            okLabels = splitString(sections[2], ',');
            String[] rows = splitString(sections[4], '~');
            optionData = new String[rows.length][];
            for (int i = 0; i < rows.length; ++i)
            {
                optionData[i] = splitString(rows[i], ',');
            }

            // When the flag is false, the one label equal to the fixed string is dropped. The new
            // array is one slot shorter, so the section is expected to contain exactly one such
            // label.
            if (SplashScreen.showMoreGames)
            {
                menuLabels
                        = splitString(sections[5], ',');
            }
            else
            {
                String[] labels
                        = splitString(sections[5], ',');
                menuLabels = new String[labels
                        .length - 1];
                int count
                        = 0;
                for (int i = 0; i < labels
                        .length; ++i)
                {
                    if (!labels[i]
                            .equals("更多游戏"))
                    {
                        menuLabels[count
                                ++] = labels[i];
                    }
                }
            }
            rows = splitString(sections[6], '~');
            menuData = new String[rows.length][];
            for (int i = 0; i < rows.length; ++i)
            {
                menuData[i] = splitString(rows[i],
                        ',');
            }
            optionLabels = splitString(sections[7], ',');
            rows = splitString(sections[8], '~');
            modeData
                    = new String[rows.length][];
            for (int i = 0; i < rows.length; ++i)
            {
                modeData[i] = splitString(rows[i], ',');
            }

            rows = splitString(sections[9], '~');
            levelData
                    = new String[rows.length][];
            for (int i = 0; i < rows.length; ++i)
            {
                levelData[i] = splitString(rows[i], ',');
            }
            pauseMenuItems = splitString(sections[10], ',');
            replayPrompt = splitString(sections[11], ',');
            challengePrompt = splitString(sections[12], ',');
            challengeRequiredText = splitString(sections[13], ',');
            creditsLines = splitString(sections[14], ',');
            helpLines = splitString(sections[15], ',');
            helpMaxScroll = (byte) (helpLines.length
                    - 1);
            creditsMaxScroll = (byte) (creditsLines.length - 1);
            // The computed value is immediately replaced by a fixed 6 rows.
            visibleRows = (viewHeight - 60) / lineHeight;
            visibleRows = 6;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The sound pack is parsed only when it is longer than 10 bytes. A shorter file leaves the
        // sounds unloaded, and SoundManager.soundCount then gates the volume option.
        SaveStore.openResource("sound.out");
        blobs[2] = SaveStore.readRemaining();
        SaveStore.closeInput();
        if (blobs[2].length > 10)
        {
            SaveStore.openBytes(blobs[2]);
            chunks = SaveStore.readByteArrays();
            SoundManager.loadSounds(0, chunks);
            SaveStore.closeInput();
            for (int i = 0; i < chunks.length; ++i)
            {
                chunks[i] = null;
            }
            System.gc();
        }
        blobs[2] = null;
        SaveStore.openResource("dam_mid2.out");
        blobs[4] = SaveStore.readRemaining();
        SaveStore.closeInput();
        SaveStore.openBytes(blobs[4]);
        chunks = SaveStore.readByteArrays();
        SaveStore.closeInput();
        int count;
        // each chunk: count byte, then count rectangles of 4 bytes (x, y, w, h)
        layoutTable = new short[chunks.length][][];
        for (int i = 0; i < layoutTable.length; ++i)
        {
            // For example, the chunk {2, 10, 20, 30, 40, 50, 60, 70, 80} becomes two rectangles,
            // {10, 20, 30, 40} and {50, 60, 70, 80}, each byte read unsigned. A count of 0 leaves
            // that sheet's entry null, so drawSprite draws nothing for it.
            if ((count = chunks[i][0] & 255) != 0)
            {
                layoutTable[i] = new short[count][4];
                for (int j = 0; j < chunks[i][0];
                        ++j)
                {
                    layoutTable[i][j][0] = (short) (chunks[i][
                            1 + (j << 2)] & 255);
                    layoutTable[i][j][1] = (short) (chunks[i][
                            1 + (j << 2) + 1] & 255);
                    layoutTable[i][j][2] = (short) (chunks[i][
                            1 + (j << 2) + 2] & 255);
                    layoutTable[i][j][3] = (short) (chunks[i][
                            1 + (j << 2) + 3] & 255);
                }
            }
        }
        for (int i = 0; i < chunks.length; ++i)
        {
            chunks[i] = null;
        }
        System.gc();
        for (int i = 0; i < blobs.length; ++i)
        {
            blobs[i] = null;
        }
        System.gc();
        dataLoaded = 1;
    }
    /**
     * Draws the same shading and three outlines as drawGradientBox, but passes each colour as one
     * packed int. The three colour arguments are not read, and height must be at least 2.
     */
    private static void drawBeveledBox(Graphics g, int x, int y, int width, int height, int colorStart, int colorStartSecond, int colorEndThird)
    {
        int rowY = y;
        int red = 0;
        int green = 0;
        int blue = 0;
        int redStep = (149 << 15) / (height - 1);
        int greenStep = (36 << 15) / (height - 1);
        int blueStep = (32 << 15) / (height - 1);
        int remaining = height - 1;
        while (remaining-- != 0)
        {
            g.setColor(149 + (red >> 16) << 16 | 36 + (green >> 16) << 8 | 32 + (blue >> 16));
            red -= redStep;
            green -= greenStep;
            blue -= blueStep;
            g.fillRect(x, rowY, width - 1, 1);
            rowY++;
        }
        g.setColor(8355711);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(13027014);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Renders a records popup into popupImage once, so drawPopup only has to blit it. modeIndex
     * and levelIndex choose the titles and which save offsets hold the five times shown.
     */
    static void buildPopup(int modeIndex, int levelIndex)
    {
        popupImage = null;
        // The width starts 20 pixels narrower than the view, has a floor of 112, and is later
        // widened to fit either title string.
        int width = viewWidth - 20;
        int height = 128;
        // Any view at least 128 tall lowers the starting height to 70. The height is then raised
        // to fit the list.
        if (128 <= viewHeight)
        {
            height = 70;
        }
        if (width < 112)
        {
            width = 112;
        }
        int rows = 5;
        String upper = "对战模式";
        String lower = "总得分";
        // Mode 0 at level 0 keeps both default titles. Mode 0 at a later level takes the lower
        // title from menuData, and any other mode also takes the upper title from
        // modeData[modeIndex - 1].
        if (modeIndex == 0 && levelIndex > 0)
        {
            lower = menuData[levelIndex][1];
        }
        else if (modeIndex > 0)
        {
            upper = modeData[modeIndex - 1][1];
            lower = menuData[levelIndex][1];
        }
        if (font.stringWidth(upper) > width)
        {
            width = font.stringWidth(upper);
        }
        if (font.stringWidth(lower) > width)
        {
            width = font.stringWidth(lower);
        }
        // The height is two title lines with padding, then five rows each 5 pixels taller than the
        // height of frame 10 in sheet 0, then a 5-pixel margin.
        int totalHeight = 9 + lineHeight + 2 + lineHeight + (5 + layoutTable[0][10][3]) * 5 + 5;
        if (totalHeight > height)
        {
            height = totalHeight;
        }
        // When the list cannot fit in the view, the height is clipped to the view and one fewer
        // row is shown.
        if (height > viewHeight)
        {
            height = viewHeight;
            rows = 4;
        }
        popupImage = Image.createImage(width, height);
        if (popupImage == null)
        {
            return;
        }
        Graphics g = popupImage.getGraphics();
        if (g == null)
        {
            return;
        }
        drawBeveledBox(g, 0, 0, width, height, 149, 36, 32);
        g.setFont(font);
        drawText(g, upper, width - font.stringWidth(upper) >> 1, 3, 0xffff00);
        // The summary view shows, for each of the five rows, an icon from sheet 1 and a numeral
        // cell i + 1 drawn by drawSpriteFrame.
        if (modeIndex == 0 && levelIndex == 0)
        {
            for (int i = 0; i < rows; ++i)
            {
                int iconX = (width >> 1) - 3;
                int iconY = 9 + lineHeight + 2 + lineHeight + (5 + layoutTable[0][10][3]) * i + (layoutTable[1][7][3] >> 1);
                drawSprite(g, 1, 7, iconX - (layoutTable[0][5][2] + 2), iconY, Graphics.RIGHT | Graphics.VCENTER);
                drawSpriteFrame(g, 0, 5, iconX, iconY, Graphics.RIGHT | Graphics.VCENTER, i + 1);
            }
        }
        int titleY = 3 + (6 + lineHeight);
        drawText(g, lower, width - font.stringWidth(lower) >> 1, 9 + lineHeight, 0xffffff);
        int listY = titleY + (2 + lineHeight);
        // The summary reads the int at 72 + 20 * i, which is the first slot of level i + 1's
        // block. drawTime is passed the colour value it treats as "no background fill".
        if (modeIndex == 0 && levelIndex == 0)
        {
            for (int i = 0; i < rows; ++i)
            {
                int recordTime = readInt(72 + i * 20);
                drawTime(g, sprites[cursorFrame], (width >> 1) + 3, listY + (5 + layoutTable[0][10][3]) * i + (layoutTable[0][10][3] - layoutTable[0][3][3] >> 1), recordTime, -1879048193);
            }
            return;
        }
        // offset of the stored records in the save data
        int startIndex;
        // Each level has five four-byte times, 20 bytes in all. Mode 0 level 2 starts at 72 + 20 =
        // 92. For other modes, each level takes an 80-byte block of four 20-byte mode lists: mode
        // 2 at level 1 starts at 192 + 80 + 20 = 292.
        if (modeIndex == 0)
        {
            startIndex = 72 + 20 * (levelIndex - 1);
        }
        else
        {
            startIndex = 192 + levelIndex * 80 + 20 * (modeIndex - 1);
        }
        // Each row draws a rank frame (i + 10 in sheet 0) left of the centre line and the time
        // right of it. The time is centred vertically against the row height.
        for (int i = 0; i < rows; ++i)
        {
            int recordTime = readInt(startIndex + (i << 2));
            drawSprite(g, 0, i + 10, (width >> 1) - 3 - layoutTable[1][7][2], listY + (5 + layoutTable[0][10][3]) * i, Graphics.LEFT | Graphics.TOP);
            drawTime(g, sprites[cursorFrame], (width >> 1) + 3, listY + (5 + layoutTable[0][10][3]) * i + (layoutTable[0][10][3] - layoutTable[0][3][3] >> 1), recordTime, -1879048193);
        }
    }
    static void clearPopup()
    {
        popupImage = null;
    }
    static void drawPopup(Graphics g)
    {
        if (popupImage == null)
        {
            return;
        }
        // Centres the prepared popup. An anchor of 0 is treated by MIDP as TOP | LEFT.
        drawImageAt(g, popupImage, viewWidth - popupImage.getWidth() >> 1, viewHeight - popupImage.getHeight() >> 1, 0);
    }
    private static void drawText(Graphics g, String text, int x, int y, int color)
    {
        g.setColor(color);
        g.drawString(text, x, y + baselineOffset, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws value as exactly `digits` zero-padded digits taken from a horizontal strip of digit
     * cells, spaced digitWidth + 1 apart. The value must lie in 0..10^digits - 1, otherwise the
     * leading digit's source cell falls outside the strip. A bgColor other than -1 fills each cell
     * first.
     */
    static void drawDigits(Graphics g, Image image, int x, int y, int srcX, int srcY, int digitWidth, int digitHeight, int value, int digits, int bgColor)
    {
        int digit = 0;
        int divisor = 1;
        int position = 0;
        // divisor starts at 10^(digits - 1). For example, value 7 with 2 digits draws 0 at divisor
        // 10, then 7 at divisor 1, and the loop stops.
        for (int i = 0; i < digits - 1; ++i)
        {
            divisor *= 10;
        }
        if (bgColor != -1)
        {
            g.setColor(bgColor);
        }

        position = 0;
        while (divisor != 0)
        {
            digit = value / divisor;
            if (bgColor != -1)
            {
                g.fillRect(x + (digitWidth + 1) * position, y, digitWidth, digitHeight);
            }
            drawFrame(g, image, x + (digitWidth + 1) * position, y, srcX + digit * digitWidth, srcY, digitWidth, digitHeight, Sprite.TRANS_NONE);
            if (divisor == 1)
            {
                break;
            }
            value -= digit * divisor;
            divisor /= 10;
            ++position;
        }
    }

    /**
     * Lays out a time as minutes, separator, seconds, separator and hundredths. The two-digit
     * groups sit at cell positions 0, 3 and 6, and the separators (frames 8 and 9 of sheet 0) at
     * positions 2 and 5. For example, 83456 ms gives 01, 23 and 45.
     */
    static void drawTime(Graphics g, Image image, int x, int y, int millis, int color)
    {
        int bgColor;

        // Only this exact colour value suppresses the black cell background. Any other value makes
        // drawDigits fill each cell with 0 first.
        if (color == -1879048193)
        {
            bgColor = -1;
        }
        else
        {
            bgColor = 0;
        }
        // Minutes are not reduced modulo 60 or 100. A time of 100 minutes or more has a first
        // digit above 9.
        int value = millis / 60000;
        drawDigits(g, image, x, y, layoutTable[0][3][0], layoutTable[0][3][1], layoutTable[0][3][2], layoutTable[0][3][3], value, 2, bgColor);
        drawFrame(g, image, x + (layoutTable[0][3][2] + 1 << 1), y, layoutTable[0][8][0], layoutTable[0][8][1], layoutTable[0][8][2], layoutTable[0][8][3], Sprite.TRANS_NONE);
        value = (millis - millis / 60000 * 60000) / 1000;
        drawDigits(g, image, x + (layoutTable[0][3][2] + 1) * 3, y, layoutTable[0][3][0], layoutTable[0][3][1], layoutTable[0][3][2], layoutTable[0][3][3], value, 2, bgColor);
        drawFrame(g, image, x + (layoutTable[0][3][2] + 1) * 5, y, layoutTable[0][9][0], layoutTable[0][9][1], layoutTable[0][9][2], layoutTable[0][9][3], Sprite.TRANS_NONE);
        value = millis % 1000 / 10;
        drawDigits(g, image, x + (layoutTable[0][3][2] + 1) * 6, y, layoutTable[0][3][0], layoutTable[0][3][1], layoutTable[0][3][2], layoutTable[0][3][3], value, 2, bgColor);
    }

    /**
     * Reads a big-endian int from the save record. For example, bytes {0, 0, 1, 2} give 258.
     */
    static int readInt(int offset)
    {
        return (saveData[offset] & 255) << 24 | (saveData[offset + 1]
                & 255) << 16 | (saveData[offset + 2] & 255) << 8 | saveData[offset + 3] & 255;
    }
    /**
     * Opens an overlay unless one is already open, and resets the cursor and blink. Kinds 2, 3 and
     * 4 jump straight to options, help and credits. Kind 0 uses the pause list and takes its item
     * count from pauseMenuItems.
     */
    static void openMenu(int kind)
    {
        if (menuOpen == 1)
        {
            return;
        }
        menuState = 0;
        menuCursor = 0;
        menuOpen = 1;
        blinkState = 0;
        setHudIcons(0, -1);
        menuKind = kind;
        // Opening the options stops sound 0. Help and credits start scrolled to the top.
        if (kind >= 2)
        {
            switch (menuKind)
            {
                case 2:
                    subCursor = 0;
                    menuState = 2;
                    SoundManager.stopSound(0, false);
                    return;
                case 3:
                    menuState = 1;
                    scrollOffset = 0;
                    return;
                case 4:
                    menuState = 4;
                    scrollOffset = 0;
                    return;
                default:
                    return;
            }
        }
        if (kind == 0)
        {
            menuItemCount = pauseMenuItems.length;
        }
        scrollOffset = 0;
    }
    /**
     * Runs one frame of input for the current menu state. The key masks come from KeyInput, where
     * isHeld and isPressed are the two query modes used. States 3 and 30 only close the overlay,
     * so any exit takes effect one update later.
     */
    static void updateMenu()
    {
        switch (menuState)
        {
            case 0:
                // Mask 131072 resumes play directly, restarting RaceScreen.activeSoundId when
                // sound is on.
                if (KeyInput.isHeld(131072))
                {
                    setHudIcons(1, -1);
                    menuState = 3;
                    if (saveData[10] != 0)
                    {
                        SoundManager.playSound(RaceScreen.activeSoundId, 0);
                    }
                    return;
                }
                // The cursor wraps both ways. For example, up on item 0 of a five-item list lands
                // on item 4.
                if (KeyInput.isHeld(4096))
                {
                    if (menuCursor > 0)
                    {
                        --menuCursor;
                    }
                    else
                    {
                        menuCursor = (byte) (menuItemCount - 1);
                    }
                }
                else if (KeyInput.isHeld(32768))
                {
                    if (menuCursor < menuItemCount - 1)
                    {
                        ++menuCursor;
                    }
                    else
                    {
                        menuCursor = 0;
                    }
                }
                else if (KeyInput.isHeld(65536))
                {
                    // Items in order: 0 resumes, 1 opens in-pause help, 2 opens in-pause options,
                    // 3 quits, and 4 requests screen 41 and closes at once.
                    switch (menuCursor)
                    {
                        case 0:
                            setHudIcons(1, -1);
                            menuState = 3;
                            if (saveData[10] != 0)
                            {
                                SoundManager.playSound(3, 0);
                            }
                            break;
                        case 1:
                            menuState = 10;
                            scrollOffset = 0;
                            setHudIcons(0, -1);
                            break;
                        case 2:
                            menuState = 20;
                            subCursor = 0;
                            setHudIcons(0, -1);
                            break;
                        case 3:
                            // In mode 2, quitting asks for screen 255, hides any text box and
                            // marks a load to begin. In other modes it clears running so the main
                            // loop stops.
                            if (mode == 2)
                            {
                                pendingScreen = 255;
                                menuState = 30;
                                returnMode = 1;
                                resetTypeState();
                                loadStep = 1;
                                sleepMillis(40);
                            }
                            else
                            {
                                running = false;
                            }
                            break;
                        case 4:
                            pendingScreen = 41;
                            menuOpen = 0;
                    }
                }
                // Runs for every update in state 0 that does not return early, including cursor
                // moves and item selection.
                SoundManager.stopIfStarted();
                return;
            case 1:
                if (KeyInput.isPressed(32768))
                {
                    // Help scrolls one line per press and stops when the last line reaches the
                    // bottom row.
                    if (scrollOffset < helpMaxScroll - (visibleRows - 1))
                    {
                        ++scrollOffset;
                    }
                }
                else if (KeyInput.isPressed(4096))
                {
                    if (scrollOffset > 0)
                    {
                        --scrollOffset;
                    }
                }
                else if (KeyInput.isHeld(131072))
                {
                    setHudIcons(-1, 4);
                    menuState = 3;
                }
                break;
            case 2:
                if (KeyInput.isHeld(4096))
                {
                    // With more than two option sections (a header and two rows), up and down flip
                    // between rows 0 and 1. Otherwise the cursor stays on row 0.
                    if (optionData.length > 2)
                    {
                        subCursor = (byte) (subCursor ^ 1);
                    }
                }
                else if (KeyInput.isHeld(32768))
                {
                    if (optionData.length > 2)
                    {
                        subCursor = (byte) (subCursor ^ 1);
                    }
                }
                else if (KeyInput.isHeld(65536) || KeyInput.isHeld(16384) || KeyInput.isHeld(8192))
                {
                    // Rows 1 and 2 toggle save bytes 11 and 12 between 0 and 1. Row 0 steps the
                    // sound level through 0..4 with wrap-around, for example from 4 up to 0, but
                    // only when sounds were loaded.
                    if (subCursor != 0)
                    {
                        saveData[10 + subCursor] = (byte) (saveData[10 + subCursor] ^ 1);
                    }
                    else if (SoundManager.soundCount > 0)
                    {
                        if (KeyInput.isHeld(65536) || KeyInput.isHeld(16384))
                        {
                            ++saveData[10];
                        }
                        if (KeyInput.isHeld(8192))
                        {
                            --saveData[10];
                        }
                        if (saveData[10] > 4)
                        {
                            saveData[10] = 0;
                        }
                        if (saveData[10] < 0)
                        {
                            saveData[10] = 4;
                        }
                        SoundManager.setVolume(saveData[10]);
                    }
                }
                else if (KeyInput.isHeld(131072))
                {
                    // Leaving the standalone options restarts the looping sound if it is enabled
                    // and writes the record, so option changes persist.
                    if (saveData[10] != 0)
                    {
                        SoundManager.playLoop(0, 0);
                    }
                    SaveStore.saveBytes("save.dat", 0,
                            saveData);
                    setHudIcons(-1, 4);
                    menuState = 3;
                }
                break;
            // Both closing states only clear menuOpen. The HUD icons and pending screen were
            // already set when the state was entered.
            case 3:
            case 30:
                menuOpen = 0;
                break;
            // Credits scroll the same way as help, bounded by creditsMaxScroll.
            case 4:
                if (KeyInput.isPressed(32768))
                {
                    if (scrollOffset < creditsMaxScroll - (visibleRows - 1))
                    {
                        ++scrollOffset;
                    }
                }
                else if (KeyInput.isPressed(4096))
                {
                    if (scrollOffset > 0)
                    {
                        --scrollOffset;
                    }
                }
                else if (KeyInput.isHeld(131072))
                {
                    setHudIcons(-1, 4);
                    menuState = 3;
                }
                break;
            // The in-pause help scrolls on held keys, moving one line per update, and returns to
            // the pause list instead of closing.
            case 10:
                if (KeyInput.isHeld(131072))
                {
                    setHudIcons(0, -1);
                    menuState = 0;
                }
                else if (KeyInput.isHeld(4096))
                {
                    if (scrollOffset > 0)
                    {
                        --scrollOffset;
                    }
                }
                else if (KeyInput.isHeld(32768) && scrollOffset < helpMaxScroll - (visibleRows - 1))
                {
                    ++scrollOffset;
                }
                break;
            // Same controls as state 2, except that exit saves and returns to the pause list
            // without restarting the looping sound.
            case 20:
                if (KeyInput.isHeld(4096))
                {
                    if (optionData.length > 2)
                    {
                        subCursor = (byte) (subCursor ^ 1);
                    }
                }
                else if (KeyInput.isHeld(32768))
                {
                    if (optionData.length > 2)
                    {
                        subCursor = (byte) (subCursor ^ 1);
                    }
                }
                else if (KeyInput.isHeld(65536) || KeyInput.isHeld(16384) || KeyInput.isHeld(8192))
                {
                    if (subCursor != 0)
                    {
                        saveData[10 + subCursor] = (byte) (saveData[10 + subCursor] ^ 1);
                    }
                    else if (SoundManager.soundCount > 0)
                    {
                        if (KeyInput.isHeld(65536) || KeyInput.isHeld(16384))
                        {
                            ++saveData[10];
                        }
                        if (KeyInput.isHeld(8192))
                        {
                            --saveData[10];
                        }
                        if (saveData[10] > 4)
                        {
                            saveData[10] = 0;
                        }
                        if (saveData[10] < 0)
                        {
                            saveData[10] = 4;
                        }
                        SoundManager.setVolume(saveData[10]);
                    }
                }
                else if (KeyInput.isHeld(131072))
                {
                    SaveStore.saveBytes("save.dat", 0,
                            saveData);
                    setHudIcons(0, -1);
                    menuState = 0;
                }
        }
    }
    /**
     * Draws the overlay for the current state. Pause-owned views (menuKind below 2) are drawn
     * first. The standalone help, options and credits views are drawn by the switch that follows,
     * keyed only on menuState.
     */
    static void drawMenu(Graphics g)
    {
        int menuTotalHeight;
        int i;
        if (menuOpen == 0)
        {
            return;
        }
        if (menuKind < 2)
        {
            // The 148-pixel box fits a title plus visibleRows lines at 20-pixel spacing; 6 rows
            // end 143 pixels down. helpLines must have at least scrollOffset + visibleRows
            // entries.
            if (menuState == 10)
            {
                int boxWidth = viewWidth - 10;
                int boxX = viewWidth - boxWidth >> 1;
                int boxY = viewHeight - 148 >> 1;
                g.setFont(font);
                drawBeveledBox(g, boxX, boxY, boxWidth, 148, 149, 36, 32);
                drawOutlinedText(g, "帮助", boxX + 3, boxY + 5, Graphics.TOP | Graphics.LEFT, 0xffffff, 0x808080, 0x404040);
                for (i = 0; i < visibleRows; ++i)
                {
                    int lineY = boxY + 3 + 20 + i * 20;
                    drawText(g, helpLines[i + scrollOffset], boxX + 3, lineY, 0xffffff);
                }
                // helpTick counts 0..5, so the scroll arrows toggle every sixth frame. Frame 23
                // marks more text above and frame 24 more text below.
                if (helpTick++ > 4)
                {
                    blinkState ^= 1;
                    helpTick = 0;
                }
                if (blinkState == 0)
                {
                    if (scrollOffset > 0)
                    {
                        drawSprite(g, 0, 23, viewWidth >> 1, boxY - 1, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    if (scrollOffset < helpMaxScroll - (visibleRows - 1))
                    {
                        drawSprite(g, 0, 24, viewWidth >> 1, boxY + 148 - 1, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                drawHudIcons(g, false);
            }
            else if (menuState == 20)
            {
                // Each option row shows its label followed by the text in column saveData[row +
                // 10] + 1. For example, sound level 2 picks column 3 of row 1. The selected row is
                // drawn in red.
                int boxWidth = viewWidth - 10;
                int boxX = viewWidth - boxWidth >> 1;
                int boxY = viewHeight - 68 >> 1;

                g.setFont(font);
                drawBeveledBox(g, boxX, boxY, boxWidth, 68, 149, 36, 32);
                drawOutlinedText(g, "选项", boxX + 3, boxY + 5, Graphics.TOP | Graphics.LEFT, 0xffffff, 0x808080, 0x404040);
                g.setColor(0xffffff);
                String firstRow = optionData[1][0] + "   " + optionData[1][1];
                boxY += 25;
                if (90 < font.stringWidth(firstRow))
                {
                    font.stringWidth(firstRow);
                }
                for (int row = 0; row < optionData.length - 1; ++row)
                {
                    int color = 16777215;
                    if (subCursor == row)
                    {
                        color = 16711680;
                    }
                    String line;
                    if (row == 0)
                    {
                        line = optionData[row + 1][0] + "   " + optionData[row + 1][saveData[row + 10] + 1];
                    }
                    else
                    {
                        line = optionData[row + 1][0] + "   " + optionData[row + 1][saveData[row + 10] + 1];
                    }
                    g.setColor(color);
                    g.drawString(line, viewWidth >> 1, (optionData.length == 1 ? (viewWidth >> 1) - 10 : boxY) + row * 20, Graphics.HCENTER | Graphics.TOP);
                }
                drawHudIcons(g, false);
            }
            else
            {
                // The pause list box is as wide as the widest item or a third of the view,
                // whichever is larger, plus 14. Its height allows three extra lines for the header
                // and padding, and the header is the first field of optionData[0].
                String[] items = pauseMenuItems;
                int menuWidth = viewWidth / 3;
                for (i = 0; i < items.length; ++i)
                {
                    if (menuWidth < font.stringWidth(items[i]))
                    {
                        menuWidth = font.stringWidth(items[i]);
                    }
                }
                menuWidth += 14;
                menuTotalHeight = lineHeight * (menuItemCount + 3) + 7 * 2;
                int menuLeft = viewWidth - menuWidth >> 1;
                int menuTop = viewHeight - menuTotalHeight >> 1;
                drawBeveledBox(g, menuLeft, menuTop, menuWidth, menuTotalHeight, 149, 36, 32);
                drawText(g, optionData[0][0], menuLeft + (menuWidth - font.stringWidth(optionData[0][0]) >> 1), menuTop + 4, 0xffff00);
                int cursorWidth = menuWidth - 10;
                int textY;
                for (i = 0; i < items.length; ++i)
                {
                    textY = menuTop + 4 + lineHeight + 10 + i * (lineHeight + 5);
                    drawText(g, items[i], menuLeft + (menuWidth - font.stringWidth(items[i]) >> 1), textY, 0xffffff);
                    if (font.stringWidth(items[i]) + 4 > cursorWidth)
                    {
                        cursorWidth = font.stringWidth(items[i]) + 4;
                    }
                }
                if (cursorWidth > menuWidth - 2)
                {
                    cursorWidth = menuWidth - 2;
                }
                g.setColor(0xffff00);
                // The cursor outline is at least menuWidth - 10 wide, widens to fit the longest
                // item plus 4, and is capped at menuWidth - 2. It is centred on the row chosen by
                // menuCursor.
                g.drawRect(viewWidth - cursorWidth >> 1, menuTop + 4 + lineHeight + 10 + menuCursor * (lineHeight + 5) - 1, cursorWidth, lineHeight + 2);
            }
        }
        switch (menuState)
        {
            case 1:
            {
                // The box height is visibleRows lines plus room above and below for the arrow
                // frame (frame 23 of sheet 0) and a 3-pixel margin on each side.
                int boxWidth = viewWidth - 10, boxHeight = lineHeight * visibleRows + (layoutTable[0][23][3] << 1) + 3 * 2;
                int boxX = (viewWidth - boxWidth >> 1), boxY = (viewHeight - boxHeight >> 1);
                drawBeveledBox(g, boxX, boxY, boxWidth, boxHeight, 149, 36, 32);
                for (int row = 0; row < visibleRows; ++row)
                {
                    int lineY = boxY + 2 + row * lineHeight + layoutTable[0][23][3];
                    drawText(g, helpLines[row + scrollOffset], boxX + 5, lineY, 0xffffff);
                }
                if (helpTick++ > 4)
                {
                    blinkState ^= 1;
                    helpTick = 0;
                }
                if (blinkState == 0)
                {
                    if (scrollOffset > 0)
                    {
                        drawSprite(g, 0, 23, viewWidth >> 1, boxY + 3, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (scrollOffset < helpMaxScroll - (visibleRows - 1))
                    {
                        drawSprite(g, 0, 24, viewWidth >> 1, boxY + boxHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
            break;
            case 2:
            {
                int boxWidth = viewWidth - 10;
                int boxHeight = 0;
                // With only a header and one row the box is a quarter of the view tall. Otherwise
                // it is three font heights.
                if (optionData.length == 2)
                {
                    boxHeight = viewHeight >> 2;
                }
                else
                {
                    boxHeight = font.getHeight() * 3;
                }
                int boxX = viewWidth - boxWidth >> 1, boxY = viewHeight - boxHeight >> 1;
                drawBeveledBox(g, boxX, boxY, boxWidth, boxHeight, 149, 36, 32);
                g.setColor(0xffffff);
                g.drawRect(boxX, boxY, boxWidth, boxHeight);
                g.setColor(0xffffff);
                String firstRow = optionData[1][0] + "   " + optionData[1][1];
                // The first row sits boxHeight / optionData.length below the top, and each
                // following row is a third of the box lower.
                int rowY = boxY + boxHeight / optionData.length;
                if (90 < font.stringWidth(firstRow))
                {
                    font.stringWidth(firstRow);
                }
                for (int row = 0; row < optionData.length - 1; ++row)
                {
                    int color = 16777215;
                    if (subCursor == row)
                    {
                        color = 16711680;
                    }
                    String line;
                    if (row == 0)
                    {
                        line = optionData[row + 1][0] + "   " + optionData[row + 1][saveData[row + 10] + 1];
                    }
                    else
                    {
                        line = optionData[row + 1][0] + "   " + optionData[row + 1][saveData[row + 10] + 1];
                    }
                    g.setColor(color);
                    g.drawString(line, viewWidth >> 1, rowY - (lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                    rowY += boxHeight / 3;
                }
            }
            break;
            // Credits use the same box as help, but each line is centred and bounded by
            // creditsMaxScroll.
            case 4:
            {
                int boxWidth = viewWidth - 10, boxHeight = lineHeight * visibleRows + (layoutTable[0][23][3] << 1) + 3 * 2;
                int boxX = (viewWidth - boxWidth >> 1), boxY = (viewHeight - boxHeight >> 1);
                drawBeveledBox(g, boxX, boxY, boxWidth, boxHeight, 149, 36, 32);
                for (int row = 0; row < visibleRows; ++row)
                {
                    g.setColor(0xffffff);
                    g.drawString(creditsLines[row + scrollOffset], viewWidth >> 1, boxY + 2 + row * lineHeight + layoutTable[0][23][3], Graphics.HCENTER | Graphics.TOP);
                }
                if (helpTick++ > 4)
                {
                    blinkState ^= 1;
                    helpTick = 0;
                }
                if (blinkState == 0)
                {
                    if (scrollOffset > 0)
                    {
                        drawSprite(g, 0, 23, viewWidth >> 1, boxY + 3, Graphics.HCENTER | Graphics.TOP);
                    }

                    if (scrollOffset < creditsMaxScroll - (visibleRows - 1))
                    {
                        drawSprite(g, 0, 24, viewWidth >> 1, boxY + boxHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
        }
    }
    /**
     * Prepares the text box for a new message. It copies the characters, clamps the row count to
     * the view, clears textLines, centres the box horizontally at y = top, and paints the box
     * background into buffers[4]. charWidth and lineSpacing must already be set. Four of the
     * parameters are not read.
     */
    static void layoutText(String text, int unused1, int top, int columns, int rows, int unused2, int unused3, int unused4)
    {
        textChars = new char[text.length()];
        text.getChars(0, text.length(), textChars, 0);
        // a text made of one repeated character is not shown
        boolean allSame = true;
        for (int i = 1; i < textChars.length; ++i)
        {
            if (textChars[0] != textChars[i])
            {
                allSame = false;
                break;
            }
        }
        if (allSame)
        {
            return;
        }
        else
        {
            // For example, with lineSpacing 20 and a 320-pixel view, a request for 20 rows becomes
            // 320 / 20 - 1 = 15. textLines still bounds the rows that can be used.
            if (rows * lineSpacing > viewHeight)
            {
                rows = viewHeight / lineSpacing - 1;
            }
            for (int i = 0; i < textLines.length; ++i)
            {
                for (int j = 0; j < textLines[lineIndex].length; ++j)
                {
                    textLines[i][j] = blankChar;
                }
            }
            // The box is columns * charWidth + 6 wide, including a 3-pixel margin on each side,
            // and centred in the view.
            textX = 0 + viewWidth - (columns
                    * charWidth + 6) >> 1;
            textY = top;
            charsPerLine = columns;
            linesPerBox = rows;
            textBufWidth = columns * charWidth + 6;
            textBufHeight = rows * lineSpacing + 6;
            wrapState = 0;
            drawState = 1;
            lineIndex = 0;
            colIndex = 0;
            charPos = 0;
            pageTurns = 0;
            typeDelay = 0;
            endMode = 0;
            skipFrame = 0;
            pauseFlag = 0;
            holdTimer = 0;
            // Starting in state 1 with drawPhase 1 means the first update begins typing, and page
            // turns repaint the bevelled background.
            typingFlag = 1;
            drawPhase = 1;
            textColor = 0xffffff;
            drawBeveledBox(buffers[4].getGraphics(), 0, 0, textBufWidth, textBufHeight + 2, 149, 36, 32);
            dirtyFlag = 0;
            glyphIndex = -1;
        }
    }
    /**
     * Hides an active text box by returning drawState to 0. An already hidden box is left
     * untouched.
     */
    static void resetTypeState()
    {
        if ((drawState & 15) == 0)
        {
            return;
        }
        drawState = 0;
        pauseFlag = 0;
    }
    /**
     * Consumes markup until it has either placed one character or handled a break. It returns 0
     * after placing a character, which also sets dirtyFlag, and 1 after a line or page break or a
     * marker that places nothing. It never moves past a full page: in that case it switches
     * drawState to a waiting state instead.
     */
    private static int advanceText(int unused)
    {
        dirtyFlag = 0;
        int repeat;
        do
        {
            // Starting a new row clears it first, so leftovers from the previous page never show.
            if (colIndex == 0)
            {
                for (int i = 0; i < textLines[lineIndex].length; ++i)
                {
                    textLines[lineIndex][i] = blankChar;
                }
            }
            repeat = 0;
            // A full row moves to the next row. On the last row the box switches to waiting (state
            // 3) and the cursor stays on that row.
            if (drawState != 4 && drawState != 5 && colIndex >= charsPerLine)
            {
                if (++lineIndex >= linesPerBox)
                {
                    lineIndex = linesPerBox - 1;
                    drawState = 3;
                    holdTimer = 0;
                    // A page-break mark right after a full box is used up here so the next page
                    // does not begin with it; at the end of the text it ends the text, as below.
                    if (charPos < textChars.length && textChars[charPos] == '▼')
                    {
                        if (textChars.length - 2 <= charPos)
                        {
                            if (endMode == 1)
                            {
                                drawState = 5;
                            }
                            else
                            {
                                drawState = 4;
                            }
                        }
                        else
                        {
                            ++charPos;
                        }
                    }
                }
                else
                {
                    colIndex = 0;
                }
                // The wrap itself counts as this call's step, so the next character is placed on
                // the next call.
                return 1;
            }
            // '○' followed by a code selects the portrait glyph
            if (textChars[charPos] == '○')
            {
                if ((textChars[charPos + 2] & 255) == 129 && (textChars[charPos + 3]
                        & 255) == 155)
                {
                    glyphIndex = -1;
                }
                else
                {
                    if (textChars[charPos + 1] == '○')
                    {
                        glyphIndex = -1;
                    }
                    else
                    {
                        // The code character's low byte is offset by 63 - 79. For example, a low
                        // byte of 20 gives glyph index 4, which decodes raceImageData entry 84
                        // into sprites[10].
                        glyphIndex = (byte) ((textChars[charPos + 1] & 255) + 63 - 79);
                    }
                    // glyphIndex must lead to an entry in 80..raceImageData.length-1; the -1 value
                    // would read entry 79.
                    sprites[10] = loadImageSafe(raceImageData[80 + glyphIndex]);
                }
                // Skips the marker and its code character, then loops to examine whatever follows.
                charPos += 2;
                repeat = 1;
            }
            else if (textChars[charPos] == '■' || textChars[charPos] == '▼')
            {
                switch (textChars[charPos])
                {
                    // '■' forces a line break. At column 0 it does nothing but skip, so breaks
                    // never produce empty lines.
                    case '■':
                        if (colIndex != 0)
                        {
                            if (++lineIndex >= linesPerBox)
                            {
                                lineIndex = linesPerBox - 1;
                                drawState = 3;
                                holdTimer = 0;
                            }
                            else
                            {
                                colIndex = 0;
                            }
                        }
                        ++charPos;
                        return 1;
                    // '▼' within the last two characters ends the text. For example, with a
                    // 10-character text, index 8 or later ends it. Earlier, it pauses for a page
                    // turn and is consumed.
                    case '▼':
                        if (textChars.length - 2 <= charPos)
                        {
                            if (endMode == 1)
                            {
                                drawState = 5;
                            }
                            else
                            {
                                drawState = 4;
                            }
                        }
                        else
                        {
                            ++charPos;
                            drawState = 3;
                        }
                        holdTimer = 0;
                        return 1;
                    default:
                        break;
                }
            }
        }
        while (repeat != 0);
        // Reached only when the current symbol is plain text. It is copied into the grid, and both
        // column and position advance.
        textLines[lineIndex][colIndex++] = textChars[charPos++];
        dirtyFlag = 1;
        return 0;
    }
    /**
     * Draws the portrait (when both a glyph and a slot are set), then the pre-rendered box, then
     * the blinking continue arrow while waiting in state 3 or 4.
     */
    static void drawTextBox(Graphics g)
    {
        if ((drawState & 15) == 0)
        {
            return;
        }
        if (glyphIndex != -1 && portraitSlot != -1 && sprites[portraitSlot] != null)
        {
            drawImageAt(g, sprites[portraitSlot], viewWidth - sprites[portraitSlot].getWidth() >> 1, textY - sprites[portraitSlot].getHeight(), 0);
        }
        // With auto-advance on, the box is drawn 3 pixels higher and 2 pixels shorter.
        if (pauseFlag != 0)
        {
            drawFrame(g, buffers[4], textX, textY - 3, 0, 0, textBufWidth, textBufHeight, Sprite.TRANS_NONE);
        }
        else
        {
            drawFrame(g, buffers[4], textX, textY, 0, 0, textBufWidth, textBufHeight + 2, Sprite.TRANS_NONE);
        }
        if (pauseFlag == 0 && (blinkPhase & 1) == 0 && ((drawState & 15) == 3 || (drawState & 15) == 4))
        {
            drawSprite(g, 0, 24, viewWidth >> 1, textY + linesPerBox * lineSpacing + 6, Graphics.HCENTER | Graphics.TOP);
        }
    }
    /**
     * Runs one frame of the text box. It draws any newly placed character into buffers[4], then
     * steps the state machine: typing, fast-forward on key 65536, timed or key-driven page turns,
     * and finishing. Nothing advances while a menu is open.
     */
    static void updateTextBox()
    {
        Graphics bufferGraphics = null;
        if ((drawState & 15) == 0)
        {
            return;
        }
        bufferGraphics = buffers[4].getGraphics();
        bufferGraphics.setFont(font);
        // drawPhase 0 requests a white refill of the buffer when auto-advance is on. The value 16
        // marks the refill as done, and its low nibble is 0.
        if (drawPhase == 0)
        {
            if (pauseFlag != 0)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, buffers[4].getWidth(), buffers[4].getHeight());
            }
            drawPhase = 16;
        }
        if (menuOpen != 0)
        {
            return;
        }
        try
        {
            if (skipFrame != 0)
            {
                skipFrame = 0;
                return;
            }
            // Only the cell just written by advanceText is redrawn. It sits at colIndex - 1 on the
            // current row, so a frame never repaints the whole grid.
            if (dirtyFlag != 0)
            {
                if (textLines[lineIndex] != null)
                {
                    // single-byte characters are shifted by a quarter cell to look centred
                    String ch;
                    if ((ch = new String(textLines[lineIndex], colIndex - 1, 1)).charAt(0) < 255)
                    {
                        drawText(bufferGraphics, ch, 4 + (colIndex - 1) * charWidth + (charWidth >> 2), 0 + lineSpacing * lineIndex + 3, textColor);
                    }
                    else
                    {
                        drawText(bufferGraphics, ch, 4 + (colIndex - 1) * charWidth, 0 + lineSpacing * lineIndex + 3, textColor);
                    }
                }
                dirtyFlag = 0;
            }
        }
        catch (Exception e)
        {
            // Any drawing failure hides the text box rather than retrying each frame.
            drawState = 0;
        }
        switch (drawState & 15)
        {
            // One frame passes in state 1 before typing starts, and the type timer is reset.
            case 1:
                typeTimer = 0;
                ++drawState;
                break;
            case 2:
                // Once at least two characters are visible, key 65536 types the rest of the page
                // at once. Every cell is then redrawn, blanks included, since the per-character
                // path only draws the last one.
                if (KeyInput.isHeld(65536) && pauseFlag == 0 && colIndex >= 2)
                {
                    do
                    {
                        advanceText(0);
                    }
                    while (drawState != 3 && drawState != 4);
                    for (int row = 0; row < linesPerBox; ++row)
                    {
                        if (textLines[row] != null)
                        {
                            for (int col = 0; col < textLines[row].length; ++col)
                            {
                                String ch;

                                if ((ch = new String(textLines[row], col, 1)).charAt(0) < 255)
                                {
                                    drawText(bufferGraphics, ch, 4 + col * charWidth + (charWidth >> 2), 0 + lineSpacing * row + 3, textColor);
                                }
                                else
                                {
                                    drawText(bufferGraphics, ch, 4 + col * charWidth, 0 + lineSpacing * row + 3, textColor);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // A character is placed once typeTimer exceeds typeDelay. A delay of 0 types
                    // one per frame, and 2 types one every third frame.
                    if (typeTimer++ >= typeDelay)
                    {
                        typeTimer = 0;
                        advanceText(0);
                    }
                }
                break;
            case 3:
            case 4:
                if (pauseFlag != 0)
                {
                    // Auto-advance waits for 1600 ms of accumulated frameDelta. For example, at 66
                    // ms per frame that is 25 frames.
                    holdTimer += frameDelta;
                    if (holdTimer > 1600)
                    {
                        if ((drawState & 15) == 4)
                        {
                            // Finishing sets 128, whose low bits are 0, so both draw and update
                            // stop. pauseFlag 2 is left for other code to see.
                            drawState = 128;
                            for (int i = 0; i < textLines.length; ++i)
                            {
                                for (int j = 0; j < textLines[lineIndex].length; ++j)
                                {
                                    textLines[i][j] = blankChar;
                                }
                            }
                            pauseFlag = 2;
                        }
                        else
                        {
                            for (int i = 0; i < textLines.length; ++i)
                            {
                                for (int j = 0; j < textLines[lineIndex].length; ++j)
                                {
                                    textLines[i][j] = blankChar;
                                }
                            }
                            lineIndex = 0;
                            colIndex = 0;
                            ++pageTurns;
                            drawState = 1;
                            skipFrame = 1;
                            // With drawPhase's low nibble at 1, as layoutText sets it, the
                            // bevelled background is repainted now. Otherwise drawPhase 0 defers
                            // to the white refill at the top of the next update.
                            if ((drawPhase & 15) == 1)
                            {
                                drawBeveledBox(bufferGraphics, 0, 0, textBufWidth, textBufHeight + 2, 149, 36, 32);
                            }
                            else
                            {
                                drawPhase = 0;
                            }
                        }
                    }
                }
                else
                {
                    // Key 65536 turns a full page, clearing the grid and restarting at state 1
                    // with one skipped frame, or finishes the text in state 4.
                    if (KeyInput.isHeld(65536))
                    {
                        if ((drawState & 15) != 4)
                        {
                            for (int i = 0; i < textLines.length; ++i)
                            {
                                for (int j = 0; j < textLines[lineIndex].length; ++j)
                                {
                                    textLines[i][j] = blankChar;
                                }
                            }
                            lineIndex = 0;
                            colIndex = 0;
                            ++pageTurns;
                            drawState = 1;
                            skipFrame = 1;
                            if ((drawPhase & 15) == 1)
                            {
                                drawBeveledBox(bufferGraphics, 0, 0, textBufWidth, textBufHeight + 2, 149, 36, 32);
                            }
                            else
                            {
                                drawPhase = 0;
                            }
                            return;
                        }
                        else
                        {
                            drawState = 128;
                            for (int i = 0; i < textLines.length; ++i)
                            {
                                for (int j = 0; j < textLines[lineIndex].length; ++j)
                                {
                                    textLines[i][j] = blankChar;
                                }
                            }
                        }
                    }
                    else if (endMode == 2 && (drawState & 15) == 3)
                    {
                        // endMode 2 continues typing the next page without waiting for a key.
                        drawState = 1;
                    }
                    // blinkCounter counts 0..4, so the arrow phase flips every fifth frame.
                    if (typingFlag != 0 && blinkCounter++ >= 4)
                    {
                        blinkCounter = 0;
                        blinkPhase = (byte) (blinkPhase ^ 1);
                    }
                }
                break;
        }
    }
    /**
     * Splits on every delimiter, keeping empty fields. For example, "a,,b," gives {"a", "", "b",
     * ""}. An empty input gives a one-slot array whose element stays null, and a null input
     * returns null.
     */
    private static String[] splitString(String input, char delimiter)
    {
        if (input == null)
        {
            return null;
        }
        int length = input.length();
        int count = 0;
        for (int i = 0; i < length; i++)
        {
            if (input.charAt(i) == delimiter)
            {
                count++;
            }
        }
        // There is always one more field than there are delimiters, so the second pass fills every
        // slot exactly.
        String[] result = new String[count + 1];
        int start = 0;
        int resultIndex = 0;

        for (int i = 0; i < length; i++)
            if (input.charAt(i) == delimiter)
            {
                if (start == i)
                {
                    result[resultIndex] = "";
                }
                else
                {
                    result[resultIndex] = input.substring(start, i);
                }
                resultIndex++;
                start = i + 1;
            }
        if (length > 0)
        {
            if (start == length)
            {
                result[resultIndex] = "";
            }
            else
            {
                result[resultIndex] = input.substring(start, length);
            }
        }
        return result;
    }

    /**
     * Returns 0 for any string Integer.valueOf rejects, including ones with spaces or line breaks.
     */
    private static int parseIntSafe(String s)
    {
        Integer i = null;
        try
        {
            i = Integer.valueOf(s);
        }
        catch (Exception ex)
        {
            return 0;
        }
        return i;
    }

    /**
     * Reads a little-endian int. For example, {4, 3, 2, 1} gives 0x01020304.
     */
    protected static int readIntLE(byte[] bytes, int offset)
    {
        return bytes[offset++] & 255 | (bytes[offset++] & 255) << 8 | (bytes[offset++] & 255) << 16 | (bytes[offset++] & 255) << 24;
    }

    /**
     * Writes value little-endian and returns the offset just past it, so consecutive writes can be
     * chained.
     */
    protected static int writeIntLE(byte[] out, int offset, int value)
    {
        out[offset++] = (byte) value;
        out[offset++] = (byte) (value >> 8);
        out[offset++] = (byte) (value >> 16);
        out[offset++] = (byte) (value >>> 24);

        return offset;
    }

    /**
     * Draws a centred dialog with the text lines, a blank gap, then the options, highlighting
     * `selected` with the pulsing red. The box width fits the widest text line plus 8. Option
     * widths are not measured.
     */
    static void drawOptionList(Graphics g, String[] lines, String[] options, int selected)
    {
        int middleX = viewWidth >> 1;
        int middleY = viewHeight >> 1;
        int boxWidth = font.stringWidth(lines[0]) + 4 * 2;
        for (int i = 1; i < lines.length; ++i)
        {
            int lineWidth;
            if ((lineWidth = font.stringWidth(lines[i]) + 4 * 2) > boxWidth)
            {
                boxWidth = lineWidth;
            }
        }
        // The height is the number of lines plus options plus one gap, times lineHeight + 2, plus
        // 10 pixels of padding.
        int boxHeight = (lines.length + options.length + 1) * (lineHeight + 2) + 3 * 2 + 4;
        drawGradientBox(g, viewWidth - boxWidth >> 1, viewHeight - boxHeight >> 1, boxWidth, boxHeight, 9774112);
        int y = middleY - boxHeight / 2 + 4;
        g.setColor(16777215);
        for (int i = 0; i < lines.length; ++i)
        {
            g.drawString(lines[i], middleX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight + 2;
        }
        int optionY = y + lineHeight;
        for (int i = 0; i < options.length; ++i)
        {
            if (i == selected)
            {
                g.setColor(getPulseColor(16711680));
                g.drawString("" + options[i], middleX, optionY, Graphics.HCENTER | Graphics.TOP);
            }
            else
            {
                g.setColor(16777215);
                g.drawString(options[i], middleX, optionY, Graphics.HCENTER | Graphics.TOP);
            }
            optionY += lineHeight + 2;
        }
    }

    static int getPulseColor(int color)
    {
        int level;
        // Brightness swings between 50 and 100 percent with blinkTick; blinkTick 5 gives |50-50| +
        // 50 = 50, or half red. The colour argument is not used, and the result is always a red
        // shade.
        if ((level = Math.abs(blinkTick * 10 % 100 - 50) + 50) > 100)
        {
            level = 100;
        }
        else if (level < 0)
        {
            level = 0;
        }
        return level * 255 / 100 << 16 | level * 0 / 100 << 8 | level * 0 / 100;
    }
    /**
     * Draws frame `frame` of sheet `sheet` using its stored rectangle. A missing sheet image is
     * skipped, and an index error is swallowed, so a bad frame simply draws nothing.
     */
    static void drawSprite(Graphics g, int sheet, int frame, int x, int y, int anchor)
    {
        try
        {
            short[] rect = layoutTable[sheet][frame];
            if (sprites[sheet] != null)
            {
                g.drawRegion(sprites[sheet], rect[0], rect[1], rect[2], rect[3], Sprite.TRANS_NONE, x, y, anchor);
            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Always uses sheet 0, frame 5, whatever the sheet and frame arguments say. It draws the cell
     * `digit` widths to the right of that rectangle's x, so digit 3 starts at x + 3 * w.
     */
    static void drawSpriteFrame(Graphics g, int sheet, int frame, int x, int y, int anchor, int digit)
    {
        try
        {
            short[] rect = layoutTable[0][5];
            if (sprites[0] != null)
            {
                g.drawRegion(sprites[0], rect[0] + rect[2] * digit, rect[1], rect[2], rect[3], Sprite.TRANS_NONE, x, y, anchor);
            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Draws the light copy offset right and up and the dark copy offset left and down, then the
     * main colour on top, which gives a raised outline.
     */
    static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int lightColor, int darkColor)
    {
        g.setColor(lightColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(darkColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws four corner pieces of the source rectangle, each half its size scaled by scale / 128,
     * around the rectangle's centre. At scale 128 they rebuild the whole image. At lower values
     * the middle of the source is left out. For example, width 64 with scale 64 gives
     * 16-pixel-wide pieces.
     */
    static void drawQuadImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform, int scale)
    {
        int step = 0;
        int midX = x + (width >> 1);
        int midY = y + (height >> 1);
        // scale is a fraction of 128
        int halfW = (width >> 1) * scale >> 7;
        int halfH = (height >> 1) * scale >> 7;
        try
        {
            // Without a transform, each corner piece goes to its own corner. With a transform,
            // left and right placements are swapped, since the transform flips each piece
            // horizontally.
            if (transform == 0)
            {
                drawFrame(g, image, midX - halfW, midY - halfH, srcX, srcY, halfW, halfH, transform);
                ++step;
                drawFrame(g, image, midX, midY - halfH, srcX + width - halfW, srcY, halfW, halfH, transform);
                ++step;
                drawFrame(g, image, midX - halfW, midY, srcX, srcY + height - halfH, halfW, halfH, transform);
                ++step;
                drawFrame(g, image, midX, midY, srcX + width - halfW, srcY + height - halfH, halfW, halfH, transform);
                ++step;
            }
            else
            {
                drawFrame(g, image, midX, midY - halfH, srcX, srcY, halfW, halfH, transform);
                ++step;
                drawFrame(g, image, midX - halfW, midY - halfH, srcX + width - halfW, srcY, halfW, halfH, transform);
                ++step;
                drawFrame(g, image, midX, midY, srcX, srcY + height - halfH, halfW, halfH, transform);
                ++step;
                drawFrame(g, image, midX - halfW, midY, srcX + width - halfW, srcY + height - halfH, halfW, halfH, transform);
            }
        }
        catch (Exception e)
        {
            System.out.println("drawScaledImage " + step + " " + e);
        }
    }
    /**
     * Paints a full loading screen: a blue gradient, a framed bar half the view wide, and a red
     * fill proportional to percent, clamped at 100. For example, a 240-pixel view at 40 percent
     * fills 48 of 120 pixels.
     */
    static void drawLoadingBar(Graphics g, int percent, int stage)
    {
        if (percent > 100)
        {
            percent = 100;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, viewWidth, viewHeight);
        drawGradientFill(g, 0, 0, viewWidth, viewHeight, 2097279);
        int barWidth = viewWidth >> 1;
        int currentWidth = barWidth * percent / 100;
        g.setColor(16777215);
        g.fillRect(viewWidth - barWidth - 2 >> 1, viewHeight >> 1, barWidth + 2, 10);
        g.setColor(0);
        g.fillRect(viewWidth - barWidth >> 1, (viewHeight >> 1) + 1, barWidth, 8);
        g.setColor(0xffffff);
        g.drawString("载入数据  " + percent + "%", viewWidth >> 1, (viewHeight >> 1) - lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(16711680);
        g.fillRect(viewWidth - barWidth >> 1, (viewHeight >> 1) + 1, currentWidth, 8);
        // At 100 percent the method collects garbage and pauses 100 ms before returning.
        if (percent == 100)
        {
            System.gc();
            sleepMillis(100);
        }
    }
    /**
     * Fills from row 0 and column 0 whatever x and y are, darkening red from 32 and blue from 127
     * to about half by the last row. Height must be non-zero, since the steps divide by it. The
     * colour argument is not read.
     */
    static void drawGradientFill(Graphics g, int x, int y, int width, int height, int color)
    {
        int rowY = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        int redStep = (32 << 15) / height;
        int greenStep = 0 / height;
        int blueStep = (127 << 15) / height;
        int remaining = height;
        while (remaining-- != 0)
        {
            g.setColor(32 + (red >> 16) << 16 | 0 + (green >> 16) << 8 | 127 + (blue >> 16));
            g.fillRect(0, rowY, width, 1);
            red -= redStep;
            green -= greenStep;
            blue -= blueStep;
            ++rowY;
        }
    }
    /**
     * Fills h rows with a five-stop colour ramp of type 0 or 1, at x 0 whatever the x argument is.
     * h must be at least 4, because segment divides h by the four gaps between stops.
     */
    static void drawColorBands(Graphics g, int x, int y, int w, int h, int type)
    {
        int[][][] bands = new int[][][]
                {
                        {
                                { 1, 11, 18 },
                                { 8, 51, 76 },
                                { 71, 147, 179 },
                                { 8, 51, 76 },
                                { 1, 11, 18 } },
                        {
                                { 6, 2, 5 },
                                { 56, 3, 17 },
                                { 193, 46, 41 },
                                { 56, 3, 17 },
                                { 6, 2, 5 } }
                };
        // interpolates between neighbouring colours in 10-bit fixed point
        int segment = h / (bands[type].length - 1);
        // For example, h 100 gives segment 25. The colour steps toward the next stop each row, and
        // after 26 rows it restarts exactly at the next stop, which prevents drift from rounding.
        int band = 0;
        int step = 0;
        int red = bands[type][0][0] << 10;
        int green = bands[type][0][1] << 10;
        int blue = bands[type][0][2] << 10;
        int redStep = ((bands[type][1][0] << 10) - red) / segment;
        int greenStep = ((bands[type][1][1] << 10) - green) / segment;
        int blueStep = ((bands[type][1][2] << 10) - blue) / segment;
        for (int row = 0; row < h; ++row)
        {
            g.setColor(red >> 10 << 16 | green >> 10 << 8 | blue >> 10);
            g.fillRect(0, y, w, 1);
            ++y;
            ++step;
            red += redStep;
            green += greenStep;
            blue += blueStep;
            // band stops at the second-to-last stop, so leftover rows after the last full segment
            // keep ramping toward the final colour instead of indexing past the table.
            if (step > segment)
            {
                step = 0;
                ++band;
                if (band > bands[type].length - 2)
                {
                    band = bands[type].length - 2;
                }
                red = bands[type][band][0] << 10;
                green = bands[type][band][1] << 10;
                blue = bands[type][band][2] << 10;
                redStep = ((bands[type][band + 1][0] << 10) - red) / segment;
                greenStep = ((bands[type][band + 1][1] << 10) - green) / segment;
                blueStep = ((bands[type][band + 1][2] << 10) - blue) / segment;
            }
        }
    }
    /**
     * Draws greyscale stripes with 1-pixel gaps, starting from stripe startIndex (0..5), until the
     * next one would reach row 24. For example, from 0 it draws stripes at tops 0, 3, 7, 10, 12,
     * 16 and 21, ending at row 23.
     */
    static void drawStripes(Graphics g, int x, int y, int w, int h, int startIndex)
    {
        int stripe = startIndex;
        int top = 0;
        int[] colors = new int[] { 5263440, 7237230, 10526880,
                5263440,
                7237230,
                10526880 };
        int[] heights = new int[] { 2, 3, 2, 1, 3, 4 };
        while (top + heights[stripe] < 24)
        {
            g.setColor(colors[stripe]);
            g.fillRect(0, y + top, w, heights[stripe]);
            top += heights[stripe] + 1;
            ++stripe;
            if (stripe > colors.length - 1)
            {
                stripe = 0;
            }
        }
    }

    /**
     * Draws `lines` clipped inside the box and scrolls them up over time. Text shorter than the
     * box stays pinned at the top. The scroll position restarts once the last line has moved past
     * the bottom.
     */
    static void drawCredits(Graphics g, String[] lines, int x,
            int y, int width, int height)
    {
        g.setClip(x + 3, y + 3, width - 3, height - 6);
        int scroll;
        // creditsScroll is in 1/1024-pixel units. Subtracting lineHeight holds the text still
        // until one line's worth of time has passed.
        if ((scroll = (creditsScroll >> 10) - lineHeight) < 0)
        {
            scroll = 0;
        }
        int endY = y + 3 - scroll;
        int drawY = y + 3 - scroll;
        int totalHeight = lines.length * (lineHeight + 1) + 3 * 2;
        // Once the text's bottom has risen above the box bottom, drawing stays pinned there while
        // endY keeps moving, so the reset test below still fires.
        if (endY + totalHeight < y + height)
        {
            drawY = y + height - totalHeight;
        }
        if (totalHeight < height - 6)
        {
            drawY = y + 3;
        }
        for (int i = 0; i < lines.length; ++i)
        {
            g.drawString(lines[i], x + 4, drawY, Graphics.LEFT | Graphics.TOP);
            endY += lineHeight + 1;
            drawY += lineHeight + 1;
        }
        // Each call adds frameDelta * 8 units, which is about 7.8 pixels per second. For example,
        // a 66 ms frame adds 528 units, about half a pixel.
        creditsScroll += frameDelta << 3;
        // restart once the last line has scrolled past the bottom
        if (endY + lineHeight + 10 < y + height)
        {
            creditsScroll = 0;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
    }
}
