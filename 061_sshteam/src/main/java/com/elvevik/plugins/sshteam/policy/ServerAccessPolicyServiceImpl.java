/*
 * Finds the access policy that applies to a user logging in to a server. accessPolicies asks the
 * policy database for enabled, unexpired policies that name the user as a principal and match the
 * server by UUID or tag. It limits them to policies assigned to the current user and sorts them by
 * ascending priority. resolvePolicy walks that list and returns the first whose time restrictions
 * allow the current UTC moment, throwing UnauthorizedException when none does. The fingerprint
 * overload first looks up the Server and then delegates.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.template.SortOrder;
import com.elvevik.plugins.sshteam.servers.Server;
import com.elvevik.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerAccessPolicyServiceImpl extends AuthenticatedService implements ServerAccessPolicyService {

    static final Logger log = LoggerFactory.getLogger(ServerAccessPolicyServiceImpl.class);

    @Autowired
    private AssignableObjectDatabase<ServerAccessPolicy> policyDatabase;

    @Autowired
    private TenantAwareObjectDatabase<Server> serverDatabase;

    @Override
    public Iterable<ServerAccessPolicy> accessPolicies(Server server, String username) {

        // Each list entry is one condition; the two or() calls let either alternative satisfy a
        // single entry.
        List<SearchField> search = new ArrayList<>();
        search.add(SearchField.eq("enabled", true));
        search.add(SearchField.in("principals", username));
        search.add(SearchField.or(SearchField.eq("expiryDate", null), SearchField.gt("expiryDate", Utils.today())));
        // The server matches through its UUID in matchServers or through its tags in matchTags, so
        // a tag-based policy needs no explicit server reference.
        search.add(SearchField.or(SearchField.in("matchServers.uuid", server.getUuid()), SearchField.in("matchTags", server.getTags())));

        // Only policies assigned to getCurrentUser() come back, sorted by priority ascending, and
        // this order sets resolvePolicy's preference.
        return policyDatabase.getAssignedObjectsA(ServerAccessPolicy.class, 
                getCurrentUser(), 
                SortOrder.ASC, 
                "priority", 
                search.toArray(new SearchField[0]));
    }

    @Override
    public ServerAccessPolicy resolvePolicy(Server server, String username) {
        
        // The first policy to pass checkTimeRestrictions wins. For example, if policies with
        // priorities 1 and 5 both match, priority 1 is returned unless its windows exclude the
        // current time.
        for(ServerAccessPolicy policy : accessPolicies(server, username)) {
            
            log.info("Verifying policy for {}@{}", username, server.getName());

            if(!checkTimeRestrictions(policy)) {
                continue;
            }

            log.info("Matched policy {} for {}@{}", policy.getName(), username, server.getName());

            return policy;
        }
        
        // Reached when there is no candidate, or when every candidate's windows reject the current
        // time; callers get an exception, never null.
        throw new UnauthorizedException(String.format("An access policy cannot be found for %s", server.getName()));
    }

    private boolean checkTimeRestrictions(ServerAccessPolicy policy) {
        
        for(TimeRestriction time : policy.getTimeRestrictions()) {
            
            log.info("Checking time constraint {} to {} for {} of policy {}", 
                    time.getStartTime(), 
                    time.getEndTime(), 
                    time.getDay(), 
                    policy.getName());

            if(containsCurrentTime(time)) {
                log.info("Verified time constraint {} to {} for {} of policy {}", 
                        time.getStartTime(), 
                        time.getEndTime(), 
                        time.getDay(), 
                        policy.getName());
                // One matching window is enough, and the remaining windows are not checked.
                return true;
            }
        }

        log.info("Checked {} time constraints for policy {}", policy.getTimeRestrictions().size(), policy.getName());

        // Reached when no window matched. It returns true only for a policy with no windows, so an
        // empty list means unrestricted and a non-empty list means denied at this moment.
        return policy.getTimeRestrictions().isEmpty();
    }

    private boolean containsCurrentTime(TimeRestriction timeRestriction) {
        
        // Current instant in UTC. The start and end below use the same zone, so both the day test
        // and the time window are judged in UTC, not in the JVM's default zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        // ALL_WEEK skips the day test, WEEKEND accepts only Saturday and Sunday, and WEEKDAYS
        // rejects both of them. Any other value must equal today's Calendar constant: a day whose
        // getCalendarConstant is Calendar.MONDAY passes only on UTC Mondays.
        switch(timeRestriction.getDay()) {
            
            case ALL_WEEK:
                break;
            case WEEKEND:
                if(!(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY)) {
                    return false;
                }
                break;
            case WEEKDAYS:
                if(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                    return false;
                }
                break;
            default:
                if (dayOfWeek != timeRestriction.getDay().getCalendarConstant()) {
                    return false;
                }

        }

        // Start and end keep today's UTC date, the hour and minute are replaced and seconds and
        // milliseconds are cleared. Times need a colon, as in H:mm. For example, 09:00-17:00 matches
        // 12:30 but not 17:30, and a window like 22:00-06:00 never matches.
        Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        String start = timeRestriction.getStartTime();
        int idx = start.indexOf(':');
        c1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start.substring(0, idx)));
        c1.set(Calendar.MINUTE, Integer.parseInt(start.substring(idx + 1)));
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);
        
        Calendar c2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String end = timeRestriction.getEndTime();
        idx = end.indexOf(':');
        c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end.substring(0, idx)));
        c2.set(Calendar.MINUTE, Integer.parseInt(end.substring(idx + 1)));
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);

        // Both bounds are exclusive. With 09:00-17:00, 16:59:59 passes but 17:00:00.000 fails, and
        // a window whose start equals its end never passes.
        return c.after(c1) && c.before(c2);
    }

    @Override
    public ServerAccessPolicy resolvePolicy(String serverFingerprint, String username) {
        // Looks the server up by fingerprint, then resolves exactly as for a Server argument.
        Server svr = serverDatabase.get(Server.class, SearchField.in("fingerprint", serverFingerprint));
        return resolvePolicy(svr, username);
    }
}
