/*
 * Service type with no members, implemented by this product's startup service.
 */
package com.elvevik.plugins.sshteam.cloud;

public interface SSHTeamService {

}
