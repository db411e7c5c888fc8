/*
 * The Solr stand-in host: the real Solr, in a new Solr home at each start, with HTTP on 127.0.0.1:8983 and its
 * own ZooKeeper on 127.0.0.1:9983. New collections take the configset in the folder args[0].
 */
package solr;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

public class Launcher {

    public static void main(String[] args) throws Exception {
        Path home = Files.createTempDirectory("solr");
        Files.writeString(home.resolve("solr.xml"), "<solr><solrcloud><str name=\"host\">127.0.0.1</str>"
                + "<int name=\"hostPort\">8983</int><str name=\"hostContext\">solr</str></solrcloud></solr>");
        Files.writeString(home.resolve("zoo.cfg"), "admin.enableServer=false");
        System.setProperty("zkRun", "127.0.0.1:9983");
        System.setProperty("solr.default.confdir", args[0]);
        new JettySolrRunner(home.toString(), JettyConfig.builder().setPort(8983).build()).start();
    }
}
