/*
 * Implements the "share" console command: one positional file path is shared through
 * P2PClientWorker in one of three modes picked by the -r and -f flags, and the hash the worker
 * returns becomes the payload of the success result. Both flags are built once in the constructor,
 * registered in _getCommandOptions, and tested by short name in _execute. Any AddFileException
 * from the chosen mode is turned into an error result rather than thrown.
 */
package com.peldavo.p2p.client;

import com.peldavo.command.CommandClient;
import com.peldavo.command.CommandResult;
import com.peldavo.command.CommandResultFactory;
import com.peldavo.command.HelpableCommand;
import com.peldavo.p2p.client.error.InvalidCommandException;
import com.peldavo.p2p.datafile.error.AddFileException;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class ShareFileCommand extends HelpableCommand<String> {

    private static final Logger logger = LoggerFactory.getLogger(ShareFileCommand.class);

    private final Option force;
    private final Option replace;
    private final P2PClientWorker receiver;
    private final CommandResultFactory resultFactory;

    @Autowired
    ShareFileCommand(P2PClientWorker receiver,
                     CommandResultFactory resultFactory,
                     CommandClient commandClient) {
        super(resultFactory, commandClient);

        this.receiver = receiver;
        this.resultFactory = resultFactory;

        // Neither flag takes a value; each is only tested for presence.
        this.force = Option.builder("f").longOpt("force").desc("Forces to share existing file").build();
        this.replace = Option.builder("r").longOpt("replace").desc("Replaces existing file and share it again").build();
    }

    @Override
    protected CommandResult<String> _execute(CommandLine cmd, String commandStr) {
        logger.debug("Invoking [{}] command", commandStr);
        List<String> argList = cmd.getArgList();
        // A missing path or more than one path yields the invalid-command result.
        if (argList.size() == 1) {
            String filePath = argList.get(0);
            String hash;
            try {
                // -r is tested first, so "share -r -f path" replaces rather than force-shares;
                // with no flag the plain shareFile call is used.
                if (cmd.hasOption(this.replace.getOpt())) {
                    hash = receiver.replaceAndShareFile(filePath);
                } else if (cmd.hasOption(this.force.getOpt())) {
                    hash = receiver.forceShareFile(filePath);
                } else {
                    hash = receiver.shareFile(filePath);
                }
            } catch (AddFileException e) {
                return resultFactory.getCommandResult("Share request terminated with error.", e);
            }
            // hash is always assigned at this point, because each branch sets it or the catch has
            // already returned.
            return resultFactory.getCommandResult("Requested file shared successfully.", hash);
        } else {
            return resultFactory.getCommandResult("Command terminated with error.", new InvalidCommandException(commandStr));
        }
    }

    @Override
    public String getCommandName() {
        return "share";
    }

    @Override
    protected Options _getCommandOptions() {
        Options options = new Options();
        options.addOption(this.force);
        options.addOption(this.replace);
        return options;
    }

    @Override
    public String getCommandFormat() {
        return getCommandName() + " [options] [target]";
    }
}
