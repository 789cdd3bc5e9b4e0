/* Stand-in for the host product's (security filter) UploadedFileItem: one file of a multipart request, saved to a
   temporary file. */
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

    private final String fieldName;
    private final String fileName;
    private final File uploadedFile;
    private final String contentType;

    public UploadedFileItem(String fieldName, String fileName, File uploadedFile, String contentType) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.contentType = contentType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public String getRequestContentType() {
        return contentType;
    }
}
