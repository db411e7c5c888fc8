/*
 * Reads a customer list as an RDD of strings: text lines from HDFS, or JSON rows from a Solr
 * collection through the Spark "solr" data source. Both public readers validate the ids, pick a
 * source and replace a null result with an empty RDD, so callers never receive null. Every Spark
 * access first goes through connect, which writes Solr settings into the shared SparkConf and
 * makes the SparkConnection build its session on first use.
 */
package br.com.daldaro.ChannelManagerRepository;

import br.com.daldaro.ChannelManagerRepository.helpers.FilterHelper;
import br.com.daldaro.ChannelManagerRepository.helpers.PropertiesHelper;
import br.com.daldaro.ChannelManagerRepository.helpers.ValidationHelper;
import br.com.daldaro.ChannelManagerRepository.spark.SparkConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;

public class ChannelManagerRepository {
    
    private SparkConnection sparkConnection;
    
    /**
     * Loaded when the object is built, so a missing channelmanager.properties makes construction
     * fail with IllegalStateException.
     */
    private Properties properties = PropertiesHelper.loadConfig("channelmanager.properties");
    
    public SparkConf sparkConf;
    
    /**
     * A null master keeps the connection's default of local[*]. The given SparkConf is kept by
     * reference and is later modified by setSolrSparkConf.
     */
    public ChannelManagerRepository(SparkConf sparkConf, String master) {
        this.sparkConnection = new SparkConnection();
        this.sparkConf = sparkConf;
        
        if (master != null) {
            this.sparkConnection.master = master;
        }
    }
    
    public JavaRDD<String> get(String listId, Integer customerId, boolean isDataNormalized, String filter) throws Exception {
        return this.get(listId, customerId, isDataNormalized, filter, null);
    }
    
    /**
     * HDFS is tried only when the filter is blank and the data is normalized; every other call
     * goes to Solr. For example, listId "42", customerId 7 and filter "age:30" query collection
     * list_7 with "(listId:42) AND (age:30)". A null fields list leaves the field selection unset.
     */
    public JavaRDD<String> get(String listId, Integer customerId, boolean isDataNormalized,String filter, List<String> fields) throws Exception {
        ValidationHelper.validate(listId, customerId);
        
        JavaRDD<String> rdd = null;
        
        try {
            // Unfiltered, normalized data is read from HDFS first, falling back to Solr
            if((filter == null || filter.trim().isEmpty()) && isDataNormalized) {
                rdd = this.getDataFromHDFS(listId);
                
                if(rdd == null) {
                    rdd = this.getDataFromSolr("list_" + customerId, FilterHelper.formatFilter(filter, listId), fields);
                }
            } else {
                rdd = this.getDataFromSolr("list_" + customerId, FilterHelper.formatFilter(filter, listId), fields);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new Exception("Could not get data - Reason: " + ex.getMessage());
        }
        
        if(rdd == null) {
            rdd = this.emptyRdd();
        }
        
        return rdd;
    }
    
    /**
     * Reads HDFS only, with no Solr fallback, so a missing, empty or failing read yields an empty
     * RDD.
     */
    public JavaRDD<String> getHDFS(String listId, Integer customerId) throws Exception {
        ValidationHelper.validate(listId, customerId);
        JavaRDD<String> rdd = null;
        
        try {
            rdd = this.getDataFromHDFS(listId);
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new Exception("Could not get data - Reason: " + ex.getMessage());
        }
        
        if(rdd == null) {
            rdd = this.emptyRdd();
        }
        
        return rdd;
    }
    
    /**
     * Gets data from HDFS by listId
     */
    private JavaRDD<String> getDataFromHDFS(String listId) {
        try {
            System.out.println("GETTING FROM HDFS");
            this.connect();
            // The path is the configured hdfs base followed by /data/list_ and the listId; for
            // example, base B and listId 42 give B/data/list_42.
            String hdfs = properties.getProperty("hdfs") + "/data/list_" + listId;
            JavaRDD<String> rdd = this.sparkConnection.getJavaSparkContext().textFile(hdfs);
            
            // isEmpty forces a read, so a missing path surfaces here as an exception. Empty and
            // failing reads both return null, which lets get fall back to Solr.
            if(rdd == null || rdd.isEmpty()) {
                return null;
            }
            
            return rdd;
        } catch(Exception ex) {
            System.out.println("ERROR on getting data from HDFS");
            ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Gets data from Solr by collection and filters
     */
    private JavaRDD<String> getDataFromSolr(String collection, String filters, List<String> fields) throws Exception {
        this.connect();
        System.out.println("GETTING FROM SOLR");
        HashMap<String,String> options = new HashMap<>();
        options.put("zkhost", properties.getProperty("solr.zkhost"));
        options.put("collection", collection);
        options.put("rows", "50000");
        
        if(filters != null) {
            options.put("filters", filters);
        }
        
        if(fields != null) {
            options.put("fields", String.join(",", FilterHelper.configFields(fields)));
        }
       
        // Uses javaSparkSession directly, which is non-null only because connect above has built
        // the session; each row comes back as a JSON string.
        return this.sparkConnection.javaSparkSession.read().format("solr").options(options).load().toJSON().toJavaRDD();
    }
    
    /**
     * Creates empty rdd
     */
    private JavaRDD<String> emptyRdd() {
        this.connect();
        List<String> list = new ArrayList<>();
        return this.sparkConnection.getJavaSparkContext().parallelize(list);
    }

    /**
     * Connects into Spark
     */
    private void connect() {
        // Settings must reach the SparkConf before the session is built. Once the session exists,
        // later calls still change the conf object, but the connection no longer passes it to
        // Spark.
        this.setSolrSparkConf();
        this.sparkConnection.sparkConf = this.sparkConf;
        this.sparkConnection.getJavaSparkContext();
    }
    
    /**
     * Setups spark to connect into Solr
     */
    private void setSolrSparkConf() {
        // The Solr credentials reach executor JVMs as the basicauth system property; the driver
        // gets the same value in SparkConnection.
        this.sparkConf.set("spark.executor.extraJavaOptions", "-Dbasicauth=\"" + PropertiesHelper.getSolrAuthentication() + "\"");
        this.sparkConf.set("spark.sql.caseSensitive", "true");
    }
}
