/*
 * Stand-in for the outside DorlaTro tracking SDK (class it.dorlatro.sdk.startup.SdkConfig).
 * Plain settings holder; nothing is sent out.
 */
package it.dorlatro.sdk.startup;

import java.util.HashMap;
import java.util.Map;

final class SdkConfig {
    static int appStatus = 0;
    static boolean sslEnabled = true;
    static final Map<String, String> identifiers = new HashMap<String, String>();
}
