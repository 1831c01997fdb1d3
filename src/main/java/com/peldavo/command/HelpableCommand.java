/*
 * Base for commands that gain a -h/--help flag. getCommandOptions adds the flag to the subclass's
 * options, and execute answers it with the command's own help text from CommandClient, otherwise
 * passing on to _execute. Both methods are final, so subclasses supply only _getCommandOptions and
 * _execute.
 */
package com.peldavo.command;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public abstract class HelpableCommand<T> implements Command<T> {


    private final Option help;

    private final CommandResultFactory resultFactory;

    private final CommandClient commandClient;



    protected HelpableCommand(CommandResultFactory resultFactory, CommandClient commandClient) {

        this.resultFactory = resultFactory;
        this.commandClient = commandClient;

        // One Option instance is built per command and added to each Options set that
        // getCommandOptions returns.
        help = Option.builder("h")
                .longOpt("help")
                .desc("Prints command help")
                .build();

    }





    @Override
    public final Options getCommandOptions() {

        Options options = _getCommandOptions();

        // A null from the subclass means it has no options of its own.
        if (options == null) {
            options = new Options();
        }

        options.addOption(help);

        return options;

    }



    @Override
    public final CommandResult<T> execute(CommandLine cmd, String commandStr) {

        // The short name is "h"; since parsing used these same Options, either -h or --help sets
        // it.
        if (cmd.hasOption(help.getOpt())) {

            // Help takes precedence over any other arguments, so the subclass's _execute does not
            // run.
            return resultFactory.getCommandResult(commandClient.getHelp(this.getCommandName()), null);

        } else {

            return _execute(cmd, commandStr);

        }

    }





    protected abstract Options _getCommandOptions();


    protected abstract CommandResult<T> _execute(CommandLine cmd, String commandStr);


}
