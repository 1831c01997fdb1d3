/*
 * Handles the console "download" command by choosing between a download by file name (the -f
 * option) and a download by content hash (one positional argument), then passing the request to
 * P2PClientWorker with any monitor addresses given through -m. When -f is present it takes
 * priority over positional arguments. Worker failures and the returned hash are both wrapped in a
 * CommandResult carrying the "Download started..." message. Any other argument shape produces an
 * error result holding an InvalidCommandException.
 */
package com.peldavo.p2p.client;

import com.peldavo.command.CommandClient;
import com.peldavo.command.CommandResult;
import com.peldavo.command.CommandResultFactory;
import com.peldavo.command.HelpableCommand;
import com.peldavo.hashing.HashError;
import com.peldavo.p2p.client.error.ClientClosedException;
import com.peldavo.p2p.client.error.DataFileAlreadyExistsException;
import com.peldavo.p2p.client.error.InvalidCommandException;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.entity.NetAddressFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class DownloadFileCommand extends HelpableCommand<String> {

    private static final Logger logger = LoggerFactory.getLogger(DownloadFileCommand.class);
    private final Option file;
    private final Option monitor;
    private final P2PClientWorker receiver;
    private final CommandResultFactory resultFactory;
    private final NetAddressFactory addressFactory;

    @Autowired
    DownloadFileCommand(P2PClientWorker receiver, CommandResultFactory resultFactory, CommandClient commandClient, NetAddressFactory addressFactory) {
        super(resultFactory, commandClient);
        this.receiver = receiver;
        this.resultFactory = resultFactory;
        this.addressFactory = addressFactory;

        // hasArgs lets -f collect several values, but _execute reads only the first one.
        file = Option.builder("f")
                .longOpt("file")
                .hasArgs()
                .argName("fileName")
                .desc("File name")
                .build();

        // Each -m value should be "host:port"; findMonitors parses them and skips any it cannot
        // parse.
        monitor = Option.builder("m")
                .longOpt("monitor")
                .hasArgs()
                .argName("monitors")
                .desc("Monitors ip:port")
                .build();
    }

    /**
     * Returns a result in every case. A worker exception is returned inside the result rather than
     * thrown, so the caller inspects the result to tell success from failure.
     */
    protected CommandResult<String> _execute(CommandLine cmd, String commandStr) {

        logger.debug("Invoking [{}] command", commandStr);

        List<String> argList = cmd.getArgList();

        String message = "Download started...";

        // The file-name branch is checked first, so "download -f name somehash" downloads by name
        // and ignores the positional hash.
        if (cmd.hasOption(file.getOpt())) {
            // Any values after the first one given to -f are ignored.
            String fileName = cmd.getOptionValues(file.getOpt())[0];
            List<NetAddress> monitors = findMonitors(cmd);
            String hash;
            try {
                hash = receiver.downloadByName(fileName, monitors);
            } catch (DataFileAlreadyExistsException | ClientClosedException | HashError e) {
                return this.resultFactory.getCommandResult(message, e);
            }
            return this.resultFactory.getCommandResult(message, hash);
        }

        // Only exactly one positional argument is treated as a hash. Zero or two or more arguments
        // fall through to the error result.
        if (argList.size() == 1) {
            String fileHash = argList.get(0);
            List<NetAddress> monitors = findMonitors(cmd);
            String hash;
            try {
                hash = receiver.download(fileHash, monitors);
            } catch (DataFileAlreadyExistsException | ClientClosedException e) {
                return this.resultFactory.getCommandResult(message, e);
            }

            return this.resultFactory.getCommandResult(message, hash);
        }

        return this.resultFactory.getCommandResult("Command terminated with error.", new InvalidCommandException(commandStr));
    }

    /**
     * Builds the monitor list; it is empty when -m is absent or every entry is malformed.
     */
    private List<NetAddress> findMonitors(CommandLine cmd) {
        final List<NetAddress> result = new ArrayList<>();
        if (cmd.hasOption(monitor.getOpt())) {
            for (String ipPortStr: cmd.getOptionValues(monitor.getOpt())) {
                try {
                    int portIndex = ipPortStr.lastIndexOf(":");
                    int port = Integer.parseInt(ipPortStr.substring(portIndex + 1));
                    // The host name argument is passed as null; only the IP part and the port come
                    // from the option.
                    result.add(addressFactory.getNetAddress(ipPortStr.substring(0, portIndex), null, port));
                } catch (Exception e) {
                    logger.error("ignored [{}]: [{}]", ipPortStr, e.getMessage());
                }
            }
        }
        return result;
    }

    public String getCommandName() {
        return "download";
    }

    protected Options _getCommandOptions() {
        Options options = new Options();
        options.addOption(this.file);
        options.addOption(this.monitor);
        return options;
    }

    public String getCommandFormat() {
        return this.getCommandName() + " [options] ([target hash] | [file name option])";
    }
}
