/*
 * Checks MathCalculator.evaluateExpression for operator precedence, percent forms, brackets with
 * implied multiplication and unreadable input. Numeric results are compared through the evaluate
 * helper within 1e-9, and the unreadable cases expect null rather than an exception.
 */
package com.velvatia.studios.ndial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MathCalculatorTest {

    /**
     * The result is cast to Number and widened to double, so an integer result and a floating one
     * compare the same way.
     */
    private static double evaluate(String expression) {
        return ((Number) MathCalculator.evaluateExpression(expression)).doubleValue();
    }

    @Test
    public void plainArithmeticFollowsOperatorPrecedence() {
        assertEquals(14.0, evaluate("2+3*4"), 1e-9);
    }

    @Test
    public void percentageForms() {
        // "a%b" is a percent of b; "a op b%" applies b percent relative to a.
        assertEquals(10.0, evaluate("20%50"), 1e-9);
        // 200+10% adds ten percent of 200, giving 220, and the minus form gives 180. The * and /
        // forms use the bare fraction 0.1, so 200*0.1 is 20 and 200/0.1 is 2000.
        assertEquals(220.0, evaluate("200+10%"), 1e-9);
        assertEquals(180.0, evaluate("200-10%"), 1e-9);
        assertEquals(20.0, evaluate("200*10%"), 1e-9);
        assertEquals(2000.0, evaluate("200/10%"), 1e-9);
    }

    @Test
    public void bracketsWithImpliedMultiplication() {
        assertEquals(14.0, evaluate("2(3+4)"), 1e-9);
        // The inner bracket is worked first: 3(1+1)+1 is 7, then 2 times 7 is 14, then 14*3 is 42.
        assertEquals(42.0, evaluate("2(3(1+1)+1)*3"), 1e-9);
        assertEquals(21.0, evaluate("(1+2)(3+4)"), 1e-9);
        assertEquals(9.0, evaluate("(1+2)3"), 1e-9);
    }

    @Test
    public void unreadableInputGivesNull() {
        // Each case fails in a different way: a dangling operator, an unclosed bracket and an
        // extra closing bracket.
        assertNull(MathCalculator.evaluateExpression("2+*"));
        assertNull(MathCalculator.evaluateExpression("(2+3"));
        assertNull(MathCalculator.evaluateExpression("2+3)"));
    }
}
