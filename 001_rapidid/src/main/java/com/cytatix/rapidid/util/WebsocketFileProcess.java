package com.cytatix.rapidid.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.scanner.ScanIOMessage;
import com.cytatix.rapidid.scanner.ScannerIOHandler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Sends file processing events to the connected websocket client.
 */
public class WebsocketFileProcess {
    private static final Logger logger = LoggerFactory.getLogger(WebsocketFileProcess.class);

    public static final String EVENT_START="startEvent";
    public static final String EVENT_PROGRESS="progressEvent";
    public static final String EVENT_END="endEvent";


    public static void sendMessage(Integer errorCode, String operation, FileProcessStatus status, FileProcessInfo pInfo) throws IOException {
        ScanIOMessage message = new ScanIOMessage();
        message.setErrorCode(errorCode);
        message.setTopic("process");
        message.setOperation(operation);
        // A sequence number is used up on every call, even when the message is later dropped.
        message.setSequenceNumber(IdGenerator.getNextSequenceNumber());
        message.setBody(pInfo);
        message.setStatus(status);
        WebSocketSession session = ScannerIOHandler.getConnectedWebSocketSession();
        // Serialized before the session check, so a JSON failure is thrown as IOException even
        // when no client is connected.
        String strMessage = new ObjectMapper().writeValueAsString(message);
        if (session != null && session.isOpen()){
			try {
				// Send failures are printed and swallowed, so the caller only ever sees
				// serialization errors.
				// one message at a time on the session, which the scanner also writes to
				synchronized (session) {
					session.sendMessage(new TextMessage(strMessage));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        else {
            // The event is dropped here, not queued or retried.
            logger.error("Sending file event to client websocket is null or closed");

        }

    }
}
