/*
 * Response for the unshare endpoint; only the base status, message and error text are set.
 */
package com.peldavo.entity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class UnshareApiResponse extends ApiResponse {

    @Autowired
    public UnshareApiResponse(int statusCode) {
        super(statusCode);
    }
}
