package com.elvevik.api.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * The whole program as it starts, on a free port; one context shared by every test class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@SpringBootTest(classes = PlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = { "elvevik.admin.password=" + ProgramTest.ADMIN_PASSWORD, "elvevik.https.port=0" })
public @interface ProgramTest {

	String ADMIN_PASSWORD = "admin-test-password";
}
