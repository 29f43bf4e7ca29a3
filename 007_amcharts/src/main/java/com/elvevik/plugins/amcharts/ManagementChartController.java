/*
 * Serves a JSON list of recently active users with their summed session time. It keeps each user
 * whose last login falls strictly between a start thirty days back at local midnight and the bound
 * from Utils.tomorrow(). For each, it sums usage records keyed by "sessionTimeMs" and the user's
 * UUID over that same window. It converts the sum to whole minutes and returns only users whose
 * summed value is positive.
 */
package com.elvevik.plugins.amcharts;

import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.lang.model.UnknownEntityException;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class ManagementChartController implements PluginController {

	@Autowired
	private UsageService usageService;

	@Autowired
	private UserService userService;
	
	@RequestMapping(value = "/app/management/stats/sessionTimes", method = RequestMethod.GET, produces= MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public Collection<UserSessionTime> getMonthly(HttpServletRequest request) throws RepositoryException, UnknownEntityException, ObjectException, UnauthorizedException, SessionTimeoutException {
		
		Date to = Utils.tomorrow();
		Calendar c = Calendar.getInstance();
		// Clearing the time fields makes the window start at local midnight, so the thirty days
		// cover whole days.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, -30);
		Date from = c.getTime();
		
		ArrayList<UserSessionTime> results = new ArrayList<>();
		for(User user : userService.allObjects()) {
			// Both bounds are exclusive, and users with no recorded login are skipped before any
			// comparison.
			if(Objects.nonNull(user.getLastLogin()) && user.getLastLogin().after(from) && user.getLastLogin().before(to)) {
				UserSessionTime data = new UserSessionTime();
				data.setName(user.getName());
				// The avatar URL embeds the lowercase MD5 hex of the email exactly as stored, with
				// no trimming or case folding.
				data.setPictureSettings(new UserGravatar(String.format("https://www.gravatar.com/avatar/%s?s=60", DigestUtils.md5Hex(user.getEmail()))));
				long value = usageService.sumAnd(from, to, new String[] { "sessionTimeMs", user.getUuid() });
				if(value>0) {
					// Integer division truncates: 119999 ms becomes 119 s, then 1 minute. A total
					// below 60000 ms becomes 0 minutes but is still added, because the positive
					// check ran on milliseconds.
					value = ((value/1000) / 60);
					data.setMinutes(value);
					results.add(data);
				}
			}
		}

		return results;
	}
}
