/**
 * Implements Listener with no state or behaviour of its own.
 */
public class IdleListener
  implements Listener
{}
