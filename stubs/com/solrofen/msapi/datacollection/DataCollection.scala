// Stand-in for the metadata service's API model of a data collection.
package com.solrofen.msapi.datacollection

case class DataCollection(rootDataCollectionId: Option[String])
