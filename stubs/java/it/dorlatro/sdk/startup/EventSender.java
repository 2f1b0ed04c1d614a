/*
 * Stand-in for the outside DorlaTro tracking SDK (class it.dorlatro.sdk.startup.EventSender).
 * Events are only written to the log; nothing is sent out.
 */
package it.dorlatro.sdk.startup;

final class EventSender {
    private static boolean sending = false;

    static void sendEvent(String name) {
        ApiHelper.logMessage("event (not sent): " + name);
    }

    static void sendPendingEvent(int eventId) {
        ApiHelper.logMessage("pending event (not sent): " + eventId);
    }

    static void sendEventData(EventData data) {
        ApiHelper.logMessage("event data (not sent): " + data);
    }

    static void flushEvents() {
        ApiHelper.logMessage("flush (nothing queued)");
    }

    static void setSending(boolean value) {
        sending = value;
    }
}
