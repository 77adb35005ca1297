package com.solrofen.datalake.pipeline.steps

import com.solrofen.msapi.assets.DataAsset
import com.solrofen.msapi.feed.Feed
import com.solrofen.pipeline.PipelineContext
import com.solrofen.pipeline.annotations.StepObject
import org.apache.spark.sql.DataFrame

@StepObject
object DataSteps {

  /**
   * Writes the DataFrame as parquet to the asset's path, with its save mode and partition columns.
   */
  def writeDataFrameToDataAsset(dataFrame: DataFrame, dataAsset: Option[DataAsset], feed: Option[Feed],
                                pipelineContext: PipelineContext): Unit = {
    val asset = dataAsset.get
    dataFrame.write
      .mode(asset.saveMode)
      .partitionBy(asset.partitionByExpression.toList.flatMap(_.split(",").map(_.trim)): _*)
      .parquet(DataAssetSteps.derivePathAndConnector(asset, pipelineContext).path)
  }

  /**
   * Reads the asset's path back as parquet, partition columns included.
   */
  def loadDataFrameFromDataAsset(dataAsset: Option[DataAsset], pipelineContext: PipelineContext): DataFrame =
    pipelineContext.sparkSession.get.read.parquet(DataAssetSteps.derivePathAndConnector(dataAsset.get, pipelineContext).path)
}
