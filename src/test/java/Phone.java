/*
 * Runs DCTable in MicroEmulator's headless mode and gives tests reflective access to the running
 * game. device sets the emulator up once. start and restart launch the MIDlet, start with empty
 * record stores. press, hold and letGo send keys, and get, num, set and call reach the game's
 * fields and methods through the current MIDlet's class loader. call and onGameThread run code on
 * the game's own thread, await polls a field until it holds an expected value, and requests
 * collects what the game hands to the phone.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

// Test helper: the phone. MicroEmulator's headless mode runs DCTable the way the phone does, each start in a
// class loader of its own (so a restart begins afresh), record stores in memory; keys go through its event queue.
public final class Phone
{
    /**
     * Negative codes for the soft keys and directions, passed as they are to the emulator's
     * display.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    
    private static Common emulator;
    
    /**
     * This is true only while start runs, so the record store manager clears the stores then and a
     * restart keeps them.
     */
    private static boolean firstStart;
    
    // what the MIDlet handed to the phone (platformRequest)
    public static final List<String> requests = new Vector<String>();
    
    public static void device() throws Exception
    {
        // The emulator is built once and kept across tests; each start only launches a new MIDlet
        // on it.
        if (emulator == null)
        {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, which is read here by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common)field.get(headless);
            List<String> params = new ArrayList<String>();
            // Record stores live in memory, output is quiet, and DCTable is the MIDlet class.
            params.add("--rms");
            params.add("memory");
            params.add("--quiet");
            params.add("DCTable");
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            // called between the old MIDlet's end and the new one's start
            emulator.setRecordStoreManager(new MemoryRecordStoreManager()
            {
                public void init(MicroEmulator microEmulator)
                {
                    if (firstStart)
                    {
                        deleteStores();
                    }
                }
            });
            Message.addListener(new MessageListener()
            {
                public void showMessage(int level, String title, String text, Throwable throwable)
                {
                    // The headless emulator reports a platformRequest as a message, and its text
                    // is what GameTest.request reads back.
                    requests.add(text);
                }
            });
        }
    }
    
    // A first start: the record stores are empty.
    public static void start() throws Exception
    {
        // firstStart is reset once restart returns, so only this launch deletes the stores.
        firstStart = true;
        restart();
        firstStart = false;
    }
    
    // Ends the running MIDlet, if any, and starts DCTable again.
    public static void restart() throws Exception
    {
        device();
        // This replaces the running MIDlet, if any. The await covers the three states a start can
        // open on: the language picker, the sound question or the main menu.
        emulator.initMIDlet(true);
        await("DCTable", "state", 16, 13, 5);
    }
    
    // From a first start to the main menu: English, sound off, the splash shown to its end.
    public static void toMainMenu() throws Exception
    {
        start();
        await("DCTable", "state", 16);
        press(FIRE);
        await("DCTable", "state", 13);
        press(SOFT_RIGHT);
        await("DCTable", "state", 5);
    }
    
    public static Class<?> type(String name) throws Exception
    {
        // Each start loads the game in a class loader of its own, so a class from the test's
        // loader would be another copy with its own statics; names are therefore resolved through
        // the current MIDlet.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }
    
    public static Object get(String type, String name) throws Exception
    {
        Field field = type(type).getDeclaredField(name);
        field.setAccessible(true);
        // Static fields are read with no target, and instance fields on the current MIDlet.
        return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : MIDletBridge.getCurrentMIDlet());
    }
    
    public static int num(String type, String name) throws Exception
    {
        return ((Number)get(type, name)).intValue();
    }
    
    public static int num(String type, String name, int index) throws Exception
    {
        // Array.getInt reads one element of an array field and widens smaller integer types to
        // int.
        return Array.getInt(get(type, name), index);
    }
    
    public static Object field(Object target, String name) throws Exception
    {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
    
    // Runs a static method of the game on its own thread, between two frames.
    public static Object call(final String type, final String name, final Object... args) throws Exception
    {
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        onGameThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Methods are matched by name and argument count only. Any failure inside,
                    // including an InvocationTargetException, is rethrown on the test thread
                    // below.
                    for (Method method : type(type).getDeclaredMethods())
                    {
                        if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                        {
                            method.setAccessible(true);
                            result[0] = method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : MIDletBridge.getCurrentMIDlet(), args);
                        }
                    }
                }
                catch (Exception e)
                {
                    error[0] = e;
                }
            }
        });
        
        if (error[0] != null)
        {
            throw error[0];
        }
        
        return result[0];
    }
    
    public static void onGameThread(Runnable runnable) throws Exception
    {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        
        // callSerially runs the code on the game's event thread between frames. The lock on done
        // is taken before the request, so the notify can't come before the wait: the game thread
        // needs the same lock to set ran, and gets it only once wait has released it. The loop
        // checks ran again after each wake-up or 5 s timeout.
        synchronized (done)
        {
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable()
            {
                public void run()
                {
                    runnable.run();
                    
                    synchronized (done)
                    {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            
            while (!ran[0])
            {
                done.wait(5000);
            }
        }
    }
    
    public static void set(String type, String name, int index, int value) throws Exception
    {
        Array.setInt(get(type, name), index, value);
    }
    
    public static void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            hold(key);
            letGo(key);
        }
    }
    
    /**
     * hold and letGo are separate methods so that a test can keep a key down; each one pauses 120
     * ms after its event.
     */
    public static void hold(int key) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(120);
    }
    
    public static void letGo(int key) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }
    
    // Waits until the field holds one of the values; fails after 30 seconds.
    public static void await(String type, String name, int... values) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        
        while (System.currentTimeMillis() < end)
        {
            try
            {
                int value = num(type, name);
                
                for (int expected : values)
                {
                    if (value == expected)
                    {
                        // The caller gets on only after 300 ms more in the new state.
                        Thread.sleep(300);
                        return;
                    }
                }
            }
            catch (NullPointerException e)
            {
                // no MIDlet yet
            }
            
            Thread.sleep(50);
        }
        
        // After 30 s the failure names the field's value at that moment.
        throw new AssertionError(type + "." + name + " is " + num(type, name));
    }
}
