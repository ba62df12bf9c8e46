/*
 * PostgreSQL dialect of SQLParser. It splits table references into [database, schema, table] and
 * rebuilds a SELECT that adds the rendition, unique-key, geometry and X/Y columns to the selected
 * ones. Identifiers are double-quoted and literals single-quoted.
 */
package com.obbelio.map.util.odbc;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PostgresSQLParser extends SQLParser {

    public PostgresSQLParser(String queryString) {
        super(queryString);
    }

    @Override
    protected void addTable(String fullTableName, int dotPos) {
        String database = null;
        String schema = null;
        String tableName = null;
        if (dotPos >= 0) {
            schema = fullTableName.substring(0, dotPos);
            if (schema != null && schema.indexOf(".") >= 0) {
                String[] parts = schema.split("\\.");
                if (parts != null && parts.length == 2) {
                    database = parts[0];
                    schema = parts[1];
                }
            }
            tableName = fullTableName.substring(dotPos + 1);
        } else {
            schema = "";
            tableName = fullTableName;
        }
        tables.add(new String[]{chop(database), chop(schema), chop(tableName)});
    }

    @Override
    public String buildQuery() {
        StringBuilder result = new StringBuilder("Select ");
        List<String> cols = new ArrayList<>(fields.size());
        if (fields.size() > 0) {
            cols.addAll(fields);
        } else {
            cols.addAll(tableColumns);
        }
        String defaultSymbolColumn = null;
        if (renditionColumn == null) {
            if (symbol != null) {
                defaultSymbolColumn = quoteLiteral(symbol) + " AS REND_VAL_ALIAS";
                cols.add(defaultSymbolColumn);
                finalRenditionColumn = "REND_VAL_ALIAS";
                finalRenditionType = "mapbasic";
            }
        } else {
            if (!cols.contains(renditionColumn)) {
                cols.add(renditionColumn);
            }
            finalRenditionColumn = renditionColumn;
            finalRenditionType = "mapbasic";
        }

        if (uniqueKey != null) {
            for (String key : uniqueKey) {
                if (!cols.contains(key)) {
                    cols.add(key);
                }
            }
        }
        if (geometryField != null && !"NO_COLUMN".equals(geometryField) && !cols.contains(geometryField)) {
            cols.add(geometryField);
        }
        if (xField != null && yField != null && !"NO_COLUMN".equals(xField) && !"NO_COLUMN".equals(yField)) {
            if (!cols.contains(xField)) {
                cols.add(xField);
            }
            if (!cols.contains(yField)) {
                cols.add(yField);
            }
        }
        // Every column is quoted except the default symbol expression, which is already a literal
        // with an alias.
        for (int i = 0; i < cols.size(); i++) {
            if (!StringUtils.equals(cols.get(i), defaultSymbolColumn)) {
                cols.set(i, addQuotes(cols.get(i)));
            }
        }
        String rc = addQuotes(renditionColumn);
        // The rendition column is in cols by now, so its quoted form is found and wrapped.
        // Example: symbol S1 and column style give coalesce("style", 'S1') AS "style".
        if (rc != null && symbol != null) {//add default symbol for empty rendition values
            if (cols.contains(rc)) {
                int i = cols.indexOf(rc);
                String newColumn = "coalesce(" + rc + ", " + quoteLiteral(symbol) + ") AS " + rc;
                cols.set(i, newColumn);
            }
        }
        result.append(StringUtils.join(cols, ", "));
        result.append(" From ");
        // The schema prefix is written only when non-empty; the database part is never emitted.
        if (StringUtils.isNotEmpty(tables.get(0)[1])) {
            result.append(addQuotes(tables.get(0)[1])).append(".");
        }
        result.append(addQuotes(tables.get(0)[2]));
        if (whereClause != null) {
            // Drops one trailing semicolon so the clause can be embedded.
            if (whereClause.endsWith(";")) {
                whereClause = whereClause.substring(0, whereClause.length() - 1);
            }
            result.append(" Where ").append(whereClause);
        }
        return result.toString();
    }

    /**
     * Returns null or empty input unchanged. Otherwise it wraps the value in double quotes and
     * doubles inner quotes (my"col becomes "my""col"), unless the value already starts or ends
     * with a double quote.
     */
    private String addQuotes(String stringValue) {
        if (stringValue != null && !"".equals(stringValue)) {
            if ('"' != stringValue.charAt(0) && '"' != stringValue.charAt(stringValue.length() - 1)) {
                return "\"" + stringValue.replace("\"", "\"\"") + "\"";
            }
        }
        return stringValue;
    }

    /**
     * Wraps in single quotes and doubles apostrophes, so O'Hara becomes 'O''Hara'. The callers
     * reach it only with a non-null symbol.
     */
    private String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
