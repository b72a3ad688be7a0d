/*
 * Builds a search URI by filling each {parameter} of an OpenSearch template from a query. Values
 * are collected first: startPage and count come from the arguments, then one entry for each
 * recognized term type, with a later term of the same kind overwriting an earlier one. Then every
 * template parameter, matched by its local name, is replaced with its URL-encoded value, or with
 * an empty string when nothing was collected.
 */
package com.drasatia.client.search;

import com.drasatia.model.search.Query;
import com.drasatia.model.search.Term;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Fills an OpenSearch URL template for a query. The parameters, by their name without namespace
 * prefix: searchTerms, startPage (1 = the first page), count, and for the terms id, date, alldates,
 * states, types and group (comma-separated), section (URI relative to the web service), sort and
 * order (asc, desc). Parameters without a value are left empty.
 */
public class OpenSearchQueryURIGenerator {

    /**
     * Group 1 is the name with any prefix and trailing question mark stripped: {os:searchTerms?}
     * yields searchTerms, and {count} yields count.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{(?:[^}:]*:)?([^}?]*)\\??\\}");

    public URI generate(String pTemplate, Query pQuery, int pPage, int pPageSize, int pMaxSearchLimit) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("startPage", String.valueOf(pPage));
        // Example: a page size of 20 with a limit of 10 sends count=10, while a limit of 0 or less
        // leaves 20.
        values.put("count", String.valueOf(pMaxSearchLimit > 0 ? Math.min(pPageSize, pMaxSearchLimit) : pPageSize));
        for (Term term : pQuery.getTerms()) {
            if (term instanceof FullTextTerm) {
                values.put("searchTerms", ((FullTextTerm) term).getText());
            } else if (term instanceof IDTerm) {
                values.put("id", ((IDTerm) term).getText());
            } else if (term instanceof SearchInAllDatesTerm) {
                values.put("alldates", ((DateTerm) term).getDate());
            } else if (term instanceof DateTerm) {
                values.put("date", ((DateTerm) term).getDate());
            } else if (term instanceof StatesTerm) {
                values.put("states", StringUtils.join(((StatesTerm) term).getTerms(), ','));
            } else if (term instanceof ContentTypesTerm) {
                values.put("types", StringUtils.join(((ContentTypesTerm) term).getContentTypes(), ','));
            } else if (term instanceof ContentGroupTerm) {
                values.put("group", ((ContentGroupTerm) term).getContentGroup().getName());
            } else if (term instanceof SectionTerm) {
                values.put("section", ((SectionTerm) term).getRelativeSectionURI().toString());
            } else if (term instanceof OrderByTerm) {
                values.put("sort", ((OrderByTerm) term).getField());
                values.put("order", ((OrderByTerm) term).isAscending() ? "asc" : "desc");
            }
        }
        Matcher parameter = PARAMETER.matcher(pTemplate);
        StringBuffer uri = new StringBuffer();
        while (parameter.find()) {
            // Parameters with no collected value become empty strings instead of staying in
            // braces.
            String value = StringUtils.defaultString(values.get(parameter.group(1)));
            // quoteReplacement stops $ and backslash from being read as group references;
            // URLEncoder turns "red car" into red+car.
            parameter.appendReplacement(uri, Matcher.quoteReplacement(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        }
        parameter.appendTail(uri);
        return URI.create(uri.toString());
    }
}
