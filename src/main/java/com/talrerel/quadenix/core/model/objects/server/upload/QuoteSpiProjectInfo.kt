/*
 * Builds the "project" map from the sender form. It holds an optional base64 photo, the client's
 * last and first names, email and project name, and four consent flags.
 */
package com.talrerel.quadenix.core.model.objects.server.upload

import com.talrerel.quadenix.core.model.enums.cart.SenderFormField
import com.talrerel.quadenix.core.model.objects.runtime.SenderFormResult

class QuoteSpiProjectInfo(private val formResult: SenderFormResult,
                          private val base64ProjectPhoto: String?) : SendableObject {
    override fun attributeName(): String {
        return "project"
    }

    override fun toSimpleMap(): MutableMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        // The photo_base64 key is left out when there is no photo, and comes first otherwise.
        if (null != base64ProjectPhoto) {
            map["photo_base64"] = base64ProjectPhoto
        }
        // Missing form values become empty strings, so these keys are always present.
        map["client_last_name"] = formResult.stringValueOf(SenderFormField.LAST_NAME) ?: ""
        map["client_first_name"] = formResult.stringValueOf(SenderFormField.FIRST_NAME) ?: ""
        map["client_email"] = formResult.stringValueOf(SenderFormField.EMAIL) ?: ""
        map["project_name"] = formResult.stringValueOf(SenderFormField.PROJECT_NAME) ?: ""
        // All four allow flags are always false, whatever the form holds.
        map["allow_email_usage"] = false
        map["allow_sms_usage"] = false
        map["allow_phone_usage"] = false
        map["allow_mail_usage"] = false
        return map
    }
}
