/*
 * Shows a message and, once the player confirms, hands it to the phone as an sms: link through
 * platformRequest. If the request throws, a second screen with a fixed text takes over. All state
 * is static: setMessage must come before the first update, because that update builds both screens
 * with the message. Any result other than 0 drops the screens, so the next use rebuilds them.
 */
import javax.microedition.lcdui.Graphics;

// "Tell a friend": shows the message and hands it to the phone as an sms: link.
public final class SmsScreen
{
    private static Menu currentScreen;
    
    private static Menu[] screens;
    
    private static String message;
    
    private static int screenIndex = 0;
    
    public static void setMessage(String text)
    {
        message = text;
    }
    
    public static int update(int elapsed)
    {
        int result = 0;
        
        if (screens == null)
        {
            screens = new Menu[2];
            screens[0] = new Menu();
            screens[0].setRect(1, 1, MediaCanvas.getScreenWidth(), MediaCanvas.getScreenHeight(), 0, -1);
            screens[0].addItem(0, 2, message, null, 0);
            // As RulesTest's dialog shows, setFlag(n, 0) and setFlag(n, 1) put label n on the left
            // and right soft keys. This screen gets 1 on the left and 5 on the right.
            screens[0].setFlag(1, 0);
            screens[0].setFlag(5, 1);
            screens[1] = new Menu();
            screens[1].setRect(1, 1, MediaCanvas.getScreenWidth(), MediaCanvas.getScreenHeight(), 0, -1);
            screens[1].addItem(0, 2, MediaCanvas.readString(178), null, 0);
            screens[1].setFlag(1, 0);
        }
        
        // The first update after a screen change only shows that screen; input is read from the
        // next update on.
        if (currentScreen != screens[screenIndex])
        {
            currentScreen = screens[screenIndex];
            currentScreen.show();
        }
        else
        {
            int[] selection = currentScreen.update(elapsed);
            
            if (selection != null)
            {
                // A selection whose second value is 5 leaves without sending, and so does any
                // selection on the second screen.
                if (screenIndex == 0 && selection[1] != 5)
                {
                    try
                    {
                        // The message goes in as it stands, after the number from getString(6).
                        GameMidlet.getInstance().platformRequest(new StringBuffer().append("sms:").append(MediaCanvas.getString(6)).append("?body=").append(message).toString());
                        result = 1;
                    }
                    catch (Exception e)
                    {
                        // show the second screen when the request fails
                        screenIndex = 1;
                    }
                }
                else
                {
                    result = 2;
                }
            }
        }
        
        // The results are 1 when the request was handed to the phone, 2 when the player left
        // without it, and 0 while the screen is still open.
        if (result != 0)
        {
            screenIndex = 0;
            MediaCanvas.resetLabels();
            currentScreen = null;
            screens = null;
        }
        
        return result;
    }
    
    public static void handleKey(int key, int type)
    {
        if (currentScreen != null)
        {
            currentScreen.handleKey(key, type);
        }
    }
    
    public static void paint(Graphics graphics)
    {
        if (currentScreen != null)
        {
            currentScreen.draw(graphics, 0, 0);
        }
    }
}
