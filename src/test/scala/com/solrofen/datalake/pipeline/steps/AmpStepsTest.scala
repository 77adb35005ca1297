/*
 * Exercises AmpSteps on a small four-record DataFrame through one shared local Spark session and
 * PipelineContext. The generator tests compare sets of (attribute, original value, safe value,
 * mbid) rows, which shows how nulls, blanks, symbols and aliases are handled. Other tests check
 * xref id numbering, output with attribute ids, one-asset-per-parent registration and the JSON
 * output options.
 */
package com.solrofen.datalake.pipeline.steps

import com.solrofen.msapi.datacollection.DataCollection
import com.solrofen.msapi.feed.{Feed, FeedInput}
import com.solrofen.msapi.outputOptions.OutputOptions
import com.solrofen.msapi.schema.{Attribute, Schema, Type}
import com.solrofen.pipeline.steps.DataFrameWriterOptions
import com.solrofen.pipeline.{PipelineContext, PipelineException}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.Assert._
import org.junit.Test

import java.nio.file.Files

/**
 * JUnit makes a new instance for each test method, so the session and context live in the
 * companion object, created lazily once.
 */
object AmpStepsTest {
  lazy val spark: SparkSession = SparkSession.builder().master("local[2]").appName("AmpStepsTest")
    .config("spark.ui.enabled", "false")
    .getOrCreate()
  /**
   * Assets registered by the tests are stored under a new temporary folder.
   */
  lazy val context: PipelineContext = PipelineContext(Some(spark), Some(Map(
    "dataStoreRoot" -> Files.createTempDirectory("datastore").toString,
    "dataCollection" -> DataCollection(Some("dc1")))))
}

class AmpStepsTest {
  import AmpStepsTest._
  import spark.implicits._

  /**
   * m3 has a null code and the fourth record a null mbid, while "N/A" and "# A" carry symbols.
   */
  private val input = Seq(("dc1", "m1", "TX", "N/A"), ("dc1", "m2", "CA", "# A"), ("dc1", "m3", "TX", null), ("dc1", null, "NY", "x"))
    .toDF("data_collection_id", "mbid", "state", "code")
  private def feed(attributes: Attribute*) = Feed(Some("feed1"), Some(FeedInput(Some(Schema(attributes.toList)))))
  private def active(name: String, alias: String) = Attribute(name, Type.STRING, alias, name, active = Some(true))
  private val inputFeed = feed(input.columns.map(c => active(c, c)): _*)
  /**
   * Safe values are lower-cased with symbol runs turned to underscores, as in "N/A" to n_a and "#
   * A" to _a. m3's null code has no row here, but NY and x keep rows with a null mbid.
   */
  private val stateAndCode = Set(List("state", "TX", "tx", "m1"), List("state", "TX", "tx", "m3"), List("state", "CA", "ca", "m2"),
    List("state", "NY", "ny", null), List("code", "N/A", "n_a", "m1"), List("code", "# A", "_a", "m2"), List("code", "x", "x", null))

  /**
   * Comparing sets ignores row order and collapses duplicate rows.
   */
  private def rows(df: DataFrame, columns: String*): Set[List[Any]] =
    df.select(columns.map(col): _*).collect().map(_.toSeq.toList).toSet
  private def ampRows(df: DataFrame) = rows(df, "attribute", "original_value", "safe_value", "mbid")
  private def xref(entries: (String, String, Double)*) = entries.toDF("attribute", "value", "id")

  @Test def ampBitMapGeneratorDFFindsAliasedColumnsAndKeepsEveryValue(): Unit = {
    val aliased = feed(active("data_collection_id", "data_collection_id"), active("mbid", "mbid"), active("region", "STATE"), active("code", "code"))
    val result = AmpSteps.ampBitMapGeneratorDF(input, aliased, "bitmap", pipelineContext = context)
    // Attribute region is found through alias STATE, so the state rows carry the name region. The
    // bitmap generator also adds a row for m3's null code.
    assertEquals(stateAndCode.map(r => if (r.head == "state") "region" :: r.tail else r) + List("code", null, null, "m3"), ampRows(result))
    assertEquals(Set(List("dc1")), rows(result, "data_collection_id"))
  }

  @Test def ampGeneratorLegacyKeepsEveryValueOfEachAttribute(): Unit = {
    // Running with one and with three threads, each under its own parent, must give the same rows.
    for ((parent, threads) <- Seq("legacy1" -> Some(1), "legacy3" -> Some(3))) {
      val result = AmpSteps.ampGeneratorLegacy(input, inputFeed, parent, threads, context)
      assertEquals(stateAndCode, ampRows(result))
      assertEquals(Set(List("dc1")), rows(result, "data_collection_id"))
    }
  }

  @Test def ampGeneratorRDDDropsNullBlankSymbolOnlyValuesAndRecordsWithoutMbid(): Unit = {
    // m4 adds a blank state and a symbol-only code. The expected rows leave those out, along with
    // both rows of the record whose mbid is null.
    val withBlank = input.union(Seq(("dc1", "m4", " ", "?!")).toDF())
    assertEquals(Set(List("dc1", "state", "TX", "tx", "m1"), List("dc1", "state", "TX", "tx", "m3"), List("dc1", "state", "CA", "ca", "m2"),
      List("dc1", "code", "N/A", "n_a", "m1"), List("dc1", "code", "# A", "_a", "m2")),
      rows(AmpSteps.ampGeneratorRDD(withBlank, context), "data_collection_id", "attribute", "original_value", "clean_value", "mbid"))
  }

  @Test def createAmpXrefDataFrameNumbersNewValuesAfterTheHighestId(): Unit = {
    val amp = AmpSteps.ampGeneratorRDD(input, context)
    val pairs = Set(List("state", "tx"), List("state", "ca"), List("code", "n_a"), List("code", "_a"))
    val fresh = AmpSteps.createAmpXrefDataFrame(amp, xref(), context)
    assertEquals(pairs, rows(fresh, "attribute", "value"))
    assertEquals(Set(1.0, 2.0, 3.0, 4.0), fresh.collect().map(_.getDouble(2)).toSet)

    // The highest existing id is 41, so tx keeps 41 and the three new pairs get 42 to 44. zz is
    // absent from the AMP, so it drops out.
    val grown = AmpSteps.createAmpXrefDataFrame(amp, xref(("state", "tx", 41.0), ("state", "zz", 7.0)), context)
    assertEquals(pairs, rows(grown, "attribute", "value"))
    assertEquals(Set(List("state", "tx", 41.0)), rows(grown.where("value = 'tx'"), "attribute", "value", "id"))
    assertEquals(Set(42.0, 43.0, 44.0), grown.where("value != 'tx'").collect().map(_.getDouble(2)).toSet)
  }

  @Test def createAmpAttributeXrefAssetRegistersOncePerParent(): Unit = {
    val asset = AmpSteps.createAmpAttributeXrefAsset("amp_attribute_xref", "parentA", context).get
    assertEquals(List("attribute", "value", "id"), asset.schema.get.attributes.map(_.name))
    assertEquals((Some(List("attribute", "value")), "UPSERT", Some("DELTALAKE")), (asset.keyAttributeNames, asset.persistMode, asset.format))
    // A second registration under the same name and parent throws, while a different parent
    // succeeds.
    val refused = assertThrows(classOf[PipelineException], () => AmpSteps.createAmpAttributeXrefAsset("amp_attribute_xref", "parentA", context))
    assertEquals("Asset exists with name [amp_attribute_xref] under parentAssetId [parentA]", refused.getMessage)
    assertTrue(AmpSteps.createAmpAttributeXrefAsset("amp_attribute_xref", "parentB", context).nonEmpty)
  }

  @Test def generateAmpOutputWithAttributeIdsCollectsKnownIdsPerRecord(): Unit = {
    val output = AmpSteps.generateAmpOutputWithAttributeIds(AmpSteps.ampGeneratorRDD(input, context),
      xref(("state", "tx", 1.0), ("state", "ca", 2.0), ("code", "n_a", 3.0)))
    // Each mbid collects the ids of its known pairs. _a has no xref id, so m2 gets only 2, and the
    // null-mbid record is absent.
    assertEquals(Map("m1" -> Set(1L, 3L), "m2" -> Set(2L), "m3" -> Set(1L)),
      output.collect().map(r => r.getString(0) -> r.getSeq[Long](1).toSet).toMap)
  }

  @Test def generateAmpXrefDataFrameJoinsAttributeAndValue(): Unit = {
    val result = AmpSteps.generateAmpXrefDataFrame(xref(("state", "tx", 41.0)))
    // The Double id comes back as a Long, and attribute becomes attribute_value, as in state_tx.
    assertEquals(LongType, result.schema("id").dataType)
    assertEquals(Set(List(41L, "state_tx")), rows(result, "id", "attribute"))
  }

  @Test def buildAmpOutputOptionsGivesJsonFileOptions(): Unit = {
    val response = AmpSteps.buildAmpOutputOptions("connector1", "amp_output")
    // The expected options are a %DATE% prefix, json extension and record tag, OVERWRITE, FILE
    // write mode and a one-million-record cap.
    val options = OutputOptions("connector1", Some("amp_output"), Some("%DATE%"), Some("json"), Some("OVERWRITE"), Some("FILE"), Some("json"), Some(1000000))
    assertEquals(Some(List(options)), response.primaryReturn)
    assertEquals(Some(Map("outputOptions" -> options, "dfWriterOptions" -> DataFrameWriterOptions("json", "OVERWRITE"))), response.namedReturns)
  }
}
