/*
 * Response for the replicate endpoint, holding the hash that the replicate command returns as
 * data.
 */
package com.peldavo.entity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ReplicateApiResponse extends ApiResponse {

    private String hash;

    /**
     * ApiResponseFactory passes statusCode as this constructor's argument through getBean.
     */
    @Autowired
    public ReplicateApiResponse(int statusCode) {
        super(statusCode);
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

}
