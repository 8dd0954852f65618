/*
 * Checks that LuaTable renders entries in insertion order as a Lua table constructor, with
 * bracketed quoted keys, numbers and booleans bare, and null written as nil.
 */
package com.bririrex.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LuaTableTest {

    @Test
    public void writesALuaTableConstructorInOrder() {
        LuaTable table = new LuaTable();
        // Its quote and backslash come out escaped.
        table.add("msg", "say \"hi\"\\");
        table.add("code", 0);
        table.add("setting", false);
        table.add("com.mitetor.gems60", "US$0.99");
        table.add("imei", null);
        assertEquals("{[\"msg\"]=\"say \\\"hi\\\"\\\\\",[\"code\"]=0,[\"setting\"]=false,"
                + "[\"com.mitetor.gems60\"]=\"US$0.99\",[\"imei\"]=nil}", table.toString());
    }
}
