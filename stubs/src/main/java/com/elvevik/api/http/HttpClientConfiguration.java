/*
 * Stand-in for the platform that loads these plug-ins: the shared JDK HTTP client bean the
 * plug-ins' Spring configurations take.
 */
package com.elvevik.api.http;

import java.net.http.HttpClient;
import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpClientConfiguration {

	@Bean
	public HttpClient httpClient() {
		return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
	}
}
