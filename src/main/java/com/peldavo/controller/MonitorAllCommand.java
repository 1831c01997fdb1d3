/*
 * Wraps whatever P2PClientWorker.getMonitor4AllDataFiles returns, with a fixed message, as a
 * command result under the name monitorAll. It takes no options.
 */
package com.peldavo.controller;

import com.peldavo.command.Command;
import com.peldavo.command.CommandResult;
import com.peldavo.command.CommandResultFactory;
import com.peldavo.p2p.client.P2PClientWorker;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Command for monitoring of all data file operations
 *
 */
@Component
final class MonitorAllCommand implements Command {

    private final P2PClientWorker receiver;
    private final CommandResultFactory resultFactory;

    @Autowired
    MonitorAllCommand(P2PClientWorker receiver, CommandResultFactory resultFactory) {
        this.receiver = receiver;
        this.resultFactory = resultFactory;
    }

    @Override
    public CommandResult<?> execute(CommandLine cmd, String from) {
        // Ignores both the parsed command line and the sender, so the result depends only on what
        // the worker returns at call time.
        return this.resultFactory.getCommandResult("All files status...", receiver.getMonitor4AllDataFiles());
    }

    @Override
    public Options getCommandOptions() {
        return new Options();
    }

    @Override
    public String getCommandName() {
        return "monitorAll";
    }

    @Override
    public String getCommandFormat() {
        // With no options, the usage format is just the bare name.
        return getCommandName();
    }
}
