/*
 * Drives a MIDlet's game loop as a chain of Display.callSerially callbacks: each run() performs
 * one frame and, in its finally block, queues the next unless the game is exiting, paused or
 * already has a frame queued. The first run sets up media and timing, and later runs pass an
 * averaged frame time to the subclass's update and then repaint. startApp, pauseApp and destroyApp
 * set flags that the queued runs act on. The subclass is told of changes through onStateChange: 2
 * on first start, 1 on resume, 0 on pause and 3 on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable
{
    /**
     * Time of the previous sample. startApp restarts it on resume so that the pause gap is not
     * measured as a frame.
     */
    private long lastTime;
    
    private int frameIndex;
    
    /**
     * Ring buffer of the last eight frame durations in ms, allocated on the first run; from then
     * on totalTime holds their sum.
     */
    private int[] frameTimes;
    
    private int totalTime;
    
    private boolean initialized;
    
    /**
     * Public so other code can end the game. Once it is set, the next run closes media, reports
     * state 3 and calls notifyDestroyed, and no further frame is queued.
     */
    public boolean exitRequested;
    
    /**
     * Set by destroyApp(true), which has already reported state 3, so run skips its own exit
     * handling.
     */
    private boolean forcedDestroy;
    
    private boolean paused;
    
    private boolean resumePending;
    
    /**
     * Keeps a single frame chain by blocking a second queued callback. It is cleared at the start
     * of each run and set whenever a callback is queued.
     */
    private boolean frameQueued;
    
    private static GameMidlet instance;
    
    private static Thread loopThread;
    
    public static GameMidlet getInstance()
    {
        return instance;
    }
    
    public GameMidlet()
    {
        // The static instance lets code without a reference, such as PromoLauncher, reach
        // platformRequest and destroyApp.
        instance = this;
        MediaCanvas.setMidlet(this);
        MediaCanvas.showCanvas(true);
    }
    
    public final void run()
    {
        try
        {
            // Cleared first so that the finally block of this same run may queue the next frame.
            frameQueued = false;
            
            if (initialized)
            {
                if (resumePending)
                {
                    // The resume notification comes before this frame's update, so the subclass
                    // restores its state before time advances.
                    onStateChange(1);
                    paused = false;
                    resumePending = false;
                    MediaCanvas.repaintNow();
                }
            }
            else
            {
                // The buffer must exist before resetTimer seeds it.
                frameTimes = new int[8];
                resetTimer();
                MediaCanvas.init();
                onStateChange(2);
                initialized = true;
            }
            
            if (!paused && !exitRequested)
            {
                update(averageFrameTime());
                MediaCanvas.repaintNow();
            }
            
            if (exitRequested && !forcedDestroy)
            {
                MediaCanvas.closeMusic();
                MediaCanvas.closeEffect();
                onStateChange(3);
                notifyDestroyed();
            }
            
            // DCTable counts every frame as at least 1 ms: where the phone draws faster, a frame must last that long
            Thread.sleep(1);
        }
        catch (Exception e)
        {
            // Returning from catch still runs finally, so a failing frame keeps the chain going
            // unless the exit, pause or queued flags stop it.
            return;
        }
        finally
        {
            // schedule the next frame unless exiting, paused or queued already
            if (!exitRequested && !paused && !frameQueued)
            {
                frameQueued = true;
                Display.getDisplay(this).callSerially(this);
            }
        }
    }
    
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        MediaCanvas.closeMusic();
        MediaCanvas.closeEffect();
        
        // A forced destroy reports state 3 here because run will skip it; otherwise the next run
        // reports it before notifyDestroyed.
        if (unconditional)
        {
            onStateChange(3);
        }
        
        forcedDestroy = unconditional;
        exitRequested = true;
        
        try
        {
            if (loopThread != null)
            {
                loopThread.join();
                loopThread = null;
            }
        }
        catch (Exception e)
        {
            // ignored
        }
    }
    
    public final void pauseApp()
    {
        // Repeated pause calls are ignored. Setting paused makes the finally block stop queueing
        // frames until startApp restarts the chain.
        if (!paused)
        {
            MediaCanvas.stopEffect();
            MediaCanvas.closeMusic();
            onStateChange(0);
            paused = true;
        }
    }
    
    public final void startApp() throws MIDletStateChangeException
    {
        if (initialized)
        {
            // Restarting the clock keeps the time spent paused out of the next averageFrameTime
            // sample.
            lastTime = System.currentTimeMillis();
            resumePending = true;
        }
        
        // one frame chain: a frame still queued runs the resume
        if (!frameQueued)
        {
            frameQueued = true;
            Display.getDisplay(this).callSerially(this);
        }
    }
    
    public abstract void renderFrame(Graphics graphics);
    
    public abstract void update(int delta);
    
    public abstract void onKey(int key, int type);
    
    public abstract void onStateChange(int state);
    
    public abstract String[][] getStringTable();
    
    public final void resetTimer()
    {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        
        // Seeds each slot with 40 ms and the sum with 8 × 40 = 320, so the average starts at 40
        // instead of climbing from zero. frameTimes must already be allocated, which run does
        // before its first call.
        for (int i = 0; i < 8; ++i)
        {
            frameTimes[i] = 40;
        }
        
        totalTime = 320;
    }
    
    // Average of the last eight frame durations, each capped at 500 ms.
    public final int averageFrameTime()
    {
        int elapsed;
        long now;
        elapsed = (int)((now = System.currentTimeMillis()) - lastTime);
        lastTime = now;
        
        if (elapsed > 500)
        {
            elapsed = 500;
        }
        
        // Replaces the oldest sample in the running sum. With every slot at 40 and a 900 ms gap,
        // elapsed is capped to 500, totalTime becomes 320 - 40 + 500 = 780, and the result is 780
        // >> 3 = 97.
        totalTime -= frameTimes[frameIndex];
        totalTime += elapsed;
        frameTimes[frameIndex] = elapsed;
        // The & 7 wraps the index from 7 back to 0, so it always points at the next slot to
        // overwrite.
        frameIndex = frameIndex + 1 & 7;
        return totalTime >> 3;
    }
    
    public final int lastFrameTime()
    {
        int previous;
        
        // frameIndex is the next slot to write, so the newest sample sits one before it, with -1
        // wrapping to 7. Before any sample this returns a seeded 40.
        if ((previous = frameIndex - 1) < 0)
        {
            previous = 7;
        }
        
        return frameTimes[previous];
    }
}
