/*
 * Stand-in for the platform that loads these plug-ins: users' avatars, shown as the initials of
 * their display name.
 */
package com.elvevik.api.avatar;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;

@Service
public class AvatarService {

	public interface Avatar {

		Element render();
	}

	public Avatar avatar(AvatarRequest request) {
		var name = StringUtils.defaultString(request.getUser().getDisplayName());
		var initials = Arrays.stream(name.trim().split("\\s+")).filter(StringUtils::isNotEmpty).limit(2)
				.map(w -> w.substring(0, 1).toUpperCase()).collect(Collectors.joining());
		return () -> new Element("span").addClass("avatar").attr("title", name).text(initials);
	}
}
