// Stand-in for the pipeline engine's DataFrame writer options.
package com.solrofen.pipeline.steps

case class DataFrameWriterOptions(format: String, saveMode: String)
