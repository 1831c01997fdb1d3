/*
 * Contract for a runnable command: its name, CLI options, usage format and execution.
 */
package com.peldavo.command;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public interface Command<T> {


    CommandResult<T> execute(CommandLine cmd, String commandStr);

    String getCommandName();

    Options getCommandOptions();

    String getCommandFormat();


}
