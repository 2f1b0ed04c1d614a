/*
 * Runs one startup job for the SDK on its own thread, and each constructor picks which job by
 * setting the mode. The initial job sends a start event, then requests i.json with the stored
 * collector version. It stores any collector script that comes back, sets SdkConfig.appStatus, the
 * SSL flag and the identifiers, and only then turns EventSender sending on. The other two jobs
 * send one queued event or one EventData object, and only when a connection is available.
 */
package it.dorlatro.sdk.startup;

import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance does its work in run(), on a new thread when started with start(), and takes no
 * further input once constructed.
 */
public final class InitTask extends Thread {
    /**
     * 1 is the initial request, 2 sends a pending event and 3 sends pendingData; any other value
     * makes run() do nothing.
     */
    private int mode;
    private int pendingEventId;
    private String pendingMessage;
    private EventData pendingData;

    /**
     * Fields are reset to defaults first and then overwritten, so this constructor ends in mode 1,
     * the initialization handshake.
     */
    public InitTask() {
        this.mode = 0;
        this.pendingEventId = 0;
        this.pendingMessage = null;
        this.pendingData = null;

        this.mode = 1;
    }

    /**
     * A null eventData is accepted, and in that case run() sends nothing.
     */
    public InitTask(EventData eventData) {
        this.mode = 0;
        this.pendingEventId = 0;
        this.pendingMessage = null;
        this.pendingData = null;

        this.mode = 3;
        this.pendingData = eventData;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Initial request to the server
            case 1: {
                EventSender.sendEvent("start_event");

                // The TreeMap hands the parameters to buildParams in ascending key order.
                SortedMap<String, String> requestParams = new TreeMap<String, String>();

                // Send the collector version stored so far
                String collectorVersion = ApiHelper.getStoredValue("collector_js_version");
                // On a first run nothing is stored yet, so "0.0" is sent.
                requestParams.put("adtruth_js_collector_version", (collectorVersion == null) ? "0.0" : collectorVersion);

                HttpRequest httpRequest = new HttpRequest(ApiHelper.buildUrl("i.json"), ApiHelper.buildParams(requestParams));
                httpRequest.send();

                // Server returned a 4xx error
                if (httpRequest.statusCode >= 400 && httpRequest.statusCode < 500)
                {
                    ApiHelper.logMessage("Failed to initialize request");
                    ApiHelper.logMessage("Please check APP_ID, APP_KEY, and PartTrack's settings your application");
                    SdkConfig.appStatus = 0;
                    return;
                }

                // Any other response than 200
                if (httpRequest.statusCode != 200) {
                    ApiHelper.logMessage("Failed to initialize request");
                    ApiHelper.logMessage("Please check your device could connect internet");
                    ApiHelper.logMessage("Another case, DorlaTro server might be buzy, so please check later or contact us");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(httpRequest.responseBody);

                    // Store the collector script if a version was sent
                    if (json.has("adtruth_js_collector_version")) {
                        collectorVersion = json.getString("adtruth_js_collector_version");
                        // The version and the script are stored together only for a non-empty
                        // version, so they stay paired; if adtruth_js_collector is missing,
                        // getString throws and the catch below sets appStatus to 0.
                        if (collectorVersion != null && collectorVersion.length() != 0) {
                            ApiHelper.storeValue("collector_js_version", collectorVersion);
                            ApiHelper.storeValue("collector_js", json.getString("adtruth_js_collector"));
                        }
                    }

                    // Fetch app status
                    SdkConfig.appStatus = json.getInt("status");

                    // Invalid state?
                    if (SdkConfig.appStatus != 1) {
                        ApiHelper.logMessage("Invalid app status received");
                        ApiHelper.logMessage("Please cehck your app status about PartyTack");
                        EventSender.flushEvents();
                        return;
                    }

                    // SSL disabled by the server?
                    if (json.has("ssl") && json.getInt("ssl") == 0)
                        SdkConfig.sslEnabled = false;
                    // Collect the values of the requested identifiers
                    JSONArray jsonArr = json.getJSONArray("identifiers");
                    String key, hashed, keyStatement, valueStatement;
                    for (int i = 0; i < jsonArr.length(); i++) {
                        key = jsonArr.getString(i);
                        hashed = IdentifierEncoder.encode(key);

                        // Built but not used
                        keyStatement = "identifier key:" + key;
                        valueStatement = "identifier value:" + hashed;

                        // Only non-empty values are kept
                        if (hashed.length() > 0)
                            SdkConfig.identifiers.put(key, hashed);
                    }

                } catch (JSONException exception) {
                    // Any parse failure resets appStatus to 0 and returns before sending is
                    // enabled.
                    exception.printStackTrace();
                    SdkConfig.appStatus = 0;
                    return;
                }
                // Reached only when every earlier step succeeded.
                EventSender.setSending(true);
                break;
            }
            // Send a pending event
            case 2: {
                // When offline, nothing is sent and the sending flag is left as it is.
                if (!ApiHelper.isConnected())
                    break;

                // An id of 0 means no id, so a non-zero id takes priority over pendingMessage.
                if (pendingEventId != 0) {
                    EventSender.sendPendingEvent(pendingEventId);
                    EventSender.setSending(false);
                } else if (this.pendingMessage != null) {
                    EventSender.sendEvent(pendingMessage);
                    EventSender.setSending(false);
                }
                break;
            }
            case 3: {
                if (ApiHelper.isConnected())
                    if (pendingData != null) {
                        EventSender.sendEventData(pendingData);
                        EventSender.setSending(false);
                    }
                break;
            }
        }
    }
}
