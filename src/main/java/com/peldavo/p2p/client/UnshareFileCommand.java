/*
 * Implements the "unshare" console command, which stops sharing a file chosen either by name
 * through -f or by a single positional hash, optionally also removing it from the workspace with
 * -r. Both paths call P2PClientWorker with the same remove flag and convert RemoveFileException,
 * plus HashError on the name path, into an error CommandResult instead of throwing.
 */
package com.peldavo.p2p.client;

import com.peldavo.command.CommandClient;
import com.peldavo.command.CommandResult;
import com.peldavo.command.CommandResultFactory;
import com.peldavo.command.HelpableCommand;
import com.peldavo.hashing.HashError;
import com.peldavo.p2p.client.error.InvalidCommandException;
import com.peldavo.p2p.datafile.error.RemoveFileException;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class UnshareFileCommand extends HelpableCommand {

    private static final Logger logger = LoggerFactory.getLogger(UnshareFileCommand.class);

    private final Option file;
    private final Option remove;
    private final P2PClientWorker receiver;
    private final CommandResultFactory resultFactory;

    @Autowired
    public UnshareFileCommand(P2PClientWorker receiver,
                              CommandResultFactory resultFactory,
                              CommandClient commandClient) {
        super(resultFactory, commandClient);

        this.receiver = receiver;
        this.resultFactory = resultFactory;

        // -f may collect several values, but _execute reads only the first one.
        this.file = Option.builder("f").longOpt("file").hasArgs().argName("fileName").desc("File name").build();
        this.remove = Option.builder("r").longOpt("remove").desc("Remove file from workspace").build();
    }

    @Override
    protected CommandResult<?> _execute(CommandLine cmd, String commandStr) {
        logger.debug("Invoking [{}] command", commandStr);
        List<String> argList = cmd.getArgList();
        // The remove flag is read before the target is chosen so that it applies the same way to
        // the name and hash paths; without -r it is false.
        boolean remove = cmd.hasOption(this.remove.getOpt());
        // -f takes precedence, so positional hashes are ignored whenever a file name is given.
        if (cmd.hasOption(this.file.getOpt())) {
            String fileName = cmd.getOptionValues(this.file.getOpt())[0];
            try {
                this.receiver.unshareByName(fileName, remove);
            } catch (RemoveFileException | HashError e) {
                return resultFactory.getCommandResult("Unshare request terminated with error.", e);
            }
            return resultFactory.getCommandResult("Requested file unshared successfully.", null);
        } else if (argList.size() == 1) {
            String fileHash = argList.get(0);
            try {
                this.receiver.unshare(fileHash, remove);
            } catch (RemoveFileException e) {
                return resultFactory.getCommandResult("Unshare request terminated with error.", e);
            }
            return resultFactory.getCommandResult("Requested file unshared successfully.", null);
        } else {
            return resultFactory.getCommandResult("Command terminated with error.", new InvalidCommandException(commandStr));
        }
    }

    @Override
    public String getCommandName() {
        return "unshare";
    }

    @Override
    protected Options _getCommandOptions() {
        Options options = new Options();
        options.addOption(this.file);
        // This reads the field, not the local of the same name in _execute, so the registered -r
        // option is the one _execute tests.
        options.addOption(remove);
        return options;
    }

    @Override
    public String getCommandFormat() {
        return getCommandName() + " [options] ([target hash] | [file name option])";
    }
}
