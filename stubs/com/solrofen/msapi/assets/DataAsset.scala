// Stand-in for the metadata service's API model of a data asset.
package com.solrofen.msapi.assets

import com.solrofen.msapi.schema.Schema

case class DataAsset(id: String,
                     name: String,
                     parentAssetId: Option[String],
                     schema: Option[Schema],
                     keyAttributeNames: Option[List[String]],
                     persistMode: String,
                     format: Option[String],
                     partitionByExpression: Option[String],
                     saveMode: String,
                     temporary: Boolean)
