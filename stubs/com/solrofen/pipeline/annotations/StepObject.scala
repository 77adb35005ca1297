// Stand-in for the pipeline engine's marker of an object whose public methods are steps.
package com.solrofen.pipeline.annotations

class StepObject extends scala.annotation.StaticAnnotation
