package omd.common.parser.rules;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link ExpParser}.
 */
public interface ExpListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link ExpParser#logicalExpression}.
	 * @param ctx the parse tree
	 */
	void enterLogicalExpression(ExpParser.LogicalExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpParser#logicalExpression}.
	 * @param ctx the parse tree
	 */
	void exitLogicalExpression(ExpParser.LogicalExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpParser#booleanAndExpression}.
	 * @param ctx the parse tree
	 */
	void enterBooleanAndExpression(ExpParser.BooleanAndExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpParser#booleanAndExpression}.
	 * @param ctx the parse tree
	 */
	void exitBooleanAndExpression(ExpParser.BooleanAndExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpParser#equalityExpression}.
	 * @param ctx the parse tree
	 */
	void enterEqualityExpression(ExpParser.EqualityExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpParser#equalityExpression}.
	 * @param ctx the parse tree
	 */
	void exitEqualityExpression(ExpParser.EqualityExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpParser#relationalExpression}.
	 * @param ctx the parse tree
	 */
	void enterRelationalExpression(ExpParser.RelationalExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpParser#relationalExpression}.
	 * @param ctx the parse tree
	 */
	void exitRelationalExpression(ExpParser.RelationalExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpParser#additiveExpression}.
	 * @param ctx the parse tree
	 */
	void enterAdditiveExpression(ExpParser.AdditiveExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpParser#additiveExpression}.
	 * @param ctx the parse tree
	 */
	void exitAdditiveExpression(ExpParser.AdditiveExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpParser#multiplicativeExpression}.
	 * @param ctx the parse tree
	 */
	void enterMultiplicativeExpression(ExpParser.MultiplicativeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpParser#multiplicativeExpression}.
	 * @param ctx the parse tree
	 */
	void exitMultiplicativeExpression(ExpParser.MultiplicativeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpParser#unaryExpression}.
	 * @param ctx the parse tree
	 */
	void enterUnaryExpression(ExpParser.UnaryExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpParser#unaryExpression}.
	 * @param ctx the parse tree
	 */
	void exitUnaryExpression(ExpParser.UnaryExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpParser#primaryExpression}.
	 * @param ctx the parse tree
	 */
	void enterPrimaryExpression(ExpParser.PrimaryExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpParser#primaryExpression}.
	 * @param ctx the parse tree
	 */
	void exitPrimaryExpression(ExpParser.PrimaryExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(ExpParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(ExpParser.ValueContext ctx);
}
