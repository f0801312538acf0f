/*
 * The start: runs the module in a Play application, as Play loads one, and does the part of the
 * health-check framework, which is not in this project, for the checker.
 */
package example

import au.com.solriria.elasticsearch.{ ElasticSearchClient, ElasticSearchClientChecker }
import com.sksamuel.elastic4s.ElasticClient
import com.sksamuel.elastic4s.ElasticDsl._
import play.api.{ ApplicationLoader, Configuration, Environment, Mode }
import play.api.inject.BindingKey
import stubs.Java8BootClassPath

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.control.NonFatal

/** Indexes each argument as a book's title into books/book through the client named main, then checks the client. */
object Example {

  def main(args: Array[String]): Unit = {
    // Any JVM that creates the client needs the stand-in before an Elasticsearch class loads.
    Java8BootClassPath.install
    val context = ApplicationLoader.createContext(Environment.simple(mode = Mode.Dev), Map("config.file" -> "example/application.conf"))
    val app = ApplicationLoader(context).load(context)
    try {
      val client: ElasticClient = app.injector.instanceOf(BindingKey(classOf[ElasticSearchClient]).qualifiedWith("main"))
      try args.foreach(title => client.execute(index into "books" / "book" fields ("title" -> title) refresh true).await)
      catch { case NonFatal(e) => println(s"Indexing failed: $e") }

      val settings = app.configuration.getConfig("healthcheck.elasticsearch").getOrElse(Configuration.empty)
      val result = new ElasticSearchClientChecker(settings, 60, true, app.injector).doCheck()
      println(s"${result.status}: ${result.message}")
    } finally {
      Await.result(app.stop(), 30.seconds)
    }
    // After a rebuild, the non-daemon threads of the shared pool in object ElasticSearchClient keep the JVM alive.
    System.exit(0)
  }
}
