/*
 * Carries one offline submission: its payload text, metadata that starts empty, an attempt count
 * from zero and a row id, all printed by toString.
 */
package com.norbevan.offlineservices;

public class SubmissionModel {
    String payload;
    String metadata = "";
    int uploadAttempts = 0;
    int _id;

    SubmissionModel() { }

    @Override
    public String toString() {
        return "SubmissionModel{" +
                "payload='" + payload + '\'' +
                ", uploadAttempts=" + uploadAttempts +
                ", _id=" + _id +
                ", metadata='" + metadata + '\'' +
                '}';
    }
}
