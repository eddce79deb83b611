/*
 * Keeps per-level progress as a byte state per level id plus a list of LevelEntry records whose
 * rows hold objective counters. recordLevel appends a counter row, creating the entry if needed,
 * and sets the level to state 2. markCompleted bumps matching counters and moves a level to state
 * 3 once every row of its entry reaches its target. load and save move the whole structure through
 * a reader and writer in the same field order.
 */
package midlet;

import unnamed.ByteWriter;
import unnamed.DataReader;
import unnamed.ObjectList;

public final class SaveData {
   private byte[] states;
   private ObjectList levels;
   /**
    * When false, markCompleted never moves a level to state 3.
    */
   protected boolean trackingEnabled;

   public SaveData() {
      super();
      this.states = new byte[1000];
      this.levels = new ObjectList();
      this.trackingEnabled = true;
   }

   /**
    * Reads exactly what save writes: the state array length and bytes, then the entry count, then
    * per entry its id, row count, each row's length and values, and the completed flag. The
    * previous states and list are replaced.
    */
   protected final void load(DataReader reader) {
      this.states = new byte[reader.readShort()];
      reader.readFully(this.states);
      this.levels = new ObjectList();
      short count = reader.readShort();

      for(int index = 0; index < count; ++index) {
         LevelEntry entry = new LevelEntry();
         entry.levelId = reader.readShort();
         entry.rows = new int[reader.readShort()][];

         for(int row = 0; row < entry.rows.length; ++row) {
            entry.rows[row] = new int[reader.readShort()];

            for(int column = 0; column < entry.rows[row].length; ++column) {
               entry.rows[row][column] = reader.readShort();
            }
         }

         entry.completed = reader.readBoolean();
         this.levels.add(entry);
      }

   }

   public final void save(ByteWriter writer) {
      try {
         writer.writeShort(this.states.length);
         writer.writeBytes(this.states);
         writer.writeShort(this.levels.size());

         for(int index = 0; index < this.levels.size(); ++index) {
            LevelEntry entry = (LevelEntry)this.levels.get(index);
            writer.writeShort(entry.levelId);
            writer.writeShort(entry.rows.length);

            for(int row = 0; row < entry.rows.length; ++row) {
               writer.writeShort(entry.rows[row].length);

               for(int column = 0; column < entry.rows[row].length; ++column) {
                  writer.writeShort(entry.rows[row][column]);
               }
            }

            writer.writeBoolean(entry.completed);
         }
      } catch (Exception e) {
         // A failure part way is only printed, so the writer may be left holding a partial record.
         e.printStackTrace();
      }

   }

   public final void removeLevel(int levelId) {
      // Stops at the first entry with this id, whereas resetLevel visits every match.
      for(int index = 0; index < this.levels.size(); ++index) {
         LevelEntry entry = (LevelEntry)this.levels.get(index);
         if (entry.levelId == levelId) {
            this.levels.removeAt(index);
            break;
         }
      }

   }

   /**
    * levelId indexes states directly, so it must lie within the array length, which is 1000 for a
    * fresh object.
    */
   public final void setState(int levelId, int state) {
      this.states[levelId] = (byte)state;
   }

   public final void recordLevel(int levelId, int key, int subKey, int required) {
      this.setState(levelId, 2);
      boolean found = false;
      LevelEntry entry = null;

      for(int index = 0; index < this.levels.size(); ++index) {
         if ((entry = (LevelEntry)this.levels.get(index)).levelId == levelId) {
            found = true;
            break;
         }
      }

      // key, sub key, required count, current count
      int[] row = new int[4];
      row[0] = key;
      row[1] = subKey;
      row[2] = required;
      row[3] = 0;
      if (!found) {
         entry = new LevelEntry();
         entry.levelId = levelId;
         entry.rows = new int[1][];
         entry.rows[0] = row;
         this.levels.add(entry);
      } else {
         int[][] oldRows = entry.rows;
         // Every new inner array of length 3 is overwritten: the copy fills the old slots and the
         // last slot gets the four-value row, so an entry with 2 rows ends with 3.
         entry.rows = new int[oldRows.length + 1][3];
         System.arraycopy(oldRows, 0, entry.rows, 0, oldRows.length);
         entry.rows[oldRows.length] = row;
      }

   }

   public final void markCompleted(int key, int subKey, int extra) {
      for(int index = 0; index < this.levels.size(); ++index) {
         LevelEntry entry = (LevelEntry)this.levels.get(index);

         for(int rowIndex = 0; rowIndex < entry.rows.length; ++rowIndex) {
            int[] row = entry.rows[rowIndex];
            if (row[0] == key && row[1] == subKey) {
               ++row[3];
               // A count wrapping past Integer.MAX_VALUE is reset to 0 instead of staying
               // negative.
               if (row[3] < 0) {
                  row[3] = 0;
               }

               int[][] rows = entry.rows;
               int check = 0;

               // Every row of the entry must have its count (index 3) at least its required value
               // (index 2). For example, rows {5,1,2,1} and {5,2,1,1} are all reached after
               // markCompleted(5, 1, ...) lifts the first count to 2.
               boolean allReached;
               while(true) {
                  if (check >= rows.length) {
                     allReached = true;
                     break;
                  }

                  if (rows[check][3] < rows[check][2]) {
                     allReached = false;
                     break;
                  }

                  ++check;
               }

               // completed is raised whenever this call changes the level's state, to 3 here or to
               // 2 below.
               if (allReached && this.trackingEnabled) {
                  if (this.states[entry.levelId] != 3) {
                     entry.completed = true;
                  }

                  this.setState(entry.levelId, 3);
               } else {
                  if (this.states[entry.levelId] != 2) {
                     entry.completed = true;
                  }

                  this.setState(entry.levelId, 2);
               }
            }
         }
      }

   }

   public final int getState(int levelId) {
      return this.states[levelId];
   }

   /**
    * Answers from the first entry with this id, or false when none exists.
    */
   public final boolean isDone(int levelId) {
      for(int index = 0; index < this.levels.size(); ++index) {
         LevelEntry entry;
         if ((entry = (LevelEntry)this.levels.get(index)).levelId == levelId) {
            return entry.completed;
         }
      }

      return false;
   }

   public final void resetLevel(int levelId) {
      for(int index = 0; index < this.levels.size(); ++index) {
         LevelEntry entry;
         if ((entry = (LevelEntry)this.levels.get(index)).levelId == levelId) {
            entry.completed = false;
         }
      }

   }
}
