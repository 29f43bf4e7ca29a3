/*
 * Stand-in for the platform that loads these plug-ins: biometric vectors (face pixels, voice
 * prints) kept per tenant, collection and user in memory, and their comparison by cosine
 * similarity.
 */
package com.elvevik.api.db;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class BiometricDatabase {

	private final Map<String, Map<String, List<List<Double>>>> data = new ConcurrentHashMap<>();

	private Map<String, List<List<Double>>> collection(Tenant tenant, String collection) {
		return data.computeIfAbsent(tenant.getUuid() + "/" + collection, k -> new ConcurrentHashMap<>());
	}

	/**
	 * Creates the collection (the stand-in compares every vector of a collection in turn).
	 */
	public void createBiometricIndex(Tenant tenant, String collection) {
		collection(tenant, collection);
	}

	/**
	 * Keeps the vectors as the user's in the collection, in place of any before.
	 */
	public void saveBiometricData(Tenant tenant, String collection, User user, List<List<Double>> vectors) {
		collection(tenant, collection).put(user.getUuid(), List.copyOf(vectors));
	}

	public boolean hasBiometricData(Tenant tenant, String collection, User user) {
		return !getBiometricData(tenant, user, collection).isEmpty();
	}

	/**
	 * The user's vectors in the collection, none where there are none.
	 */
	public List<List<Double>> getBiometricData(Tenant tenant, User user, String collection) {
		return collection(tenant, collection).getOrDefault(user.getUuid(), List.of());
	}

	/**
	 * The highest cosine similarity of the vector to those given of its length, 0 where none is.
	 */
	public Double getBestFaceMatchScore(List<Double> vector, List<List<Double>> stored) {
		return stored.stream().filter(v -> v.size() == vector.size()).mapToDouble(v -> calculateCosineSimilarity(vector, v))
				.max().orElse(0);
	}

	/**
	 * The cosine of the angle between two vectors of one length (0 where either is all zeros).
	 */
	public Double calculateCosineSimilarity(List<Double> a, List<Double> b) {
		if (a.size() != b.size()) {
			throw new IllegalArgumentException("Vectors of " + a.size() + " and " + b.size() + " values");
		}
		double dot = 0, na = 0, nb = 0;
		for (int i = 0; i < a.size(); i++) {
			dot += a.get(i) * b.get(i);
			na += a.get(i) * a.get(i);
			nb += b.get(i) * b.get(i);
		}
		return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
	}
}
