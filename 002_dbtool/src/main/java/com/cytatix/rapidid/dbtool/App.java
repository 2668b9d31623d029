/*
 * Boots the tool's Spring application context, passing the command-line arguments straight to
 * SpringApplication.run.
 */
package com.cytatix.rapidid.dbtool;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class App {

    public static void main(String[] args) {
        SpringApplication.run(App.class, args);
    }
}
