// Stand-in for the pipeline engine, which loads step objects and calls their steps: only what the steps use.
package com.solrofen.pipeline

import org.apache.spark.sql.SparkSession

case class PipelineContext(sparkSession: Option[SparkSession], globals: Option[Map[String, Any]]) {
  def getGlobal(name: String): Option[Any] = globals.flatMap(_.get(name))
}

case class PipelineStepResponse(primaryReturn: Option[Any], namedReturns: Option[Map[String, Any]])

case class PipelineException(message: String) extends Exception(message)
