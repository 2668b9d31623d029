/*
 * Answers GET requests to the root path by returning the view name of the static index page.
 */
package com.cytatix.rapidid;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class AppController {
	@GetMapping("/")
	public String getIndex(HttpServletRequest request) {
		return "index.html";
	}
}
