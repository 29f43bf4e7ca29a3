/*
 * Builds and parses slash-separated product codes. Five case-insensitive patterns define the
 * accepted shapes: product/term/edition/quantity, product/EVAL, product/LICENSE-FEE, product/FREE,
 * and SUPPORT followed by two segments. The getters for term, edition and quantity first check a
 * code against them, then read a segment by position.
 */
package com.elvevik.plugins.licensing.products;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductUtils {
	
	/**
	 * Example: "PROD/YEAR/PRO/5" matches with term YEAR, edition PRO and quantity 5; segments
	 * allow letters, digits and hyphens, and the quantity only digits.
	 */
	final static Pattern CODE_PATTERN = Pattern.compile("^([A-Za-z\\d\\-]+)\\/([A-Za-z\\d\\-]+)\\/([A-Za-z\\d\\-]+)\\/([0-9]+)$", Pattern.CASE_INSENSITIVE);
	final static Pattern EVAL_PATTERN = Pattern.compile("^([A-Za-z\\d\\-]+)\\/EVAL$", Pattern.CASE_INSENSITIVE);
	final static Pattern FEE_PATTERN = Pattern.compile("^([A-Za-z\\d\\-]+)\\/LICENSE-FEE$", Pattern.CASE_INSENSITIVE);
	final static Pattern FREE_PATTERN = Pattern.compile("^([A-Za-z\\d\\-]+)\\/FREE$", Pattern.CASE_INSENSITIVE);
	
	final static Pattern SUPPORT_PATTERN = Pattern.compile("^SUPPORT\\/([A-Za-z\\d]+)\\/([A-Za-z\\d\\-]+)$", Pattern.CASE_INSENSITIVE);

	/**
	 * The code puts the term before the edition, although the parameters list the edition first.
	 */
	public static String createProductCode(ProductGroup product, Edition edition, Term term, long quantity) {
		return String.format("%s/%s/%s/%d", product.getCode(), term.getCode(), edition.getCode(), quantity);
	}
	
	public static String createProductCode(String product, String edition, String term, long quantity) {
		return String.format("%s/%s/%s/%d", product, term, edition, quantity);
	}
	
	private static String[] splitToElements(String productCode) {
		return productCode.split("/");
	}
	
	/**
	 * Does not validate: a string without "/" is returned whole, and support codes yield their
	 * second segment.
	 */
	public static String getProduct(String productCode) {
		
		if(isSupportCode(productCode)) {
			return splitToElements(productCode)[1];
		} else {
			return splitToElements(productCode)[0];
		}
	}
	
	public static String getTerm(String productCode) {
		assertValid(productCode);
		return splitToElements(productCode)[1];
	}
	
	/**
	 * Two-segment codes such as "PROD/EVAL" give an empty edition.
	 */
	public static String getEdition(String productCode) {
		assertValid(productCode);
		String[] tmp = splitToElements(productCode);
		if(tmp.length >= 3) {
			return tmp[2];
		}
		return "";
	}
	
	/**
	 * Codes with fewer than four segments give "0", so getQuantityLong("PROD/EVAL") returns 0.
	 */
	public static String getQuantity(String productCode) {
		assertValid(productCode);
		String[] tmp = splitToElements(productCode);
		if(tmp.length >= 4) {
			return tmp[3];
		}
		return "0";
	}
	
	public static Long getQuantityLong(String productCode) {
		return Long.parseLong(getQuantity(productCode));
	}
	
	/**
	 * Throws IllegalStateException unless the code matches at least one of the five patterns.
	 */
	public static void assertValid(String productCode) {
		if(!isProductCode(productCode) &&
				!isEvaluationCode(productCode) &&
				!isFreeCode(productCode) && 
				!isLicenseFeeCode(productCode) &&
				!isSupportCode(productCode)
		) {
			throw new IllegalStateException(productCode + " is not a valid product code!");
		}
	}
	
	public static boolean isProductCode(String productCode) {
		Matcher m = CODE_PATTERN.matcher(productCode);
		return m.matches();
	}

	public static boolean isEvaluationCode(String productCode) {
		Matcher m = EVAL_PATTERN.matcher(productCode);
		return m.matches();
	}
	
	public static boolean isFreeCode(String productCode) {
		Matcher m = FREE_PATTERN.matcher(productCode);
		return m.matches();
	}
	
	public static boolean isLicenseFeeCode(String productCode) {
		Matcher m = FEE_PATTERN.matcher(productCode);
		return m.matches();
	}
	
	public static boolean isSupportCode(String productCode) {
		Matcher m = SUPPORT_PATTERN.matcher(productCode);
		return m.matches();
	}

}
