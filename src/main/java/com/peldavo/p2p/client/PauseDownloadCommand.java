/*
 * Implements the "pause" console command: it reads either a file name from the -f option or one
 * positional hash, asks the injected P2PClientWorker to pause that download, and turns the outcome
 * into a CommandResult. Errors are not thrown to the caller; each caught exception and each bad
 * argument list becomes the error part of the result built by CommandResultFactory. The Option
 * built in the constructor is both registered through _getCommandOptions and tested in _execute,
 * so the two stay in step.
 */
package com.peldavo.p2p.client;

import com.peldavo.command.CommandClient;
import com.peldavo.command.CommandResult;
import com.peldavo.command.CommandResultFactory;
import com.peldavo.command.HelpableCommand;
import com.peldavo.hashing.HashError;
import com.peldavo.p2p.client.error.ClientClosedException;
import com.peldavo.p2p.client.error.InvalidCommandException;
import com.peldavo.p2p.client.error.InvalidDataFileStateToPauseException;
import com.peldavo.p2p.datafile.error.DataFileNotFoundException;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class PauseDownloadCommand extends HelpableCommand<String> {

    private static final Logger logger = LoggerFactory.getLogger(PauseDownloadCommand.class);

    private final Option file;
    private final P2PClientWorker receiver;
    private final CommandResultFactory resultFactory;

    @Autowired
    PauseDownloadCommand(P2PClientWorker receiver,
                         CommandResultFactory resultFactory,
                         CommandClient commandClient) {
        super(resultFactory, commandClient);

        this.receiver = receiver;
        this.resultFactory = resultFactory;

        // hasArgs lets -f collect several values, but _execute reads only the first one.
        this.file = Option.builder("f").longOpt("file").hasArgs().argName("fileName").desc("File name").build();
    }

    @Override
    protected CommandResult<String> _execute(CommandLine cmd, String commandStr) {
        logger.debug("Invoking [{}] command", commandStr);
        List<String> argList = cmd.getArgList();

        String message = "Starting to pause download...";
        // The -f option wins over positional arguments: when -f is present, any hash given
        // alongside it is ignored.
        if (cmd.hasOption(this.file.getOpt())) {
            String fileName = cmd.getOptionValues(this.file.getOpt())[0];
            try {
               receiver.pauseDownloadByName(fileName);
            } catch (InvalidDataFileStateToPauseException
                    | ClientClosedException
		    | DataFileNotFoundException
                    | HashError e) {
                // The same starting message is paired with the exception, so it is the exception,
                // not the text, that tells the user the pause failed.
                return resultFactory.getCommandResult(message, e);
            }
            return resultFactory.getCommandResult(message, null);
        } else if (argList.size() == 1) {
            String fileHash = argList.get(0);
            try {
                receiver.pauseDownload(fileHash);
            } catch (InvalidDataFileStateToPauseException
                    | ClientClosedException
		    | DataFileNotFoundException e) {
                return resultFactory.getCommandResult(message, e);
            }
            return resultFactory.getCommandResult(message, null);
        } else {
            return resultFactory.getCommandResult("Command terminated with error.", new InvalidCommandException(commandStr));
        }
    }

    @Override
    public String getCommandName() {
        return "pause";
    }

    @Override
    protected Options _getCommandOptions() {
        Options options = new Options();
        options.addOption(this.file);
        return options;
    }

    @Override
    public String getCommandFormat() {
        // This string is only help text; the actual parsing rules are the branches in _execute.
        return getCommandName() + " [options] ([target hash] | [file name option])";
    }
}
