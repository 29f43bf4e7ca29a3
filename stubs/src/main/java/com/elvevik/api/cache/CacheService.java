/*
 * Stand-in for the platform that loads these plug-ins: named caches, each a map kept in memory
 * whose entries expire a given time after they are put (never, where no time is given).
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

	private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

	public <K, V> Map<K, V> getCacheOrCreate(String name, Class<K> key, Class<V> value) {
		return getCacheOrCreate(name, key, value, 0);
	}

	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> getCacheOrCreate(String name, Class<K> key, Class<? super V> value, long expiryMillis) {
		return (Map<K, V>) caches.computeIfAbsent(name, n -> new Cache<K, V>(expiryMillis));
	}

	/**
	 * A cache the nodes of a cluster share; on this single node, a cache like the others.
	 */
	public <K, V> Map<K, V> clusteredCacheOrCreate(String name, Class<K> key, Class<V> value, long expiryMillis) {
		return getCacheOrCreate(name, key, value, expiryMillis == Long.MAX_VALUE ? 0 : expiryMillis);
	}

	public void deleteClusteredCache(String name) {
		caches.remove(name);
	}

	private static final class Cache<K, V> extends AbstractMap<K, V> {

		private record Held<V>(V value, long expires) {
		}

		private final Map<K, Held<V>> entries = new ConcurrentHashMap<>();
		private final long expiryMillis;

		private Cache(long expiryMillis) {
			this.expiryMillis = expiryMillis;
		}

		@Override
		public V put(K key, V value) {
			var was = get(key);
			entries.put(key, new Held<>(value, expiryMillis > 0 ? System.currentTimeMillis() + expiryMillis : Long.MAX_VALUE));
			return was;
		}

		@Override
		public Set<Entry<K, V>> entrySet() {
			var now = System.currentTimeMillis();
			entries.values().removeIf(h -> h.expires() < now);
			return entries.entrySet().stream().map(e -> new SimpleImmutableEntry<>(e.getKey(), e.getValue().value()))
					.collect(Collectors.toSet());
		}

		@Override
		public V get(Object key) {
			var held = entries.get(key);
			if (held == null || held.expires() < System.currentTimeMillis()) {
				entries.remove(key);
				return null;
			}
			return held.value();
		}

		@Override
		public V remove(Object key) {
			var was = get(key);
			entries.remove(key);
			return was;
		}

		@Override
		public void clear() {
			entries.clear();
		}
	}
}
