/*
 * A stand-in, for the tests and the example only, for one Java 8 behaviour that Elasticsearch 1.7
 * needs: RuntimeMXBean.getBootClassPath answers, where Java 9 and later throw
 * UnsupportedOperationException. JvmInfo reads it while its class loads, and the transport and a
 * node both use JvmInfo.
 */
package stubs

import java.security.ProtectionDomain

import net.bytebuddy.agent.ByteBuddyAgent
import net.bytebuddy.agent.builder.AgentBuilder
import net.bytebuddy.description.`type`.TypeDescription
import net.bytebuddy.dynamic.DynamicType
import net.bytebuddy.implementation.FixedValue
import net.bytebuddy.matcher.ElementMatchers.{ named, none }
import net.bytebuddy.utility.JavaModule

object Java8BootClassPath {

  /** Makes getBootClassPath answer "" in this JVM; the first use installs it, before any Elasticsearch class loads. */
  lazy val install: Unit = new AgentBuilder.Default()
    .disableClassFormatChanges()
    .`with`(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
    .ignore(none[TypeDescription]())
    .`type`(named[TypeDescription]("sun.management.RuntimeImpl"))
    .transform(new AgentBuilder.Transformer {
      override def transform(builder: DynamicType.Builder[_], typeDescription: TypeDescription, classLoader: ClassLoader,
                             module: JavaModule, protectionDomain: ProtectionDomain): DynamicType.Builder[_] =
        builder.method(named("getBootClassPath")).intercept(FixedValue.value(""))
    })
    .installOn(ByteBuddyAgent.install())
}
