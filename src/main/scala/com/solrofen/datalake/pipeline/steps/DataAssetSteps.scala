/*
 * Metadata steps for data assets: matching schema attributes to DataFrame columns, looking up and
 * registering assets in MetadataService, and placing an asset's data on disk.
 * createDataStoreDataAsset builds a DataAsset with a fresh id and registers it, and
 * getDataAssetByNameAndParentId finds one by name and parent. derivePathAndConnector turns an
 * asset into a folder under the dataStoreRoot global, and DataSteps reads and writes parquet at
 * that folder.
 */
package com.solrofen.datalake.pipeline.steps

import com.solrofen.msapi.MetadataService
import com.solrofen.msapi.assets.DataAsset
import com.solrofen.msapi.schema.Schema
import com.solrofen.pipeline.annotations.StepObject
import com.solrofen.pipeline.{PipelineContext, PipelineStepResponse}
import org.apache.spark.sql.DataFrame

import java.util.UUID

@StepObject
object DataAssetSteps {

  case class PathAndConnector(path: String)

  /**
   * Maps each schema attribute name to the DataFrame column that holds it, found by the attribute's name or alias.
   */
  def generateAliasMapForDataFrame(dataFrame: DataFrame, schema: Schema, caseSensitive: Option[Boolean]): Map[String, String] = {
    // With caseSensitive left as None, comparison ignores case, so column "STATE" matches alias
    // "state".
    val same = (a: String, b: String) => if (caseSensitive.getOrElse(false)) a == b else a.equalsIgnoreCase(b)
    // An attribute with no matching column is left out, and the first matching column wins. For
    // example, attribute region with alias state over column STATE gives "region" -> "STATE".
    schema.attributes.flatMap(a => dataFrame.columns.find(c => same(c, a.name) || same(c, a.alias)).map(a.name -> _)).toMap
  }

  def getDataAssetByNameAndParentId(name: String, parentAssetId: Option[String],
                                    pipelineContext: PipelineContext): PipelineStepResponse =
    // The lookup's Option becomes the primary return, with no named returns.
    PipelineStepResponse(MetadataService.findByNameAndParentId(name, parentAssetId), None)

  /**
   * Registers a data store data asset under the parent asset and returns it as the primary return.
   */
  def createDataStoreDataAsset(name: String,
                               schema: Option[Schema],
                               parentAssetId: String,
                               payLoad: Option[String] = None,
                               keyAttributeNames: Option[List[String]] = None,
                               persistMode: String = "APPEND",
                               format: Option[String] = None,
                               partitionByExpression: Option[String] = None,
                               saveMode: String = "OVERWRITE",
                               createOnly: Option[Boolean] = None,
                               newVersion: Option[Boolean] = None,
                               deleteExisting: Boolean = false,
                               isTemp: Boolean = false,
                               isExternal: Boolean = false,
                               pipelineContext: PipelineContext): PipelineStepResponse = {
    // Each call gets a new random UUID, so calling twice with the same name registers two separate
    // assets.
    val asset = DataAsset(UUID.randomUUID().toString, name, Some(parentAssetId), schema, keyAttributeNames, persistMode,
      format, partitionByExpression, saveMode, isTemp)
    PipelineStepResponse(Some(MetadataService.register(asset)), None)
  }

  /**
   * The asset's data lives under the "dataStoreRoot" global, in a folder for its parent asset.
   */
  def derivePathAndConnector(dataAsset: DataAsset, pipelineContext: PipelineContext): PathAndConnector = {
    // The call throws NoSuchElementException when the context has no dataStoreRoot global.
    val root = pipelineContext.getGlobal("dataStoreRoot").get.toString
    // For example, root /tmp/ds, parent p1 and name x give /tmp/ds/p1/x.
    PathAndConnector(s"$root/${dataAsset.parentAssetId.getOrElse("")}/${dataAsset.name}")
  }
}
