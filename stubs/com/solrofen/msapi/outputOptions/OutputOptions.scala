// Stand-in for the metadata service's API model of a feed's output options.
package com.solrofen.msapi.outputOptions

case class OutputOptions(connectorId: String,
                         fileName: Option[String],
                         filePrefix: Option[String] = None,
                         fileExtension: Option[String] = None,
                         saveMode: Option[String] = None,
                         writeMode: Option[String] = None,
                         recordTag: Option[String] = None,
                         maximumFileRecordCount: Option[Int] = None)
