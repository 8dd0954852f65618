/*
 * Reads the file named by the args system property and runs each line as a static call on
 * GameSDKProxy, or on LuaHelper when the name has that prefix. Each line prints as "> ", a
 * non-null return value as "= ", and then each Lua answer that Host logged as "< ". Host builds
 * the game activity, and call fills each method's parameters from the text after the method name.
 */
package com.mitetor.example;

import android.app.Activity;

import com.bririrex.sdk.GameSDKProxy;
import com.bririrex.sdk.LuaHelper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the game's Lua calls in the file named by -Dargs, one a line, as the Lua-Java bridge
 * passes them: a method of GameSDKProxy (or LuaHelper.method), then its params (JSON text, a
 * Lua function id last where the method takes one). Prints each Lua answer as the engine gets it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        System.out.println();
        try {
            // Lines read as UTF-8. Blank lines are skipped, and so are lines whose first character
            // is '#'; a '#' after leading spaces is still run as a call.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("args")), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                Object returned = call(host.game, line.trim());
                if (returned != null) {
                    System.out.println("= " + returned);
                }
                // A call that returns nothing gets up to 5000 ms for its first Lua answer. A call
                // that returns a value gets no wait for the first one, only the short settle
                // inside luaAnswers.
                for (String answer : host.luaAnswers(returned == null ? 5000 : 0)) {
                    System.out.println("< " + answer);
                }
            }
        } finally {
            host.close();
        }
    }

    /**
     * The first method on the target class with a matching name is used, whatever its parameter
     * count, and it must be static because the call has no receiver.
     */
    private static Object call(Activity game, String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        Class<?> target = GameSDKProxy.class;
        String name = parts[0];
        if (name.startsWith("LuaHelper.")) {
            target = LuaHelper.class;
            name = name.substring("LuaHelper.".length());
        }
        for (Method method : target.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // Fills the parameters from last to first. Each int takes the last space-separated
            // word off rest, a String takes all of what remains, and any other type gets the
            // activity. For example, "pay {"a":1} 7" against (Activity, String, int) gives 7, then
            // {"a":1}, then game.
            for (int i = types.length - 1; i >= 0; i--) {
                if (types[i] == int.class) {
                    int space = rest.lastIndexOf(' ');
                    args[i] = Integer.parseInt(rest.substring(space + 1));
                    // With no space left, the whole rest was that number, so rest becomes empty.
                    rest = space < 0 ? "" : rest.substring(0, space).trim();
                } else if (types[i] == String.class) {
                    args[i] = rest;
                } else {
                    args[i] = game;
                }
            }
            return method.invoke(null, args);
        }
        throw new IllegalArgumentException("no such call: " + parts[0]);
    }
}
