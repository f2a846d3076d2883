/*
 * Evaluates an Exp parse tree during a ParseTreeWalker walk using one operand stack. enterValue
 * pushes each literal or resolved variable as a Double, Boolean or String. Each exit callback for
 * an operator rule pops its operands and pushes the result, and because children exit before their
 * parent, operands are always in place. Rules with a single child leave that child's value
 * untouched. After the walk, getResult reads the top of the stack; the listener's state serves a
 * single walk.
 */
package omd.common.parser.rules;

import java.util.Stack;

import omd.common.parser.VariableResolver;

public class LogicalExpressionListener
     extends ExpBaseListener {


  Stack<Object> stack = new Stack<Object>();

  VariableResolver resolver;
  
  /**
   * Becomes true once enterValue looks up any variable and is returned as the second flag.
   */
  Boolean
    variableRule;

  public LogicalExpressionListener(VariableResolver resolver) {
    this.resolver = resolver;

    variableRule = false;
  }

  @Override
  public void exitEqualityExpression(ExpParser.EqualityExpressionContext ctx) {
    // With no operator, the child's value is already on the stack.
    if (ctx.getChildCount() == 1) return;

    // equals compares both type and value, so Double 0.0 never equals Boolean false. Example "!B1
    // == true" with B1=true: the unary rule leaves false, the literal pushes true, and false is
    // pushed.
    Boolean operator = stack.pop().equals(stack.pop());

    Boolean result;
    if (ctx.getChild(1).getText().equals("!=")) {
      result = !operator;
    } else {
      result = operator;
    }

    stack.push(result);
  }

  @Override
  public void exitRelationalExpression(ExpParser.RelationalExpressionContext ctx) {
    // Walks operator children from the last one. For "planned < Q1" (3 children, i=1) it pops
    // Q1=0.0 as right and planned=6.0 as left, then pushes false. Operands must be Double or the
    // cast throws.
    for (int i = ctx.getChildCount() - 2; i > 0; i -= 2) {
      Double right = (Double) stack.pop();
      Double left = (Double) stack.pop();
      String operator = ctx.getChild(i).getText();

      Boolean bresult = null;
      if (operator.equals("<")) bresult = left < right;
      else if (operator.equals(">")) bresult = left > right;
      else if (operator.equals("<=")) bresult = left <= right;
      else if (operator.equals(">=")) bresult = left >= right;

      stack.push(bresult);
    }
  }

  @Override
  public void exitAdditiveExpression(ExpParser.AdditiveExpressionContext ctx) {
    if (ctx.getChildCount() == 1) return;
    // An n-operator rule has 2n+1 children and n+1 operands. They are popped in reverse so
    // operands[0] is the leftmost.
    Double[] operands = new Double[(ctx.getChildCount() + 1) / 2];
    for (int j = operands.length - 1; j >= 0; j--) operands[j] = (Double) stack.pop();
    Double left = operands[0];
    // Folds from left to right. For "10 - 4 + 1", 10-4=6 and then 6+1=7; child i's right operand
    // is operands[(i+1)/2].
    for (int i = 1; i < ctx.getChildCount(); i += 2) {
      Double right = operands[(i + 1) / 2];
      Double operator = ctx.getChild(i).getText().equals("+")
          ? right + left
          : left - right;

      left = operator;
    }
    stack.push(left);
  }

  @Override
  public void exitMultiplicativeExpression(ExpParser.MultiplicativeExpressionContext ctx) {
    if (ctx.getChildCount() == 1) return;
    Double[] operands = new Double[(ctx.getChildCount() + 1) / 2];
    for (int j = operands.length - 1; j >= 0; j--) operands[j] = (Double) stack.pop();
    Double left = operands[0];
    for (int i = 1; i < ctx.getChildCount(); i += 2) {
      Double right = operands[(i + 1) / 2];
      // Any operator other than "*" divides. Example "8 / 2 * 3" gives 4 and then 12. Dividing a
      // Double by zero gives Infinity or NaN instead of throwing.
      Double operator = ctx.getChild(i).getText().equals("*")
          ? right * left
          : left / right;

      left = operator;
    }
    stack.push(left);
  }

  @Override
  public void exitLogicalExpression(ExpParser.LogicalExpressionContext ctx) {
    // Pops one operand per operator. When an operand is true, the remaining operands are dropped
    // and true is pushed.
    for (int i = ctx.getChildCount() - 2; i > 0; i -= 2) {
      // For "a || b || c" (5 children), i=3 pops c. If c is true, (3+1)/2=2 values (b and a) are
      // dropped and true is pushed. Otherwise i=1 pops b, and if both are false, a stays as the
      // result. Every operand has already been evaluated by the walk.
      if ((Boolean) stack.pop()) {
        // drop the remaining operands
        for (int j = 0; j < (i + 1) / 2; j++) stack.pop();

        // the disjunction is true
        stack.push(true);
        return;
      }
    }
  }

  @Override
  public void exitBooleanAndExpression(ExpParser.BooleanAndExpressionContext ctx) {
    for (int i = ctx.getChildCount() - 2; i > 0; i -= 2) {
      // Works the same way as the disjunction: when an operand is false, the remaining operands
      // are dropped and false is pushed.
      if (!(Boolean) stack.pop()) {
        // drop the remaining operands
        for (int j = 0; j < (i + 1) / 2; j++) stack.pop();

        // the conjunction is false
        stack.push(false);
        return;
      }
    }
  }

  @Override
  public void exitUnaryExpression(ExpParser.UnaryExpressionContext ctx) {
    // Two children mean a prefix operator plus operand. Any operator other than "!" leaves the
    // value unchanged.
    if (ctx.getChildCount() == 2) {
      Boolean operator = (Boolean) stack.pop();

      Boolean result;
      if (ctx.getChild(0).getText().equals("!")) {
        result = !operator;
      } else {
        result = operator;
      }

      stack.push(result);
    }
  }

  @Override
  public void enterValue(ExpParser.ValueContext ctx) {
    String value = ctx.getText();
    // A STRING token loses its first and last characters.
    if (ctx.STRING() != null) {
      value = value.substring(1, value.length() - 1);
    stack.push(value);
    return;
    }
    if (ctx.VARIABLE() != null) {
    	// Set before the lookup, so it stays true even when the lookup throws.
    	variableRule = true;
      value = resolver.getValue(value);
      // An unknown variable aborts the whole walk.
      if(value == null)
    	  throw new RuntimeException("No value for variable " + ctx.getText());

      // The resolved text becomes a Double if it parses, a Boolean if it is exactly "true" or
      // "false", and otherwise the raw String (e.g. S1="temp").
      try {
    	  Double val = Double.parseDouble(value);
        stack.push(val);
      } catch (Exception e) {
    	  if("true".equals(value) || "false".equals(value)){
    		  Boolean val = Boolean.parseBoolean(value);
    		  stack.push(val);
    	  }
    	  else
    		  stack.push(value);
      }
    } else if (ctx.BOOLEAN() != null) {
    	Boolean val = Boolean.parseBoolean(value);
      stack.push(val);
    } else if (ctx.FLOAT() != null || ctx.INTEGER() != null) {
    	Double val = Double.parseDouble(value);
      stack.push(val);
    }
  }

  public boolean[] getResult() throws Exception {
    // Only a Boolean on top is accepted; a number or string there throws.
    if (stack.peek() instanceof Boolean) {
      Boolean[] result = new Boolean[2];

      result[0] = (Boolean) stack.peek();
      result[1] = variableRule;
      
      return new boolean[] {result[0], result[1] };
    } else {
      throw new Exception("Evaluation failed");
    }
  }
}
