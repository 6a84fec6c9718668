package th.co.torvenor.thaiid.convert;

public class HexConverter {

    /**
     * Upper-case hex of length bytes from offset, a space between bytes, e.g. "80 B0 00 04".
     */
    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder hex = new StringBuilder();
        // offset + length must stay within data; a length of 0 gives an empty string.
        for (int i = offset; i < offset + length; i++) {
            if (hex.length() > 0) {
                hex.append(' ');
            }
            // The mask stops sign extension: byte 0x80 prints "80", not "FFFFFF80".
            hex.append(String.format("%02X", data[i] & 0xFF));
        }
        return hex.toString();
    }
}
