/*
 * Declares a logging interface with four levels, each taking either a message alone or a message
 * plus a throwable.
 */
package com.octo.avro

trait LoggerWrapper {

  def info(message: String)
  def warn(message: String)
  def error(message: String)
  def debug(message: String)
  
  def info(message: String, t: Throwable)
  def warn(message: String, t: Throwable)
  def error(message: String, t: Throwable)
  def debug(message: String, t: Throwable)

}
