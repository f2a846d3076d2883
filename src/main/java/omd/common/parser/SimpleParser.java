/*
 * Evaluates a logical expression string against named variable values. ExpLexer and ExpParser
 * parse the text from the logicalExpression rule. A ParseTreeWalker then drives a
 * LogicalExpressionListener, which computes the value on its own stack and resolves names through
 * the supplied VariableResolver. main runs sample expressions against fixed parallel arrays and
 * prints the stack trace of any failure.
 */
package omd.common.parser;

import omd.common.parser.rules.ExpLexer;
import omd.common.parser.rules.ExpParser;
import omd.common.parser.rules.LogicalExpressionListener;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/** Logical expression parser
 * Evaluates expressions like Q1 == 0 && Q2 == 0
 */
public class SimpleParser {

    int position = 0;
    String expr;
    VariableResolver resolver;

    public SimpleParser(String expr, VariableResolver resolver) {
        this.expr = expr; 
        this.resolver = resolver;
    } 

    /**
     * Returns two flags: the expression's value and whether any variable was looked up. A new
     * lexer, parser and listener are built on each call. Failures propagate, such as an unknown
     * variable or a result that is not Boolean.
     */
    public boolean[] evaluate() throws Exception {
        ExpLexer lexer = new ExpLexer(new ANTLRInputStream(this.expr));
        ExpParser parser = new ExpParser(new CommonTokenStream(lexer));
        ExpParser.LogicalExpressionContext ctx = parser.logicalExpression();
        LogicalExpressionListener listener = new LogicalExpressionListener(resolver);

        // Walk and do reverse polish notation
        ParseTreeWalker walker = new ParseTreeWalker();
        walker.walk(listener, ctx);
        return listener.getResult();
    }

    public static void main(String[] args) {
        String[] include = {
                "!B1",
                "Q1 == 0 && Q2 == 0",
                "planned < Q1 || planned > Q1",
                "planned < Q1 || planned > Q1 || planned < Q2 || planned > Q2",
                "planned != Q1 && planned != Q2 || planned != Q2",
                "!B1 == true",
        };
        // ids[i] pairs with values[i], so the two arrays must stay aligned.
        String[] ids = { "Q1", "Q2", "Q3", "Q4", "B1", "planned", "S1" };
        String[] values = { "0", "0", "2", "25", "true", "6", "temp" };

        for (int i = 0; i < include.length; i++) {
            String s = include[i];
            try {
                VariableResolver resolver = new SimpleVariableResolver(ids, values);
                SimpleParser parser = new SimpleParser(s, resolver);
                System.out.println("source: " + parser.evaluate());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }	
    }
}
