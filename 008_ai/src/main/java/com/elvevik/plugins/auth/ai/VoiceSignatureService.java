/*
 * Turns 16-bit little-endian PCM audio into a 128-value log-magnitude spectrum, then uses it to
 * enroll and score voices per tenant. extractVoiceVector windows the samples, pads them, runs a
 * real FFT and keeps the first 128 bands. saveVoice stores that vector, and scoreVoice compares a
 * fresh vector with the first stored entry by cosine similarity.
 */
package com.elvevik.plugins.auth.ai;

import com.elvevik.api.db.BiometricDatabase;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.user.User;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jtransforms.fft.FloatFFT_1D;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VoiceSignatureService extends AuthenticatedService {

	

	private static final String BIOMETRIC_VOICE_PRINTS = "biometricVoicePrints";


	@Autowired
	private BiometricDatabase biometricDatabase;

	public List<Double> extractVoiceVector(byte[] audioData) {
		float[] samples = convertToFloat(audioData);
		
		// Apply a Hamming Window to the audio data
		// This reduces "spectral leakage" for better accuracy
		int n = samples.length;
		if (n > 1) {
			for (int i = 0; i < n; i++) {
				// The n > 1 guard keeps n - 1 from being zero. Weights run from 0.08 at the ends
				// to 1.0 in the middle.
				samples[i] *= (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (n - 1)));
			}
		}

		// Zero-pad short recordings so that all 128 frequency bands exist
		if (n < 2 * 128) {
			// The band loop reads up to index 255, so fewer than 256 samples are padded with
			// zeros.
			samples = Arrays.copyOf(samples, 2 * 128);
			n = samples.length;
		}

		// Perform 1D Fast Fourier Transform
		FloatFFT_1D fft = new FloatFFT_1D(n);
		// This transform works in place, so samples now holds the packed spectrum, not audio.
		fft.realForward(samples);
		
		List<Double> vector = new ArrayList<>();
		// We take the first 128 frequency bands
		for (int i = 0; i < 128; i++) {
			// Calculate magnitude of complex numbers
			float re = samples[2 * i];
			float im = samples[2 * i + 1];
			// The 1e-6 added before the log keeps silent bands finite, at about -13.8.
			double magnitude = Math.sqrt((re * re) + (im * im));
			
			// Log-scale the magnitude
			vector.add(Math.log(magnitude + 1e-6));
		}
		return vector; 
	}

	private float[] convertToFloat(byte[] audio) {
		ByteBuffer bb = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
		// There are two bytes per sample, so an odd trailing byte is dropped: 5 bytes give 2
		// samples.
		float[] f = new float[audio.length / 2];
		for (int i = 0; i < f.length; i++) {
			// With this divisor, -32768 maps to exactly -1.0 and 32767 maps to just under 1.0.
			f[i] = bb.getShort() / 32768.0f; // Normalized -1.0 to 1.0
		}
		return f;
	}

	public void saveVoice(User user, byte[] audio) {
		// The vector is stored wrapped in a one-element list.
		biometricDatabase.saveBiometricData(getCurrentTenant(), BIOMETRIC_VOICE_PRINTS, user, Arrays.asList(extractVoiceVector(audio)));		
	}

	public boolean hasEnrolled(User user) {
		return biometricDatabase.hasBiometricData(getCurrentTenant(), BIOMETRIC_VOICE_PRINTS, user);
	}

	public Double scoreVoice(User user, byte[] audio) {
		return biometricDatabase.calculateCosineSimilarity(extractVoiceVector(audio), biometricDatabase.getBiometricData(getCurrentTenant(), user, BIOMETRIC_VOICE_PRINTS).iterator().next());
	}
}
