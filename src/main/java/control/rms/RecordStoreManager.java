/*
 * Keeps three int tables in a record store named "000". Record 1 holds a flat list of ints. Record
 * 2 holds a count followed by pairs, and record 3 a count followed by five-int rows. Each save
 * writes its values with DataOutputStream into a byte array, then adds the record if it does not
 * exist yet or overwrites it. Each load reads the values back in the same order. open must run
 * before any save or load; errors are printed and the load methods then return their default
 * arrays.
 */
package control.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreManager {
    private RecordStore store;

    public final void open() {
        try {
            // Opens without creating first and falls back to creating the store; if both attempts
            // fail, store stays null.
            store = RecordStore.openRecordStore("000", false);
        } catch (Exception e) {
            try {
                store = RecordStore.openRecordStore("000", true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public final void close() {
        try {
            store.closeRecordStore();
            // After closing, open must be called again before any other method.
            store = null;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public final void saveStats(int[] values) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Each value takes 4 bytes, so seven values make the 28 bytes that loadStats reads
            // back.
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] bytes = buffer.toByteArray();
            // A new store gives its first added record id 1, so an empty store means record 1 is
            // created here.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            out.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void savePairs(int[][] pairs) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The count prefix lets loadPairs size its array; three pairs take 4 + 24 = 28 bytes.
            out.writeInt(pairs.length);
            for (int i = 0; i < pairs.length; i++) {
                out.writeInt(pairs[i][0]);
                out.writeInt(pairs[i][1]);
            }
            byte[] bytes = buffer.toByteArray();
            // A next id of 2 means only record 1 exists, so addRecord creates id 2; saveStats must
            // therefore have created record 1 before the first savePairs.
            if (store.getNextRecordID() == 2) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(2, bytes, 0, bytes.length);
            }
            out.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveGrid(int[][] grid) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Each row must hold at least five ints, because indexes 0 to 4 are written.
            out.writeInt(grid.length);
            for (int i = 0; i < grid.length; i++) {
                out.writeInt(grid[i][0]);
                out.writeInt(grid[i][1]);
                out.writeInt(grid[i][2]);
                out.writeInt(grid[i][3]);
                out.writeInt(grid[i][4]);
            }
            byte[] bytes = buffer.toByteArray();
            // The same rule applies: records 1 and 2 must exist before the first saveGrid creates
            // id 3.
            if (store.getNextRecordID() == 3) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(3, bytes, 0, bytes.length);
            }
            out.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int[] loadStats() {
        // Seven slots match the length that saveStats writes; any slot not read stays 0.
        int[] data = new int[7];
        try {
            byte[] bytes = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
            for (int i = 0; i < data.length; i++) {
                data[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public final int[][] loadPairs() {
        // This zeroed 2x2 array is what callers get when record 2 cannot be read.
        int[][] pairs = new int[2][2];
        try {
            byte[] bytes = store.getRecord(2);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
            pairs = null;
            pairs = new int[stream.readInt()][2];
            for (int i = 0; i < pairs.length; i++) {
                pairs[i][0] = stream.readInt();
                pairs[i][1] = stream.readInt();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pairs;
    }

    public final int[][] loadGrid() {
        int[][] grid = new int[2][2];
        try {
            byte[] bytes = store.getRecord(3);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
            grid = null;
            grid = new int[stream.readInt()][6];
            for (int i = 0; i < grid.length; i++) {
                grid[i][0] = stream.readInt();
                grid[i][1] = stream.readInt();
                grid[i][2] = stream.readInt();
                grid[i][3] = stream.readInt();
                grid[i][4] = stream.readInt();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return grid;
    }

    /**
     * Needs no open store; listRecordStores returns null when the suite owns no stores, and the
     * names are scanned from the end.
     */
    public static boolean storeExists(String name) {
        boolean found = false;
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) == null) {
            return false;
        }
        int index = stores.length;
        while (--index >= 0) {
            if (stores[index].equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }
}
