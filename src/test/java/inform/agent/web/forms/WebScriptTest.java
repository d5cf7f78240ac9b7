/*
 * Checks that WebScript.required adds to a map only those library names a script actually uses,
 * mapped to their static.wcl.libs keys.
 */
package inform.agent.web.forms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The browser libraries a form script needs */
class WebScriptTest {
    @Test
    void findsLibrariesUsedByTheScriptOnly() {
        Map<String, String> required = new TreeMap<>();
        WebScript.required("var d = Dates.now(); Strings.trim(x); var y = MyColors.x; // Colors.z\n"
                + "var s = 'FormatManager.a'; DataTypesX.q();", required);
        // MyColors and DataTypesX do not match, and names inside a comment or a string literal are
        // not counted.
        assertEquals(Map.of("static.wcl.libs.Dates", "Dates", "static.wcl.libs.Strings", "Strings"), required);
        // A null script adds nothing and does not throw.
        WebScript.required(null, required);
        assertEquals(2, required.size());
    }
}
