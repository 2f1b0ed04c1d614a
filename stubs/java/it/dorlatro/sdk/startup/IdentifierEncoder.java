/*
 * Stand-in for the outside DorlaTro tracking SDK (class it.dorlatro.sdk.startup.IdentifierEncoder).
 * Gives no device identifier ("" = unavailable) for any key; nothing is sent out.
 */
package it.dorlatro.sdk.startup;

final class IdentifierEncoder {
    static String encode(String key) {
        return "";
    }
}
