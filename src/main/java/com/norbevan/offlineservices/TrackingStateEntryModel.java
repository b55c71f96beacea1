/*
 * Holds one tracking state with the same fields as the TRACKING_STATE columns, and toString turns
 * it into JSON-shaped text.
 */
package com.norbevan.offlineservices;

public class TrackingStateEntryModel {
    String trackingId;
    String appId;
    String state;
    String fieldId;
    String submissionReferenceId;
    long activeTill;
    long startedAt;
    String workplaceId;
    String dataCenterRegion;


    /**
     * A null text field is printed as the quoted word null, for example a null workplaceId gives
     * "workplaceId":"null", while unset times print as 0.
     */
    @Override
    public String toString() {
        // Builds JSON-shaped text by plain concatenation, quoting every text field and writing
        // both times as bare numbers.
        return "{" +
                "\"appId\":\"" + appId + "\"" +
                ",\"trackingId\":\"" + trackingId + "\"" +
                ",\"fieldId\":\"" + fieldId + "\"" +
                ",\"submissionReferenceId\":\"" + submissionReferenceId + "\"" +
                ",\"state\":\"" + state + "\"" +
                ",\"activeTill\":" + activeTill +
                ",\"startedAt\":" + startedAt +
                ",\"workplaceId\":\"" + workplaceId + "\"" +
                ",\"dataCenterRegion\":\"" + dataCenterRegion + "\"" +
                '}';
    }
}
