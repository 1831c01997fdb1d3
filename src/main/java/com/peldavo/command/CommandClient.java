/*
 * Spring service that fronts one Invoker. After injection it subscribes the exit and help
 * commands, taken as beans from the context; start, getHelp and close delegate to the invoker.
 * Once close has run, start no longer starts the invoker.
 */
package com.peldavo.command;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public final class CommandClient implements AutoCloseable {


    private static final Logger logger = LoggerFactory.getLogger(CommandClient.class);


    /**
     * Set by close and read by start, so a closed client never starts its invoker.
     */
    private final AtomicBoolean forceClose = new AtomicBoolean(false);

    private ApplicationContext context;

    private Invoker invoker;



    @Autowired
    public CommandClient(ApplicationContext context, Invoker invoker) {

        this.context = context;
        this.invoker = invoker;

    }

    /**
     * Runs after construction, once the context and invoker are injected.
     */
    @PostConstruct
    private void initCommands() {

        subscribeCommandClass(ExitCommand.class);
        subscribeCommandClass(HelpCommand.class);

    }





    public void start() {

        if (!forceClose.get()) {
            invoker.start();
        }

    }




    public <T extends Command> void subscribeCommandClass(Class<T> commandClass) {

        // The command must be a bean of this class in the context; this is how the commands
        // receive their own dependencies.
        T command = context.getBean(commandClass);

        invoker.subscribeCommand(command);

    }






    public String getHelp(String commandName) {

        return invoker.getHelp(commandName);

    }




    public String getHelp() {

        return invoker.getHelp();

    }






    @Override
    public void close() {

        logger.info("Closing [{}]...", this.getClass().getName());

        forceClose.set(true);

        invoker.close();

        logger.debug("[{}] closed successfully.", this.getClass().getName());

    }



}
