/*
 * Throws a PipelineException with the message; returning Nothing lets a call fit any expression.
 */
package com.solrofen.datalake.pipeline

import com.solrofen.pipeline.{PipelineContext, PipelineException}

object PipelineUtils {
  def throwPipelineException(message: String, pipelineContext: PipelineContext): Nothing =
    throw PipelineException(message)
}
