package app.ble;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * This class is needed for defining where to search UUID in byte array.
 */
public class IBeaconParser {
    public final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String parseUuid(byte[] scanRecord) {

        // The bytes read end at index 29 (25 + 5), so shorter records return null.
        if (scanRecord == null || scanRecord.length < 30) {
            return null;
        }

        // Expects the 0x02 0x15 iBeacon prefix at offsets 7 and 8; any other advertisement layout
        // returns null.
        if (((int) scanRecord[7] & 0xff) == 0x02 &&  //Identifies an iBeacon
                ((int) scanRecord[8] & 0xff) == 0x15) { //Identifies correct data length
            byte[] uuidBytes = new byte[16];
            // Bytes 9 to 24 are read as a big-endian UUID, ByteBuffer's default order.
            System.arraycopy(scanRecord, 9, uuidBytes, 0, 16);
            ByteBuffer buffer = ByteBuffer.wrap(uuidBytes);
            long mostSigBits = buffer.getLong();
            long leastSigBits = buffer.getLong();
            UUID uuid = new UUID(mostSigBits, leastSigBits);

            // bytes following the UUID are read but not used
            byte[] uuidBb = new byte[5];
            System.arraycopy(scanRecord, 25, uuidBb, 0, 5);
            int[] ubb = new int[5];
            for (int i = 0; i < 5; i++) {
                ubb[i] = uuidBb[i] & 0xff;
            }

            // Lowercase hyphenated form, matching the lowercase UUID compared in
            // TippyScanCallback.
            return uuid.toString();
        }
        return null;
    }
}
