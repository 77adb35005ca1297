// Stand-in for the metadata service's API model of a feed and its input.
package com.solrofen.msapi.feed

import com.solrofen.msapi.schema.Schema

case class FeedInput(schema: Option[Schema])

case class Feed(id: Option[String], input: Option[FeedInput])
