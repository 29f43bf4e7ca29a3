/*
 * Turns camera frames into face feature vectors and uses them to enroll and score users. The
 * latest frame for each user is kept Base64-encoded in a JPEG cache keyed by user UUID.
 * enrollCurrentFrame extracts a face vector from that frame into the user's EnrollmentData in a
 * second cache, and saveEnrollment writes those vectors to the biometric database once at least
 * three exist. scoreCurrentFrame compares the latest frame against the stored data.
 * onApplicationStartup must run before any extraction because it creates the face detector.
 */
package com.elvevik.plugins.auth.ai;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.BiometricDatabase;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.user.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.sanselan.util.IOUtils;
import org.openimaj.image.FImage;
import org.openimaj.image.ImageUtilities;
import org.openimaj.image.processing.face.detection.DetectedFace;
import org.openimaj.image.processing.face.detection.HaarCascadeDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FaceDetectionService  extends AuthenticatedService implements StartupAware {

	private static final String FACE_DETECTION = "biometricFaceDetection";
	/**
	 * This is assigned only in onApplicationStartup, and extractFeature dereferences it, so
	 * extracting before startup throws NullPointerException.
	 */
	private HaarCascadeDetector detector;
	
	static Logger log = LoggerFactory.getLogger(AIAuthenticationServiceImpl.class);

	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private FaceDetectionService biometricService;
	
	@Autowired
	private BiometricDatabase biometricDatabase;
	

	/**
	 * Decodes the bytes into a float image, detects faces and returns the pixel vector of the
	 * first face's patch. It returns null when no face is found, and unreadable data surfaces as
	 * an exception from the image reader.
	 */
	public float[] extractFeature(byte[] jpegData) throws IOException {
        FImage image = ImageUtilities.readF(new ByteArrayInputStream(jpegData));
        
        List<DetectedFace> faces = detector.detectFaces(image);
        if (faces.isEmpty()) return null;

        // When several faces are detected, only the first in the detector's list is used.
        FImage face = faces.get(0).getFacePatch();
        return face.getFloatPixelVector();
    }
	
	public synchronized void cacheFrame(User user, byte[] data) {
		log.info("Caching latest image for user {}", user.getUsername());
		// Each call replaces the previous frame for this UUID, so enrollment and scoring always
		// use the newest frame.
		getJpegCache().put(user.getUuid(), Base64.getEncoder().encodeToString(data));
	}
	
	public synchronized boolean enrollCurrentFrame(User user) {
		log.info("Enrolling latest image for user {}", user.getUsername());
		String latestJpeg = getJpegCache().get(user.getUuid());
		// Blank covers a missing frame as well as an empty or whitespace string; either returns
		// false without touching the enrollment data.
		if(StringUtils.isBlank(latestJpeg)) {
			return false;
		}
		
		try {
			var jpegBytes = Base64.getDecoder().decode(latestJpeg);
			// Extraction goes through the injected bean rather than this, so the call passes via
			// the container's instance of the service.
			float[] vector = biometricService.extractFeature(jpegBytes);
			if(vector==null) {
				log.error("Failed to find face in image for {}", user.getUsername());
				return false;
			}
			// Each successful call appends one more vector, so repeated calls on the same cached
			// frame add identical vectors.
			saveImage(user, vector);
			log.info("Cached new image vector for {}", user.getUsername());
			return true;
		}
		catch(Exception e) {
			log.error("Failed to enroll data", e);
			return false;
		}
	}


	private void saveImage(User user, float[] vector) {
		getEnrollmentData(user).images.add(vector);
	}
	
	public boolean saveEnrollment(User user) {
		// Example: two enrolled frames give size 2 < 3, so nothing is saved; after a third
		// successful enrollCurrentFrame, all cached vectors are saved.
		if(getEnrollmentData(user).images.size() < 3) {
			log.error("Insufficient enrollment data cached for {}", user.getUsername());
			return false;
		}
		log.info("Saving enrollment for {}", user.getUsername());
		
		// Each float vector is widened to a Double list because saveBiometricData takes
		// List<List<Double>>.
		List<List<Double>> vectors = new ArrayList<>();
		for(var imageVector : getEnrollmentData(user).images) {
			vectors.add(convertToDoubleList(imageVector));
		}
		
		biometricDatabase.saveBiometricData(getCurrentTenant(), FACE_DETECTION, user, vectors);
		return true;
	}

	public List<Double> convertToDoubleList(float[] floatVector) {
	    List<Double> doubleList = new ArrayList<>(floatVector.length);
	    for (float f : floatVector) {
	        doubleList.add((double) f);
	    }
	    return doubleList;
	}

	/**
	 * On first access for a UUID, an empty record is created and put into the cache, so this
	 * method never returns null.
	 */
	private EnrollmentData getEnrollmentData(User user) {
		var d = getEnrollmentCache().get(user.getUuid());
		if(d==null) {
			d = new EnrollmentData();
			getEnrollmentCache().put(user.getUuid(), d);
		}
		return d;
	}

	private Map<String, String> getJpegCache() {
		return cacheService.getCacheOrCreate("ai-verify-jpeg-cache", String.class, String.class);
	}
	

	private Map<String, EnrollmentData> getEnrollmentCache() {
		return cacheService.getCacheOrCreate("ai-verify-enrollment-cache", String.class, EnrollmentData.class);
	}
	

	@Override
	public void onApplicationStartup() {
		// 80 is the detector's minimum face size, so smaller faces go undetected and
		// extractFeature returns null for them.
		detector = new HaarCascadeDetector(80);
        System.out.println("Pure Java Biometric Service Online.");
	}

	/**
	 * Checks the current tenant's face collection for this user; both AI pages base their
	 * enrollment checks on this result.
	 */
	public boolean hasEnrolled(User user) {
		return biometricDatabase.hasBiometricData(getCurrentTenant(), FACE_DETECTION, user);
	}

	/**
	 * Returns -99.0 when there is no cached frame, no detected face or any exception. Otherwise it
	 * returns the database's best match score between the new vector and the user's stored face
	 * data.
	 */
	public Double scoreCurrentFrame(User user) {
		String latestJpeg = getJpegCache().get(user.getUuid());
		if(StringUtils.isBlank(latestJpeg)) {
			return -99.0d;
		}
		
		try {
			var jpegBytes = Base64.getDecoder().decode(latestJpeg);
			float[] vector = biometricService.extractFeature(jpegBytes);
			if(vector==null) {
				log.error("Failed to find face in image for {}", user.getUsername());
				return -99.0d;
			}
			log.info("Cached new image vector for {}", user.getUsername());
			return biometricDatabase.getBestFaceMatchScore(convertToDoubleList(vector), biometricDatabase.getBiometricData(getCurrentTenant(), user, FACE_DETECTION));
		}
		catch(Exception e) {
			log.error("Failed to enroll data", e);
			return -99.0d;
		}
	}
}
