/*
 * Holds a region's start address, size and flag bits in public fields.
 */
package app.device;

public final class MemoryRegion
{
  public int address;
  public int size;
  public int flags;

  public MemoryRegion(int address, int size, int flags, String mode)
  {
    this.address = address;
    this.size = size;
    this.flags = flags;
  }
}
