/*
 * Command named "help" that returns help text from the CommandClient as its result message: the
 * help of one command when given exactly one argument, otherwise the help of all subscribed
 * commands.
 */
package com.peldavo.command;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class HelpCommand implements Command {


    private final CommandClient commandClient;

    private final CommandResultFactory resultFactory;




    @Autowired
    HelpCommand(CommandClient commandClient, CommandResultFactory resultFactory) {

        this.commandClient = commandClient;
        this.resultFactory = resultFactory;

    }




    @Override
    public CommandResult<?> execute(CommandLine cmd, String commandStr) {

        // Tokens left after parsing that are not options; for the argument "exit" the list is
        // ["exit"].
        List<String> argList = cmd.getArgList();

        // A single argument asks for the help of that command only
        if (argList.size() == 1) {

            String commandName = argList.get(0);

            // An unknown name is reported by AbstractInvoker.getHelp as an invalid command.
            return resultFactory.getCommandResult(commandClient.getHelp(commandName), null);

        } else {
            // No arguments, or two or more such as "exit help", give the full help listing.
            return resultFactory.getCommandResult(commandClient.getHelp(), null);
        }

    }


    @Override
    public String getCommandName() {
        return "help";
    }


    @Override
    public Options getCommandOptions() {
        // With no options, any dash-prefixed token makes the parser reject the call, so only plain
        // names reach execute.
        return new Options();
    }


    @Override
    public String getCommandFormat() {
        return this.getCommandName();
    }


}
