/*
 * Runs the repository's reads in turn and prints each collected result. Any failure, including
 * missing or non-numeric arguments, skips the remaining reads and prints only the exception's
 * message.
 */
package br.com.daldaro.ChannelManagerRepository;

import java.util.Arrays;

import org.apache.spark.SparkConf;

/**
 * Prints a list as a caller reads it. Arguments: listId customerId [filter fields], fields comma separated
 */
public class Example {

    public static void main(String[] args) {
        ChannelManagerRepository repository = new ChannelManagerRepository(new SparkConf().setAppName("Example"), null);

        try {
            Integer customerId = Integer.valueOf(args[1]);
            System.out.println("getHDFS: " + repository.getHDFS(args[0], customerId).collect());
            System.out.println("get: " + repository.get(args[0], customerId, true, null).collect());

            // The filtered read runs only when both a filter and a field list are given; with a
            // filter alone it is skipped.
            if (args.length > 3) {
                System.out.println("get with filter: " + repository.get(args[0], customerId, false, args[2], Arrays.asList(args[3].split(","))).collect());
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
}
