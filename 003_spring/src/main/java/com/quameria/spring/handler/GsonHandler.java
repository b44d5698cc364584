/*
 * Stores Gson JSON values in a text column through MyBatis and reads them back. Writes store the
 * element's JSON text, and the three read overloads pass the column string to toElement, which
 * parses it.
 */
package com.quameria.spring.handler;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.quameria.java.TimiJava;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * MyBatisPlus JSON ↔ String 处理器。
 *
 * <h3>使用</h3>
 *
 * <pre>
 * &#064;TableField(typeHandler = GsonHandler.class)
 * private JsonObject attr;
 * </pre>
 */
public class GsonHandler extends BaseTypeHandler<JsonElement> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, JsonElement parameter, JdbcType jdbcType) throws SQLException {
        // BaseTypeHandler calls this only for non-null values, and toString gives compact JSON
        // text such as {"a":1}.
        ps.setString(i, parameter.toString());
    }

    @Override
    public JsonElement getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toElement(rs.getString(columnName));
    }

    @Override
    public JsonElement getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toElement(rs.getString(columnIndex));
    }

    @Override
    public JsonElement getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        // Stored-procedure outputs are read with getNString, unlike the two ResultSet overloads.
        return toElement(cs.getNString(columnIndex));
    }

    /**
     * Text that TimiJava.isNotEmpty rejects and the JSON literal null both return null rather than
     * JsonNull. Malformed text makes JsonParser throw JsonSyntaxException.
     */
    private JsonElement toElement(String json) {
        if (TimiJava.isNotEmpty(json)) {
            JsonElement el = JsonParser.parseString(json);
            if (el.isJsonObject()) {
                return el.getAsJsonObject();
            }
            if (el.isJsonArray()) {
                return el.getAsJsonArray();
            }
            if (el.isJsonPrimitive()) {
                return el.getAsJsonPrimitive();
            }
        }
        return null;
    }
}
