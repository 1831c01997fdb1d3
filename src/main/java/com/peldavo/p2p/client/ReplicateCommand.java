/*
 * Implements the "replicate" console command, which takes a hash and a replication value as two
 * positional arguments and passes both, still as strings, to P2PClientWorker.replicate. It defines
 * no options and reports either success or an invalid-command error through CommandResultFactory.
 */
package com.peldavo.p2p.client;

import com.peldavo.command.CommandClient;
import com.peldavo.command.CommandResult;
import com.peldavo.command.CommandResultFactory;
import com.peldavo.command.HelpableCommand;
import com.peldavo.p2p.client.error.InvalidCommandException;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class ReplicateCommand extends HelpableCommand {

    private static final Logger logger = LoggerFactory.getLogger(ReplicateCommand.class);

    private final P2PClientWorker receiver;
    private final CommandResultFactory resultFactory;

    @Autowired
    public ReplicateCommand(P2PClientWorker receiver, CommandResultFactory resultFactory, CommandClient commandClient) {
        super(resultFactory, commandClient);
        this.receiver = receiver;
        this.resultFactory = resultFactory;
    }

    @Override
    protected CommandResult _execute(CommandLine cmd,
                                             String commandStr) {

        logger.debug("Invoking [{}] command", commandStr);
        List<String> argsList = cmd.getArgList();

        // Exactly two arguments are required; "replicate abc123 3" sends hash abc123 and the text
        // "3", while one or three arguments give the error result.
        if (argsList.size() == 2) {
            String hash = argsList.get(0);
            String replication = argsList.get(1);
            // No checked exception is caught here, so the success result is returned whenever
            // replicate returns normally; the replication text is not parsed or range-checked in
            // this class.
            receiver.replicate(hash, replication);
            return resultFactory.getCommandResult("message replicated successfully.", null);
        } else {
            return resultFactory.getCommandResult("Command terminated with error.",
                    new InvalidCommandException(commandStr));
        }
    }

    @Override
    public String getCommandName() {
        return "replicate";
    }

    @Override
    protected Options _getCommandOptions() {
        return new Options();
    }

    @Override
    public String getCommandFormat() {
        return getCommandName() + " [hash] [replication]";
    }

}
