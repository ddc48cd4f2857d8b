/*
 * Keeps two kinds of record in the record store "HKCS.rs", each tagged by its first byte. Record
 * 'O' is a three-byte options record. Record 'R' holds five player slots written as ASCII digits.
 * The savers build a byte layout and call writeRecord, which replaces any record with the same
 * tag. The loaders call readRecord and decode that layout at the same positions, so both sides
 * must change together. Store failures are printed and become a false return or a null read, which
 * the loaders turn into defaults.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RankStore
{

    /**
     * With no options record, effects default to on. Byte 2 is the effects flag saveFlags writes;
     * byte 1 holds the sound flag.
     */
    public static boolean loadEffectsOn()
    {
        byte[] data = readRecord((byte) 'O');
        if (data == null) {
            return true;
        }
        return data[2] == 't';
    }

    /**
     * Decodes the layout saveSlots writes. When nothing is stored or the read fails, all five
     * slots come back fresh with used false.
     */
    public static PlayerData[] loadSlots()
    {
        byte[] buffer = readRecord((byte) 'R');
        // Skips the 'R' tag byte.
        int ptr  = 1;

        PlayerData[] result = new PlayerData[5];

        for (int i = 0; i < 5; i++) {
            result[i] = new PlayerData();
            if (buffer != null) {
                result[i].used = buffer[ptr++] == 't';
                // Single-digit fields are stored as one character offset from '0', so each one
                // round-trips through a single byte.
                result[i].classIndex    = (byte)(buffer[ptr++] - '0');

                for (int j = 0; j < 10; j++) {
                    result[i].stageStates[j] = (byte)(buffer[ptr++] - '0');
                }
                for (int j = 0; j < 10; j++) {
                    result[i].weaponsOwned[j] = (byte)(buffer[ptr++] - '0');
                }
                for (int j = 0; j < 7; j++) {
                    result[i].itemsOwned[j] = (byte)(buffer[ptr++] - '0');
                }

                // Each counter is eight ASCII digits, most significant first, so "00001234"
                // decodes to 1234.
                result[i].kills = (
                    (buffer[ptr++] - '0') * 10000000 +
                    (buffer[ptr++] - '0') * 1000000  +
                    (buffer[ptr++] - '0') * 100000   +
                    (buffer[ptr++] - '0') * 10000    +
                    (buffer[ptr++] - '0') * 1000     +
                    (buffer[ptr++] - '0') * 100      +
                    (buffer[ptr++] - '0') * 10       +
                    (buffer[ptr++] - '0'));

                result[i].criticalKills = (
                    (buffer[ptr++] - '0') * 10000000 +
                    (buffer[ptr++] - '0') * 1000000  +
                    (buffer[ptr++] - '0') * 100000   +
                    (buffer[ptr++] - '0') * 10000    +
                    (buffer[ptr++] - '0') * 1000     +
                    (buffer[ptr++] - '0') * 100      +
                    (buffer[ptr++] - '0') * 10       +
                    (buffer[ptr++] - '0'));

                result[i].damageTaken = (
                    (buffer[ptr++] - '0') * 10000000 +
                    (buffer[ptr++] - '0') * 1000000  +
                    (buffer[ptr++] - '0') * 100000   +
                    (buffer[ptr++] - '0') * 10000    +
                    (buffer[ptr++] - '0') * 1000     +
                    (buffer[ptr++] - '0') * 100      +
                    (buffer[ptr++] - '0') * 10       +
                    (buffer[ptr++] - '0'));

                result[i].gold = (
                    (buffer[ptr++] - '0') * 10000000 +
                    (buffer[ptr++] - '0') * 1000000  +
                    (buffer[ptr++] - '0') * 100000   +
                    (buffer[ptr++] - '0') * 10000    +
                    (buffer[ptr++] - '0') * 1000     +
                    (buffer[ptr++] - '0') * 100      +
                    (buffer[ptr++] - '0') * 10       +
                    (buffer[ptr++] - '0'));

                result[i].stagesPlayed = (
                    (buffer[ptr++] - '0') * 10000000 +
                    (buffer[ptr++] - '0') * 1000000  +
                    (buffer[ptr++] - '0') * 100000   +
                    (buffer[ptr++] - '0') * 10000    +
                    (buffer[ptr++] - '0') * 1000     +
                    (buffer[ptr++] - '0') * 100      +
                    (buffer[ptr++] - '0') * 10       +
                    (buffer[ptr++] - '0'));

                result[i].experience = (
                    (buffer[ptr++] - '0') * 10000000 +
                    (buffer[ptr++] - '0') * 1000000  +
                    (buffer[ptr++] - '0') * 100000   +
                    (buffer[ptr++] - '0') * 10000    +
                    (buffer[ptr++] - '0') * 1000     +
                    (buffer[ptr++] - '0') * 100      +
                    (buffer[ptr++] - '0') * 10       +
                    (buffer[ptr++] - '0'));
            }
            else {
                result[i].used = false;
            }
        }

        return result;
    }

    /**
     * Layout: the tag 'O', then 't' or 'f' for sound and then for effects.
     */
    public static boolean saveFlags(boolean soundOn, boolean effectsOn)
    {
        byte[] buf = new byte[3];
        buf[0] = 'O';
        buf[1] = (byte)(soundOn ? 't' : 'f');
        buf[2] = (byte)(effectsOn ? 't' : 'f');
        return writeRecord((byte) 'O', buf);
    }

    /**
     * Writes value as eight zero-padded decimal digits, so 1234 becomes "00001234". Digits above
     * the eighth are dropped: 123456789 is stored as "23456789". The caller advances ptr itself.
     */
    private static int writeEightDigits(byte[] buf, int ptr, int value)
    {
        buf[ptr++] = (byte)((value / 10000000) % 10 + '0');
        buf[ptr++] = (byte)((value / 1000000)  % 10 + '0');
        buf[ptr++] = (byte)((value / 100000)   % 10 + '0');
        buf[ptr++] = (byte)((value / 10000)    % 10 + '0');
        buf[ptr++] = (byte)((value / 1000)     % 10 + '0');
        buf[ptr++] = (byte)((value / 100)      % 10 + '0');
        buf[ptr++] = (byte)((value / 10)       % 10 + '0');
        buf[ptr]   = (byte)( value              % 10 + '0');
        return 8;
    }

    public static boolean saveSlots(PlayerData[] slots)
    {
        if (slots == null) {
            return false;
        }
        // Any array that is not exactly five slots is rejected, because the loader always reads
        // five.
        if (5 != slots.length) {
            return false;
        }

        // Each slot takes 77 bytes after the tag byte: the flag, the class, 10 stage, 10 weapon
        // and 7 item digits, and six eight-digit counters. Bytes past the fifth slot stay zero.
        byte[] buf = new byte[406];
        buf[0] = 'R';
        int ptr = 1;
        for (int i = 0; i < 5; i++) {
            buf[ptr++] = (byte)(slots[i].used ? 't' : 'f');
            buf[ptr++] = (byte)(slots[i].classIndex + '0');

            for (int j = 0; j < 10; j++) {
                buf[ptr++] = (byte)(slots[i].stageStates[j] + '0');
            }
            for (int j = 0; j < 10; j++) {
                buf[ptr++] = (byte)(slots[i].weaponsOwned[j] + '0');
            }
            for (int j = 0; j < 7; j++) {
                buf[ptr++] = (byte)(slots[i].itemsOwned[j] + '0');
            }

            writeEightDigits(buf, ptr, slots[i].kills); ptr += 8;
            writeEightDigits(buf, ptr, slots[i].criticalKills);  ptr += 8;
            writeEightDigits(buf, ptr, slots[i].damageTaken); ptr += 8;
            writeEightDigits(buf, ptr, slots[i].gold); ptr += 8;
            writeEightDigits(buf, ptr, slots[i].stagesPlayed); ptr += 8;
            writeEightDigits(buf, ptr, slots[i].experience); ptr += 8;
        }

        return writeRecord((byte) 'R', buf);
    }

    private static byte[] readRecord(byte recordType)
    {
        RecordStore store  = null;
        byte[]      result = null;

        try {
            // Opening with create set to true turns a missing store into an empty one, so a first
            // read returns null instead of failing.
            store = RecordStore.openRecordStore("HKCS.rs", true);
            result = (byte[]) findRecord(store, recordType, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The store is closed whether or not the lookup threw; an exception leaves result null.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return result;
    }

    private static boolean writeRecord(byte recordType, byte[] data)
    {
        RecordStore store = null;
        boolean ok = false;

        try {
            store = RecordStore.openRecordStore("HKCS.rs", true);

            // Deleting the old record before adding the new one keeps one record per tag, so
            // findRecord's first match is the latest data.
            Integer existing = (Integer) findRecord(store, recordType, true);
            if (existing != null) {
                store.deleteRecord(existing.intValue());
            }
            store.addRecord(data, 0, data.length);
            // ok becomes true only after addRecord returns; an exception in open, delete or add
            // leaves it false.
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return ok;
    }

    // Returns the record id (wantId) or the record data whose first byte is recordType
    private static Object findRecord(RecordStore store, byte recordType, boolean wantId) throws Exception
    {
        Object result = null;

        // There is no filter or comparator, so records come in no set order and the first one with
        // a matching tag wins.
        RecordEnumeration en = store.enumerateRecords(null, null, false);

        // The loop ends at the first match, when result turns non-null.
        while (en.hasNextElement() && result == null) {
            int  id  = en.nextRecordId();
            byte[] rec = store.getRecord(id);
            if (rec[0] == recordType) {
                if (wantId) {
                    result = new Integer(id);
                } else {
                    result = rec;
                }
            }
        }
        // The enumeration is released before returning. An exception from getRecord skips this
        // line and reaches the caller.
        en.destroy();

        return result;
    }
}
