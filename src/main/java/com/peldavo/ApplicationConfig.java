/*
 * Builds the application's only Invoker bean by filling the injected InvokerGroup with the REST
 * services, the API controller and the command-line interface. The command-line interface also
 * becomes the group's help printer. The method returns the group itself, so anything injecting
 * Invoker receives this same InvokerGroup instance.
 */
package com.peldavo;

import com.peldavo.command.Invoker;
import com.peldavo.command.InvokerGroup;
import com.peldavo.controller.ApiController;
import com.peldavo.p2p.CommandLineInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationConfig {

    private final CommandLineInterface commandLineInterface;

    private final PodDriveServices api;

    private final ApiController apiController;

    private final InvokerGroup group;

    @Autowired
    public ApplicationConfig(CommandLineInterface commandLineInterface,
                             PodDriveServices api,
                             ApiController apiController,
                             InvokerGroup group
    ) {
        this.commandLineInterface = commandLineInterface;
        this.api = api;
        this.apiController = apiController;
        this.group = group;
    }

    @Bean
    public Invoker invoker() {
        // Each call adds the three invokers again, so this method must not be called outside
        // Spring's bean creation.
        group.addInvoker(api);
        group.addInvoker(apiController);
        group.addInvoker(commandLineInterface);

        group.setHelpPrinter(commandLineInterface);

        return group;
    }


}
