/*
 * Stand-in for the outside DorlaTro tracking SDK (class it.dorlatro.sdk.startup.EventData).
 * It only holds the event; nothing is sent out.
 */
package it.dorlatro.sdk.startup;

public final class EventData {
    final String name;
    final float value;
    final String currency;

    public EventData(String name, float value, String currency) {
        this.name = name;
        this.value = value;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return name + ":" + value + " " + currency;
    }
}
