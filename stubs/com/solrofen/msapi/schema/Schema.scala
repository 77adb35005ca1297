// Stand-in for the metadata service's API model of a schema.
package com.solrofen.msapi.schema

object Type extends Enumeration {
  val STRING, NUMBER = Value
}

case class Attribute(name: String,
                     `type`: Type.Value,
                     alias: String,
                     description: String,
                     id: Option[String] = None,
                     active: Option[Boolean] = None,
                     nullable: Option[Boolean] = None)

case class Schema(attributes: List[Attribute])
