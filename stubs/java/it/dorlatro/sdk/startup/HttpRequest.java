/*
 * Stand-in for the outside DorlaTro tracking SDK (class it.dorlatro.sdk.startup.HttpRequest).
 * It sends nothing out: send() only logs the request and answers as an unreachable server
 * (status 0, no body), which InitTask handles as a failed request.
 */
package it.dorlatro.sdk.startup;

final class HttpRequest {
    private final String url;
    private final String params;
    int statusCode = 0;
    String responseBody = null;

    HttpRequest(String url, String params) {
        this.url = url;
        this.params = params;
    }

    void send() {
        ApiHelper.logMessage("request (not sent): " + url + "?" + params);
        statusCode = 0;
        responseBody = null;
    }
}
