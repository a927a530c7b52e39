/*
 * Defines an unchecked exception whose message and cause both default to null.
 */
package com.octo.avro

/**
 * Either argument may be omitted, and null is passed on unchanged.
 */
class ScalaGeneratorAvroException(message: String = null, cause: Throwable = null)
  extends RuntimeException(message, cause)
