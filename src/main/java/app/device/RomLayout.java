/*
 * Names the layouts that MemoryMapper.setLayout accepts; Custom leaves its windows unchanged.
 */
package app.device;

public enum RomLayout {
  Custom,

  Standard8K,
  Standard16K,
  Standard32K,
  Standard40K,

  SF7000_IPL,
  SF7000_RAM
}
