package au.com.solriria.elasticsearch

import java.net.ServerSocket

import com.sksamuel.elastic4s.ElasticClient
import com.sksamuel.elastic4s.ElasticDsl._
import com.typesafe.config.ConfigFactory
import play.api.{ Application, Configuration }
import play.api.inject.BindingKey
import play.api.inject.guice.GuiceApplicationBuilder
import stubs.{ ElasticSearchNode, Java8BootClassPath }

import scala.concurrent.Await
import scala.concurrent.duration._

/** Builds the tests' Play applications as Play does, and starts one real node for the tests that need it. */
object TestApplications {

  private val clusterName = s"test${System.nanoTime}"

  lazy val nodePort: Int = {
    val port = freePort()
    ElasticSearchNode.start(port, clusterName)
    port
  }

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  /** The settings of a client of the test node. */
  def nodeSettings(name: String): String =
    s"""elasticsearch.$name { address = "127.0.0.1", port = $nodePort, cluster_name = "$clusterName" }"""

  /** Runs f in an application with the module enabled and the given settings, stopping it afterwards. */
  def withApplication[T](settings: String)(f: Application => T): T = {
    Java8BootClassPath.install
    val app = new GuiceApplicationBuilder().loadConfig(env => Configuration(ConfigFactory.parseString(
      "play.modules.enabled += au.com.solriria.elasticsearch.ElasticSearchModule\n" + settings)
      .withFallback(ConfigFactory.defaultReference(env.classLoader)).resolve())).build()
    try f(app) finally Await.result(app.stop(), 30.seconds)
  }

  def client(app: Application, name: String): ElasticSearchClient =
    app.injector.instanceOf(BindingKey(classOf[ElasticSearchClient]).qualifiedWith(name))

  /** Indexes one document a title into indexName/book, refreshed so that a search sees them. */
  def populate(client: ElasticClient, indexName: String, titles: String*): Unit =
    titles.foreach(title => client.execute(index into indexName / "book" fields ("title" -> title) refresh true).await)
}
