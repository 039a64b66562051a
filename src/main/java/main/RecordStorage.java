/*
 * Persists strings in an MIDP record store named "db" and reads two of them back into first and
 * second on open. open must run before close, clear or write, because it assigns the store. Every
 * store operation catches and prints its exceptions instead of throwing them.
 */
package main;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    private RecordStore store = null;
    private String first = "";
    private String second = "";

    public final void open() {
        try {
            // The second argument creates the store when it does not exist yet.
            this.store  = RecordStore.openRecordStore("db", true);
            // Records alternate between the two stored strings by id.
            String[] byValue = new String[2];
            try {
                // With no filter or comparator the enumeration order is not defined, so when more
                // than two records exist, which record of each parity wins is not fixed.
                RecordEnumeration enumeration = this.store.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement()) {
                    int index = enumeration.nextRecordId();
                    int size = this.store.getRecordSize(index);
                    byte[] byArray = new byte[size];
                    size = this.store.getRecord(index, byArray, 0);
                    // Ids 1 and 3 land in slot 0, ids 2 and 4 in slot 1; for example (3 - 1) % 2 =
                    // 0.
                    byValue[(index - 1) % 2] = new String(byArray, 0, size);
                }
            }
            catch (Exception exception) {
                // A failed read keeps the slots already filled, and the copies below still run.
                exception.printStackTrace();
            }
            this.first = byValue[0];
            this.second = byValue[1];
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void close() {
        try {
            this.store.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Record ids are not reused after deletion, so records written after clear continue the old id
     * sequence. Each new record's slot on the next open follows from the parity of its id.
     */
    public final void clear() {
        try {
            RecordEnumeration recordEnumeration = this.store.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                int nextRecordId = recordEnumeration.nextRecordId();
                this.store.deleteRecord(nextRecordId);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void write(String string) {
        // Bytes use the platform default encoding, which matches the String constructor used in
        // open.
        byte[] byArray = string.getBytes();
        try {
            this.store.addRecord(byArray, 0, byArray.length);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final String getFirst() {
        return this.first;
    }

    public final String getSecond() {
        return this.second;
    }
}
