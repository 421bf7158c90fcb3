/*
 * Checks that the broken flag and broken address, set by serial through DataManager, reach the
 * saved Tippy rows and are found by Tippy_Dao.getBrokenDevice. That call finds nothing until a
 * sensor is marked and nothing again once the flag is cleared.
 */
package com.tallevex.tippy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TippyDaoTest {

    /**
     * Each sensor is saved to the database and also added to DataManager's set, the two places
     * this test reads back.
     */
    private static Tippy stored(String serial) {
        Tippy tippy = new Tippy();
        tippy.serial_number = serial;
        tippy.save();
        DataManager.getinstance().getTippyDataSet().add(tippy);
        return tippy;
    }

    @Test
    public void brokenStatusIsStoredAndFoundBySerial() {
        stored("SN000001");
        Tippy second = stored("SN000002");
        assertNull(Tippy_Dao.getBrokenDevice());

        DataManager.getinstance().setDeviceBrokenMacAddress("SN000002", "AA:BB:CC:DD:EE:FF");
        DataManager.getinstance().setDeviceBrokenStatus("SN000002", true);
        Tippy broken = Tippy_Dao.getBrokenDevice();
        assertEquals("SN000002", broken.serial_number);
        assertEquals("AA:BB:CC:DD:EE:FF", broken.getBrokenMacAddress());

        // Clearing the flag also clears the stored address, as the fresh findById read shows, and
        // the in-memory object follows.
        DataManager.getinstance().setDeviceBrokenStatus("SN000002", false);
        assertNull(Tippy_Dao.getBrokenDevice());
        assertNull(Tippy.findById(Tippy.class, second.getId()).getBrokenMacAddress());
        assertFalse(second.isBroken());
    }
}
