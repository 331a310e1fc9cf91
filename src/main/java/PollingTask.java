/**
 * Runs a background thread that passes the stored string to the MIDlet's platformRequest and then
 * calls GameScreen.stopGame, repeating about once a second while running is true.
 */
final class PollingTask
  implements Runnable
{
  private static String pendingMessage = "";
  private static boolean running = false;
  
  public static void launch(String message)
  {
    // The string is static, so a later launch replaces it for every task already running.
    pendingMessage = message;
    PollingTask task = new PollingTask();
    running = true;
    new Thread(task).start();
  }
  
  /**
   * stopGame runs after platformRequest whether or not it throws, and twice when it throws.
   */
  public void tick()
  {
    try
    {
      IMARPG5.instance.platformRequest(pendingMessage);
    }
    catch (Exception ignored)
    {
      GameScreen.stopGame();
    }
    GameScreen.stopGame();
  }
  
  public void run()
  {
    while (running) {
      try
      {
        tick();
        Thread.sleep(1000L);
      }
      catch (Exception ignored) {}
    }
  }
}
