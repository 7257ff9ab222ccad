package app.device;

public final class BankPair
{
  public MemoryPage readPage;
  public MemoryPage writePage;

  public final void setPages(MemoryPage a, MemoryPage b)
  {
    readPage = a;
    writePage = b;
  }
}
