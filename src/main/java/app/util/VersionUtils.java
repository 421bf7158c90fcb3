package app.util;

public final class VersionUtils {

    private VersionUtils() {
    }

    /** A dotted version as one number: "1.3.0" and "01.03.00" give 10300; missing parts count as 0. */
    public static int parseVersion(String version) {
        String[] parts = version == null ? new String[0] : version.replaceAll("^\\D+", "").split("\\D+");
        int result = 0;
        for (int i = 0; i < 3; i++) {
            result = result * 100 + (i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0);
        }
        return result;
    }
}
