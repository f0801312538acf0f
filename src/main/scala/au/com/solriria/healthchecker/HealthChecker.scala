package au.com.solriria.healthchecker

import play.api.Configuration
import play.api.inject.Injector

/** A check of one thing the application depends on, run by a health-check framework. */
trait HealthChecker {

  def description: String

  def doCheck(): HealthCheckResult
}

/**
  * The base of the checkers, holding what a health-check framework creates each of them with.
  *
  * @param description what is checked, for people reading the results.
  * @param config the checker's own configuration.
  * @param frequency the frequency in seconds that the checker will be executed.
  * @param isCritical whether or not the checker is set to critical.
  * @param injector A [[play.api.inject.Injector]] used to supply required dependencies.
  */
abstract class BaseHealthChecker(
  val description: String,
  config: Configuration,
  frequency: Long,
  isCritical: Boolean,
  injector: Injector
) extends HealthChecker

/** The outcome of one check; data carries what the check found, cause what made it fail. */
case class HealthCheckResult(
  status: HealthCheckStatus.Value,
  checker: HealthChecker,
  description: String,
  data: Option[Any],
  message: String,
  cause: Option[Throwable] = None
)

object HealthCheckStatus extends Enumeration {
  val Ok, Error, Unknown = Value
}
