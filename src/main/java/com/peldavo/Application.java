/*
 * Starts the Spring Boot context. Spring invokes run inside SpringApplication.run once the context
 * is ready, and by then the post-construct hook has already registered the Bouncy Castle security
 * provider. run reads -h, -l and -L with Commons CLI and adjusts Logback levels. It then starts
 * the P2P client and the command client in a try-with-resources block, so both are closed when
 * start returns or throws. When run finishes, main exits the context with code 0; any Throwable
 * from startup instead logs its message and exits with code 1.
 */
package com.peldavo;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.peldavo.command.CommandClient;
import com.peldavo.p2p.client.P2PClient;

import java.security.Security;

import javax.annotation.PostConstruct;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;

/**
 * The entry point of the application.
 */
@SpringBootApplication
@ComponentScan(basePackages = {"com.peldavo"})
public class Application implements CommandLineRunner {

    private static final Logger logger = LoggerFactory.getLogger(Application.class);


    private final CommandClient commandClient;

    private final P2PClient p2PClient;

    @Autowired
    public Application(CommandClient commandClient, P2PClient p2PClient) {
        this.commandClient = commandClient;
        this.p2PClient = p2PClient;
    }

    public static void main(String[] args) {
        try {
            ConfigurableApplicationContext ctx = SpringApplication.run(Application.class, args);
            // Reached only after every CommandLineRunner, including run, has returned, because
            // those runners execute inside SpringApplication.run.
            close(ctx);
        } catch (Throwable e) {
            logger.error(e.getMessage());
            logger.info("Closing Application.");
            System.exit(1);
        }
    }

    private static void close(ConfigurableApplicationContext ctx) {
        logger.info("Closing Application.");
        // The exit code generator always yields 0, so this path reports success even if run logged
        // a client failure.
        SpringApplication.exit(ctx, () -> 0);
    }

    @Override
    public void run(String... args) {

        Options options = new Options();

        Option help = Option.builder("h").longOpt("help").desc("Help").build();
        options.addOption(help);

        Option applicationLogging = Option.builder("l").hasArg().desc("Application logging level").build();
        options.addOption(applicationLogging);

        Option librariesLogging = Option.builder("L").hasArg().desc("External libraries logging level").build();
        options.addOption(librariesLogging);

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd;

        try {
            cmd = parser.parse(options, args);

            // Help returns before any logging change and before either client starts, so nothing
            // runs.
            if (cmd.hasOption(help.getOpt())) {
                formatter.printHelp("PeldaVo blockchain", options);
                return;
            }

            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Root is set before the package logger, so -l can override -L for com.peldavo
            // classes. A text Logback does not recognise falls back to OFF; for example, -L
            // verbose silences all other logging.
            if (cmd.hasOption(librariesLogging.getOpt())) {
                String logLevel = cmd.getOptionValue(librariesLogging.getOpt());
                loggerContext.getLogger("ROOT").setLevel(Level.toLevel(logLevel, Level.OFF));

            }

            if (cmd.hasOption(applicationLogging.getOpt())) {
                String logLevel = cmd.getOptionValue(applicationLogging.getOpt());
                loggerContext.getLogger("com.peldavo").setLevel(Level.toLevel(logLevel, Level.OFF));
            }

        } catch (ParseException e) {
            // For example, -l with no value fails parsing, prints the parser message and the help
            // text, and ends the JVM with status 1.
            System.out.println(e.getMessage());
            formatter.printHelp("PeldaVo blockchain", options);
            System.exit(1);
            return;
        }

        // Resources close in reverse order, so commandClient closes first and p2PClient last, even
        // if start throws.
        try (P2PClient p2PClient = this.p2PClient;
             CommandClient commandClient = this.commandClient) {

            p2PClient.start();
            commandClient.start();
        } catch (Exception e) {
            // The exception is logged and swallowed, so main still takes the normal close path.
            logger.error(e.getMessage(), e);
        }

    }

    @PostConstruct
    private void addBouncyCastleSecurityProvider() {
        Security.addProvider(
                new BouncyCastleProvider()
        );
    }


}
