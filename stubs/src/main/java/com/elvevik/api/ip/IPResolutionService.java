/*
 * Stand-in for the platform that loads these plug-ins: where an IP address is, by a geolocation
 * service. No such service is part of this program, so no address is resolved.
 */
package com.elvevik.api.ip;

import com.elvevik.api.json.IStackLocation;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class IPResolutionService {

	/**
	 * @throws IOException always: no geolocation service is reached
	 */
	public IStackLocation resolveIPAddress(String address) throws IOException {
		throw new IOException("No geolocation service for " + address);
	}
}
