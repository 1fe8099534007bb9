/*
 * MIDlet entry point: the constructor keeps itself in a static field, builds the game canvas,
 * opens its save data, shows it and starts its thread; quit later ends the app through that static
 * field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance = null;
    public static Display display;
    public GameCanvas screen = null;

    public Main() {
        
        instance = this;
        display = Display.getDisplay(this);
        
        screen = null;
        screen = new GameCanvas();
        screen.openSaveData();
        
        display.setCurrent(screen);
        
        // Both flags are set before startThread, so they already hold when the thread starts.
        screen.active = true;
        screen.running = true;
        screen.startThread();
        
        System.gc();
    }
    
    public final void startApp() {
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean force) {
        Display.getDisplay(this).setCurrent(null);
    }
    
    /**
     * Quit the application.
     */
    public static void quit() {
        System.gc();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
