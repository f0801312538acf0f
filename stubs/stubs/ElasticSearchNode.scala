/*
 * A launcher of a real Elasticsearch 1.7 node, from the elasticsearch jar that elastic4s brings, for
 * the tests and the example: the server itself, kept to this machine, not a stand-in for it.
 */
package stubs

import org.elasticsearch.common.settings.ImmutableSettings
import org.elasticsearch.node.{ Node, NodeBuilder }
import play.api.{ Environment, Logger, Mode }

object ElasticSearchNode {

  /** Starts a node whose transport listens on 127.0.0.1 at port alone, its data under target/. */
  def start(port: Int, clusterName: String): Node = {
    Java8BootClassPath.install
    NodeBuilder.nodeBuilder().clusterName(clusterName).settings(ImmutableSettings.settingsBuilder()
      .put("network.host", "127.0.0.1")
      .put("transport.tcp.port", port)
      .put("http.enabled", false)
      .put("discovery.zen.ping.multicast.enabled", false)
      .put("path.home", s"target/elasticsearch/$clusterName-$port")).node()
  }

  /** Runs a node on 127.0.0.1:9300 with cluster name example until the JVM is stopped. */
  def main(args: Array[String]): Unit = {
    // Play's logging settings, as for the example, rather than logback's default of everything at debug.
    Logger.configure(Environment.simple(mode = Mode.Dev))
    start(9300, "example")
    println("Elasticsearch node started on 127.0.0.1:9300, cluster name [example]; stop it with Ctrl-C.")
    Thread.currentThread.join()
  }
}
