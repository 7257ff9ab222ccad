/*
 * Declares one update() method that takes no arguments and returns no result.
 */
package app.device;

public interface Updatable
{
  public void update();
}
