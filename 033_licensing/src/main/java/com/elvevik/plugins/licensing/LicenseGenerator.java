/*
 * Builds a signed, human-readable license block and can also wrap it as source code to paste into
 * a client application. generateLicense serialises the license fields into a buffer and signs them
 * with the supplied private key. It puts the date values in front of the signature, XORs the start
 * of that result with a fixed key, and renders it as a text header plus hex lines between BEGIN
 * and END markers. The version decides whether the support end date goes into the signed data, the
 * prefix and the header, and format chooses between plain text, Java and .NET output.
 */
package com.elvevik.plugins.licensing;

import com.sshtools.common.publickey.SshPrivateKeyFile;
import com.sshtools.common.ssh.components.SshPrivateKey;
import com.sshtools.common.ssh.components.jce.JCEComponentManager;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class LicenseGenerator {

	// Constants
	public final static int VERSION_1 = 1;
	/**
	 * Versions are compared with >=, so any value of VERSION_2 or higher gets the support-expiry
	 * layout.
	 */
	public final static int VERSION_2 = 2;

	/**
	 * A null effective date throws when it is formatted. A null licenseExpiringDate means the
	 * license never expires and is stored as Long.MAX_VALUE. A null supportExpirationDate means no
	 * support and is stored as 0.
	 */
	public static String generateLicense(String licensee, String comments,
			SshPrivateKeyFile privatekey, Date effective, String format,
			Date licenseExpiringDate, Date supportExpirationDate, 
			String product, String description, int maxLic,
			String vendor, String markerText, int version) throws Exception {

		String begin = "----BEGIN " + markerText + " LICENSE----";
		String end = "----END " + markerText + " LICENSE----";
		// Header dates use day, abbreviated month and four-digit year; because the format comes
		// from getDateInstance, the month name follows the default locale.
		DateFormat dFormat = SimpleDateFormat.getDateInstance();
		((SimpleDateFormat) dFormat).applyPattern("dd-MMM-yyyy");
		ByteArrayWriter baw = new ByteArrayWriter();

		JCEComponentManager.getInstance();
		try {
			try {
				byte[] authdata = new byte[8];
				Random rnd = new Random(System.currentTimeMillis());
				rnd.nextBytes(authdata);
				// The signed payload order is product, vendor, comments, licensee, max licenses,
				// description, then the dates; any reader of this payload has to follow the same
				// order.
				baw.writeString(product, "UTF-8");
				baw.writeString(vendor, "UTF-8");
				baw.writeString(comments, "UTF-8");
				baw.writeString(licensee, "UTF-8");
				baw.writeInt(maxLic);
				baw.writeString(description, "UTF-8");
				
				String validfrom = null;
				String licenseExpires = null;
				String supportExpires = null;
				long startdate = 0;
				long enddate = Long.MAX_VALUE;
				long supportEndDate = 0;

				if(supportExpirationDate==null) {
					supportExpires = "No Support";
				} else {
					supportExpires = dFormat.format(supportExpirationDate);
					supportEndDate = supportExpirationDate.getTime();
				}

				validfrom = dFormat.format(effective);
				// The assignment inside the argument keeps startdate for the unsigned prefix
				// written after signing.
				baw.writeUINT64(startdate = effective.getTime());
				if(licenseExpiringDate!=null) {
					licenseExpires = dFormat.format(licenseExpiringDate);
					baw.writeUINT64(enddate = licenseExpiringDate.getTime());
				} else {
					baw.writeUINT64(enddate);
				}
				
				// Only version 2 or later signs the support end date, so a version 1 license
				// carries no support information in its binary part.
				if(version>=LicenseGenerator.VERSION_2) {
					baw.writeUINT64(supportEndDate);
				}
				// The key file is opened with a fixed passphrase, and the signature covers the
				// whole payload buffer built above.
				SshPrivateKey prv = privatekey.toKeyPair("license-generator").getPrivateKey();
				byte[] tmp = prv.sign(baw.toByteArray());
				
				// The dates are written again outside the signed data so that they sit ahead of
				// the signature bytes in the encoded block.
				ByteArrayWriter out = new ByteArrayWriter();
				try {
					out.writeUINT64(startdate);
					out.writeUINT64(enddate);
					if(version>=LicenseGenerator.VERSION_2) {
						out.writeUINT64(supportEndDate);
					}
					out.write(tmp);
					tmp = out.toByteArray();
				} finally {
					out.close();
				}
				// The key is 24 bytes for version 2 and 16 for version 1. That is exactly the
				// length of the date prefix (three or two 8-byte values), so only those dates are
				// masked and the signature bytes are left untouched.
				byte[] xor = null;
				
				/** default key for xor encryption */
				if(version>=LicenseGenerator.VERSION_2) {
					xor = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
				} else {
					xor = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00 };
				}

				// apply the xor key
				for (int i = 0; i < xor.length; i++) {
					// tmp is always at least as long as xor because the date prefix alone fills
					// the key length, so this index cannot overrun.
					tmp[i] ^= xor[i];
				}

				// Version 2 uses wider labels and always prints both support and license expiry,
				// showing Never when there is no end date; version 1 omits the expiry line when
				// there is none.
				String key = begin + "\r\n";
				if(version>=LicenseGenerator.VERSION_2) {
					key += "Product        : " + product + "\r\n";
					key += "Licensee       : " + licensee + "\r\n";
					key += "Comments       : " + comments + "\r\n";
					key += "Type           : " + description + "\r\n";
					if (validfrom != null) {
						key += "Created        : " + validfrom + "\r\n";
					}
					key += "Support Expires: " + supportExpires + "\r\n";
					if (licenseExpires != null) {
						key += "License Expires: " + licenseExpires + "\r\n";
					} else { 
						key += "License Expires: Never\r\n";
					} 
				} else {
					key += "Product : " + product + "\r\n";
					key += "Licensee: " + licensee + "\r\n";
					key += "Comments: " + comments + "\r\n";
					key += "Type    : " + description + "\r\n";
					if (validfrom != null) {
						key += "Created : " + validfrom + "\r\n";
					}
					if (licenseExpires != null) {
						key += "Expires : " + licenseExpires + "\r\n";
					}
				}

				// The blank line separates the readable header from the hex body.
				key += "\r\n";

				// The hex body has 24 bytes, or 48 hex characters, per line; for example, 70 bytes
				// give lines of 24, 24 and 22 bytes.
				for (int i = 0; i < tmp.length; i += 24) {
					key += hex(tmp, i, (tmp.length - i) > 24 ? 24
							: tmp.length - i) + "\r\n";
				}
				
				key += end;
					  	  
			  	 
			  	// The match is case-insensitive, but everything after the first four characters is
			  	// kept verbatim as a prefix before LicenseManager. So "javacom.example." yields
			  	// com.example.LicenseManager.addLicense(, while plain "java" yields no prefix.
			  	if (format.toLowerCase().startsWith("java")) {
			  		BufferedReader reader = new BufferedReader(new StringReader(key));
			  		String output = "Paste the following code into your " +
			  			"application placing it before any calls to the " +
			  			product +
			  			" API.\r\n\r\n";
					String pkg = format.substring(4);
					
					output += pkg + "LicenseManager.addLicense(";
					String line;
			  		while((line = reader.readLine())!=null) {
			  			// Each license line becomes a quoted literal ending in an escaped CRLF.
			  			// The BEGIN line follows the opening parenthesis directly, and every later
			  			// line starts a + continuation.
			  			output += (line.equals(begin)? "" : "\r\n                      + ") + "\"" + 
			  				line + "\\r\\n\"";
			  		}
			  		output += ");\r\n";
					key = output;
			  	}
			  	
			  	// The .NET format emits two snippets from the same block, first VB.NET and then
			  	// C#.
			  	if(format.equalsIgnoreCase(".NET")) {
			  		BufferedReader reader = new BufferedReader(new StringReader(key));
			  		String output = "Paste the following code into your VB.NET " +
			  			"application before any calls to the " +
			  			product +
			  			" API.\r\n\r\n";
			  		output += "Maverick.SSH.LicenseManager.AddLicense(";
					String line;
			  		while((line = reader.readLine())!=null) {
			  			output += (line.equals(begin)? "" : "\r\n                      + ") + "\"" + 
			  					line + "\"";
			  			// Every line except the END marker is followed by VbCrLf and the VB
			  			// line-continuation underscore.
			  			output += (line.equals(end)? "" : " + VbCrLf _");
			  		}
			  		output += ")\r\n";
					// The reader is recreated because the VB loop has already read it to the end.
					reader = new BufferedReader(new StringReader(key));
					output += "\r\n\r\nPaste the following code into your C#" +
						" application before any calls to the " +
			  			product +
			  			" API.\r\n\r\n";
					if(format.equalsIgnoreCase("JAVA")) {
						output += "LicenseManager.addLicense(";
					} else {
						output += "LicenseManager.AddLicense(";
					}
			  		while((line = reader.readLine())!=null) {
			  			output += (line.equals(begin)? "" : "\r\n                      + ") + "\"" + 
			  				line + "\\r\\n\"";
			  		}
			  		output += ");\r\n";
					key = output;
			  	}
			  	return key;
			} catch (Exception e) {
				// The exception is printed and then rethrown unchanged to the caller.
				e.printStackTrace();
				throw e;
			}
		} finally {
			// The payload buffer is closed whether generation succeeds or throws.
			baw.close();
		}
	}

	/**
	 *  Convert a byte array into a hex string
	 *
	 *@param  encoded  the byte array to convert
	 *@param  off      the offset to start at
	 *@param  len      the number of bytes to convert
	 *@return          a hex string representing the encoded data
	 */
	public static String hex(byte[] encoded, int off, int len) {
		char[] hex = "0123456789ABCDEF".toCharArray();
		String s = "";

		for (int i = 0; i < len; i++) {
			// Masking with 0xff before the shift stops a negative byte from sign-extending; for
			// example, byte -1 gives index 15 here and 15 again below, producing "FF".
			s += hex[ (encoded[off + i]& 0xff)>>4 ];
			s += hex[ (char)encoded[off + i] & 0xf ];
		}

		return s;
	}

}
