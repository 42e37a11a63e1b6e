package com.velvatia.studios.ndial;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Evaluates calculator input by rewriting percentages into plain numbers, collapsing each
 * parenthesised group into its value, then handing the flat string to exp4j.
 */
public class MathCalculator {

    /**
     * Returns a boxed Double, or null when exp4j cannot parse or evaluate the final string. A null
     * expression throws NullPointerException at the first contains call.
     */
    public static Object evaluateExpression(String expression) {
        // Handle basic arithmetic operations
        return evaluateBasicExpression(expression);

    }

    private static Object evaluateBasicExpression(String expression) {
        if (expression.contains("%")) {
            // Check if the expression contains a pure clean percentage (e.g. 20%20)
            Pattern percentagePattern = Pattern.compile("\\d+%\\d+");
            // If any "a%b" pair appears, those pairs are rewritten first, and then any "a+b%" left
            // in the same input, so "20%50+200+10%" gives 10.0+220.0.
            Matcher percentageMatcher = percentagePattern.matcher(expression);
            if (percentageMatcher.find()) {
                // Pure clean percentage detected, use handlePercentage
                expression = handleComplexPercentage(handlePercentage(expression));
            } else {
                // Complex percentage detected (e.g., 2+2%), use handleComplexPercentage
                expression = handleComplexPercentage(expression);
            }
        }

        // Handle parenthesis multiplication and evaluation
        return evaluateWithExp4j(handleParenthesisMultiplication(expression));
    }

    private static String handleParenthesisMultiplication(String expression) {
        // Handle scenarios where parentheses are used for multiplication
        String updatedExpression = expression.replaceAll("(\\d)\\(", "$1*(");
        // Holds the positions of '(' not yet closed. An unmatched ')' or '(' stays in the string
        // and exp4j then fails, so the result is null.
        Stack<Integer> stack = new Stack<>();
        StringBuilder expressionBuilder = new StringBuilder(updatedExpression);
        for (int i = 0; i < expressionBuilder.length(); i++) {
            char currentChar = expressionBuilder.charAt(i);
            if (currentChar == '(') {
                stack.push(i);
            } else if (currentChar == ')' && !stack.isEmpty()) {
                int start = stack.pop();
                // Inner groups are already replaced by their values, so this substring holds no
                // parentheses. A null result is inserted as the text "null", which makes the outer
                // evaluation fail.
                String simplifiedInnerExpression = String.valueOf(evaluateBasicExpression(
                        handleParenthesisMultiplication(expressionBuilder.substring(start + 1, i))));
                // A group or digit right after the value multiplies it, as "(1+2)(3+4)" gives
                // "3.0*(3+4)", then "3.0*7.0".
                if (i + 1 < expressionBuilder.length() && (expressionBuilder.charAt(i + 1) == '('
                        || Character.isDigit(expressionBuilder.charAt(i + 1)))) {
                    simplifiedInnerExpression += "*";
                }
                expressionBuilder.replace(start, i + 1, simplifiedInnerExpression);
                // Rescan from just after the inserted value; the loop's i++ lands on start +
                // length. Positions still on the stack lie left of start, so the replacement
                // leaves them valid. Example: "2(3+4)" becomes "2*(3+4)", then "2*7.0".
                i = start + simplifiedInnerExpression.length() - 1;
            }
        }
        return expressionBuilder.toString();
    }

    private static String handlePercentage(String expression) {
        // Find occurrences of the % symbol and replace it with the percentage value
        Pattern pattern = Pattern.compile("(\\d+\\.?\\d*)(%)(\\d+\\.?\\d*)");
        // Turns "a%b" into a * b / 100, e.g. "20%50" becomes "10.0". The matcher scans the
        // original string, while each replace works on the already rewritten one and changes every
        // copy of the matched text.
        Matcher matcher = pattern.matcher(expression);

        while (matcher.find()) {
            double num1 = Double.parseDouble(matcher.group(1));
            String operator = matcher.group(2);
            double num2 = Double.parseDouble(matcher.group(3));
            double result = 0;
            if (operator.equals("%")) {
                result = num1 * (num2 / 100);
            }
            expression = expression.replace(matcher.group(0), String.valueOf(result));
        }

        return expression;
    }

    private static String handleComplexPercentage(String expression) {
        // Handles scenarios where % is used to calculate based on the previous number
        Pattern pattern = Pattern.compile("(\\d+\\.?\\d*)([+\\-*/])(\\d+\\.?\\d*)%");
        // "a op b%" applies b percent relative to a: "200+10%" gives 220.0, "200-10%" gives 180.0,
        // "200*10%" gives 20.0 and "200/10%" gives 2000.0. A "0%" divisor yields Infinity.
        Matcher matcher = pattern.matcher(expression);

        while (matcher.find()) {
            double num1 = Double.parseDouble(matcher.group(1));
            String operator = matcher.group(2);
            double percentage = Double.parseDouble(matcher.group(3)) / 100;
            double result = 0;

            switch (operator) {
                case "+":
                    result = num1 + (num1 * percentage);
                    break;
                case "-":
                    result = num1 - (num1 * percentage);
                    break;
                case "*":
                    result = num1 * percentage;
                    break;
                case "/":
                    result = num1 / percentage;
                    break;
            }
            expression = expression.replace(matcher.group(0), String.valueOf(result));
        }

        return expression;
    }

    private static Object evaluateWithExp4j(String expression) {
        try {
            // Any parse or evaluation exception is printed and turned into a null result.
            return new ExpressionBuilder(expression).build().evaluate();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
