/*
 * Per-user holder of face feature vectors as float arrays, plus a list of double arrays named
 * voice.
 */
package com.elvevik.plugins.auth.ai;

import java.util.ArrayList;
import java.util.List;

public class EnrollmentData {
	
	List<float[]> images = new ArrayList<>();
	List<double[]> voice = new ArrayList<>();

}
