/*
 * Maps a USB vendor id to a display name with a fixed switch; the class holds no state and is used
 * only through its static method.
 */
package jp.ne.melriro.USBCamera;

/**
 * USBベンダーIDからベンダー名を引くクラス.
 * Only makers of common USB video devices are listed.
 */
public class USBVendorId {

    /**
     * Private, so the class is never instantiated.
     */
    private USBVendorId() {
    }

    /**
     * Returns "" for an id not in the table.
     */
    public static String vendorName(int vendorId) {
        switch (vendorId) {
            case 0x0408: return "Quanta";
            case 0x041e: return "Creative";
            case 0x0458: return "Genius";
            case 0x045e: return "Microsoft";
            case 0x046d: return "Logitech";
            case 0x04ca: return "Lite-On";
            case 0x04f2: return "Chicony";
            case 0x054c: return "Sony";
            case 0x05a9: return "OmniVision";
            case 0x05ac: return "Apple";
            case 0x064e: return "Suyin";
            case 0x0ac8: return "Z-Star";
            case 0x0bda: return "Realtek";
            case 0x0c45: return "Microdia";
            case 0x0fd9: return "Elgato";
            case 0x13d3: return "IMC Networks";
            case 0x18ec: return "Arkmicro";
            case 0x1bcf: return "Sunplus";
            case 0x2232: return "Silicon Motion";
            case 0x5986: return "Acer";
            // Any id outside the table, including 0 or a negative value, returns an empty string
            // rather than null, so callers need no null check.
            default: return "";
        }
    }
}
