/*
 * Draws the animated parts of a background scene at an offset of pgX, pgY, taking each frame from
 * the wall clock so that no per-frame counter is kept. drawScenery calls loadImages on its first
 * call, because it needs both the images and the wave offsets that loadImages sets. Each animation
 * divides System.currentTimeMillis by its own period, takes the result modulo the length of its
 * frame sequence, and uses the sequence value as an index into the matching Image array.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SceneAnimator
{

    public static Image[] caveLightFrames = new Image[4];

    /**
     * Ping-pong order over 4 frames; at 220 ms a step one cycle lasts 6 × 220 = 1320 ms.
     */
    private static short[] caveLightSequence = new short[]
        { 0, 1, 2, 3, 2, 1 };

    public static Image[] flagWaveFrames = new Image[3];

    private static short[] flagWaveSequence = new short[]
        { 0, 1, 2 };

    public static Image[] palmWaveFrames = new Image[3];

    /**
     * Frame 1 appears twice so the palm swings back; one cycle is 4 × 750 = 3000 ms.
     */
    private static short[] palmWaveSequence = new short[]
        { 0, 1, 2, 1 };

    public static Image[] waterfallFrames = new Image[4];

    private static short[] waterfallSequence = new short[]
        { 0, 1, 2, 3 };

    /**
     * Paired with waveOffsetY: entry i gives the position of wave i relative to pgX, pgY, and all
     * 12 entries are drawn.
     */
    private static short[] waveOffsetX;

    private static short[] waveOffsetY;

    public static Image[] waveFrames = new Image[4];

    public static short[] waveSequence = new short[]
        { 0, 1, 2, 3 };

    /**
     * Set at the end of loadImages; until then each drawScenery call runs loadImages first.
     */
    private static boolean loaded;

    //
    // Methods ----------------------------------------------------------------
    //

    public static final void drawScenery(int pgX, int pgY)
    {
        if (!loaded)
        {
            loadImages();
        }

        long m = System.currentTimeMillis();

        // caveLight right
        short frame = caveLightSequence[(int)(m / 220 % caveLightSequence.length)];
        // At m = 1000 ms, 1000 / 220 = 4 and 4 % 6 = 4, so caveLightSequence yields frame 2.
        Game.screenGraphics.drawImage(caveLightFrames[frame], 44 + pgX, 50 + pgY, 0);

        // flag wavin
        frame = flagWaveSequence[ (int)(m / 130 % flagWaveSequence.length)];
        Game.screenGraphics.drawImage(flagWaveFrames[frame], 137 + pgX, 3 + pgY, 0);

        // palm wavin
        frame = palmWaveSequence[(int)(m / 750 % palmWaveSequence.length)];
        Game.screenGraphics.drawImage(palmWaveFrames[frame], 146 + pgX, 166 + pgY, 0);

        // waterfall wavin
        frame = waterfallSequence[ (int)(m / 150 % waterfallSequence.length)];
        Game.screenGraphics.drawImage(waterfallFrames[frame], 84 + pgX, 113 + pgY, 0);

        // waves splashin
        for (int i = 0; i < waveOffsetX.length; i++)
        {
            // Adding i shifts each wave one step, so neighbouring waves are out of phase.
            // waveOffsetY must be at least as long as waveOffsetX.
            frame = waveSequence[ (int)(((m / 200) + i) % waveSequence.length)];
            // When m / 200 = 5, wave 2 uses (5 + 2) % 4 = 3 and wave 3 uses frame 0.
            Game.screenGraphics.drawImage(waveFrames[frame], pgX + waveOffsetX[i], pgY + waveOffsetY[i], 0);

        }
    }

    public static final void loadImages()
    {
        // Every file opened during loading calls GameView.drawFrame(). debug is switched back
        // off at the end.
        PackReader.debug = true;
        // The offsets are reassigned on every call, whichever frames are still missing.
        waveOffsetX = new short[]
            { -130, -51, -90, -200, -80, -190, -200, 0, 70, -90, 20, -30 };
        waveOffsetY = new short[]
            { 50, 147, 90, 170, 210, 250, 290, 280, 300, 310, 295, 0 };

        // Only null slots are loaded, so a repeated call keeps the frames already present and
        // loads just the missing ones.
        for (int i = 0; i < 4; i++)
        {
            if (caveLightFrames[i] == null)
            {
                caveLightFrames[i] = GameView.loadImage("caveLight" + i + ".pim", "caveLight" + i + ".ppl");
            }
        }
        for (int i = 0; i < 4; i++)
        {
            if (waterfallFrames[i] == null)
            {
                waterfallFrames[i] = GameView.loadImage("waterfall" + i + ".pim", "waterfall" + i + ".ppl");
            }
        }

        for (int i = 0; i < 4; i++)
        {
            if (waveFrames[i] == null)
            {
                waveFrames[i] = GameView.loadImage("wave" + i + ".pim", "wave" + i + ".ppl");
            }
        }

        for (int i = 0; i < 3; i++)
        {
            if (flagWaveFrames[i] == null)
            {
                flagWaveFrames[i] = GameView.loadImage("flagWave" + i + ".pim", "flagWave" + i + ".ppl");
            }
        }

        for (int i = 0; i < 3; i++)
        {
            if (palmWaveFrames[i] == null)
            {
                palmWaveFrames[i] = GameView.loadImage("palmWave" + i + ".pim", "palmWave" + i + ".ppl");
            }
        }

        loaded = true;
        PackReader.debug = false;
    }
}
