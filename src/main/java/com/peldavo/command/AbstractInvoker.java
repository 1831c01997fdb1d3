/*
 * Provides the shared part of a command invoker: a registry of commands keyed by lower-cased name,
 * parsing of argument tokens with Apache Commons CLI, help text built from each command's format
 * and options, and a closed flag. Subclasses look a command up with getCommand, then pass it, the
 * raw command string and its argument tokens to invokeCommand, which parses the tokens against
 * that command's own Options and hands the parsed line to execute. Subclasses can poll isClosed to
 * see whether close has run, and they supply start themselves.
 */
package com.peldavo.command;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInvoker implements Invoker {


    private static final Logger logger = LoggerFactory.getLogger(AbstractInvoker.class);


    /**
     * Atomic, so a close made on one thread is seen by another thread reading isClosed.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Keys are lower-cased command names; it is a HashMap, so the full help lists commands in no
     * fixed order.
     */
    private Map<String, Command> commandMap = new HashMap<>();


    @Override
    public void close() {

        logger.info("Closing invoker [{}]...", this.getClass().getName());
        // Only the flag is set here; stopping work is left to code that reads isClosed.
        closed.set(true);
        logger.debug("[{}] closed successfully.", this.getClass().getName());

    }


    protected boolean isClosed() {

        return closed.get();
    }


    @Override
    public void subscribeCommand(Command command) {

        logger.debug("Subscribing command [{}] to invoker [{}]...", command.getCommandName(), this.getClass().getName());

        // Command names are matched case-insensitively
        if (commandMap.putIfAbsent(command.getCommandName().toLowerCase(), command) != null) {
            // The first command under a name is kept; a later one with the same name in any case,
            // e.g. "Exit" after "exit", is only logged and dropped.
            logger.error("Duplicate Command subscription [{}]!", command.getCommandName());
        }

    }


    protected <T> CommandResult<T> invokeCommand(Command<T> command, String commandStr, String... commandArgs) throws Exception {

        logger.info("Invoking command [{}]...", command.getCommandName());

        CommandLineParser parser = new DefaultParser();

        Options commandOptions = command.getCommandOptions();

        // Parsing throws for tokens the options reject, e.g. an unknown flag, so execute is never
        // reached in that case.
        CommandLine cmd = parser.parse(commandOptions, commandArgs);

        return command.execute(cmd, commandStr);

    }


    protected <T> Command<T> getCommand(String commandCode) {

        // Lower-cases the code the same way subscribeCommand does, so "HELP" finds "help"; an
        // unknown code gives null, and a null code throws NullPointerException.
        return commandMap.get(commandCode.toLowerCase());

    }




    @Override
    public String getHelp() {

        HelpFormatter formatter = new HelpFormatter();

        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);

        for (Map.Entry<String, Command> commandEntry : commandMap.entrySet()) {

            // A blank line goes before each command's block.
            stringWriter.write("\n");

            // With autoUsage false and no header or footer, the command format is printed as the
            // usage line, followed by the options table.
            formatter.printHelp(writer,
                    formatter.getWidth(),
                    commandEntry.getValue().getCommandFormat(),
                    null,
                    commandEntry.getValue().getCommandOptions(),
                    formatter.getLeftPadding(),
                    formatter.getDescPadding(),
                    null,
                    false);

        }

        return stringWriter.toString();

    }




    @Override
    public String getHelp(String commandName) {

        HelpFormatter formatter = new HelpFormatter();

        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);

        // An unknown name gives null here, and is reported as an invalid command.
        Command<Object> command = getCommand(commandName);
        if (command == null) return "Invalid Command \"" + commandName + "\"";

        formatter.printHelp(writer,
                            formatter.getWidth(),
                            command.getCommandFormat(),
                            null,
                            command.getCommandOptions(),
                            formatter.getLeftPadding(),
                            formatter.getDescPadding(),
                            null,
                            false);

        return stringWriter.toString();

    }


}
