import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet of the game: shows the game canvas
public final class GameMidlet extends MIDlet
{
    private TetrisCanvas canvas = null;

    protected void startApp()
	{
        // The phone calls startApp again after a pause
        if (canvas == null) canvas = new TetrisCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
	{
    }

    protected void destroyApp(boolean unconditional)
	{
    }

	// Завершение работы приложения
    void exitApp()
	{
        destroyApp(true);
        notifyDestroyed();
    }
}
