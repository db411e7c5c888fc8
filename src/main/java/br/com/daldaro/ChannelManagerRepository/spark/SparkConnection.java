/*
 * Holds the lazily built Spark session for the repository, which sets sparkConf and master before
 * asking for a context.
 */
package br.com.daldaro.ChannelManagerRepository.spark;

import br.com.daldaro.ChannelManagerRepository.helpers.PropertiesHelper;

import java.io.Serializable;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

public class SparkConnection implements Serializable {
    
    public SparkSession javaSparkSession;
    public SparkConf sparkConf;
    public String master = "local[*]";
   
    /**
     * The session is built once, using sparkConf and master as they are at that first call; each
     * later call only wraps the existing SparkContext in a new JavaSparkContext.
     */
    public JavaSparkContext getJavaSparkContext() {
        JavaSparkContext sc = null;

        try {
            if (this.javaSparkSession == null) {
                this.javaSparkSession = SparkSession
                        .builder()
                        .master(this.master)
                        .config(this.sparkConf)
                        .getOrCreate();
                
                // Set only when the session is first built, and only in the driver JVM; executors
                // get basicauth through spark.executor.extraJavaOptions.
                System.setProperty("basicauth", PropertiesHelper.getSolrAuthentication());
            }

            sc = new JavaSparkContext(this.javaSparkSession.sparkContext());

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return sc;
    }
}
