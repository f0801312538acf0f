package au.com.solriria.elasticsearch

import javax.inject.{Inject, Provider, Singleton}

import play.api.inject._
import play.api._

import scala.concurrent.Future
import scala.util.Try

/** The module for elastic search. */
class ElasticSearchModule extends Module {

  // scalastyle:off method.name
  override def bindings(environment: Environment, configuration: Configuration): Seq[Binding[_]] = {
    // Without an elasticsearch section, no clients are bound.
    val elasticSearchConfig = configuration.getConfig("elasticsearch").getOrElse(Configuration.empty)

    elasticSearchConfig.subKeys.toSeq.flatMap { key =>
      // A sub-key whose value is not an object yields no binding: getConfig throws for it.
      Try(elasticSearchConfig.getConfig(key)).toOption.flatten.map { config =>
        Logger.debug(s"Creating elastic search client [$key].")
        bind[ElasticSearchClient].qualifiedWith(key).to(new NamedElasticSearchProvider(key, config)).in(classOf[Singleton])
      }
    }
  }

  /**
    * The provider that will be used to create a named instance of the [[au.com.solriria.elasticsearch.ElasticSearchClient]] that can
    * be injected with the String qualifier.
    *
    * @param name The name of the instance.
    * @param configuration The configuration to provision the client with.
    */
  class NamedElasticSearchProvider(name: String, configuration: Configuration) extends Provider[ElasticSearchClient] {

    /**
     * The provider is created with new inside bindings, before any injector exists, so the
     * injector can only arrive by member injection after binding.
     */
    @Inject
    private var injector: Injector = _

    /**
      * TODO Move this to a base class that handles the lifecycle for the various modules.
      */
    lazy val get: ElasticSearchClient = {
      // Being lazy, this builds one client and registers one stop hook, however often get is
      // called.
      val lifecycle = injector.instanceOf[ApplicationLifecycle]
      val client = new ElasticSearchClientImpl(name, configuration)

      // The client is closed when the application stops.
      lifecycle.addStopHook { () =>
        Logger.info("Shutting down ElasticSearch client...")
        client.close()
        Logger.info("Shut down ElasticSearch client.")
        Future.successful(())
      }
      client
    }
  }

}
