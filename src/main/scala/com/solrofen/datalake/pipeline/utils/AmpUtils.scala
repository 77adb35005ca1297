/*
 * Creates a temporary data-store asset under a given parent asset and returns it. The asset holds
 * five nullable string columns and is named from the feed id and the Spark application id. The
 * work is delegated to DataAssetSteps.createDataStoreDataAsset, so the pipeline context must carry
 * a Spark session.
 */
package com.solrofen.datalake.pipeline.utils

import java.util.UUID

import com.solrofen.datalake.pipeline.steps.DataAssetSteps
import com.solrofen.msapi.assets.DataAsset
import com.solrofen.msapi.feed.Feed
import com.solrofen.msapi.schema.{Attribute, Schema, Type}
import com.solrofen.pipeline.PipelineContext

object AmpUtils {
  private[datalake] def createTempAmpOutputAsset(feed: Feed, parentAssetId: String, pipelineContext: PipelineContext): DataAsset = {
    // Each attribute gets a fresh random UUID as its id, so two calls never share attribute ids.
    val outputSchema = Schema(List(
      Attribute("data_collection_id", Type.STRING, "data_collection_id", "data_collection_id", id = Some(UUID.randomUUID().toString), nullable = Some(true)),
      Attribute("attribute", Type.STRING, "attribute", "attribute", id = Some(UUID.randomUUID().toString), nullable = Some(true)),
      Attribute("original_value", Type.STRING, "original_value", "original_value", id = Some(UUID.randomUUID().toString), nullable = Some(true)),
      Attribute("safe_value", Type.STRING, "safe_value", "safe_value", id = Some(UUID.randomUUID().toString), nullable = Some(true)),
      Attribute("mbid", Type.STRING, "mbid", "mbid", id = Some(UUID.randomUUID().toString), nullable = Some(true))
    ))
    // The call to sparkSession.get throws if the pipeline context has no Spark session.
    val applicationId = pipelineContext.sparkSession.get.sparkContext.applicationId
    // For feed id "f1" and application id "app-7" the name is "f1_app-7_tmp", and a missing feed
    // id gives "_app-7_tmp". The asset is partitioned by data_collection_id and then attribute,
    // appends rows and keeps existing data. The final .get and cast throw if there is no primary
    // return or it is not a DataAsset.
    DataAssetSteps.createDataStoreDataAsset(s"${feed.id.getOrElse("")}_${applicationId}_tmp", Some(outputSchema), parentAssetId = parentAssetId, partitionByExpression = Some("data_collection_id,attribute"), saveMode = "APPEND", newVersion = Some(true), deleteExisting = false, isTemp = true, pipelineContext = pipelineContext)
      .primaryReturn.get.asInstanceOf[DataAsset]
  }
}
