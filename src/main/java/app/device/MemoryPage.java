package app.device;

public final class MemoryPage
{
  private char data[] = null;

  public MemoryPage(int s)
  {
    data = new char[s];
  }

  public final void fill(int v)
  {
    java.util.Arrays.fill(data, (char)(v & 0xFF));
  }

  public final char read(int position)
  {
    if (position >= 0 && position < data.length) return (char)(data[position] & 0xFF);
    return (char).0;
  }

  public final void write(int position, char value)
  {
    if (position >= 0 && position < data.length) data[position] = (char)(value & 0xFF);
  }
}
