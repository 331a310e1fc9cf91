import javax.microedition.lcdui.Display;

import javax.microedition.midlet.MIDlet;

/**
 * Entry point that creates the game screen on construction and hands it to the display when
 * startApp() runs.
 */
public class IMARPG5
  extends MIDlet
  implements Listener
{
  static GameScreen game;
  static Display midletDisplay;
  static IMARPG5 instance;
  Thread loop;
  
  public IMARPG5()
  {
    instance = this;
    game = new GameScreen();
    midletDisplay = Display.getDisplay(this);
  }
  
  @Override
  public void startApp()
  {
    Display.getDisplay(this).setCurrent(game);
    // GameScreen must implement Runnable, since it runs its own loop on this thread; it is
    // started once, and a resume after pauseApp goes on with it.
    if (loop == null) {
      loop = new Thread(game);
      loop.start();
    }
  }
  
  @Override
  public void pauseApp()
  {
    GameScreen.suspended = true;
    notifyPaused();
  }
  
  @Override
  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}
