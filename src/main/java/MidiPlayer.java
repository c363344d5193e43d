/*
 * Wraps MIDP media players for background music. playMidi replaces midiPlayer with a new looping
 * MIDI player built from a classpath resource. controlMedia then starts or stops either
 * defaultPlayer or midiPlayer. Media errors are printed and not rethrown.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {
   private byte currentTrack = 0;
   private byte defaultTrack = 0;
   private Player defaultPlayer;
   private Player midiPlayer;

   /**
    * An action of 1 starts the player and any other value stops it; a playerType of 0 selects
    * defaultPlayer and any other value selects midiPlayer.
    */
   public void controlMedia(byte playerType, byte action) {
      if (action == 1) {
         this.startMedia(playerType);
      } else {
         this.stopMedia(playerType);
      }

   }

   /**
    * The previous player is closed first to free its resources. A loop count of -1 repeats the
    * track forever.
    */
   public void playMidi(String path) {
      try {
         if (this.midiPlayer != null) {
            this.midiPlayer.close();
         }
         this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
         this.midiPlayer.realize();
         this.midiPlayer.setLoopCount(-1);
         this.midiPlayer.prefetch();
         this.midiPlayer.start();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void startMedia(byte playerType) {
      try {
         if (playerType == 0) {
            if (this.defaultPlayer != null) {
               this.defaultPlayer.start();
            }
         } else if (this.midiPlayer != null) {
            this.midiPlayer.start();
         }
      } catch (Exception e) {
         System.out.println("Media.playMedia() error.");
         e.printStackTrace();
      }

   }

   private void stopMedia(byte playerType) {
      try {
         if (playerType == 0) {
            if (this.defaultPlayer != null) {
               this.defaultPlayer.stop();
            }
         } else if (this.midiPlayer != null) {
            this.midiPlayer.stop();
         }
      } catch (Exception e) {
         System.out.println("Media.stopMedia() error.");
         e.printStackTrace();
      }

   }
}
