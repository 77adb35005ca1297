package com.solrofen.datalake.pipeline.steps

import com.solrofen.datalake.pipeline.PipelineUtils
import com.solrofen.datalake.pipeline.utils.AmpUtils
import com.solrofen.msapi.assets.DataAsset
import com.solrofen.msapi.datacollection.DataCollection
import com.solrofen.msapi.feed.Feed
import com.solrofen.msapi.outputOptions.OutputOptions
import com.solrofen.msapi.schema.{Attribute, Schema, Type}
import com.solrofen.pipeline.annotations.StepObject
import com.solrofen.pipeline.{PipelineContext, PipelineStepResponse}
import com.solrofen.pipeline.steps.DataFrameWriterOptions
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DataTypes, DoubleType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row, SaveMode}

import java.util.UUID.randomUUID
import scala.collection.parallel.ForkJoinTaskSupport

@StepObject
object AmpSteps {

  private val logger = Logger.getLogger(this.getClass)
  private val RAND_MAX = 100000

  def ampBitMapGeneratorDF(dataFrame: DataFrame, feed: Feed, parentAssetId: String, threadCount: Option[Int] = Some(1),
                           pipelineContext: PipelineContext): DataFrame = {
    logger.info("Running Amp Generator with multiple DataFrame writes")
    // Get the input schema
    val inputSchema = feed.input.get.schema.get
    val inputAliasMap = DataAssetSteps.generateAliasMapForDataFrame(dataFrame,inputSchema,Some(false))
    val idField = "mbid"
    val maxRand = 10000
    // Create a temporary data asset definition
    val tmpAsset = AmpUtils.createTempAmpOutputAsset(feed, parentAssetId, pipelineContext)
    // Iterate through the dataset on each attribute
    inputSchema.attributes.filter(a => a.active.nonEmpty && a.active.get).filterNot(a => List(idField,"data_collection_id","record_id").contains(inputAliasMap(a.name))).foreach(a => {
      val inputAttributeName = inputAliasMap(a.name) // Remap attribute name in case it is aliased
    if (a.name != idField) {
      // Grab the columns needed for processing
      val newDF = dataFrame.select(col("data_collection_id"), lit(a.name).as("attribute"), col(inputAttributeName).as("original_value"), regexp_replace(lower(col(inputAttributeName)), "\\W+", "_").as("safe_value"), col(idField))
        .repartitionByRange(col("attribute"),floor(rand().multiply(maxRand)).mod(2))
      // Every attribute is written to the same temporary asset, and the load afterwards reads back
      // all of them together.
      DataSteps.writeDataFrameToDataAsset(newDF, Some(tmpAsset), Some(feed), pipelineContext = pipelineContext)
    }
    })
    // Load all the temporary data
    DataSteps.loadDataFrameFromDataAsset(Some(tmpAsset), pipelineContext)
  }
  /**
   * Creates the necessary AMP data from the output of the amp base dataset. This step will use the default rootCollectionId from the DataCollection
   * global value.
   *
   * @param dataFrame         The base dataframe to create amp data from.
   * @param feed              The feed that created the base dataframe.
   * @param parentAssetId     The parent asset related to the feed used to store all amp data.
   * @param threadCount       The number of threads to use when generating amp data. Defaults to 1.
   * @param pipelineContext   The pipeline context.
   * @return The amp base dataframe.
   */
  def ampGeneratorLegacy(dataFrame: DataFrame,
                         feed: Feed,
                         parentAssetId: String,
                         threadCount: Option[Int] = Some(1),
                         pipelineContext: PipelineContext): DataFrame = {
    logger.info("Running Amp Generator with Legacy Logic")
    // The DataFrame is persisted because it is scanned once per attribute and then once per
    // distinct value.
    val persistDF = dataFrame.persist()
    val inputSchema = feed.input.get.schema.get
    // Setup alias map in case fields are aliased
    val inputAliasMap = DataAssetSteps.generateAliasMapForDataFrame(persistDF,inputSchema,Some(false))
    val idField = "mbid"
    // This fails if the dataCollection global is missing. When the collection has no root id, the
    // literal "dcid" is used.
    val rootCollectionId = pipelineContext.getGlobal("dataCollection").get.asInstanceOf[DataCollection].rootDataCollectionId.getOrElse("dcid")
    val tmpAsset = AmpUtils.createTempAmpOutputAsset(feed, parentAssetId, pipelineContext)
    val assetPath = DataAssetSteps.derivePathAndConnector(tmpAsset, pipelineContext).path

    logger.info("getting distinct list of attribute")
    inputSchema.attributes.filter(a => a.active.nonEmpty && a.active.get).filterNot(a => List(idField,"data_collection_id","record_id").contains(inputAliasMap(a.name))).foreach(c => {
      val inputAttributeName = inputAliasMap(c.name) // Remap attribute name in case it is aliased
    // All distinct values of the attribute are collected to the driver, and each one triggers its
    // own filter-and-write job.
    val values = persistDF.select(col(inputAttributeName)).distinct().collect().map(_ get 0)
      val pValues = values.par
      // threadCount must be Some. The pool size caps how many value writes for one attribute run
      // at once.
      val pool = new scala.concurrent.forkjoin.ForkJoinPool(threadCount.get)
      pValues.tasksupport = new ForkJoinTaskSupport(pool)
      pValues.foreach(v => {
        logger.info(s"getting list of unique values for attribute $c value $v")
        if (c.name != idField) {
          // In local mode, this is a local file path - in a cluster, it is an ADLS path
          val attributeValuePath = s"$assetPath/data_collection_id=$rootCollectionId/attribute=$inputAttributeName"
          persistDF.filter(persistDF(inputAttributeName) === v)
            .select(col(inputAttributeName).as("original_value"), regexp_replace(lower(col(inputAttributeName)), "\\W+", "_").as("safe_value"), col(idField))
            .write
            .mode(SaveMode.Append)
            // The value writes share this folder: each task commits its files straight into it, and
            // no job removes the _temporary folder that the other writes still use.
            .option("mapreduce.fileoutputcommitter.algorithm.version", "2")
            .option("mapreduce.fileoutputcommitter.cleanup.skipped", "true")
            .parquet(attributeValuePath)
        }
      })
      pool.shutdown()
    })
    persistDF.unpersist()
    DataSteps.loadDataFrameFromDataAsset(Some(tmpAsset), pipelineContext)
  }

  def ampGeneratorRDD(dataFrame: DataFrame,
                      pipelineContext: PipelineContext): DataFrame = {
    val maxRand = 10000
    logger.info("Running Amp Generator using RDD")
    // Records without an mbid are dropped, since every output row is keyed by mbid.
    val data = dataFrame
      .where("mbid is not null")
      .rdd
      .flatMap(r => {
        // TODO Add alias map functionality to this step
        r.schema.filterNot(a => List("mbid","data_collection_id","record_id").contains(a.name.toLowerCase)).map(a => {
          // Null values produce no AMP row.
          if (!r.isNullAt(r.schema.fieldIndex(a.name))) {
            val origValue = r.get(r.schema.fieldIndex(a.name)).toString
            // The first replace folds each run of non-word characters into one underscore. The
            // second collapses underscores that were already in the value. "N/A" becomes "n_a", "#
            // A" becomes "_a", and "__1234" becomes "_1234".
            val cleanValue = origValue.toLowerCase.replaceAll("\\W+","_").replaceAll("_+","_")
            // A value that starts with a special character will yield a "clean value" that starts with a _
            // A value that is __1234 has a valid value in 1234 even though an underscore remains after creating the "clean value"
            // Some values have the same number of characters like N/A and # A; this gets around that issue
            // When looking for the existence of non-clean characters, they should always be removed from the original value prior to the comparison
            if (!origValue.trim.isEmpty && !cleanValue.replace("_","").isEmpty) {
             // getString requires data_collection_id and mbid to be string columns. The five
             // fields must stay in the same order as the schema built below.
             Row(r.getString(r.schema.fieldIndex("data_collection_id")), a.name, origValue, cleanValue, r.getString(r.schema.fieldIndex("mbid")))
            } else {
              // Row.empty marks a dropped value. The size filter after flatMap removes these rows
              // before the DataFrame is built.
              Row.empty
            }
          } else {
            Row.empty
          }
        })
      }).filter(r => r.size > 0)
    val schema = StructType(List(
      StructField("data_collection_id", DataTypes.StringType),
      StructField("attribute", DataTypes.StringType),
      StructField("original_value", DataTypes.StringType),
      StructField("clean_value", DataTypes.StringType),
      StructField("mbid", DataTypes.StringType)))
    // The random term is always 0 or 1, so each attribute is range-split into at most two
    // partitions instead of landing in a single one.
    pipelineContext.sparkSession.get.createDataFrame(data, schema).repartitionByRange(col("attribute"),floor(rand().multiply(maxRand)).mod(2))
  }

  /**
   * Generate a new AMP XREF DataFrame using the current maximum value. This may be used when creating a new amp attribute xref table.
   *
   * @param dataFrame         The amp attribute data frame containing columns: attribute, clean_value
   * @param xrefDataFrame     The current amp attribute xref dataframe used to lookup current values.
   * @param pipelineContext   The pipeline context
   * @return A dataframe containing the attribute xref id
   */
  def createAmpXrefDataFrame(dataFrame: DataFrame, xrefDataFrame: DataFrame,
                             pipelineContext: PipelineContext): DataFrame = {
    // Calculate the starting index
    val maxIdResults = xrefDataFrame.select(max(col("id"))).collect()
    // max over an empty xref, or one with only null ids, still returns one row holding null. That
    // case starts numbering at 0, so the first new id is 1.
    val maxXrefId = if (maxIdResults.nonEmpty && !maxIdResults.head.isNullAt(0)) {
      // getDouble requires the xref id column to be DoubleType, which matches the schema written
      // below.
      maxIdResults.head.getDouble(0)
    } else {
      0
    }

    // Find the missing values and add unique IDs
    val rows = dataFrame
      .select(col("attribute"), col("clean_value").as("value"))
      .distinct().alias("left")
      .join(xrefDataFrame.alias("right"),Seq("attribute","value"),"leftouter")
      .select(col("left.attribute"), col("left.value"), col("right.id"))
      .repartition(1)
      .orderBy(col("right.id").asc_nulls_first)
      .rdd
      .zipWithIndex()
      .map(r => {
        // Nulls sort first and zipWithIndex numbers rows in that sorted order, so the n new values
        // get indices 0..n-1 and ids maxXrefId+1..maxXrefId+n. With a current max of 41 and three
        // new values, the new ids are 42, 43 and 44. Rows already in the xref keep their stored
        // id.
        val id = if (r._1.isNullAt(r._1.fieldIndex("id"))) { r._2 + maxXrefId + 1} else { r._1.getDouble(r._1.fieldIndex("id"))}
        Row(r._1.getString(r._1.fieldIndex("attribute")),r._1.getString(r._1.fieldIndex("value")),id)
      })

    pipelineContext.sparkSession.get.createDataFrame(rows,
      StructType(List(
        StructField("attribute", StringType, nullable = false),
        StructField("value", StringType, nullable = false),
        StructField("id", DoubleType, nullable = false)
      )))
  }

  /**
   * Create the attribute xref asset use to store the amp attribute data.
   *
   * @param name              The name of the attribute xref data asset.
   * @param parentAssetId     The parent asset used to store all amp data.
   * @param pipelineContext   The pipeline context.
   * @return The AMP attribute xref data asset.
   */
  def createAmpAttributeXrefAsset(name: String,
                                  parentAssetId: String,
                                  pipelineContext: PipelineContext): Option[DataAsset] = {
    val existing = DataAssetSteps.getDataAssetByNameAndParentId(name, Some(parentAssetId), pipelineContext).primaryReturn
    // Creation is refused when an asset of that name already exists under the parent.
    if (existing.nonEmpty) {
      PipelineUtils.throwPipelineException(s"Asset exists with name [$name] under parentAssetId [$parentAssetId]", pipelineContext)
      None
    } else {
      val xrefSchema = Schema(List(
        Attribute("attribute", Type.STRING, "attribute", "attribute", id = Some(randomUUID.toString), active = Some(true)),
        Attribute("value", Type.STRING, "value", "value", id = Some(randomUUID.toString), active = Some(true)),
        Attribute("id", Type.NUMBER, "id", "id", id = Some(randomUUID.toString), active = Some(true))
      ))

        // The key attributes match the join keys used by createAmpXrefDataFrame and
        // generateAmpOutputWithAttributeIds, so UPSERT keeps one id per attribute and value pair.
        DataAssetSteps.createDataStoreDataAsset(
          name = name,
          schema = Some(xrefSchema),
          parentAssetId = parentAssetId,
          payLoad = None,
          keyAttributeNames = Some(List("attribute","value")),
          persistMode = "UPSERT",
          format = Some("DELTALAKE"),
          createOnly = Some(true),
          isTemp = false,
          isExternal = false,
          pipelineContext = pipelineContext
        ).primaryReturn.asInstanceOf[Option[DataAsset]]
    }
  }

  /**
   * Generates an amp output dataframe with an array of attribute ids for each record.
   *
   * @param attributeDataFrame The amp attribute data frame containing columns: attribute, original_value, safe_value, mbid
   * @param xrefDataFrame      The amp attribute xref data frame containing columns: id, attribute, value
   * @return A dataframe containing the amp data in the output format.
   */
  def generateAmpOutputWithAttributeIds(attributeDataFrame: DataFrame,
                                        xrefDataFrame: DataFrame): DataFrame = {
    // The left outer join gives a null attribute_id to values missing from the xref. collect_set
    // drops nulls and duplicates, so such a record gets a shorter id array, or an empty one. The
    // xref is broadcast, so it must fit in executor memory. The input must carry a clean_value
    // column, as ampGeneratorRDD produces.
    attributeDataFrame
      .select(col("attribute"), col("clean_value").as("value"), col("mbid") )
      .join(broadcast(xrefDataFrame), Seq("attribute","value"), "leftouter")
      .select(col("id").cast(LongType).as("attribute_id"), col("mbid"))
      .groupBy(col("mbid"))
      .agg(collect_set("attribute_id").as("attribute_ids"))
  }

  /**
   * Reshapes the AMP XREF DataFrame into a long id and a combined attribute_value column.
   *
   * @param xrefDataFrame The current amp attribute xref dataframe containing columns: id, attribute, value
   * @return A dataframe containing the attribute xref id
   */
  def generateAmpXrefDataFrame(xrefDataFrame: DataFrame): DataFrame = {
    // The attribute "state" with the value "tx" becomes "state_tx". The id is truncated from
    // double to long.
    xrefDataFrame.select(col("id").cast(LongType), concat(col("attribute"), lit("_"), col("value")).as("attribute"))
  }
  /**
   * Build output options from amp output
   */
  def buildAmpOutputOptions(connectorId: String,
                            outputFileName: String): PipelineStepResponse = {
    // The JSON output is split into files of at most one million records each.
    val maxRecords = 1000000
    // Write/overwrite the JSON file
    val outputOptions = OutputOptions(connectorId,
      Some(outputFileName),
      filePrefix=Some("%DATE%"),
      fileExtension=Some("json"),
      saveMode = Some("OVERWRITE"),
      writeMode = Some("FILE"),
      recordTag = Some("json"),
      maximumFileRecordCount = Some(maxRecords))
    val dfWriterOptions = DataFrameWriterOptions(format = "json", saveMode = "OVERWRITE")
    PipelineStepResponse(Some(List(outputOptions)), Some(Map[String, Any]("outputOptions"->outputOptions, "dfWriterOptions"->dfWriterOptions)))
  }
}
