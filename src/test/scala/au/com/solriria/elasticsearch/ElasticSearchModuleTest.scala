/*
 * Checks the module through real Play applications: a client bound under the name of each object
 * in elasticsearch, configuration errors for a missing or blank address or port, indexing and
 * searching on the test node, the transport's recovery after a failed request, and the client
 * closing when the application stops.
 */
package au.com.solriria.elasticsearch

import au.com.solriria.elasticsearch.TestApplications._
import com.sksamuel.elastic4s.ElasticClient
import com.sksamuel.elastic4s.ElasticDsl._
import org.elasticsearch.client.transport.{ NoNodeAvailableException, TransportClient }
import org.elasticsearch.common.transport.InetSocketTransportAddress
import org.junit.Assert._
import org.junit.Test
import play.api.PlayException

import scala.collection.JavaConversions._

class ElasticSearchModuleTest {

  /**
   * AssertionError is an Error, not an Exception, so when f succeeds it escapes the catch and
   * fails the test; only an Exception thrown by f is returned.
   */
  private def failure(f: => Any): Throwable = try { f; throw new AssertionError("nothing failed") } catch { case e: Exception => e }

  @Test def bindsOneNamedClientForEachObject(): Unit = {
    withApplication("elasticsearch { first { address = a, port = 1 }, second { address = b, port = 2 }, timeout = 5 }") { app =>
      assertEquals("first", client(app, "first").name)
      assertEquals("second", client(app, "second").name)
      // timeout holds a number rather than an object, so no client is bound under that name.
      failure(client(app, "timeout"))
    }
    withApplication("")(app => failure(client(app, "first")))
  }

  @Test def reportsTheMissingOrBlankSetting(): Unit = Seq(
    "port = 1" -> "Address for elastic search must be defined",
    "address = \" \", port = 1" -> "Address for elastic search must not be blank",
    "address = a" -> "Port for elastic search must be defined"
  ).foreach { case (settings, message) =>
    withApplication(s"elasticsearch.main { $settings }") { app =>
      // The configuration error can arrive wrapped, so the causes are followed until getCause
      // gives null, and the first PlayException is compared.
      val causes = Iterator.iterate(failure(client(app, "main")))(_.getCause).takeWhile(_ != null)
      assertEquals(Some(s"Configuration error[$message]"), causes.collectFirst { case e: PlayException => e.getMessage })
    }
  }

  @Test def indexesAndSearchesThroughTheNamedClient(): Unit = withApplication(nodeSettings("main")) { app =>
    val elasticClient: ElasticClient = client(app, "main")
    populate(elasticClient, "library", "Dune", "Emma")
    assertEquals(2, elasticClient.execute(search in "library" / "book").await.getHits.getTotalHits)
  }

  @Test def rethrowsNoNodeAndRebuildsTheTransportWithTheConfiguredAddress(): Unit = {
    val port = freePort()
    withApplication(s"elasticsearch.main { address = 127.0.0.1, port = $port }") { app =>
      val elasticClient: ElasticClient = client(app, "main")
      val transport = elasticClient.client.asInstanceOf[TransportClient]
      // freePort closes its socket, so nothing listens at either address and the request fails;
      // afterwards the added address must be gone, leaving only the configured one.
      transport.addTransportAddress(new InetSocketTransportAddress("127.0.0.1", freePort()))
      assertTrue(failure(elasticClient.execute(search in "library")).isInstanceOf[NoNodeAvailableException])
      val configured = Seq(new InetSocketTransportAddress("127.0.0.1", port))
      val deadline = System.currentTimeMillis + 10000
      // Polls every 50 ms for up to ten seconds, as the rebuild need not be finished when execute
      // throws.
      while (transport.transportAddresses.toSeq != configured && System.currentTimeMillis < deadline) Thread.sleep(50)
      assertEquals(configured, transport.transportAddresses.toSeq)
    }
  }

  @Test def stoppingTheApplicationClosesTheClient(): Unit = {
    val transport = withApplication(nodeSettings("main")) { app =>
      val transport = (client(app, "main"): ElasticClient).client.asInstanceOf[TransportClient]
      assertFalse(transport.connectedNodes.isEmpty)
      transport
    }
    assertTrue(transport.connectedNodes.isEmpty)
  }
}
