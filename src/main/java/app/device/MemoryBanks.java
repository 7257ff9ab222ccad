/*
 * Spreads one linear byte range over equal pages. The page size is rounded up to a power of two,
 * and write() takes the high bits as the page and the low bits as the offset.
 */
package app.device;

public final class MemoryBanks
{
  private MemoryPage pages[] = null;
  private int pageSize = 1;
  private int pageShift = 0;

  public MemoryBanks(int count, int size)
  {
    while (pageSize < size)
    {
      pageSize <<= 1;
      pageShift++;
    }

    pages = new MemoryPage[count];

    for (int i = 0; i < count; i++)
    {
      pages[i] = new MemoryPage(pageSize);
    }
  }

  public final MemoryPage getPage(int idx)
  {
    return (idx < pages.length)?pages[idx]:null;
  }

  public final void clear()
  {
    for (int i = 0; i < pages.length; i++)
    {
      pages[i].fill(0);
    }
  }

  public final void write(int position, char data)
  {
    if (position < 0 || position >= (pageSize * pages.length)) return;
    // Example: with 4096-byte pages, position 5000 goes to page 1 at offset 904; out-of-range
    // positions are dropped above.
    int pageid = position >> pageShift;
    position &= (pageSize - 1);
    if (pageid < pages.length)
    {
      pages[pageid].write(position, data);
    }
  }
}
