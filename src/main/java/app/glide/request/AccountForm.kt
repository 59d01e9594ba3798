package app.glide.request

/** The account form, by its kinds of field. */
object AccountForm {
    enum class FieldKind { NAME, CUSTOMER, LOGIN }
}
