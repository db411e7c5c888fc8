/*
 * Builds the Solr query string and field list for the repository's Solr read.
 */
package br.com.daldaro.ChannelManagerRepository.helpers;

import java.util.ArrayList;
import java.util.List;

public class FilterHelper {
    
    public static String formatFilter(String filter, String listId) {
        // Example: listId 42 with a null or blank filter gives (listId:42); with filter age:30 it
        // gives (listId:42) AND (age:30).
        return "(listId:" + listId + ")" + ((filter != null && !filter.trim().isEmpty()) ? " AND (" + filter + ")" : "");
    }
    
    public static List<String> configFields(List<String> fields) {
        // Copies the list so the caller's list is untouched; the fixed fields are appended without
        // removing duplicates.
        fields = new ArrayList<>(fields);
        fields.add("id");
        fields.add("createdAt");
        fields.add("config.isEmailAuthorized");
        fields.add("config.isPushAuthorized");
        fields.add("config.isPhoneAuthorized");
        fields.add("config.isFacebookAuthorized");
        fields.add("requestId");
        fields.add("listId");
        
        return fields;
    }
}
