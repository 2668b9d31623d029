/*
 * Handles GET requests to the error path, the default Spring Boot error path, by returning the
 * same index page as the root path instead of an error view.
 */
package com.cytatix.rapidid;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/")
public class CustomErrorController implements ErrorController {

    @GetMapping("error")
    public String handleError(HttpServletRequest request) {
        return "index.html"; // Return the main page on errors
    }

}
