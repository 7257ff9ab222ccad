package app.device;

final class ChannelState
{
  public int position;
  public int offset;
  public MemoryBanks buffer;
  public boolean keyOn;
  public boolean muted;

  public ChannelState(SoundChip sc)
  {
    buffer = new MemoryBanks(40, 4096);
    keyOn = false;
    muted = false;
  }

  public final void resetCounters()
  {
    position = 0;
    offset = 0;
  }
}
