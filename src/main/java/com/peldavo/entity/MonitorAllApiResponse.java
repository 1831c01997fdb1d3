/*
 * Response for the all-files monitor endpoint, carrying the list of DownloadMonitorData from the
 * command result.
 */
package com.peldavo.entity;

import com.peldavo.monitor.entity.DownloadMonitorData;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MonitorAllApiResponse extends ApiResponse {

    private List<DownloadMonitorData> monitors;

    @Autowired
    public MonitorAllApiResponse(int statusCode) {
        super(statusCode);
    }

    public List<DownloadMonitorData> getMonitors() {
        return monitors;
    }

    /**
     * Package-private, so only entity-package code such as ApiResponseFactory fills the list; it
     * stays null if the factory got a null result.
     */
    void setMonitors(final List<DownloadMonitorData> monitors) {
        this.monitors = monitors;
    }
}
