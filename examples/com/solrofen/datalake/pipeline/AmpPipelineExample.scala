// The start: does the pipeline engine's part for AmpSteps. It builds the Spark session and the PipelineContext,
// reads a CSV, calls the steps in pipeline order and writes their results as JSON into the output folder.
package com.solrofen.datalake.pipeline

import com.solrofen.datalake.pipeline.steps.AmpSteps
import com.solrofen.msapi.datacollection.DataCollection
import com.solrofen.msapi.feed.{Feed, FeedInput}
import com.solrofen.msapi.outputOptions.OutputOptions
import com.solrofen.msapi.schema.{Attribute, Schema, Type}
import com.solrofen.pipeline.PipelineContext
import com.solrofen.pipeline.steps.DataFrameWriterOptions
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

object AmpPipelineExample {
  /**
   * The first argument is the CSV path, the second the output folder, and the optional third picks
   * which AMP generator runs.
   */
  def main(args: Array[String]): Unit = {
    // lift gives None past the end of the array, so a missing third argument becomes "rdd" instead
    // of throwing.
    val mode = args.lift(2).getOrElse("rdd")
    // Any mode other than rdd, bitmap or legacy exits with status 1, and so does a wrong argument
    // count. For example, "in.csv out foo" fails the set check.
    if (args.length < 2 || args.length > 3 || !Set("rdd", "bitmap", "legacy").contains(mode)) {
      System.err.println("usage: AmpPipelineExample <input.csv> <outputDir> [rdd|bitmap|legacy]")
      sys.exit(1)
    }
    val outputDir = args(1)
    // local[2] runs Spark in this process with two worker threads, and the web UI is switched off.
    val spark = SparkSession.builder().master("local[2]").appName("AmpPipelineExample")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    // Column names come from the header line, and every column is read as a string.
    val input = spark.read.option("header", "true").csv(args(0))
    // Only the first row's data_collection_id is used. head() throws on an empty file, and Option
    // turns a null id into None.
    val dataCollection = DataCollection(Option(input.select("data_collection_id").head().getString(0)))
    // Assets registered below get their folders under dataStoreRoot through
    // derivePathAndConnector.
    val context = PipelineContext(Some(spark), Some(Map("dataStoreRoot" -> s"$outputDir/datastore", "dataCollection" -> dataCollection)))
    // Each CSV column becomes an active STRING attribute whose name and alias are the column name,
    // so alias lookup matches columns directly.
    val feed = Feed(Some("amp_example"), Some(FeedInput(Some(Schema(input.columns.toList.map(c => Attribute(c, Type.STRING, c, c, active = Some(true))))))))
    val parentAssetId = "amp_example_parent"

    if (mode == "rdd") {
      val amp = AmpSteps.ampGeneratorRDD(input, context)
      val xrefAsset = AmpSteps.createAmpAttributeXrefAsset("amp_attribute_xref", parentAssetId, context).get
      // An empty xref with attribute, value and id columns means no ids exist yet, so new values
      // are numbered from 1.
      val currentXref = spark.createDataFrame(spark.sparkContext.emptyRDD[Row],
        StructType(List(StructField("attribute", StringType), StructField("value", StringType), StructField("id", DoubleType))))
      val xref = AmpSteps.createAmpXrefDataFrame(amp, currentXref, context)
      val response = AmpSteps.buildAmpOutputOptions("local", "amp_output")
      // primaryReturn is cast to a list of OutputOptions and its first entry is used. A different
      // shape fails with ClassCastException.
      val outputOptions = response.primaryReturn.get.asInstanceOf[List[OutputOptions]].head
      // This unwraps the Option and reads the key with Map.apply, which throws if dfWriterOptions
      // is absent.
      val writerOptions = response.namedReturns.get("dfWriterOptions").asInstanceOf[DataFrameWriterOptions]
      // Both outputs share the returned format, save mode and per-file record cap.
      def write(dataFrame: DataFrame, name: String): Unit = dataFrame.write.format(writerOptions.format).mode(writerOptions.saveMode)
        .option("maxRecordsPerFile", outputOptions.maximumFileRecordCount.get.toLong).save(s"$outputDir/$name")
      write(AmpSteps.generateAmpOutputWithAttributeIds(amp, xref), outputOptions.fileName.get)
      write(AmpSteps.generateAmpXrefDataFrame(xref), xrefAsset.name)
    } else {
      // The bitmap and legacy generators take the feed schema and parent id, and their single
      // result is written as JSON to amp_<mode>, overwriting earlier runs.
      val amp = if (mode == "bitmap") AmpSteps.ampBitMapGeneratorDF(input, feed, parentAssetId, pipelineContext = context)
        else AmpSteps.ampGeneratorLegacy(input, feed, parentAssetId, pipelineContext = context)
      amp.write.mode("overwrite").json(s"$outputDir/amp_$mode")
    }
    spark.stop()
  }
}
