package com.peldavo.entity;

import com.peldavo.command.CommandResult;
import com.peldavo.monitor.entity.DownloadMonitorData;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * API response factory
 *
 */
@Service
public class ApiResponseFactory {

    private final ApplicationContext context;

    @Autowired
    public ApiResponseFactory(final ApplicationContext context) {
        this.context = context;
    }

    /**
     * Maps from download command result to download api response
     *
     * @param commandResult the result of the download command
     * @return the download api response
     */
    public DownloadApiResponse getDownloadApiResponse(int statusCode, CommandResult<String> commandResult) {
        // Each call creates a new prototype bean, passing the status code as the constructor
        // argument.
        final DownloadApiResponse downloadApiResponse =
                this.context.getBean(DownloadApiResponse.class, statusCode);
        // A null result gives a response with only its status code set.
        if (commandResult == null)
            return downloadApiResponse;
        downloadApiResponse.setMessage(commandResult.getMessage());
        // Only the error's message is exposed, never the exception itself.
        downloadApiResponse.setErrorMessage(commandResult.getError() == null ? null :commandResult.getError().getMessage());
        // On success the command data is the file hash.
        downloadApiResponse.setHash(commandResult.getData());
        return downloadApiResponse;
    }


    /**
     * Maps from share command result to share api response
     *
     * @param commandResult the share command result
     * @return the share api response
     */
    public ShareApiResponse getShareApiResponse(int statusCode, CommandResult<String> commandResult) {
        final ShareApiResponse shareApiResponse =
                this.context.getBean(ShareApiResponse.class, statusCode);
        if (commandResult == null)
            return shareApiResponse;
        shareApiResponse.setMessage(commandResult.getMessage());
        shareApiResponse.setErrorMessage(commandResult.getError() == null ? null :commandResult.getError().getMessage());
        // The share command's data is stored as the hash of the shared file.
        shareApiResponse.setHash(commandResult.getData());
        return shareApiResponse;
    }


    /**
     * Maps from unshare command result to unshare api response
     *
     * @param commandResult the unshare command result
     * @return the unshare api response
     */
    public UnshareApiResponse getUnshareApiResponse(int statusCode, CommandResult<?> commandResult) {
        // Unshare and pause carry no data, so the result type is left open.
        final UnshareApiResponse unshareApiResponse =
                this.context.getBean(UnshareApiResponse.class, statusCode);
        if (commandResult == null)
            return unshareApiResponse;
        unshareApiResponse.setMessage(commandResult.getMessage());
        unshareApiResponse.setErrorMessage(commandResult.getError() == null ? null :commandResult.getError().getMessage());
        return unshareApiResponse;
    }

    /**
     * Maps from pause command result to pause api response
     *
     * @param commandResult the pause command result
     * @return the pause api response
     */
    public PauseApiResponse getPauseApiResponse(int statusCode, CommandResult<?> commandResult) {
        final PauseApiResponse pauseApiResponse =
                this.context.getBean(PauseApiResponse.class, statusCode);
        if (commandResult == null)
            return pauseApiResponse;
        pauseApiResponse.setMessage(commandResult.getMessage());
        pauseApiResponse.setErrorMessage(commandResult.getError() == null ? null :commandResult.getError().getMessage());
        return pauseApiResponse;
    }

    /**
     * Maps from monitorAll command result to monitorAll api response
     *
     * @param commandResult the monitorAll command result
     * @return the monitorAll api response
     */
    public MonitorAllApiResponse getMonitorAllApiResponse(int statusCode, CommandResult<List<DownloadMonitorData>> commandResult) {
        final MonitorAllApiResponse monitorAllApiResponse =
                this.context.getBean(MonitorAllApiResponse.class, statusCode);
        if (commandResult == null)
            return monitorAllApiResponse;
        monitorAllApiResponse.setMessage(commandResult.getMessage());
        monitorAllApiResponse.setErrorMessage(commandResult.getError() == null ? null :commandResult.getError().getMessage());
        // The list is stored as given, so the response shares it with the command result.
        monitorAllApiResponse.setMonitors(commandResult.getData());
        return monitorAllApiResponse;
    }

    /**
     * Maps from replicate command result to replicate api response
     *
     * @param commandResult the replicate command result
     * @return the replicate api response
     */
    public ReplicateApiResponse getReplicateApiResponse(int statusCode, CommandResult<String> commandResult) {
        final ReplicateApiResponse replicateApiResponse =
                this.context.getBean(ReplicateApiResponse.class, statusCode);
        if (commandResult == null)
            return replicateApiResponse;
        replicateApiResponse.setMessage(commandResult.getMessage());
        replicateApiResponse.setErrorMessage(commandResult.getError() == null ? null :commandResult.getError().getMessage());
        // The replicate command's data is stored in the hash field.
        replicateApiResponse.setHash(commandResult.getData());
        return replicateApiResponse;
    }


    /**
     * Maps from Map command result to Map api response
     *
     * @return the Map api response
     */
    public <K, V> MapApiResponse<K, V> getMapApiResponse(int statusCode, CommandResult<Map<K,V>> commandResult) {
        // The unchecked cast is needed because the bean is looked up by its raw class.
        final MapApiResponse<K, V> mapApiResponse =
                (MapApiResponse<K, V>) this.context.getBean(MapApiResponse.class, statusCode);
        if (commandResult == null)
            return mapApiResponse;
        mapApiResponse.setMessage(commandResult.getMessage());
        mapApiResponse.setErrorMessage(commandResult.getError() == null ? null :commandResult.getError().getMessage());
        mapApiResponse.setMap(commandResult.getData());
        return mapApiResponse;
    }
}
