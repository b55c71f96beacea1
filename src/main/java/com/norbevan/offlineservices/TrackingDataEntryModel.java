/*
 * Carries one tracking data point as text fields plus its integer row id, matching the
 * TRACKING_DATA columns; toString joins them on one line with colon separators, printing null
 * fields as null.
 */
package com.norbevan.offlineservices;

public class TrackingDataEntryModel {
    String trackingId;
    String appId;
    String fieldId;
    String submissionReferenceId;
    String status;
    String coordinates;
    String workplaceId;
    String dataCenterRegion;
    int _id;

    public TrackingDataEntryModel() { }

    @Override
    public String toString() {
        return "id=" + _id + "::trackingId=" + trackingId + "::status=" + status + "::" +
                "coordinates=" + coordinates + "::appId=" + appId + "::fieldId=" + fieldId +
                ":submissionReferenceId=" + submissionReferenceId + ":workplaceId= " +
                workplaceId + ":dataCenterRegion= " + dataCenterRegion;
    }
}
