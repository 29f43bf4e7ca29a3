/*
 * Stand-in for the platform that loads these plug-ins: named caches, maps whose entries expire a
 * set time after they are put; the first to ask for a cache sets its lifetime.
 */
package com.elvevik.api.cache;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class CacheService {

	private final Map<String, ExpiringMap<?, ?>> caches = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> getCacheOrCreate(String name, Class<K> key, Class<V> value, long lifetimeMillis) {
		return (Map<K, V>) caches.computeIfAbsent(name, n -> new ExpiringMap<>(lifetimeMillis));
	}

	/**
	 * The cache, living one hour where it is new.
	 */
	public <K, V> Map<K, V> getCacheOrCreate(String name, Class<K> key, Class<V> value) {
		return getCacheOrCreate(name, key, value, TimeUnit.HOURS.toMillis(1));
	}

	static class ExpiringMap<K, V> extends AbstractMap<K, V> {

		private record Timed<V>(V value, long expires) {
		}

		private final Map<K, Timed<V>> entries = new ConcurrentHashMap<>();
		private final long lifetime;

		ExpiringMap(long lifetime) {
			this.lifetime = lifetime;
		}

		@Override
		public V put(K key, V value) {
			var was = get(key);
			entries.put(key, new Timed<>(value, System.currentTimeMillis() + lifetime));
			return was;
		}

		@Override
		public V get(Object key) {
			var t = entries.get(key);
			if (t == null || t.expires() < System.currentTimeMillis()) {
				entries.remove(key);
				return null;
			}
			return t.value();
		}

		@Override
		public boolean containsKey(Object key) {
			return get(key) != null;
		}

		@Override
		public V remove(Object key) {
			var was = get(key);
			entries.remove(key);
			return was;
		}

		@Override
		public Set<Entry<K, V>> entrySet() {
			var now = System.currentTimeMillis();
			entries.values().removeIf(t -> t.expires() < now);
			return entries.entrySet().stream().map(e -> new SimpleImmutableEntry<>(e.getKey(), e.getValue().value()))
					.collect(Collectors.toSet());
		}
	}
}
