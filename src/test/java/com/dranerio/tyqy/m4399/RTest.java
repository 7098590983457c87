/*
 * Uses reflection to check that the generated resource class R is consistent. Each nested class
 * must hold static int ids whose top byte is 0x7f and whose second byte is one type code unique to
 * that class, with no id repeated. Each styleable index constant must select, from its array, the
 * attr id it names. Both tests build on the shared helper that collects a class's static int
 * fields.
 */
package com.dranerio.tyqy.m4399;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

public class RTest {

    /**
     * Maps each static int field's name to its value, reading with getInt(null) since no instance
     * exists. Fields of type int[] are skipped, so for styleable this yields only the index
     * constants.
     */
    private static Map<String, Integer> intConstants(Class<?> type) throws IllegalAccessException {
        Map<String, Integer> constants = new HashMap<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
                constants.put(field.getName(), field.getInt(null));
            }
        }
        return constants;
    }

    /** Job 1: R.<type>.<name>, each id in its own type's nested class. */
    @Test
    public void everyIdCarriesTheTypeOfItsNestedClass() throws Exception {
        Set<String> names = new TreeSet<>();
        Map<Integer, String> typeOwners = new HashMap<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            names.add(type.getSimpleName());
            // Styleable ints are array indexes rather than resource ids, so they would fail the
            // 0x7f package check.
            if (type == R.styleable.class) {
                continue;
            }
            Map<String, Integer> constants = intConstants(type);
            assertFalse(type.getSimpleName() + " is empty", constants.isEmpty());
            int typeByte = -1;
            Set<Integer> seen = new HashSet<>();
            for (Map.Entry<String, Integer> constant : constants.entrySet()) {
                String where = type.getSimpleName() + "." + constant.getKey();
                int id = constant.getValue();
                assertEquals(where + " package byte", 0x7f, id >>> 24);
                if (typeByte < 0) {
                    // The first id seen fixes the type byte for the whole class; for example,
                    // 0x7f030012 gives 0x03.
                    typeByte = (id >>> 16) & 0xff;
                }
                assertEquals(where + " type byte", typeByte, (id >>> 16) & 0xff);
                assertTrue(where + " repeats an id", seen.add(id));
            }
            // put returns the previous owner of the type byte, so null proves no other nested
            // class used it.
            String other = typeOwners.put(typeByte, type.getSimpleName());
            assertEquals("type byte shared with " + other, null, other);
        }
        assertEquals(new TreeSet<>(Arrays.asList("anim", "array", "attr", "bool", "color", "dimen",
                "drawable", "id", "integer", "layout", "mipmap", "raw", "string", "style", "styleable", "xml")), names);
    }

    /** Job 2: R.styleable.X[R.styleable.X_a] is R.attr.a. */
    @Test
    public void styleableIndexesPointAtTheirAttributes() throws Exception {
        Map<String, Integer> attrs = intConstants(R.attr.class);
        Map<String, int[]> arrays = new HashMap<>();
        for (Field field : R.styleable.class.getDeclaredFields()) {
            if (field.getType() == int[].class) {
                arrays.put(field.getName(), (int[]) field.get(null));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("AlignTextView", "TextSeekBar", "m4399OpeSmoothProgressBar")),
                arrays.keySet());
        for (int[] ids : arrays.values()) {
            for (int id : ids) {
                assertTrue(Integer.toHexString(id) + " is no attr", attrs.containsValue(id));
            }
        }
        for (Map.Entry<String, Integer> index : intConstants(R.styleable.class).entrySet()) {
            String name = index.getKey();
            // Splits at the first underscore: "TextSeekBar_foo" gives array "TextSeekBar" and attr
            // "foo", so array names must contain no underscore, though attr names may.
            String array = name.substring(0, name.indexOf('_'));
            Integer attr = attrs.get(name.substring(array.length() + 1));
            assertNotNull(name + " has no attr", attr);
            assertNotNull(name + " has no array", arrays.get(array));
            // An index outside the array's bounds throws ArrayIndexOutOfBoundsException instead of
            // failing the assertion.
            assertEquals(name, (int) attr, arrays.get(array)[index.getValue()]);
        }
    }
}
