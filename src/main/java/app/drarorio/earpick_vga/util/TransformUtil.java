/*
 * Formats raw bytes as spaced hex text and millisecond durations as clock-style strings.
 */
package app.drarorio.earpick_vga.util;

public class TransformUtil {
    private static final char[] HEX_CHAR = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Each of the first size bytes becomes two lowercase digits and a space, so {0x1f, 0x00} gives
     * "1f 00 " with a trailing space. Applying & 0xf after >>> 4 keeps only the high four bits,
     * even for negative bytes.
     */
    public static String bytesToHexStr(byte[] data, int size) {
        char[] result = new char[size * 3];
        int resultIndex = 0;
        int dataIndex = 0;
        while (dataIndex != size) {
            result[resultIndex++] = HEX_CHAR[(data[dataIndex] >>> 4) & 0xf];
            result[resultIndex++] = HEX_CHAR[data[dataIndex] & 0xf];
            result[resultIndex++] = ' ';
            dataIndex++;
        }
        return new String(result);
    }

    /**
     * Parses the string and formats it like the int overload. A non-numeric string makes parseInt
     * throw NumberFormatException.
     */
    public static String ms2sec(String ms) {
        int seconds = Integer.parseInt(ms) / 1000;
        StringBuilder sb = new StringBuilder();
        int hour = seconds / 3600;
        if (hour > 0) {
            if (hour < 10) {
                sb.append("0");
            }
            sb.append(hour);
            sb.append(":");
        }
        int minute = (seconds / 60) % 60;
        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute);
        sb.append(":");
        int second = seconds % 60;
        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }

    /**
     * Drops leftover milliseconds, pads each field to two digits, and shows hours only when
     * nonzero. For example, 65000 gives "01:05" and 3725000 gives "01:02:05".
     */
    public static String ms2sec(int ms) {
        int seconds = ms / 1000;
        StringBuilder sb = new StringBuilder();
        int hour = seconds / 3600;
        if (hour > 0) {
            if (hour < 10) {
                sb.append("0");
            }
            sb.append(hour);
            sb.append(":");
        }
        int minute = (seconds / 60) % 60;
        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute);
        sb.append(":");
        int second = seconds % 60;
        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }
}
