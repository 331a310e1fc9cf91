import com.midp.core.ui.DisplayManager;
import com.midp.core.ui.Screen;

import javax.microedition.midlet.MIDlet;

/**
 * Entry point that creates the game screen on construction and hands it to the display when I()
 * runs.
 */
public class IMARPG5
  extends MIDlet
  implements Listener
{
  static GameScreen game;
  static DisplayManager engine;
  static IMARPG5 instance;
  
  public IMARPG5()
  {
    instance = this;
    game = new GameScreen();
    engine = DisplayManager.forMidlet(this);
  }
  
  @Override
  public void I()
  {
    DisplayManager.forMidlet(this).setCurrent((Screen) game);
    // GameScreen must implement Runnable, since it runs its own loop on this thread.
    new Thread(game).start();
  }
  
  @Override
  public void J()
  {
    GameScreen.needsRedraw = true;
    hl();
  }
  
  @Override
  public void destroyApp(boolean unconditional)
  {
    hk();
  }
}
