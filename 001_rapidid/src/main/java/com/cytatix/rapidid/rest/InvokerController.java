/*
 * Exposes a read-only GET /api/invoker endpoint that reports the Invoker singleton's current
 * position and length; nothing here changes Invoker's state.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.ds.commands.Invoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class InvokerController {
	private static final Logger logger = LoggerFactory.getLogger(InvokerController.class);

	/**
	 * A final String with a constant initializer is a constant variable, which lets the GetMapping
	 * annotation take it as the path.
	 */
	private final String endPoint = "/invoker";

	/**
	 * Response body holding the two reported values.
	 */
	private class Status {
		private Integer length;
		private Integer position;

		public Integer getLength() {
			return length;
		}

		public void setLength(Integer length) {
			this.length = length;
		}

		public Integer getPosition() {
			return position;
		}

		public void setPosition(Integer position) {
			this.position = position;
		}
	}

	@GetMapping(endPoint)
	public ResponseEntity<?> getStatus() {
		Status status = new Status();
		// Position and length come from two separate calls, not one snapshot.
		status.setPosition(Invoker.getInvoker().getPosition());
		status.setLength(Invoker.getInvoker().getLength());
		return new ResponseEntity<Status>(status, HttpStatus.OK);
	}
}
