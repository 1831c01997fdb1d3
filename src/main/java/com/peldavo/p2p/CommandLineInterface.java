/*
 * Reads commands from standard input in a loop and runs them through the inherited invoker until
 * it reports closed. Each line is split into a command code and its arguments, looked up with
 * getCommand and run with invokeCommand. The result message, any error or the parse help is
 * printed, and then the prompt is shown again. A code with no matching command prints an
 * invalid-command notice instead.
 */
package com.peldavo.p2p;

import com.peldavo.command.AbstractInvoker;
import com.peldavo.command.Command;
import com.peldavo.command.CommandResult;

import java.util.Scanner;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class CommandLineInterface extends AbstractInvoker {
	private final static Logger logger = LoggerFactory.getLogger(CommandLineInterface.class);
	/**
	 * A single scanner over System.in, read by every iteration of the loop in start().
	 */
	private final Scanner scanner;

	public CommandLineInterface() {
		scanner = new Scanner(System.in);
	}

	@Override
	public void close() {
		super.close();
	}

	public void start() {
		logger.info("Starting [{}]...", this.getClass().getName());
		System.out.println("Your Command: ");
		System.out.print("> ");
		try {
			// Loops until the invoker reports closed; hasNext blocks on stdin, so a close only
			// takes effect after the next token arrives, or within a second once input has ended.
			while (!isClosed()) {
				if (scanner.hasNext()) {
					try {
						// Splits on single spaces: the first token, lower-cased, selects the
						// command and the rest become its args. A blank line still yields one
						// empty token, so the copy length below is never negative.
						String commandStr = scanner.nextLine().trim();
						String[] commandParts = commandStr.split(" ");
						String[] commandArgs = new String[commandParts.length - 1];
						System.arraycopy(commandParts, 1, commandArgs, 0, commandParts.length - 1);
						String commandCode = commandParts[0].toLowerCase();
						Command<?> command = getCommand(commandCode);
						if (command != null) {
							try {
								CommandResult<?> commandResult = invokeCommand(command, commandStr, commandArgs);
								System.out.println();
								System.out.println(commandResult.getMessage());
								if (commandResult.getError() != null) {
									System.out.println("Error executing command:");
									System.out.print("\t");
									System.out.println(commandResult.getError().getMessage());
								}
							} catch (ParseException e) {
								System.out.println(e.getMessage());
								HelpFormatter formatter = new HelpFormatter();
								formatter.printHelp(command.getCommandName(), command.getCommandOptions());
							} catch (Throwable throwable) {
								System.out.println("Error executing command:");
								System.out.print("\t");
								System.out.println(throwable.getMessage());
							}
							System.out.println();
						} else {
							System.out.println("Invalid Command \"" + commandStr + "\"");
						}
					} catch (Throwable t) {
						logger.error("Error in command line interface: [{}]", t.getMessage(), t);
					}
					System.out.println("Your Command: ");
					System.out.print("> ");
				} else {
					// End of input: no command can come any more, so wait for the close without spinning.
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			logger.error("command line interface error: [{}]", e.getMessage(), e);
		}
	}
}
