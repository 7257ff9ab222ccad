/*
 * Holds one page of bytes in a char array. fill, read and write keep every value between 0 and
 * 255; out-of-range reads give 0 and out-of-range writes are ignored.
 */
package app.device;

public final class MemoryPage
{
  private char data[] = null;

  public MemoryPage(int size)
  {
    data = new char[size];
  }

  public final void fill(int value)
  {
    java.util.Arrays.fill(data, (char)(value & 0xFF));
  }

  public final char read(int position)
  {
    if (position >= 0 && position < data.length) return (char)(data[position] & 0xFF);
    return 0;
  }

  public final void write(int position, char value)
  {
    if (position >= 0 && position < data.length) data[position] = (char)(value & 0xFF);
  }
}
