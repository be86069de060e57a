/*
 * Checks every public field of ResourceIds by reflection. A field named X_INDEX_n must hold n and
 * be below the length of the int array field X. Every other field must be an int array in strictly
 * ascending order.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourceIdsTest {
    @Test
    public void indicesNameTheirPositionInAscendingArrays() throws Exception {
        for (Field field : ResourceIds.class.getFields()) {
            String name = field.getName();
            int at = name.indexOf("_INDEX_");
            // A match must come after at least one character, because a name that starts with
            // "_INDEX_" would leave no array name before it.
            if (at > 0) {
                int[] array = (int[]) ResourceIds.class.getField(name.substring(0, at)).get(null);
                int index = field.getInt(null);
                // Seven is the length of "_INDEX_", so for a field named "ATTRS_INDEX_3" this
                // expects the value 3 and looks up the array ATTRS.
                assertEquals(name, Integer.parseInt(name.substring(at + 7)), index);
                assertTrue(name, index < array.length);
            } else {
                // Any field without "_INDEX_" is cast to int[], so a field of another type fails
                // here with ClassCastException.
                int[] array = (int[]) field.get(null);
                for (int i = 1; i < array.length; i++)
                    assertTrue(name, array[i - 1] < array[i]);
            }
        }
    }
}
