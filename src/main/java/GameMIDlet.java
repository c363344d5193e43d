/*
 * Creates the display and game screen on construction and shows the screen on start; exit() calls
 * destroyApp before notifyDestroyed, and pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{

    public GameMIDlet()
    {
        display = Display.getDisplay(this);
        gameCanvas = new GameScreen(this);
    }

    public void startApp()
    {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    private Display display;
    private GameScreen gameCanvas;
}
