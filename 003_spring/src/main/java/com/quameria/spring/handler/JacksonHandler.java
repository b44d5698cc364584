/*
 * Stores Jackson JsonNode values as JSON text through MyBatis. A write sends the node's toString
 * as a string parameter. Each of the three read paths fetches the column as a string and parses it
 * with one shared ObjectMapper. A value for which TimiJava.isEmpty holds reads back as null
 * instead of being parsed.
 */
package com.quameria.spring.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.java.TimiJava;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedTypes;

/**
 * MyBatis Jackson JsonNode（含 ObjectNode、ArrayNode 等子类）↔ JSON 文本处理器，由类型处理器包扫描注册
 */
@MappedTypes(JsonNode.class)
public class JacksonHandler extends BaseTypeHandler<JsonNode> {

    /**
     * A configured ObjectMapper is thread-safe, so one static instance serves every read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, JsonNode parameter, JdbcType jdbcType) throws SQLException {
        ps.setString(i, parameter.toString());
    }

    @Override
    public JsonNode getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toNode(rs.getString(columnName));
    }

    @Override
    public JsonNode getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toNode(rs.getString(columnIndex));
    }

    @Override
    public JsonNode getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toNode(cs.getString(columnIndex));
    }

    private JsonNode toNode(String json) throws SQLException {
        if (TimiJava.isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            // Malformed JSON is rethrown as SQLException with the Jackson error as its cause, so
            // it comes up through MyBatis like any other column read failure.
            throw new SQLException("invalid JSON column value", e);
        }
    }
}
