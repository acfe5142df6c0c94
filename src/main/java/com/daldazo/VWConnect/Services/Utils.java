/*
 * Gathers the app's numeric result codes, the Spanish messages shown for them, an e-mail format
 * check, and conversions between bytes, hex strings and ASCII text. errorParser maps each code to
 * its message. The hex helpers are static, so callers need an instance only for isValidMail.
 */
package com.daldazo.VWConnect.Services;

import android.util.Patterns;

public class Utils {

    // Codigos de resultado
    public static final int OK = 0;
    public static final int WAITING = 1;

    /**
     * Bluetooth results run contiguously from 100 to 117, apart from the general OK and WAITING
     * codes 0 and 1.
     */
    public static final int BLUETOOTH_NOT_SUPPORTED = 100;
    public static final int BLUETOOTH_LE_NOT_SUPPORTED = 101;
    public static final int BLUETOOTH_ERROR_GETTING_ADAPTER = 102;
    public static final int BLUETOOTH_DISABLED = 103;
    public static final int BLUETOOTH_CONNECTED = 104;
    public static final int BLUETOOTH_DISCONNECTED = 105;
    public static final int BLUETOOTH_READING_ERROR = 106;
    public static final int BLUETOOTH_WRITING_ERROR = 107;
    public static final int BLUETOOTH_ERROR_ENCRYPTING_PASS = 108;
    public static final int BLUETOOTH_DEVICE_LOCKED = 109;
    public static final int BLUETOOTH_BUTTON_PRESSED = 110;
    public static final int BLUETOOTH_BUTTON_NOTIFICATION_ENABLED = 111;
    public static final int BLUETOOTH_ERROR_WRITING_DESCRIPTOR = 112;
    public static final int BLUETOOTH_GOT_BATTERY = 113;
    public static final int BLUETOOTH_ERROR_BUZZER = 114;
    public static final int BLUETOOTH_DFU_DEVICE_FOUND = 115;
    public static final int BLUETOOTH_DFU_SET = 116;
    public static final int BLUETOOTH_DFU_ERROR = 117;

    public boolean isValidMail(String mail) {
        // Matches Android's built-in e-mail pattern against the whole string; a null mail throws
        // NullPointerException from matcher.
        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    // Texto que se muestra al usuario para un codigo de resultado
    public static String errorParser(int code) {
        switch (code) {
            case OK:
                return "Operación realizada correctamente";
            case WAITING:
                return "Esperando respuesta del llavero";
            case BLUETOOTH_NOT_SUPPORTED:
                return "Este teléfono no tiene Bluetooth";
            case BLUETOOTH_LE_NOT_SUPPORTED:
                return "Este teléfono no admite Bluetooth de baja energía";
            case BLUETOOTH_ERROR_GETTING_ADAPTER:
                return "No se ha podido acceder al Bluetooth del teléfono";
            case BLUETOOTH_DISABLED:
                return "El Bluetooth está desactivado";
            case BLUETOOTH_CONNECTED:
                return "Llavero conectado";
            case BLUETOOTH_DISCONNECTED:
                return "Se ha perdido la conexión con el llavero";
            case BLUETOOTH_READING_ERROR:
                return "Error al leer los datos del llavero";
            case BLUETOOTH_WRITING_ERROR:
                return "Error al escribir en el llavero";
            case BLUETOOTH_ERROR_ENCRYPTING_PASS:
                return "Error al cifrar la contraseña del llavero";
            case BLUETOOTH_DEVICE_LOCKED:
                return "El llavero está bloqueado";
            case BLUETOOTH_BUTTON_PRESSED:
                return "Se ha pulsado el botón del llavero";
            case BLUETOOTH_BUTTON_NOTIFICATION_ENABLED:
                return "Aviso del botón del llavero activado";
            case BLUETOOTH_ERROR_WRITING_DESCRIPTOR:
                return "Error al activar el aviso del botón del llavero";
            case BLUETOOTH_GOT_BATTERY:
                return "Batería del llavero leída";
            case BLUETOOTH_ERROR_BUZZER:
                return "Error al hacer sonar el llavero";
            case BLUETOOTH_DFU_DEVICE_FOUND:
                return "Llavero en modo actualización encontrado";
            case BLUETOOTH_DFU_SET:
                return "Llavero en modo actualización";
            case BLUETOOTH_DFU_ERROR:
                return "Error al poner el llavero en modo actualización";
            default:
                // Codes with no case fall through to a generic message carrying the number, e.g.
                // 999 gives "Error desconocido (999)".
                return "Error desconocido (" + code + ")";
        }
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    // Bytes a hexadecimal en minusculas
    public static String byteArrayToHex(byte[] bytes) {
        // Two characters per byte, so an empty array gives an empty string.
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f is
            // 10, so 'a'; -85 & 0x0f is 11, so 'b', giving "ab".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    // Hexadecimal (mayusculas o minusculas) a bytes
    public static byte[] hexStringToByteArray(String hex) {
        // Odd-length input loses its last character: "abc" gives one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Example: "Ab" gives (10 << 4) + 11 = 171, cast to byte -85. A non-hex character
            // makes Character.digit return -1, which is added in without any exception.
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }

    // Hexadecimal a texto ASCII, un caracter por cada byte
    public static String hexToAscii(String hex) {
        StringBuilder sb = new StringBuilder();
        // Stepping two at a time while i + 1 < length skips a trailing odd character: "48690"
        // gives "Hi" from 0x48 and 0x69.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            // Integer.parseInt throws NumberFormatException on any non-hex pair, unlike
            // hexStringToByteArray.
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }
}
