/*
 * Sends the app's queued work to the API server: submissions and tracking batches as JSON bodies,
 * and file uploads as one open call followed by Base64 chunks sent as raw bodies. Each public
 * method builds a path and a body and passes them to post. post runs the request on a new thread
 * with the token in a bearer header and reports back through onSuccess or onFailure. The base
 * address is fixed once, in the constructor, from the static URL fields, so those fields must be
 * set before an instance is built. The callbacks run on the request thread, not on the caller's
 * thread.
 */
package com.norbevan.offlineservices;

import android.content.Context;

import androidx.arch.core.util.Function;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client of the app's API server. Each call sends one request off the caller's thread, with
 * the access token as a bearer token, and answers through onSuccess with the response body when
 * the server accepts it (2xx), or through onFailure with the status or the error otherwise.
 */
public class NorbevanAccessor {

    /**
     * Addresses of the API, set by the host before ForegroundService starts.
     */
    public static String PRODUCTION_URL = "https://api.norbevan.com";
    public static String STAGING_URL = "https://api.staging.norbevan.com";

    private final String baseUrl;

    /**
     * productionStage is a boxed Boolean that is unboxed here, so a null argument throws
     * NullPointerException.
     */
    public NorbevanAccessor(Boolean productionStage) {
        baseUrl = productionStage ? PRODUCTION_URL : STAGING_URL;
    }

    public void saveSubmission(String payload, String accessToken, String metadata, Context context, Function<String, String> onSuccess, Function<String, String> onFailure) {
        // Payload and metadata both go in as JSON strings, so a payload that is itself JSON
        // arrives escaped inside the payload field, which is how the tests read it back with
        // getString.
        JSONObject body = new JSONObject();
        try {
            body.put("payload", payload);
            body.put("metadata", metadata);
        } catch (JSONException e) {
            // A JSON error ends the call through onFailure, and no request is sent.
            onFailure.apply(e.toString());
            return;
        }
        post("/submissions", body.toString(), accessToken, onSuccess, onFailure);
    }

    /**
     * Opens an upload of length Base64 characters; the answer holds its uploadId.
     */
    public void startFileUpload(String fileName, int length, int chunkSize, String fileType, String accessToken, String workplaceId, String dataCenterRegion, Function<String, String> onSuccess, Function<String, String> onFailure) {
        // Every text parameter is URL-encoded, with null turned into an empty value. length is the
        // Base64 character count, not the file's byte count. For example, a test opens a
        // 250,000-byte clip with the length of its Base64 string and a chunkSize of 150,000.
        String path = "/uploads?fileName=" + encode(fileName) + "&length=" + length + "&chunkSize=" + chunkSize
                + "&fileType=" + encode(fileType) + "&workplaceId=" + encode(workplaceId) + "&dataCenterRegion=" + encode(dataCenterRegion);
        // The open request still carries a body, an empty one, because post always writes to the
        // output stream.
        post(path, "", accessToken, onSuccess, onFailure);
    }

    public void uploadChunk(String base64Chunk, String uploadId, int partNumber, String accessToken, String workplaceId, String dataCenterRegion, Function<String, String> onSuccess, Function<String, String> onFailure) {
        // The chunk is the raw request body and its part number sits in the path, so sending the
        // same number again addresses the same part.
        String path = "/uploads/" + encode(uploadId) + "/parts/" + partNumber
                + "?workplaceId=" + encode(workplaceId) + "&dataCenterRegion=" + encode(dataCenterRegion);
        post(path, base64Chunk, accessToken, onSuccess, onFailure);
    }

    public void updateTrackingData(TrackingDataEntryModel trackingData, String accessToken, Function<String, String> onSuccess, Function<String, String> onFailure) {
        JSONObject body = new JSONObject();
        try {
            body.put("trackingId", trackingData.trackingId);
            body.put("appId", trackingData.appId);
            body.put("fieldId", trackingData.fieldId);
            body.put("submissionReferenceId", trackingData.submissionReferenceId);
            body.put("status", trackingData.status);
            // The coordinates become a JSON array. The tests read each entry back as one
            // comma-joined string.
            body.put("coordinates", new JSONArray(trackingData.coordinates));
            body.put("workplaceId", trackingData.workplaceId);
            body.put("dataCenterRegion", trackingData.dataCenterRegion);
        } catch (JSONException e) {
            onFailure.apply(e.toString());
            return;
        }
        post("/tracking", body.toString(), accessToken, onSuccess, onFailure);
    }

    /**
     * The callbacks fire on this new thread, so any state they share with other threads needs its
     * own guarding.
     */
    private void post(String path, String body, String accessToken, Function<String, String> onSuccess, Function<String, String> onFailure) {
        // Android forbids network on the main thread, so every request runs on a thread of its own.
        new Thread(() -> {
            // accepted starts false, so if connecting or sending throws before a status is read,
            // the exception text reaches onFailure.
            boolean accepted = false;
            String answer;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Only statuses 200 to 299 count as accepted: 204 / 100 is 2, while 301 / 100 is 3
                // and goes to onFailure.
                accepted = status / 100 == 2;
                // A refusal's answer is the status, a space, then the error body. For example, a
                // 401 with no body gives "401 ".
                answer = accepted ? read(connection.getInputStream()) : status + " " + read(connection.getErrorStream());
                connection.disconnect();
            } catch (IOException e) {
                answer = e.toString();
            }
            if (accepted) {
                onSuccess.apply(answer);
            } else {
                onFailure.apply(answer);
            }
        }).start();
    }

    /**
     * Drains the stream in 8 KB reads, decodes it as UTF-8 and closes it. A null stream, which
     * getErrorStream can return when the server sent no error body, reads as empty.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count = stream.read(buffer); count != -1; count = stream.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * A null value becomes an empty string rather than the text "null". The JVM always supports
     * UTF-8, so the catch exists only to satisfy the checked exception.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
