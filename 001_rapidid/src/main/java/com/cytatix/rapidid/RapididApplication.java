/*
 * Starts the Spring Boot application with scheduling enabled and registers a listener for context
 * close that disconnects the scanner websocket and clears scanner memory. After startup, or after
 * a context or bean creation failure, it opens the home page in the default browser.
 */
package com.cytatix.rapidid;

import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.scanner.BleClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class RapididApplication {
	private static final Logger logger = LoggerFactory.getLogger(RapididApplication.class);

	private static int runCount;

	static {
		runCount = 0;
	}
	
	/**
	 * Open the default web browser to the application home page
	 */
	private static void openHomePage() {		
		Runtime rt = Runtime.getRuntime();
		try {
			// Relies on the Windows rundll32 URL handler, with the URL taken from the shared app
			// config; an IOException from exec is rethrown as an unchecked exception.
			rt.exec("rundll32 url.dll,FileProtocolHandler " + AppConfig.getAppConfig().getServerUrl());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	public static void main(String[] args) {
		logger.info("Starting rapidid application");
		
		// app starts here
		SpringApplication app = new SpringApplication(RapididApplication.class);
		// Runs when the Spring context closes, so the scanner websocket is released and its memory
		// cleared on shutdown.
		app.addListeners((ApplicationListener<ContextClosedEvent>) event -> {
        	logger.info("Shutdown process initiated...");
			BleClient.getInstance().websocketShutdownDisconnect();
			BleClient.getInstance().clearScannerMemory();
		});
		try {
			app.run(args);
		}
		catch (ApplicationContextException e) {
			openHomePage();
			e.printStackTrace();
			// Exit status 1 signals the failed startup once the stack trace has been printed.
			System.exit(1);
		}
		catch (BeanCreationException e) {
			openHomePage();
			e.printStackTrace();
			System.exit(1);
        }

		// Reached only after run returns normally, when the context has started.
		openHomePage();
	}

}
