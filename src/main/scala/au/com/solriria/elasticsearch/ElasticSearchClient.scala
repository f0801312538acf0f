/*
 * Builds an elastic4s client over an Elasticsearch transport client from a Play configuration
 * block, and reconnects it when no node can be reached. ElasticSearchConfig reads address, port
 * and an optional cluster name, rejecting a missing or blank address and a missing port.
 * ElasticSearchClientImpl turns that into transport settings and lazily wraps the transport client
 * in WrappedElasticSearchClient. Callers use any ElasticSearchClient as an ElasticClient through
 * the companion's implicit conversion. On a NoNodeAvailableException the wrapper starts one
 * background rebuild of the transport addresses on the companion's shared thread pool.
 */
package au.com.solriria.elasticsearch

import java.util.concurrent.Executors

import com.sksamuel.elastic4s.{ ElasticClient, Executable }
import org.apache.commons.lang3.StringUtils
import org.elasticsearch.client.transport.{ NoNodeAvailableException, TransportClient }
import org.elasticsearch.common.settings.ImmutableSettings
import org.elasticsearch.common.transport.InetSocketTransportAddress
import play.api.{ Logger, Configuration }
import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.JavaConversions._
import scala.concurrent.{ ExecutionContext, Future }

class ElasticSearchClientImpl(val name: String, val configuration: Configuration) extends ElasticSearchClient {

  override def toString: String = s"ElasticSearchClientImpl[name = [$name], config = [$elasticSearchConfig]]"

  val elasticSearchConfig = ElasticSearchConfig(configuration)

  Logger.debug(s"Created elastic search with configuration [$elasticSearchConfig].")

  /**
   * The cluster.name setting is set only when cluster_name is configured; otherwise default
   * settings are used.
   */
  val settings = elasticSearchConfig.clusterName match {
    case None => ImmutableSettings.settingsBuilder().build()
    case Some(clusterName) => ImmutableSettings.settingsBuilder().put("cluster.name", clusterName).build()
  }

  /**
   * Lazy, so no transport client is created until the first request goes through the wrapper.
   */
  private lazy val transportClient = new TransportClient(settings)
    .addTransportAddress(new InetSocketTransportAddress(elasticSearchConfig.address, elasticSearchConfig.port))

  override protected lazy val client = new WrappedElasticSearchClient(transportClient, elasticSearchConfig)

}

class WrappedElasticSearchClient(override val client: TransportClient, val elasticSearchConfig: ElasticSearchConfig) extends ElasticClient(client) {

  /**
   * True from the moment a rebuild is scheduled until rebuildAddress finishes, so overlapping
   * failures schedule only one rebuild.
   */
  private val updating = new AtomicBoolean(false)

  /**
   * Executes a request and returns back a response.
   *
   * @tparam T the type of request
   * @return a Future with the response of the request
   */
  override def execute[T, R, Q](t: T)(implicit executable: Executable[T, R, Q]): Future[Q] = {
    try {
      executable.apply(client, t)
    } catch {
      case e: NoNodeAvailableException =>
        // Only one rebuild runs at a time; the failed request is still rethrown.
        if (updating.compareAndSet(false, true)) {
          Logger.warn(s"No nodes were available when connecting to [$elasticSearchConfig]. Will recreate the transport.")
          import ElasticSearchClient._
          // The rebuild runs asynchronously and its returned client is ignored.
          Future(rebuildAddress())
        }
        // The current caller still gets the failure; only later requests can benefit from the
        // rebuilt addresses.
        throw e
    }
  }

  private def rebuildAddress(): TransportClient = {
    try {
      // Removes every registered address, then re-adds the configured one, so the transport
      // reconnects from scratch.
      val addresses = client.transportAddresses().toSeq
      addresses.foreach {
        a =>
          Logger.debug(s"Removing failed address [$a].")
          client.removeTransportAddress(a)
      }
      Logger.debug(s"Adding address from config [$elasticSearchConfig].")
      client.addTransportAddress(new InetSocketTransportAddress(elasticSearchConfig.address, elasticSearchConfig.port))
    } finally {
      // Cleared in finally so that even a failed rebuild lets a later NoNodeAvailableException
      // trigger another attempt.
      updating.set(false)
    }
  }
}

trait ElasticSearchClient {

  def name: String

  protected def client: ElasticClient
}

object ElasticSearchClient {

  implicit def asElasticClient(client: ElasticSearchClient): ElasticClient = client.client

  /**
   * Fixed pool of 10 threads, brought into scope by the import in execute.
   */
  implicit val executionContext: ExecutionContext = ExecutionContext.fromExecutor(Executors.newFixedThreadPool(10))
}

case class ElasticSearchConfig(address: String, port: Int, clusterName: Option[String])

object ElasticSearchConfig {
  /**
   * For example, address "  " fails as blank, a missing port fails, and an absent cluster_name
   * gives None.
   */
  def apply(config: Configuration): ElasticSearchConfig = {
    val clusterName = config.getString("cluster_name")
    val address = config.getString("address") match {
      case None => throw config.reportError("address", s"Address for elastic search must be defined")
      case Some(address) if StringUtils.isBlank(address) => throw config.reportError("address", s"Address for elastic search must not be blank")
      case Some(address) => address
    }
    val port = config.getInt("port") match {
      case None => throw config.reportError("port", s"Port for elastic search must be defined")
      case Some(port) => port
    }
    ElasticSearchConfig(address, port, clusterName)
  }
}
