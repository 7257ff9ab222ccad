/*
 * Keeps one drive's position, head and loaded flag, plus a buffer of 40 pages of 4096 bytes.
 */
package app.device;

final class DriveState
{
  public int position;
  public int head;
  public MemoryBanks buffer;
  public boolean loaded;
  public boolean muted;

  public DriveState(FloppyController controller)
  {
    buffer = new MemoryBanks(40, 4096);
    loaded = false;
    muted = false;
  }

  public final void resetCounters()
  {
    position = 0;
    head = 0;
  }
}
