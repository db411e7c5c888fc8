/*
 * Rejects a null or empty listId and a null or zero customerId by throwing a plain Exception; a
 * blank listId or a negative customerId passes.
 */
package br.com.daldaro.ChannelManagerRepository.helpers;

public class ValidationHelper {
    
    public static void validate(String listId, Integer customerId) throws Exception {
        if(listId == null || listId.isEmpty()) {
            throw new Exception("ListId cannot be empty");
        }
        
        if(customerId == null || customerId == 0) {
            throw new Exception("CustomerId cannot be empty");
        }
    }
}
