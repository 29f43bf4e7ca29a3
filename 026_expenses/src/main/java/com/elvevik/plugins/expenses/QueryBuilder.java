/*
 * Builds a search query string from an OR group of fixed invoice terms and optional extra terms,
 * then negated exclusions, then optional after and before dates. With extra terms ["statement"],
 * exclusions ["newsletter"] and only afterDate D, the result is "(invoice OR receipt OR bill OR
 * payment OR statement) -newsletter after:D".
 */
package com.elvevik.plugins.expenses;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class QueryBuilder {
    public static String buildInvoiceQuery(String afterDate, String beforeDate, Collection<String> whitelist, Collection<String> blacklist) {
        // Base invoice-related terms
        List<String> baseTerms = Arrays.asList("invoice", "receipt", "bill", "payment");
        
        // Create positive search part with OR between terms
        String positiveTerms = baseTerms.stream().collect(Collectors.joining(" OR "));
        
        // Add custom patterns if provided
        if (whitelist != null && !whitelist.isEmpty()) {
            // Extra terms are appended verbatim inside the same parenthesised OR group, with no
            // quoting.
            positiveTerms += " OR " + String.join(" OR ", whitelist);
        }
        
        // Start building the query
        StringBuilder query = new StringBuilder();
        query.append("(").append(positiveTerms).append(")");
        
        // Add exclusions
        if (blacklist != null && !blacklist.isEmpty()) {
            for (String term : blacklist) {
                // Prefixing "-" makes each exclusion negate its term, one entry per term.
                query.append(" -").append(term);
            }
        }
        
        // Add date range
        if(Objects.nonNull(afterDate)) {
        	query.append(" after:").append(afterDate);
        }
        // Each date bound is added only when non-null, so either bound can be left open.
        if(Objects.nonNull(beforeDate)) {
            query.append(" before:").append(beforeDate);
        }
        
        return query.toString().trim();
    }
}
