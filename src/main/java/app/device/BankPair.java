/*
 * Holds a read page and a write page, which setPages replaces together.
 */
package app.device;

public final class BankPair
{
  public MemoryPage readPage;
  public MemoryPage writePage;

  public final void setPages(MemoryPage read, MemoryPage write)
  {
    readPage = read;
    writePage = write;
  }
}
