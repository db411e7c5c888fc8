/*
 * Loads classpath properties files and builds the Solr user:password string from
 * channelmanager.properties.
 */
package br.com.daldaro.ChannelManagerRepository.helpers;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesHelper {
    
    /**
     * Reads properties file
     */
    public static Properties loadConfig(String propertyFileName) {
        Properties prop = new Properties();

        try {
            InputStream inputStream = PropertiesHelper.class
                    .getClassLoader().getResourceAsStream(propertyFileName);

            // A missing resource gives a null stream, which load rejects; that and any read error
            // surface as IllegalStateException.
            prop.load(inputStream);
            inputStream.close();

        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }

        return prop;
    }
    
    /**
     * Gets Solr authentication from properties
     */
    public static String getSolrAuthentication() {
        // Reloads the file on every call, and absent keys are concatenated as the text null.
        Properties properties = PropertiesHelper.loadConfig("channelmanager.properties");
        
        String user = properties.getProperty("solr.username");
        String password = properties.getProperty("solr.password");
        
        return user + ":" + password;
    }
}
