package com.elvevik.plugins.term;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class TerminalConnectionServiceImpl implements TerminalConnectionService {

	private final Map<String, SshSessionFactory> connections = new ConcurrentHashMap<>();

	@Override
	public String registerConnection(SshSessionFactory factory) {
		var id = UUID.randomUUID().toString();
		connections.put(id, factory);
		return id;
	}

	@Override
	public SshSessionFactory getConnection(String id) {
		return connections.get(id);
	}
}
