package com.elvevik.plugins.conversations;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.IOUtils;

public class ImageResizer {

	// Configuration constants
	private static final int MAX_DIMENSION = 1500;
	private static final String DATA_URI_PREFIX = "data:";
	private static final int TIMEOUT_MS = 5000;

	/**
	 * Resizes the image from the input stream to fit within MAX_DIMENSION,
	 * encoding it in a format derived from its MIME type.
	 *
	 * @param originalImageStream The stream containing the image data.
	 * @param mimeType            The MIME type of the image (e.g., "image/jpeg").
	 * @return The compressed byte array of the resized image.
	 * @throws IOException If image processing fails.
	 */
	public static byte[] resizeImage(InputStream originalImageStream, String mimeType) throws IOException {

		// Determine the output format based on the MIME type
		String outputFormat = getOutputFormat(mimeType);

		// Determine the output quality (0.0 to 1.0); only JPEG output is reduced.
		double outputQuality = "jpeg".equalsIgnoreCase(outputFormat) ? 0.85 : 1.0;

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		byte[] imageBytes = IOUtils.toByteArray(originalImageStream);
		BufferedImage original = ImageIO.read(new ByteArrayInputStream(imageBytes));
		Thumbnails.Builder<? extends InputStream> builder = Thumbnails.of(new ByteArrayInputStream(imageBytes));
		if (original != null && original.getWidth() <= MAX_DIMENSION && original.getHeight() <= MAX_DIMENSION) {
			builder.scale(1.0);
		} else {
			builder.size(MAX_DIMENSION, MAX_DIMENSION);
		}
		builder.outputQuality(outputQuality).outputFormat(outputFormat).toOutputStream(outputStream);

		return outputStream.toByteArray();
	}

	/**
	 * Maps a MIME type to the correct output format expected by Thumbnailator.
	 *
	 * @param mimeType The MIME type string.
	 * @return The format string (e.g., "png", "jpeg", "webp").
	 */
	public static String getOutputFormat(String mimeType) {
		if (mimeType == null) {
			return "png"; // Default to lossless if type is unknown
		}

		String lowerCaseMime = mimeType.toLowerCase(Locale.ROOT);

		if (lowerCaseMime.contains("jpeg")) {
			return "jpeg";
		} else if (lowerCaseMime.contains("png")) {
			return "png";
		} else if (lowerCaseMime.contains("webp")) {
			return "webp";
		}

		return "png"; // Safe fallback for transparency or lossless data
	}

	public static byte[] loadImageDataFromSrc(String srcValue) throws IOException {
		if (srcValue == null || srcValue.trim().isEmpty()) {
			throw new IllegalArgumentException("Source attribute value cannot be null or empty.");
		}

		if (srcValue.startsWith(DATA_URI_PREFIX)) {
			return decodeDataUri(srcValue);
		} else if (srcValue.startsWith("http://") || srcValue.startsWith("https://")) {
			return downloadFromUrl(srcValue);
		} else {
			// Any other source type is not supported.
			throw new IllegalArgumentException("Unsupported image source type or invalid URL scheme.");
		}
	}

	private static byte[] decodeDataUri(String dataUri) {
		// Format is typically: data:image/[mime-type];[charset];base64,[base64 data]

		// 1. Find the index of the comma separating metadata from data.
		int commaIndex = dataUri.indexOf(',');
		if (commaIndex == -1) {
			throw new IllegalArgumentException("Invalid data URI format: missing comma separator.");
		}

		// 2. Extract the Base64 encoded part.
		String base64Content = dataUri.substring(commaIndex + 1);

		// 3. Decode the Base64 string.
		return Base64.getDecoder().decode(base64Content);
	}

	private static byte[] downloadFromUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);

		try (InputStream inputStream = connection.getInputStream()) {
			return IOUtils.toByteArray(inputStream);
		}
	}
}
