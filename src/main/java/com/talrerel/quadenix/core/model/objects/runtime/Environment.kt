package com.talrerel.quadenix.core.model.objects.runtime

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.project.EnvironmentType
import com.talrerel.quadenix.core.tools.tools_3d.Point2D
import com.talrerel.quadenix.core.tools.tools_3d.PointF
import java.io.Serializable

/**
 * What a project's furniture stands in (see [EnvironmentType]), with the room or captures of
 * each kind.
 */
class Environment : Serializable {
    private var type = EnvironmentType.NONE
    private var room: Room? = null
    private val userCaptures = UserCaptures()
    private val whitePageCaptures = WhitePageCaptures()
    private val whitePageDraft = WhitePageDraft()

    fun type() = type

    fun setType(type: EnvironmentType) {
        this.type = type
    }

    /** The room; only a ROOM_3D environment has one. */
    fun room(): Room = room!!

    internal fun roomOrNull() = room

    internal fun setRoom(room: Room?) {
        this.room = room
        if (room != null) {
            type = EnvironmentType.ROOM_3D
        } else if (type == EnvironmentType.ROOM_3D) {
            type = EnvironmentType.NONE
        }
    }

    fun userCaptures() = userCaptures

    fun whitePageCaptures() = whitePageCaptures

    fun whitePageDraft() = whitePageDraft

    fun copyIn(target: Environment) {
        target.type = type
        target.room = room?.let { Room(it.configuration().copy(), it.isVisible) }
        target.userCaptures.captures.clear()
        target.userCaptures.merge(userCaptures.all())
        target.whitePageCaptures.capture = whitePageCaptures.capture
        whitePageDraft.copyIn(target.whitePageDraft)
    }

    fun clear() {
        type = EnvironmentType.NONE
        room = null
        userCaptures.captures.clear()
        whitePageCaptures.capture = null
        whitePageDraft.photo = null
        whitePageDraft.camera = null
    }

    /** The room configuration; hidden rooms stay in the project but are not shown. */
    class Room(private val configuration: Configuration, var isVisible: Boolean = true) : Serializable {
        fun configuration() = configuration
    }

    /** The photos the user took, as file paths. */
    class UserCaptures : Serializable {
        internal val captures = ArrayList<String>()

        fun all(): List<String> = ArrayList(captures)

        /** Adds the captures not already there. */
        fun merge(others: Collection<String>) {
            others.filterNot(captures::contains).forEach { captures.add(it) }
        }
    }

    /** The white-page capture, as a file path. */
    class WhitePageCaptures : Serializable {
        internal var capture: String? = null

        fun capture(): Optional<String> = Optional.fromNullable(capture)

        /** Takes the given capture, when there is one. */
        fun merge(capture: Optional<String>) {
            if (capture.isPresent) this.capture = capture.get()
        }
    }

    /**
     * A white-page capture still being made: its photo, and the camera that took it (its largest
     * picture size, focal length and sensor extent).
     */
    class WhitePageDraft : Serializable {
        internal var photo: String? = null
        internal var camera: Triple<Point2D, PointF, PointF>? = null

        fun photo(): Optional<String> = Optional.fromNullable(photo)

        fun camera(): Optional<Triple<Point2D, PointF, PointF>> = Optional.fromNullable(camera)

        fun set(photo: String, maxResolution: Point2D, focalLength: PointF, sensorSize: PointF) {
            this.photo = photo
            camera = Triple(Point2D(maxResolution.x, maxResolution.y), PointF(focalLength.x, focalLength.y), PointF(sensorSize.x, sensorSize.y))
        }

        fun copyIn(target: WhitePageDraft) {
            target.photo = photo
            target.camera = camera
        }
    }
}
