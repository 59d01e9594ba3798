package app.database.schema.queries

import com.talrerel.quadenix.core.model.interfaces.Taggable

/**
 * Trigger to clean up tag links when a project gets deleted
 */
object ProjectDeleteTrigger {
    /**
     * Fires once per deleted project row, where old._id is that row's id. IF NOT EXISTS lets this
     * run again without error.
     */
    val createTriggerSql = "CREATE TRIGGER IF NOT EXISTS project_delete_cleanup" + " AFTER DELETE ON " + "project" +
            " BEGIN" + " DELETE FROM " + "local_tag_link" +
            " WHERE " + "taggable_id" + " = old." + "_id" +
            " AND " + "taggable_type" + " = \"" + Taggable.TaggableType.PROJECT.dbValue +
            "\";" + " END;"
}
