/*
 * Stand-in for the platform that loads these plug-ins: at the first start, creates user admin with
 * the password of setting elvevik.admin.password in the user database of least weight, once the
 * beans are made and before the server takes requests.
 */
package com.elvevik.api.app;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.user.UserDatabase;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AdminUserSetup implements SmartInitializingSingleton {

	static Logger log = LoggerFactory.getLogger(AdminUserSetup.class);

	@Value("${elvevik.admin.password:}")
	private String password;

	@Override
	public void afterSingletonsInstantiated() {
		var db = App.beans(UserDatabase.class).stream().min(Comparator.comparing(UserDatabase::weight)).orElseThrow();
		try {
			db.findUser("admin");
		} catch (ObjectNotFoundException e) {
			if (StringUtils.isBlank(password)) {
				log.warn("No user admin yet: set elvevik.admin.password to create one");
				return;
			}
			db.createUser("admin", "Administrator", "", password.toCharArray(), false);
			log.info("Created user admin");
		}
	}
}
