package shared.extensions

import app.database.query.TableValues

/** These rows as the list that the database writes. */
fun TableValues.toRowList(): MutableList<TableValues> = mutableListOf(this)
