package app.device;

public final class MemoryRegion
{
  public int address;
  public int size;
  public int flags;

  public MemoryRegion(int a, int s, int f, String mode)
  {
    this.address = a;
    this.size = s;
    this.flags = f;
  }
}
