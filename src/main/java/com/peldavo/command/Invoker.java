package com.peldavo.command;

/**
 * Operations a command front end offers: starting, subscribing commands, help, closing.
 */
public interface Invoker {


    void start();

    void subscribeCommand(Command command);

    String getHelp();

    String getHelp(String commandName);

    void close();


}
