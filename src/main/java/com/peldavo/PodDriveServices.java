package com.peldavo;

import com.peldavo.command.CommandResultFactory;
import com.peldavo.controller.AbstractController;
import com.peldavo.entity.ApiResponseFactory;
import com.peldavo.entity.DownloadApiResponse;
import com.peldavo.entity.MapApiResponse;
import com.peldavo.entity.ReplicateApiResponse;
import com.peldavo.entity.ShareApiResponse;
import com.peldavo.entity.UnshareApiResponse;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * PodDriveServices is a{@link RestController} class that act as event handler.
 * <p>
 */
@RestController
public class PodDriveServices extends AbstractController {

    private final ApiResponseFactory responseFactory;

    private final GetHashStateCommand getHashStateCommand;

    /**
     * <p>Constructor for PodDriveServices.</p>
     *
     * @param responseFactory a {@link ApiResponseFactory} object.
     */
    @Autowired
    public PodDriveServices(ApiResponseFactory responseFactory,
                            GetHashStateCommand getHashStateCommand,
                            CommandResultFactory resultFactory) {
        super(resultFactory);
        this.responseFactory = responseFactory;
        this.getHashStateCommand = getHashStateCommand;
    }

    /**
     * getHashState is subscribed only here; until start() runs, /{hash}/state finds no command and
     * answers with ERROR status.
     */
    @Override
    public void start() {
        super.start();
        subscribeCommand(getHashStateCommand);
    }

    /**
     * <p>download.</p>
     *
     * @param hash a {@link String} object.
     * @return a {@link DownloadApiResponse} object.
     */
    @RequestMapping(value = "/{hash}/download", method = RequestMethod.GET)
    public DownloadApiResponse download(@PathVariable("hash") String hash) {
        // The hash is the single positional argument, unlike ApiController's /download, which uses
        // -f and -m.
        return invokeCommand("download", responseFactory::getDownloadApiResponse, hash);
    }

    /**
     * <p>share.</p>
     *
     * @param fileUri a {@link String} object.
     * @return a {@link ShareApiResponse} object.
     */
    @RequestMapping(value = "/share", method = RequestMethod.GET)
    public ShareApiResponse share(@RequestParam("fileUri") String fileUri) {
        return invokeCommand("share", responseFactory::getShareApiResponse, fileUri);
    }

    /**
     * <p>replicate.</p>
     *
     * @param hash        a {@link String} object.
     * @param replication a int.
     * @return a {@link ReplicateApiResponse} object.
     */
    @RequestMapping(value = "/{hash}/replicate", method = RequestMethod.GET)
    public ReplicateApiResponse replicate(@PathVariable("hash") String hash, @RequestParam("replication") int replication) {
        // Spring rejects a non-integer replication before this method runs. Arguments are
        // positional, hash then count, e.g. abc and 3 give ["abc", "3"].
        return invokeCommand("replicate", responseFactory::getReplicateApiResponse,
                hash, String.valueOf(replication));
    }

    /**
     * <p>unshare.</p>
     *
     * @param hash   a {@link String} object.
     * @param remove a boolean.
     * @return a {@link UnshareApiResponse} object.
     */
    @RequestMapping(value = "/{hash}/unshare", method = RequestMethod.GET)
    public UnshareApiResponse unshare(@PathVariable("hash") String hash, @RequestParam("remove") boolean remove) {
        // remove=true puts -r ahead of the hash; remove=false sends the hash alone.
        if (remove) {
            return invokeCommand("unshare", responseFactory::getUnshareApiResponse, "-r", hash);
        } else {
            return invokeCommand("unshare", responseFactory::getUnshareApiResponse, hash);
        }
    }

    /**
     * <p>state.</p>
     *
     * @param hash a {@link String} object.
     * @return a {@link MapApiResponse} object.
     */
    @RequestMapping(value = "/{hash}/state", method = RequestMethod.GET)
    public MapApiResponse<String, Integer> state(@PathVariable("hash") String hash) {
        // Explicit type arguments fix K and V to String and Integer, which the method reference
        // alone does not pin down. The map's entries are not checked at runtime.
        return this.<MapApiResponse<String, Integer>, Map<String, Integer>>invokeCommand("getHashState", responseFactory::getMapApiResponse, hash);
    }
}
