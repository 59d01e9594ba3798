/*
 * Defines the documents table and its copy documents_temp from one column layout, along with their
 * index SQL. DocumentTableSqlBuilder is the single source of that layout, so a column change there
 * reaches both tables, while the temp table carries only one index.
 */
package app.database.schema.tables

import app.database.query.QueryBuilder.SortOrder
import app.database.schema.IndexSqlBuilder
import com.google.common.base.Joiner

object DocumentTable {
    object DocumentTableSqlBuilder {
        /**
         * Columns are appended in a fixed order, each followed by a comma, so the UNIQUE clause
         * comes directly after last_modification.
         */
        fun createTableSql(tableName: String): String {
            val sb = StringBuilder()
            sb.append("CREATE TABLE ").append(tableName).append(" (")
            sb.append("_id").append(" INTEGER")
            sb.append(" PRIMARY KEY").append(",")
            sb.append("internal_id").append(" INTEGER").append(",")
            sb.append("internal_type").append(" TEXT").append(",")
            sb.append("url").append(" VARCHAR").append(",")
            sb.append("size").append(" INTEGER").append(",")
            sb.append("position").append(" INTEGER").append(",")
            sb.append("fileable_id").append(" INTEGER").append(",")
            sb.append("fileable_type").append(" VARCHAR").append(",")
            sb.append("file_type").append(" VARCHAR").append(",")
            sb.append("directory").append(" VARCHAR").append(",")
            // downloaded and ignored are NOT NULL, so every insert must supply both.
            sb.append("downloaded").append(" BOOLEAN").append(" NOT NULL").append(",")
            sb.append("ignored").append(" BOOLEAN").append(" NOT NULL").append(",")
            sb.append("last_modification").append(" DATETIME").append(",")
            // Joiner writes internal_type,fileable_type,internal_id, and inserting a second row
            // with the same triple aborts the statement.
            sb.append(" UNIQUE (")
            Joiner.on(',').appendTo(sb, "internal_type", "fileable_type", "internal_id")
            sb.append(") ON CONFLICT ABORT ")
            sb.append(" )")
            return sb.toString()
        }
    }

    val createTableSql: String = DocumentTableSqlBuilder.createTableSql("documents")


    /**
     * fileableIndex and fileIndex cover the same columns in a different order, because an index
     * serves lookups on its leading columns.
     */
    val fileableIndex = IndexSqlBuilder.createIndexSql("documents", SortOrder.ASC, "fileable_id", "file_type", "fileable_type")

    val fileIndex = IndexSqlBuilder.createIndexSql("documents", SortOrder.ASC, "file_type", "fileable_type", "fileable_id")

    val downloadedIndex = IndexSqlBuilder.createIndexSql("documents", SortOrder.ASC, "downloaded", "ignored")

    val internalIndex = IndexSqlBuilder.createIndexSql("documents", SortOrder.ASC, "internal_id", "internal_type")

    object TempDocumentTable {
        val tempCreateTableSql = DocumentTableSqlBuilder.createTableSql("documents_temp")

        val tempInternalIndex = IndexSqlBuilder.createIndexSql("documents_temp", SortOrder.ASC, "internal_id", "internal_type", "last_modification")
    }
}
