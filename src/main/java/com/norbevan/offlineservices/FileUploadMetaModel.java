/*
 * Plain holder for one file's upload metadata, with one field for each FILE_UPLOAD_META column
 * except _ID.
 */
package com.norbevan.offlineservices;

public class FileUploadMetaModel {
    String fileName;
    String userId;
    String uploadId;
    int uploadSequence;
    String fileType;
    String workplaceId;
    String dataCenterRegion;
    int uploadAttempts;
}
