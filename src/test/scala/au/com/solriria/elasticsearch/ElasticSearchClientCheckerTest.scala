/*
 * Builds ElasticSearchClientChecker with the given settings in a Play application whose client
 * main points at the test node, and asserts the status from doCheck: Unknown for a missing or
 * blank setting or an unbound client name, and Ok or Error by the outcome of the search.
 */
package au.com.solriria.elasticsearch

import au.com.solriria.elasticsearch.TestApplications._
import au.com.solriria.healthchecker.{ HealthCheckResult, HealthCheckStatus }
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import play.api.{ Application, Configuration }

class ElasticSearchClientCheckerTest {

  private def check(app: Application, settings: String): HealthCheckResult =
    new ElasticSearchClientChecker(Configuration(ConfigFactory.parseString(settings)), 60, false, app.injector).doCheck()

  /**
   * Each entry leaves out or blanks one of name, index and path, or names other, under which no
   * client is bound; the entry is the assertion message, so a failure names it.
   */
  @Test def unknownWhenASettingOrTheClientIsMissing(): Unit = withApplication(nodeSettings("main")) { app =>
    Seq(
      "index = library, path = book", "name = \" \", index = library, path = book",
      "name = main, path = book", "name = main, index = \" \", path = book",
      "name = main, index = library", "name = main, index = library, path = \" \"",
      "name = other, index = library, path = book"
    ).foreach(settings => assertEquals(settings, HealthCheckStatus.Unknown, check(app, settings).status))
  }

  @Test def okWithTheTotalHitsAndErrorWhenTheSearchFails(): Unit = withApplication(nodeSettings("main")) { app =>
    populate(client(app, "main"), "shelf", "Dune", "Emma")
    val ok = check(app, "name = main, index = shelf, path = book")
    assertEquals(HealthCheckStatus.Ok, ok.status)
    assertTrue(ok.message, ok.message.startsWith("Found [2] items"))
    assertEquals(HealthCheckStatus.Error, check(app, "name = main, index = missing, path = book").status)
  }
}
