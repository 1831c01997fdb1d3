/*
 * Exposes GET endpoints that map query parameters to command-line style arguments and delegate to
 * invokeCommand. Each endpoint names a command code and an ApiResponseFactory method, and that
 * method's CommandResult type fixes the data type expected from the command. start subscribes the
 * one command this class owns, the monitor-all command; the other codes go through the inherited
 * getCommand.
 */
package com.peldavo.controller;

import com.peldavo.command.CommandResultFactory;
import com.peldavo.entity.ApiResponseFactory;
import com.peldavo.entity.DownloadApiResponse;
import com.peldavo.entity.MonitorAllApiResponse;
import com.peldavo.entity.PauseApiResponse;
import com.peldavo.entity.ReplicateApiResponse;
import com.peldavo.entity.UnshareApiResponse;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * API controller class; GET /share is served by PodDriveServices
 *
 */
@RestController
public class ApiController extends AbstractController {

    private final ApiResponseFactory responseFactory;

    private final MonitorAllCommand monitorAllCommand;

    @Autowired
    public ApiController(ApiResponseFactory responseFactory, MonitorAllCommand monitorAllCommand,
                         CommandResultFactory resultFactory) {
        super(resultFactory);
        this.responseFactory = responseFactory;
        this.monitorAllCommand = monitorAllCommand;
    }

    /**
     * Runs the base start first, so the start line is logged. It then subscribes
     * monitorAllCommand, whose getCommandName() is "monitorAll", the same code that monitorAll()
     * passes.
     */
    @Override
    public void start() {
        super.start();
        subscribeCommand(monitorAllCommand);
    }

    /**
     * Downloads a data file
     *
     * @return the download api response
     */
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public DownloadApiResponse download(@RequestParam(value = "fileName") final String fileName,
                                        @RequestParam(value = "port") final int port,
                                        HttpServletRequest request) {
        // The -m value joins the caller's remote address with the port parameter, so a client at
        // address A asking with port 9000 sends "A:9000". Spring rejects a non-integer port before
        // this method runs.
        return invokeCommand(
                "download",
                this.responseFactory::getDownloadApiResponse,
                "-f", fileName, "-m", request.getRemoteAddr() + ":" + port
        );
    }

    /**
     * Unshares a data file
     *
     * @return the Unshare api response
     */
    @RequestMapping(value = "/unshare", method = RequestMethod.GET)
    public UnshareApiResponse unshare(@RequestParam(value = "fileName") final String fileName) {
        // fileName is required by default, so Spring rejects a request without it before this
        // method runs.
        return invokeCommand(
                "unshare",
                this.responseFactory::getUnshareApiResponse,
                "-f", fileName
        );
    }

    /**
     * Pauses a data upload/download
     *
     * @return the pause api response
     */
    @RequestMapping(value = "/pause", method = RequestMethod.GET)
    public PauseApiResponse pause(@RequestParam(value = "fileName") final String fileName) {
        return invokeCommand(
                "pause",
                this.responseFactory::getPauseApiResponse,
                "-f", fileName
        );
    }

    /**
     * Monitors all file operations
     *
     * @return the monitor api response
     */
    @RequestMapping(value = "/all/monitor", method = RequestMethod.GET)
    public MonitorAllApiResponse monitorAll() {
        // Passes no arguments, since MonitorAllCommand declares no options.
        return invokeCommand(
                "monitorAll",
                this.responseFactory::getMonitorAllApiResponse
        );
    }

    /**
     * Changes the replication number of a data file
     *
     * @return the replication api response
     */
    @RequestMapping(value = "/replicate", method = RequestMethod.GET)
    public ReplicateApiResponse replicate(@RequestParam(value = "hash") final String hash,
                                          @RequestParam(value = "replication") final int replication) {
        // Unlike the other endpoints, hash and replication go as bare positional arguments with no
        // flags; a replication of 3 is sent as "3".
        return invokeCommand(
                "replicate",
                this.responseFactory::getReplicateApiResponse,
                hash, String.valueOf(replication)
        );
    }

}
