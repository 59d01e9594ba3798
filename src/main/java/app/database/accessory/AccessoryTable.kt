package app.database.accessory

/**
 * Accessory table schema utilities
 */
object AccessoryTable {
    /**
     * Create table SQL for an accessory table
     *
     * @param tableName The name of the accessory table to create
     * @return SQL table creation statement
     */
    fun createTableSql(tableName: String): String {
        // The table name is appended unquoted, so it must be a plain SQL identifier. Only _id is
        // the key; name, guidance, config_target and rotation_increment may be null.
        val sb = StringBuilder().append("CREATE TABLE ").append(tableName).append(" (")
            .append("_id")
            .append(" INTEGER")
            .append(" PRIMARY KEY").append(",")
            .append("object_id")
            .append(" INTEGER")
            .append(" NOT NULL").append(",")
            .append("object_type")
            .append(" TEXT")
            .append(" NOT NULL").append(",")
            .append("target_id")
            .append(" INTEGER")
            .append(" NOT NULL").append(",")
            .append("name")
            .append(" TEXT")
            .append(",").append("guidance")
            .append(" TEXT")
            .append(",").append("config_target")
            .append(" TEXT")
            .append(",").append("rotation_increment")
            .append(" INTEGER")
            .append(" )")
        return sb.toString()
    }
}
