package com.elvevik.plugins.expenses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ContentSearcher {
    
	private static final List<String> BASE_TERMS = Arrays.asList("invoice", "receipt", "bill", "payment");
    
    /**
     * Checks if the email content contains any of the target terms as whole words or phrases.
     * This method uses Regex to ensure only entire word or phrase matches are counted.
     *
     * @param emailContent The raw string body of the email.
     * @param whitelist Additional terms to search for, may be null.
     * @return true if any target term is found, false otherwise.
     */
    public static boolean containsTargetTerm(String emailContent, Collection<String> whitelist) {
        // Null or empty content returns false before any pattern is built.
        if (emailContent == null || emailContent.isEmpty()) {
            return false;
        }
        
        // Copy into a growable list: Arrays.asList is fixed-size, so adding whitelist terms to
        // BASE_TERMS directly would throw.
        List<String> allSearchTerms = new ArrayList<>(BASE_TERMS);
        if(Objects.nonNull(whitelist))
        	allSearchTerms.addAll(whitelist);
        
        // Construct the regex pattern: \b(term1|term2|...)\b
        String regexTerms = allSearchTerms.stream()
                .map(Pattern::quote)
                .collect(Collectors.joining("|"));

        // Terms are quoted, so they match literally. Each term must also have a word boundary on
        // both sides, so "invoice" does not match inside "invoices".
        String pattern = "\\b(" + regexTerms + ")\\b";
        // The pattern is recompiled on every call. Case folding is ASCII-only unless UNICODE_CASE
        // is added.
        final Pattern searchPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = searchPattern.matcher(emailContent);
        return matcher.find();
    }
}
