/*
 * Checks SimpleParser's operator precedence, left grouping, literals and missing-variable error.
 * Each expression runs against a fixed set of variables through SimpleVariableResolver, and
 * evaluate's two-element boolean array is compared as a whole.
 */
package omd.common.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SimpleParserTest {

    private static boolean[] eval(String expr) throws Exception {
        return new SimpleParser(expr, new SimpleVariableResolver(
                new String[] { "Q1", "Q2", "Q3", "Q4", "B1", "planned", "S1" },
                new String[] { "0", "0", "2", "25", "true", "6", "temp" })).evaluate();
    }

    @Test
    public void operatorsBindByPrecedence() throws Exception {
        // && binds tighter than ||, so this reads (6 != 0 && 6 != 0) || 6 != 0.
        assertArrayEquals(new boolean[] { true, true }, eval("planned != Q1 && planned != Q2 || planned != Q2"));
        assertArrayEquals(new boolean[] { false, true }, eval("!B1 == true"));
        // Arithmetic binds tighter than comparison: 2 * 2 + 1 = 5 and 25 / 5 = 5, so 5 >= 5 holds.
        assertArrayEquals(new boolean[] { true, true }, eval("Q3 * 2 + 1 >= Q4 / 5"));
        assertArrayEquals(new boolean[] { true, true }, eval("Q4 - 5 * 2 == 15"));
        assertArrayEquals(new boolean[] { true, true }, eval("(Q1 + 1) * 3 == 3"));
    }

    @Test
    public void chainsOfMinusAndDivideGroupFromTheLeft() throws Exception {
        // Left grouping: (25 - 5) - 3 = 17, whereas grouping from the right would give 23.
        assertArrayEquals(new boolean[] { true, true }, eval("Q4 - 5 - 3 == 17"));
        // (25 / 5) / 5 = 1, whereas 25 / (5 / 5) would be 25.
        assertArrayEquals(new boolean[] { true, true }, eval("Q4 / 5 / 5 == 1"));
    }

    @Test
    public void nestedChainsOfOrAndAndLeaveOnlyTheirResult() throws Exception {
        // The inner || chain must leave a single boolean, true because Q3 is 2, to compare with
        // B1.
        assertArrayEquals(new boolean[] { true, true }, eval("B1 == (Q1 > 1 || Q1 > 2 || Q3 > 1)"));
        assertArrayEquals(new boolean[] { true, true }, eval("false == (Q3 > 1 && Q3 > 0 && Q1 > 1)"));
    }

    @Test
    public void literals() throws Exception {
        assertArrayEquals(new boolean[] { true, true }, eval("S1 == 'temp' && S1 == \"temp\""));
        assertArrayEquals(new boolean[] { true, false }, eval("1.5 < 2 && true"));
    }

    @Test
    public void variableWithoutValueFails() {
        try {
            eval("Q9 == 1");
            fail();
        } catch (Exception e) {
            // The message names the unresolved variable exactly.
            assertEquals("No value for variable Q9", e.getMessage());
        }
    }
}
