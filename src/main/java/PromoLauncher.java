/*
 * Runs a two-screen promotional flow one step per call. Each step returns 0 while the flow is
 * active, 1 after a launch request was made, and 2 when it ends another way. The screens and URLs
 * live in static fields: they are built on the first call and cleared as soon as a result is
 * produced, so the next call starts over on screen 0. If platformRequest throws, the flow moves to
 * screen 1, where any selection ends it. draw and handleKey forward to the current screen and do
 * nothing while none is set.
 */
import javax.microedition.lcdui.Graphics;

public final class PromoLauncher
{
    
    private static Menu currentScreen;
    
    private static Menu[] screens;
    
    private static String launchUrl;
    
    private static String fallbackUrl;
    
    private static int screenIndex = 0;
    
    public static int runStep(int input)
    {
        int result = 0;
        
        if (screens == null)
        {
            // The launch URL is built from stored strings plus the language code before any screen
            // is shown.
            launchUrl = (new StringBuffer()).append(MediaCanvas.getString(5)).append("&aid=").append("APP_ID").append("&clk=0&car=").append(MediaCanvas.getString(2)).append("&lng=").append(MediaCanvas.getLanguageCode()).toString();
            
            if (fallbackUrl == null)
            {
                fallbackUrl = MediaCanvas.readString(177);
            }
            
            screens = new Menu[2];
            screens[0] = new Menu();
            screens[0].setRect(1, 1, MediaCanvas.getScreenWidth(), MediaCanvas.getScreenHeight(), 0, -1);
            screens[0].addItem(0, 2, fallbackUrl, null, 0);
            screens[0].setFlag(1, 0);
            screens[0].setFlag(5, 1);
            screens[1] = new Menu();
            screens[1].setRect(1, 1, MediaCanvas.getScreenWidth(), MediaCanvas.getScreenHeight(), 0, -1);
            screens[1].addItem(0, 2, MediaCanvas.readString(178), null, 0);
            screens[1].setFlag(1, 0);
        }
        
        // A screen change is detected by identity. The first step after a build or a switch only
        // shows the screen and returns 0; input is processed from the next step on.
        if (currentScreen == null || currentScreen != screens[screenIndex])
        {
            currentScreen = screens[screenIndex];
            currentScreen.show();
        }
        else
        {
            int[] selection;
            
            if ((selection = currentScreen.update(input)) != null)
            {
                if (screenIndex == 0)
                {
                    // A selection whose second value is 5 skips the request and ends the flow with
                    // 2.
                    if (selection[1] == 5)
                    {
                        result = 2;
                    }
                    else
                    {
                        try
                        {
                            // platformRequest returns true when the MIDlet must exit before the
                            // request is served. destroyApp(false) then sets the exit flag that
                            // the frame loop acts on. Either way the result is 1.
                            if (GameMidlet.getInstance().platformRequest(launchUrl))
                            {
                                GameMidlet.getInstance().destroyApp(false);
                                result = 1;
                            }
                            else
                            {
                                result = 1;
                            }
                        }
                        catch (Exception e)
                        {
                            // show the second screen when the request fails
                            screenIndex = 1;
                        }
                    }
                }
                else
                {
                    result = 2;
                }
            }
        }
        
        // Clearing everything makes the next call rebuild the screens, re-read the strings and
        // restart at screen 0.
        if (result != 0)
        {
            screenIndex = 0;
            MediaCanvas.resetLabels();
            currentScreen = null;
            screens = null;
            launchUrl = null;
            fallbackUrl = null;
        }
        
        return result;
    }
    
    public static void draw(Graphics graphics)
    {
        if (currentScreen != null)
        {
            currentScreen.draw(graphics, 0, 0);
        }
    }
    
    public static void handleKey(int key, int type)
    {
        if (currentScreen != null)
        {
            currentScreen.handleKey(key, type);
        }
    }
}
