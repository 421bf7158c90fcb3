package app.ble;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * This class is needed for defining where to search UUID in byte array.
 */
public class IBeaconParser {
    public static String parseUuid(byte[] scanRecord) {

        // A full iBeacon advertisement is 30 bytes long, so shorter records return null.
        if (scanRecord == null || scanRecord.length < 30) {
            return null;
        }

        // Expects the 0x02 0x15 iBeacon prefix at offsets 7 and 8; any other advertisement layout
        // returns null.
        if ((scanRecord[7] & 0xff) == 0x02 &&  //Identifies an iBeacon
                (scanRecord[8] & 0xff) == 0x15) { //Identifies correct data length
            byte[] uuidBytes = new byte[16];
            // Bytes 9 to 24 are read as a big-endian UUID, ByteBuffer's default order.
            System.arraycopy(scanRecord, 9, uuidBytes, 0, 16);
            ByteBuffer buffer = ByteBuffer.wrap(uuidBytes);
            long mostSigBits = buffer.getLong();
            long leastSigBits = buffer.getLong();
            UUID uuid = new UUID(mostSigBits, leastSigBits);

            // Lowercase hyphenated form, matching the lowercase UUID compared in
            // TippyScanCallback.
            return uuid.toString();
        }
        return null;
    }
}
