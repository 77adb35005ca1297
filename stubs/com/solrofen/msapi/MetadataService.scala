// Stand-in for the metadata service, which cannot be had here: an in-memory registry of data assets.
package com.solrofen.msapi

import com.solrofen.msapi.assets.DataAsset

import scala.collection.concurrent.TrieMap

object MetadataService {
  private val assets = TrieMap[String, DataAsset]()

  def register(asset: DataAsset): DataAsset = {
    assets.put(asset.id, asset)
    asset
  }

  def findByNameAndParentId(name: String, parentAssetId: Option[String]): Option[DataAsset] =
    assets.values.find(a => a.name == name && a.parentAssetId == parentAssetId)
}
