/*
 * Collects key/value pairs in the order they are added and prints them as one Lua table
 * constructor.
 */
package com.bririrex.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 按加入顺序生成 Lua 表构造式，例如 {["code"]=0,["msg"]="ok",["setting"]=false}
 */
public class LuaTable {
    private final List<String> entries = new ArrayList<>();

    public void add(String key, Object value) {
        // Null becomes nil, and numbers and booleans are written bare. Any other value is quoted
        // by its toString, so add("msg", "a\"b") gives ["msg"]="a\"b".
        entries.add("[" + quote(key) + "]=" + (value == null ? "nil"
                : value instanceof Number || value instanceof Boolean ? value.toString() : quote(value.toString())));
    }

    private static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Backslash, double quote, newline, carriage return and NUL are escaped; other
                // characters pass through as they are.
                case '\0': sb.append("\\0"); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    @Override
    public String toString() {
        // With no entries added, this gives {}.
        return "{" + String.join(",", entries) + "}";
    }
}
