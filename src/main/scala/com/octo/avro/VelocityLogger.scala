/*
 * Adapts Velocity's LogChute callbacks to the LoggerWrapper held by ScalaGeneratorAvro, mapping
 * Velocity level ids onto wrapper calls.
 */
package com.octo.avro

import org.apache.velocity.runtime.RuntimeServices
import org.apache.velocity.runtime.log.LogChute

class VelocityLogger extends LogChute {

 /**
  * Read once when the instance is built, so later reassignment elsewhere doesn't reach this chute.
  */
 val wrapper = ScalaGeneratorAvro.logger
 
 def init(rs: RuntimeServices) {  }
 
 def log(level: Int, message: String) {
    level match {
      // TRACE has no wrapper counterpart and folds into debug; unrecognised ids fall back to info.
      case LogChute.TRACE_ID => wrapper.debug(message)
      case LogChute.DEBUG_ID => wrapper.debug(message)
      case LogChute.INFO_ID => wrapper.info(message)
      case LogChute.WARN_ID => wrapper.warn(message)
      case LogChute.ERROR_ID => wrapper.error(message)
      case _ => wrapper.info(message)
    }
  }
 
  override def log(level: Int, message: String, t: Throwable) {
    level match {
      case LogChute.TRACE_ID => wrapper.debug(message, t)
      case LogChute.DEBUG_ID => wrapper.debug(message, t)
      case LogChute.INFO_ID => wrapper.info(message, t)
      case LogChute.WARN_ID => wrapper.warn(message, t)
      case LogChute.ERROR_ID => wrapper.error(message, t)
      case _ => wrapper.info(message, t)
    }
  }
 
  // Every level reports enabled, so Velocity never drops a message on level grounds.
  override def isLevelEnabled(level: Int): Boolean =  true
}
