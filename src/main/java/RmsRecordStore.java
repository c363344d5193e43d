/*
 * Persists numbered save slots in one MIDP RecordStore with a fixed record layout: record 1 holds
 * one flag byte per slot, records 2 to slotCount + 1 hold slot data, and the records after those
 * hold slot names. Slots are 1-based; with slotCount 3, slot 2's data is record 3 and its name
 * record 6. saveRecord sets the flag and writes both records, while readRecord and readName return
 * null for a slot whose flag is 0.
 */
import javax.microedition.rms.RecordStore;

public class RmsRecordStore
{
  private RecordStore recordStore;
  private int version;
  private int slotCount;
  private byte[] flags;
  private String[] cache;
  
  public RmsRecordStore(String name, int slotCount, int version)
  {
    try
    {
      this.recordStore = RecordStore.openRecordStore(name, true);
      this.slotCount = slotCount;
      this.version = version;
      this.flags = new byte[slotCount];
      this.cache = new String[slotCount];
      // record 1 holds the slot flags
      if (this.recordStore.getNumRecords() < 1) {
        // A new store gets the flag record first, so it takes record id 1 with every slot marked
        // unused.
        this.recordStore.addRecord(this.flags, 0, this.flags.length);
      } else {
        // The stored flag record replaces the array built above, so its length follows what was
        // saved, not slotCount.
        this.flags = this.recordStore.getRecord(1);
      }
    }
    catch (Exception e)
    {
      System.out.println("init RMS error.");
      e.printStackTrace();
    }
  }
  
  public boolean isSlotUsed(int index)
  {
    // index is 1-based; flags[index - 1] must exist or the array access throws.
    return this.flags[(index - 1)] == 1;
  }
  
  public String readName(int index)
  {
    if (this.recordStore != null) {
      try
      {
        if (this.recordStore.getNumRecords() < 1) {
          return null;
        }
        if (!isSlotUsed(index)) {
          return null;
        }
        // Name records sit after the flag record and the slotCount data records.
        byte[] data = this.recordStore.getRecord(this.slotCount + 1 + index);

        return new String(data, "utf-8");
      }
      catch (Exception e)
      {
        System.out.println("readRecordInfo() error.");
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }
  
  private byte[] cacheName(String name, int index)
  {
    if ((name == null) || (index < 0) || (index >= this.cache.length)) {
      return null;
    }
    this.cache[index] = name;
    try
    {
      return this.cache[index].getBytes("utf-8");
    }
    catch (Exception e)
    {
      System.out.println("getRecordInfoBinData() error.");
    }
    return null;
  }
  
  public byte[] readRecord(int index)
  {
    try
    {
      // The 1-based slot index is shifted one past the flag record to get the record id.
      if (this.flags[(index - 1)] == 0) {
        return null;
      }
      index++;
      if (this.recordStore == null) {
        return null;
      }
      return this.recordStore.getRecord(index);
    }
    catch (Exception e)
    {
      System.out.println("RMS.loadRecord() error!");
      e.printStackTrace();
    }
    return null;
  }
  
  public boolean saveRecord(byte[] data, String name, int index)
  {
    if ((this.recordStore == null) || (data == null) || (name == null)) {
      return true;
    }
    try
    {
      byte[] nameData = cacheName(name, index - 1);
      
      int recordCount = this.recordStore.getNumRecords();
      // At least slotCount + 1 records means an earlier save built the full layout, so the slot is
      // overwritten in place.
      if (recordCount >= this.slotCount + 1)
      {
        this.flags[(index - 1)] = 1;
        this.recordStore.setRecord(1, this.flags, 0, this.flags.length);
        index++;
        this.recordStore.setRecord(index, data, 0, data.length);
        this.recordStore.setRecord(this.slotCount + index, nameData, 0, nameData.length);
      }
      else
      {
        // first save: create the data records, then the name records
        for (byte i = 0; i < this.slotCount; i = (byte)(i + 1)) {
          // Every slot's data and name records are created with this save's contents so each
          // record id exists; the other slots keep flag 0 and stay unreadable.
          this.recordStore.addRecord(data, 0, data.length);
        }
        for (byte i = 0; i < this.slotCount; i = (byte)(i + 1)) {
          this.recordStore.addRecord(nameData, 0, nameData.length);
        }
        this.flags[(index - 1)] = 1;
        this.recordStore.setRecord(1, this.flags, 0, this.flags.length);
        index++;
        this.recordStore.setRecord(index, data, 0, data.length);
        this.recordStore.setRecord(this.slotCount + index, nameData, 0, nameData.length);
      }
      data = null;
      
      return true;
    }
    catch (Exception e)
    {
      System.out.println("RMS.saveRecord() error!");
      e.printStackTrace();
    }
    return false;
  }
}
