package au.com.solriria.elasticsearch

import au.com.solriria.healthchecker._
import org.apache.commons.lang3.StringUtils.isBlank
import play.api.inject.Injector
import play.api.Configuration
import com.sksamuel.elastic4s.ElasticDsl._

import scala.concurrent.duration._
import scala.util.control.NonFatal

/**
  * A [[HealthChecker]] that validates an elastic search connection.
  *
  * @param config the configuration to use for the base health checker.
  * @param frequency the frequency in seconds that the checker will be executed.
  * @param isCritical whether or not the checker is set to critical.
  * @param injector A [[play.api.inject.Injector]] used to supply required dependencies.
  */
class ElasticSearchClientChecker(
  config: Configuration,
  frequency: Long,
  isCritical: Boolean,
  injector: Injector
) extends BaseHealthChecker(
  "Elastic Search Client",
  config,
  frequency,
  isCritical,
  injector
) {

  override def doCheck(): HealthCheckResult = {
    import play.api.inject._

    // The nested handlers grade failures: search errors give Error, config or lookup failures give
    // Unknown, and the outer handler only sees what escapes the middle handler while it builds its
    // own result.
    try {
      try {
        val checkerConfig = CheckerConfig(config)

        // A client bound under the configured name must exist; a failed lookup is reported as
        // invalid configuration, not as a search Error.
        val elasticClient = injector.instanceOf[ElasticSearchClient](BindingKey(classOf[ElasticSearchClient]).qualifiedWith(checkerConfig.name))

        try {
          // limit 1 fetches at most one hit, yet getTotalHits still reports the full match count.
          // A timeout after 5 seconds is non-fatal, so it becomes an Error result.
          val searchResult = elasticClient.execute {
            search in checkerConfig.searchIndex / checkerConfig.searchPath limit 1
          }.await(5 seconds)

          HealthCheckResult(
            status = HealthCheckStatus.Ok,
            checker = this,
            description = this.description,
            data = Some(searchResult),
            message = s"Found [${searchResult.getHits.getTotalHits}] items with [$elasticClient] from checker [$checkerConfig]."
          )
        } catch {
          case NonFatal(e) => HealthCheckResult(
            status = HealthCheckStatus.Error,
            checker = this,
            description = description,
            data = None,
            message = s"Error checking ElasticSearch with [$elasticClient] from checker [$checkerConfig].",
            cause = Some(e)
          )
        }
      } catch {
        case NonFatal(e) => HealthCheckResult(
          status = HealthCheckStatus.Unknown,
          checker = this,
          description = description,
          data = None,
          message = s"Checker configuration invalid",
          cause = Some(e)
        )
      }
    } catch {
      case NonFatal(e) =>
        HealthCheckResult(
          status = HealthCheckStatus.Unknown,
          checker = this,
          description = description,
          data = None,
          message = s"Application not started.",
          cause = Some(e)
        )
    }
  }

  case class CheckerConfig(name: String, searchIndex: String, searchPath: String)

  object CheckerConfig {
    /**
      * Create an elastic search configuration object by reading the required fields from the configuration.
      *
      * @param config The health checker configuration for a [[ElasticSearchClient]].
      */
    def apply(config: Configuration): CheckerConfig = {
      // A missing key and a whitespace-only value get separate messages; either throws, so the
      // first bad key aborts the rest.
      def getNonBlankString(key: String, meaning: String) = config.getString(key) match {
        case None => throw config.reportError(key, s"$meaning [$key] of ElasticSearchClient must be specified.")
        case Some(a) if isBlank(a) => throw config.reportError(key, s"$meaning [$key] of ElasticSearchClient must not be blank.")
        case Some(a) => a
      }

      val name = getNonBlankString("name", "Name")
      val searchIndex = getNonBlankString("index", "Search index")
      val searchPath = getNonBlankString("path", "Search path")

      new CheckerConfig(name, searchIndex, searchPath)
    }

  }

}
