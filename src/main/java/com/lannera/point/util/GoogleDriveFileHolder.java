package com.lannera.point.util;

/**
 * Result of a Drive backup upload or download: the Drive file id and the status text.
 */
public class GoogleDriveFileHolder {

    private String id;
    private String status;

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
