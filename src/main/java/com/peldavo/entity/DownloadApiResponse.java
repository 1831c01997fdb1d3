/*
 * Response for the download endpoint, adding the hash taken from the command result's data.
 */
package com.peldavo.entity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes each getBean call build a new instance, so each request gets its own.
 */
@Component
@Scope("prototype")
public class DownloadApiResponse extends ApiResponse {

    private String hash;

    @Autowired
    public DownloadApiResponse(int statusCode) {
        super(statusCode);
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

}
