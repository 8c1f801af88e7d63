/*
 * Replaces @@NAME@@ placeholders in one regex pass and copies the text between matches unchanged.
 */
package com.pritatra.marketplace.templates;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the @@NAME@@ placeholders of a template.
 */
public final class TemplateResolver {
    private static final Pattern PLACEHOLDER = Pattern.compile("@@([A-Z0-9_]+)@@");

    private TemplateResolver() {
    }

    /**
     * Each @@NAME@@ becomes the text of the value held under NAME; a name the map lacks stays as
     * it is.
     */
    public static String resolve(String pTemplate, Map<String, Object> pValues) {
        final Matcher iMatcher = PLACEHOLDER.matcher(pTemplate);
        final StringBuilder iResult = new StringBuilder();
        while (iMatcher.find()) {
            final String iName = iMatcher.group(1);
            // A key held with a null value gives the text null; for example, CPM @@PRICE@@ with
            // PRICE set to 2.5 becomes CPM 2.5.
            final String iValue = pValues.containsKey(iName) ? String.valueOf(pValues.get(iName)) : iMatcher.group();
            // quoteReplacement keeps $ and backslashes in values literal rather than letting them
            // be read as group references.
            iMatcher.appendReplacement(iResult, Matcher.quoteReplacement(iValue));
        }
        iMatcher.appendTail(iResult);
        return iResult.toString();
    }
}
