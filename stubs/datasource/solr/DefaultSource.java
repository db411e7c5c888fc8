/*
 * Stand-in for Spark's "solr" data source (not served by any registry reached here), found by Spark by this
 * name: asks SolrJ's cloud client for the documents of the options, one row a document, every field a string.
 */
package solr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.sources.TableScan;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

import scala.collection.immutable.Map;

public class DefaultSource extends BaseRelation implements RelationProvider, TableScan {

    private SQLContext sqlContext;
    private StructType schema = new StructType();
    private final List<Row> rows = new ArrayList<>();

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
        this.sqlContext = sqlContext;
        SolrQuery query = new SolrQuery(parameters.apply("filters"));
        query.setRows(Integer.valueOf(parameters.apply("rows")));

        if (parameters.contains("fields")) {
            query.setFields(parameters.apply("fields").split(","));
        }

        QueryRequest request = new QueryRequest(query);
        String auth = System.getProperty("basicauth");

        if (auth != null) {
            String[] credentials = auth.split(":", 2);
            request.setBasicAuthCredentials(credentials[0], credentials[1]);
        }

        SolrDocumentList documents;

        try (CloudSolrClient client = new CloudSolrClient.Builder(List.of(parameters.apply("zkhost")), Optional.empty()).build()) {
            // Documents are fetched once, at relation creation, in a single request capped at the
            // rows option. spark-solr instead reads when the scan runs and pages through every
            // match, using rows as the page size.
            documents = request.process(client, parameters.apply("collection")).getResults();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        Set<String> names = new LinkedHashSet<>();
        documents.forEach(document -> names.addAll(document.getFieldNames()));
        names.forEach(name -> this.schema = this.schema.add(name, DataTypes.StringType));

        for (SolrDocument document : documents) {
            this.rows.add(RowFactory.create(names.stream().map(name -> Objects.toString(document.getFieldValue(name), null)).toArray()));
        }

        return this;
    }

    @Override
    public SQLContext sqlContext() {
        return this.sqlContext;
    }

    @Override
    public StructType schema() {
        return this.schema;
    }

    @Override
    public RDD<Row> buildScan() {
        return new JavaSparkContext(this.sqlContext.sparkContext()).parallelize(this.rows).rdd();
    }
}
