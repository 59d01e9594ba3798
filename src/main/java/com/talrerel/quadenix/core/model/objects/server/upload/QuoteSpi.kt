/*
 * Builds the payload for a quote request: a Quote over one sendable per furnished configuration,
 * then one project-info sendable. The whole payload is wrapped with the session token. The
 * constructor is private, so instances come from fullConfiguration.
 */
package com.talrerel.quadenix.core.model.objects.server.upload

import com.talrerel.quadenix.core.model.objects.runtime.SenderFormResult
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import java.io.File

/**
 * Nests the base quote map under "talrerelFile" beside the session token. LinkedHashMap keeps
 * that key order.
 */
class QuoteSpi private constructor(sendables: List<Sendable>, private val sessionToken: String) : Quote(sendables) {
    override fun toSimpleMap(): MutableMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        map["sessionID"] = sessionToken
        map["talrerelFile"] = super.toSimpleMap()
        return map
    }

    companion object {
        @JvmStatic
        fun fullConfiguration(itemsToSend: List<ProjectRecapView>, formResult: SenderFormResult,
                              sessionToken: String,
                              base64Encoder: (File) -> String): QuoteSpi {
            val sendableList: MutableList<Sendable> = ArrayList()
            var photoPath: String? = null
            for (projectRecapView in itemsToSend) {
                // Views whose configuration has no furniture are skipped entirely and give no
                // photo.
                if (projectRecapView.configuration.hasFurniture()) {
                    // The last furnished project with a photo wins, and projects without one keep
                    // the earlier path. Photos A, none, B give B; A, none give A.
                    photoPath = projectRecapView.project().photo().orNull() ?: photoPath
                    sendableList.add(
                        QuoteSpiConfiguration(projectRecapView.configuration))
                }
            }
            // Only one file is encoded, after the loop. If no project had a photo, the encoder is
            // never called and the value stays null.
            val photoB64 = photoPath?.let { base64Encoder(File(it)) }
            // Project info always comes last, after every configuration.
            sendableList.add(QuoteSpiProjectInfo(formResult, photoB64))
            return QuoteSpi(sendableList, sessionToken)
        }
    }
}
