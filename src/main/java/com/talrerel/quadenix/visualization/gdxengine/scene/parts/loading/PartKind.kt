package com.talrerel.quadenix.visualization.gdxengine.scene.parts.loading

/** The kind of part a chooser loads onto a target. */
enum class PartKind { SHADE, ACCESSORY, THEME }
