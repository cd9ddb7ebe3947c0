import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** SaveStore's rules, on the game's own copy: a missing store gets one blank record; writes land. */
public class SaveStoreTest {
    @Test
    public void aMissingStoreGetsOneBlankRecordAndAWriteLandsAtTheStartOfRecordOne() throws Exception {
        Phone.start(true);
        Class<?> store = Phone.cls("SaveStore");
        Method ensure = store.getDeclaredMethod("ensureRecordStore", String.class, int.class);
        Method save = store.getDeclaredMethod("saveBytes", String.class, int.class, byte[].class);
        ensure.setAccessible(true);
        save.setAccessible(true);

        ensure.invoke(null, "probe", 860);
        save.invoke(null, "probe", 0, new byte[] { 7, 8, 9 });
        ensure.invoke(null, "probe", 860);

        RecordStore rs = RecordStore.openRecordStore("probe", false);
        assertEquals(1, rs.getNumRecords());
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        byte[] expected = new byte[860];
        expected[0] = 7;
        expected[1] = 8;
        expected[2] = 9;
        assertArrayEquals(expected, record);
    }
}
