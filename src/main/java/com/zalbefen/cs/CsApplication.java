/*
 * Starts the Spring Boot application, scanning components under com.zalbefen.cs and enabling
 * Spring Retry and @Async proxying for beans in that package tree.
 */
package com.zalbefen.cs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication(scanBasePackages = "com.zalbefen.cs")
@EnableRetry
@EnableAsync

public class CsApplication {

	public static void main(String[] args) {
		SpringApplication.run(CsApplication.class, args);
	}
	
}
