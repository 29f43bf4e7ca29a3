/*
 * Stand-in for the platform that loads these plug-ins: named caches, maps whose entries expire a
 * given time after they were put.
 */
package com.elvevik.api.cache;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class CacheService {

	private final Map<String, Map<?, ?>> caches = new ConcurrentHashMap<>();

	/**
	 * A cache whose entries do not expire.
	 */
	public <K, V> Map<K, V> getCacheOrCreate(String name, Class<K> key, Class<V> value) {
		return getCacheOrCreate(name, key, value, Long.MAX_VALUE / 2);
	}

	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> getCacheOrCreate(String name, Class<K> key, Class<V> value, long expiryMillis) {
		return (Map<K, V>) caches.computeIfAbsent(name, n -> new ExpiringMap<K, V>(expiryMillis));
	}

	static class ExpiringMap<K, V> extends AbstractMap<K, V> {

		private record Entry<V>(V value, long expires) {
		}

		private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
		private final long expiryMillis;

		ExpiringMap(long expiryMillis) {
			this.expiryMillis = expiryMillis;
		}

		@Override
		public V put(K key, V value) {
			var was = get(key);
			entries.put(key, new Entry<>(value, System.currentTimeMillis() + expiryMillis));
			return was;
		}

		@Override
		public V remove(Object key) {
			var was = entries.remove(key);
			return was == null ? null : was.value();
		}

		@Override
		public Set<Map.Entry<K, V>> entrySet() {
			var now = System.currentTimeMillis();
			entries.values().removeIf(e -> e.expires() < now);
			return entries.entrySet().stream().map(e -> Map.entry(e.getKey(), e.getValue().value()))
					.collect(Collectors.toSet());
		}
	}
}
