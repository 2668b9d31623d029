package com.cytatix.rapidid.config;

import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.scanner.ScannerIOHandler;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * Registers the scanner websocket at /scanner, outside /api (the filter answers /api with 403 until
 * this link is held). Local browser pages may connect.
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    public static final String SCANNER_PATH = "/scanner";

    /**
     * Taken so that the repositories are wired before the handler is made: its constructor reaches
     * ScannerManager, which reads the scannerType setting.
     */
    public WebSocketConfig(RepositoryManager repositoryManager) {
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(new ScannerIOHandler(), SCANNER_PATH)
                .setAllowedOriginPatterns("http://localhost:*", "http://127.0.0.1:*", "http://[::1]:*");
    }
}
