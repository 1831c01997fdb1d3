/*
 * Implements the addpeer command, which takes a host or IP and a port as its two positional
 * arguments and asks P2PClientWorker to add that peer. Every outcome, including a wrong argument
 * count or an AddPeerException, is returned as a CommandResult message rather than thrown.
 */
package com.peldavo.p2p.client;

import com.peldavo.command.CommandClient;
import com.peldavo.command.CommandResult;
import com.peldavo.command.CommandResultFactory;
import com.peldavo.command.HelpableCommand;
import com.peldavo.p2p.client.error.InvalidCommandException;
import com.peldavo.p2p.peer.error.AddPeerException;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class AddPeerCommand extends HelpableCommand {
	private final static Logger logger = LoggerFactory.getLogger(AddPeerCommand.class);
	private final P2PClientWorker receiver;
	private final CommandResultFactory resultFactory;

	@Autowired
	public AddPeerCommand(P2PClientWorker receiver, CommandResultFactory resultFactory, CommandClient commandClient) {
		super(resultFactory, commandClient);
		this.receiver = receiver;
		this.resultFactory = resultFactory;
	}

	@Override
	protected CommandResult<?> _execute(CommandLine cmd, String commandStr) {
		logger.debug("Invoking [{}] command", commandStr);
		List<String> argList = cmd.getArgList();
		// Exactly two positional args are accepted; with one or three, the result carries an
		// InvalidCommandException that holds the whole command string.
		if (argList.size() == 2) {
			String ipOrHost = argList.get(0);
			// The port is passed on as the raw string, without any parsing here.
			String port = argList.get(1);
			try {
				receiver.addPeer(ipOrHost, port);
			} catch (AddPeerException e) {
				return resultFactory.getCommandResult("Adding peer " + ipOrHost + ":" + port + " terminated with error.",
						e);
			}
			return resultFactory.getCommandResult("Peer " + ipOrHost + ":" + port + " added successfully.", null);
		} else {
			return resultFactory.getCommandResult("Command terminated with error.",
					new InvalidCommandException(commandStr));
		}
	}

	@Override
	public String getCommandName() {
		return "addpeer";
	}

	@Override
	protected Options _getCommandOptions() {
		// An empty Options set, so the command takes only positional args.
		return new Options();
	}

	@Override
	public String getCommandFormat() {
		return getCommandName() + " [options] [ip | host] [port]";
	}
}
