/*
 * Integration tests that run the repository against a local folder and a running SolrCloud, both
 * found through channelmanager.properties. Before each read, list files are written under the hdfs
 * folder, and Solr collections named list_<customerId> are created and filled. The tests check
 * that getHDFS and get return JSON rows as strings. They also check that validation messages name
 * the missing argument, and that get returns Solr documents narrowed by list id, filter and
 * fields.
 */
package br.com.daldaro.ChannelManagerRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.com.daldaro.ChannelManagerRepository.helpers.PropertiesHelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.spark.SparkConf;
import org.junit.Test;

public class ChannelManagerRepositoryTest {

    private static final Properties properties = PropertiesHelper.loadConfig("channelmanager.properties");

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own
     * repository.
     */
    private final ChannelManagerRepository repository = new ChannelManagerRepository(new SparkConf().set("spark.sql.caseSensitive", "false"), null);

    private static void writeList(String listId, List<String> rows) throws Exception {
        // The file for list id X is <hdfs>/data/list_X with one JSON row per line; parent folders
        // are created so the first write into an empty folder does not fail.
        Path list = Path.of(properties.getProperty("hdfs"), "data", "list_" + listId);
        Files.createDirectories(list.getParent());
        Files.write(list, rows);
    }

    private static void index(int customerId, SolrInputDocument... documents) throws Exception {
        try (CloudSolrClient client = new CloudSolrClient.Builder(List.of(properties.getProperty("solr.zkhost")), Optional.empty()).build()) {
            // One shard and one replica. Each test passes a different customer id so no collection
            // is created twice. The collection is created even with no documents, so the
            // empty-list test finds one.
            CollectionAdminRequest.createCollection("list_" + customerId, 1, 1).process(client);

            if (documents.length > 0) {
                client.add("list_" + customerId, List.of(documents));
                // The commit makes the added documents visible to the repository's query.
                client.commit("list_" + customerId);
            }
        }
    }

    @Test
    public void getHDFSReadsEveryLineOfAListAndNothingOfAnUnknownOne() throws Exception {
        List<String> rows = List.of("{\"id\":1}", "{\"id\":2}", "{\"id\":3}");
        writeList("hdfs1", rows);

        // Rows come back unparsed, one string per line and in file order; a list with no file
        // gives an empty result rather than an error.
        assertEquals(rows, repository.getHDFS("hdfs1", 1).collect());
        assertTrue(repository.getHDFS("unknown", 1).isEmpty());
    }

    @Test
    public void getReadsNormalizedUnfilteredDataFromHDFS() throws Exception {
        List<String> rows = List.of("{\"id\":1}", "{\"id\":2}");
        writeList("hdfs2", rows);

        // With true and a null filter, the rows are exactly the file's lines.
        assertEquals(rows, repository.get("hdfs2", 1, true, null).collect());
    }

    @Test
    public void validationNamesTheMissingField() {
        assertEquals("ListId cannot be empty", assertThrows(Exception.class, () -> repository.get("", 1, true, null)).getMessage());
        assertEquals("CustomerId cannot be empty", assertThrows(Exception.class, () -> repository.getHDFS("hdfs1", null)).getMessage());
        // A customer id of 0 counts as empty, like null.
        assertEquals("CustomerId cannot be empty", assertThrows(Exception.class, () -> repository.get("hdfs1", 0, false, "x:y")).getMessage());
    }

    @Test
    public void getWithAFilterAndFieldsReadsOnlyTheMatchingDocumentsOfTheList() throws Exception {
        index(101,
                new SolrInputDocument("id", "1", "listId", "L1", "name", "Ana", "city", "Rio", "config.isEmailAuthorized", "true"),
                new SolrInputDocument("id", "2", "listId", "L1", "name", "Bruno", "city", "Rio"),
                new SolrInputDocument("id", "3", "listId", "L2", "name", "Ana", "city", "Rio"));

        // Document 3 also matches name:Ana but belongs to L2, so the list id narrows the query;
        // document 2 fails the filter.
        List<String> rows = repository.get("L1", 101, false, "name:Ana", List.of("name")).collect();

        assertEquals(1, rows.size());
        // Only name was requested, yet id, listId and config.isEmailAuthorized also come back
        // while city does not, so those fields are added to the requested ones.
        assertEquals(Map.of("id", "1", "listId", "L1", "name", "Ana", "config.isEmailAuthorized", "true"), new ObjectMapper().readValue(rows.get(0), Map.class));
    }

    @Test
    public void getFallsBackToSolrWhenHDFSHasNoListAndTheFilterIsBlank() throws Exception {
        index(102, new SolrInputDocument("id", "1", "listId", "L1", "name", "Ana", "Name", "ANA"), new SolrInputDocument("id", "2", "listId", "L2"));

        // A one-space filter counts as blank, and no file list_L1 is written, so the rows come
        // from collection list_102.
        List<String> rows = repository.get("L1", 102, true, " ").collect();

        assertEquals(1, rows.size());
        // Only id is checked, although this document carries name and Name, two fields that differ
        // only in case.
        assertEquals("1", new ObjectMapper().readValue(rows.get(0), Map.class).get("id"));
    }

    @Test
    public void getOfAListWithNoDocumentsIsEmpty() throws Exception {
        index(103);

        // An empty collection gives an empty result, not an error.
        assertTrue(repository.get("L1", 103, false, null).isEmpty());
    }

    @Test
    public void getFromACollectionThatDoesNotExistThrows() {
        Exception ex = assertThrows(Exception.class, () -> repository.get("L1", 104, false, null));

        // The cause's text follows this prefix; the full message is shown if the assertion fails.
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("Could not get data - Reason: "));
    }
}
