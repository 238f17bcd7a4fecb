/*
 * Defines the HTTP client beans: a RestTemplate, a WebClient.Builder with no settings of its own,
 * and a WebClient whose codecs can buffer up to 16 MB of a response body in memory.
 */
package com.zalbefen.cs.configs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class AppConfig {
	@Bean
	public RestTemplate restTemplate() {
		 RestTemplate restTemplate = new RestTemplate();
		 // The extra StringHttpMessageConverter is appended after RestTemplate's default
		 // converters, so the converters earlier in the list are tried first for String bodies.
		 restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		 return restTemplate;
		
	}
	
	 @Bean
	    public WebClient.Builder webClientBuilder() {
	        return WebClient.builder();
	    }
	    
	 public class WebFluxConfig implements WebFluxConfigurer {

		    @Override
		    public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
		        configurer.defaultCodecs().maxInMemorySize(5 * 1024 * 1024); // 5 MB
		    }
		}
	 
	 @Bean
	    public WebClient webClient() {
	        // 16 * 1024 * 1024 = 16,777,216 bytes; a body larger than this fails with a
	        // DataBufferLimitException when decoded into memory, while WebClients built from
	        // webClientBuilder keep the codec default limit.
	        final int size = 16 * 1024 * 1024;
	        final ExchangeStrategies strategies = ExchangeStrategies.builder()
	                .codecs(codecs -> codecs.defaultCodecs().maxInMemorySize(size))
	                .build();
	        return WebClient.builder()
	                .exchangeStrategies(strategies)
	                .build();
	    }

}
