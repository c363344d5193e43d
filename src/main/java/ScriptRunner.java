/*
 * Tracks progress for a list of items, sends SMS text messages, and keeps the progress in a record
 * store. The constructor opens the store and restores a saved mode, plus each item's visible flag
 * and counter. startSending selects an item, clears state and starts a LoadThread with the runner
 * and that item's imagePath and description. The static setState and matchesFor let code outside
 * the instance set state and call the private send method. onSent and checkAndReset change the
 * selected item's counter and write the whole state back as one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class ScriptRunner {
   /**
    * Changed only through setState, and reset to 0 by startSending; getState reads it.
    */
   private byte state;
   /**
    * Index into items of the item last passed to startSending. isEnabled, isDone, onSent and
    * checkAndReset all act on it, so startSending must run before them.
    */
   private byte selectedIndex;
   /**
    * Index of the item whose completion ends the run. It becomes -1 once that item turns visible,
    * which is what isFinished checks. It is persisted, so a saved value replaces the one passed to
    * the constructor.
    */
   private byte mode;
   private Thread worker = null;
   private ItemData[] items = null;
   private RecordStore store;

   public ScriptRunner(ItemData[] items, int mode) {
      this.items = items;
      this.mode = (byte)mode;

      try {
         // The second argument creates the store if it is absent. Records exist only after a save,
         // so a fresh store skips load and keeps the constructor's values.
         this.store = RecordStore.openRecordStore("SMS10", true);
         if(this.store != null && this.store.getNumRecords() > 0) {
            this.load();
         }
      } catch (Exception e) {
         System.out.println("SMS\'s load RMS error.");
      }

   }

   /**
    * Sends message as an SMS to target. Returns 1 when sent, -1 when the send failed and 2 when
    * the device has no messaging.
    */
   private byte matches(String target, String message) {
      MessageConnection connection = null;
      try {
         connection = (MessageConnection)Connector.open("sms://" + target);
         Message sms = connection.newMessage(MessageConnection.TEXT_MESSAGE);
         ((TextMessage)sms).setPayloadText(message);
         connection.send(sms);
         return 1;
      } catch (ConnectionNotFoundException e) {
         return 2;
      } catch (NoClassDefFoundError e) {
         return 2;
      } catch (Exception e) {
         System.out.println("SMS send error.");
         return -1;
      } finally {
         // Closing in finally releases the connection on every return path, and close errors are
         // swallowed so they cannot replace the result.
         try {
            if(connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }
      }
   }

   public void startSending(int index) {
      if(this.items[index] != null && index < this.items.length) {
         // The index is narrowed to a byte, so only indexes up to 127 keep their value.
         this.selectedIndex = (byte)index;
         this.state = 0;
         this.worker = new LoadThread(this, this.items[this.selectedIndex].imagePath,  this.items[this.selectedIndex].description);
         this.worker.start();
      }
   }

   public void onSent() {
      ItemData item = this.items[this.selectedIndex];
      // The counter counts completed sends. Reaching the item's kind value marks the item visible,
      // but only while it is enabled; with kind 3, the third call makes it visible.
      item.state++;
      if(this.items[this.selectedIndex].state >= this.items[this.selectedIndex].kind && this.items[this.selectedIndex].enabled) {
         this.items[this.selectedIndex].visible = true;
         if(this.selectedIndex == this.mode) {
            this.mode = -1;
         }
      }

      // Saving after each send keeps the stored counters in step, and clearing worker lets a later
      // startSending create a new thread.
      this.save();
      this.worker = null;
      System.gc();
   }

   public boolean isFinished() {
      return this.mode == -1;
   }

   public boolean isEnabled() {
      return this.items[this.selectedIndex].enabled;
   }

   public boolean isDone() {
      return this.items[this.selectedIndex].visible;
   }

   public boolean checkAndReset() {
      // Once the counter has reached kind, it restarts from 0 and the reset is saved; otherwise
      // nothing changes.
      if(this.items[this.selectedIndex].state >= this.items[this.selectedIndex].kind) {
         this.items[this.selectedIndex].state = 0;
         this.save();
         return true;
      } else {
         return false;
      }
   }

   public byte getState() {
      return this.state;
   }

   private void save() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if(bytes != null) {
         try {
            DataOutputStream out = new DataOutputStream(bytes);
            if(out != null) {
               // Record layout is one mode byte, then for each item a visibility boolean and a
               // counter byte, so 3 items give 7 bytes. load reads the same order, so the two
               // methods must change together.
               out.writeByte(this.mode);

               for(byte i = 0; i < this.items.length; ++i) {
                  out.writeBoolean(this.items[i].visible);
                  out.writeByte(this.items[i].state);
               }
            }

            byte[] data = bytes.toByteArray();
            // The state always lives in record 1: the first save adds it and later saves overwrite
            // it.
            if(this.store.getNumRecords() < 1) {
               this.store.addRecord(data, 0, data.length);
            } else {
               this.store.setRecord(1, data, 0, data.length);
            }

            out.close();
            out = null;
            bytes.close();
            bytes = null;
            data = null;
         } catch (Exception e) {
            System.out.println("SMS.save() error!");
         }

      }
   }

   private void load() {
      DataInputStream in = null;

      try {
         byte[] record = this.store.getRecord(1);
         if(record != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            if(bytes != null) {
               in = new DataInputStream(bytes);
               if(in != null) {
                  // If the stored record holds fewer item entries than items has, a read throws
                  // EOFException and the catch prints the error. The entries already read stay
                  // applied.
                  this.mode = in.readByte();

                  for(byte i = 0; i < this.items.length; ++i) {
                     this.items[i].visible = in.readBoolean();
                     this.items[i].state = in.readByte();
                  }
               }

               in.close();
               in = null;
               bytes.close();
               bytes = null;
               record = null;
            }
         }
      } catch (Exception e) {
         System.out.println("SMS.load() error!");
      }

   }

   static byte setState(ScriptRunner runner, byte state) {
      runner.state = state;
      return state;
   }

   static byte matchesFor(ScriptRunner runner, String target, String message) {
      return runner.matches(target, message);
   }
}
