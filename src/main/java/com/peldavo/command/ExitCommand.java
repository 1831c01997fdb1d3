/*
 * Command named "exit" that takes no options; running it closes the CommandClient, which marks it
 * closed and closes its invoker, then returns a result whose message announces termination.
 */
package com.peldavo.command;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.springframework.stereotype.Component;

@Component
final class ExitCommand implements Command {


    private final CommandClient commandClient;

    private final CommandResultFactory resultFactory;


    ExitCommand(CommandClient commandClient, CommandResultFactory resultFactory) {

        this.commandClient = commandClient;
        this.resultFactory = resultFactory;

    }




    @Override
    public CommandResult<?> execute(CommandLine cmd, String commandStr) {

        // The client and its invoker are closed before the result is built and returned.
        commandClient.close();

        return resultFactory.getCommandResult("Terminating application...", null);

    }




    @Override
    public String getCommandName() {
        return "exit";
    }


    @Override
    public Options getCommandOptions() {
        // No options, so a dash-prefixed token such as "-x" is rejected by the parser before
        // execute runs.
        return new Options();
    }


    @Override
    public String getCommandFormat() {
        return this.getCommandName();
    }


}
