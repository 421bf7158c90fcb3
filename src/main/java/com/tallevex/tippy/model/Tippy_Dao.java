/*
 * Stores and reads Tippy records through Sugar ORM. saveAllTippy writes the in-memory set held by
 * DataManager, and the other methods read or delete the stored table directly.
 */
package com.tallevex.tippy.model;

import com.orm.SugarRecord;

import java.util.List;

public class Tippy_Dao {
    private final static String TAG = Tippy_Dao.class.getSimpleName();

    public static void saveAllTippy() {
        if (DataManager.getinstance().getTippyDataSet() != null)
            for (Tippy tippy : DataManager.getinstance().getTippyDataSet()) {
                tippy.save();
            }
    }

    public static List<Tippy> getTippy() {
        return SugarRecord.listAll(Tippy.class);
    }

    public static void removeAllTippy() {
        SugarRecord.deleteAll(Tippy.class);
    }

    public static Tippy getBrokenDevice() {
        // When several rows have is_broken = 1, only the first one in the returned list is used;
        // null means no row matched.
        List<Tippy> device = SugarRecord.find(Tippy.class, "is_broken = 1");
        if (device == null || device.isEmpty())
            return null;

        return device.get(0);
    }
}
