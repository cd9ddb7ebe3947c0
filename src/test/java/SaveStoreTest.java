/*
 * Calls SaveStore's private methods by reflection on the class the MIDlet loaded, after a fresh
 * start. ensureRecordStore runs on both sides of saveBytes, so the second call must leave the
 * existing record alone. Then the private input field is swapped for a stream that returns at most
 * one byte per read, to exercise readByteArrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * SaveStore's rules, on the game's own copy: a missing store gets one blank record; writes land;
 * blocks read whole.
 */
public class SaveStoreTest {
    @Test
    public void aMissingStoreGetsOneBlankRecordAWriteLandsAtTheStartOfRecordOneAndBlocksReadWhole() throws Exception {
        Phone.start(true);
        Class<?> store = Phone.cls("SaveStore");
        Method ensure = store.getDeclaredMethod("ensureRecordStore", String.class, int.class);
        Method save = store.getDeclaredMethod("saveBytes", String.class, int.class, byte[].class);
        ensure.setAccessible(true);
        save.setAccessible(true);

        ensure.invoke(null, "probe", 860);
        save.invoke(null, "probe", 0, new byte[] { 7, 8, 9 });
        // Were this call to rebuild the record, the three written bytes would be lost and the
        // assert would fail.
        ensure.invoke(null, "probe", 860);

        RecordStore rs = RecordStore.openRecordStore("probe", false);
        assertEquals(1, rs.getNumRecords());
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        byte[] expected = new byte[860];
        expected[0] = 7;
        expected[1] = 8;
        expected[2] = 9;
        // The expected record is 860 zero bytes, the size passed to ensureRecordStore, with the
        // written bytes at the front.
        assertArrayEquals(expected, record);

        // a resource stream that hands over one byte a call still fills each block
        Field input = store.getDeclaredField("input");
        input.setAccessible(true);
        input.set(null, new DataInputStream(new FilterInputStream(
                new ByteArrayInputStream(new byte[] { 0, 2, 0, 0, 0, 2, 0, 0, 0, 1, 5, 6, 7 })) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Every read is capped at one byte, so readByteArrays passes only if it keeps
                // reading until each block is full.
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        Method blocks = store.getDeclaredMethod("readByteArrays");
        blocks.setAccessible(true);
        assertArrayEquals(new byte[][] { { 5, 6 }, { 7 } }, (byte[][]) blocks.invoke(null));
    }
}
