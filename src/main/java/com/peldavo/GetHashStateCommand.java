/*
 * Command named getHashState. It takes exactly one positional argument, the target hash, passes it
 * to P2PClientWorker.getHashState and wraps that result with a status message. Any other argument
 * count yields an error result that carries an InvalidCommandException instead of a thrown
 * exception.
 */
package com.peldavo;

import com.peldavo.command.Command;
import com.peldavo.command.CommandResult;
import com.peldavo.command.CommandResultFactory;
import com.peldavo.p2p.client.P2PClientWorker;
import com.peldavo.p2p.client.error.InvalidCommandException;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Concrete Command.
 * Implements {@link Command} interface.
 */
@Component
final class GetHashStateCommand implements Command {

    private static final Logger logger = LoggerFactory.getLogger(GetHashStateCommand.class);

    /**
     * A reference to the {@link P2PClientWorker} which this command will be executed on.
     */
    private final P2PClientWorker receiver;

    private final CommandResultFactory resultFactory;

    @Autowired
    GetHashStateCommand(P2PClientWorker receiver,
                        CommandResultFactory resultFactory
    ) {
        this.receiver = receiver;
        this.resultFactory = resultFactory;
    }


    @Override
    public CommandResult<?> execute(CommandLine cmd, String commandStr) {
        logger.debug("Invoking [{}] command", commandStr);
        String message = "Hash status...";

        List<String> argList = cmd.getArgList();
        // For example, "getHashState abc" gives ["abc"] and queries abc, while "getHashState" or
        // "getHashState a b" falls to the error branch.
        if (argList.size() == 1) {
            String fileHash = argList.get(0);
            return resultFactory.getCommandResult(message, receiver.getHashState(fileHash));
        } else {
            return resultFactory.getCommandResult("Command terminated with error.", new InvalidCommandException(commandStr));
        }
    }

    @Override
    public String getCommandName() {
        return "getHashState";
    }

    @Override
    public Options getCommandOptions() {
        // No flags are defined, so the parsed CommandLine holds only positional arguments.
        return new Options();
    }

    @Override
    public String getCommandFormat() {
        // Produces "getHashState [target hash]".
        return getCommandName() + " [target hash]";
    }
}
