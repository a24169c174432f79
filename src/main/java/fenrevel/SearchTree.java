/*
 * Parses a boolean search expression into a binary tree and evaluates it against a string. parse
 * tokenizes with StyleStack, reverses the tokens into a stack, and recursive descent builds nodes
 * whose token is either an operator or an operand. matches then walks the tree, testing leaves
 * against the field and combining child results through each operator token.
 */
package fenrevel;

import java.text.ParseException;

/**
 * The SearchTree class allows boolean expressions to be parsed and
 * evaluated.  The expressions must be properly parenthesized and
 * can contain string operands.
 */
public class SearchTree {

    SearchTree left = null;
    SearchTree right = null;
    StyleStack token;

    public SearchTree(StyleStack t) {
	token = t;
    }

    private void setLeft(SearchTree l) {
        left = l;
    }

    private void setRight(SearchTree r) {
        right = r;
    }

    public void printTree(int level) {
	for (int i = 0; i < level; ++i) {
	    System.out.print(" ");
	}
	System.out.println(token);
	if (left != null) {
	    left.printTree(level + 4);
	}
	if (right != null) {
	    right.printTree(level + 4);
	}
    }

    public static SearchTree parse(String s) throws ParseException {
        SearchTree st = null;
	FastVector v;
        try {
            v = StyleStack.tokenize(s);
	    if (v == null || v.size() == 0) {
		throw new ParseException("SearchTree.parse: No tokens", -1);
            }
            st = buildTree(v);
        } catch (ParseException pe) {
            throw pe;
        } catch (Exception e) {
            // Any other exception from tokenizing or building is rewrapped as a ParseException
            // with offset -1.
            throw new ParseException("SearchTree.parse: " + e.getMessage(), -1);
        }
        return st;
    }

    /**
     * Leaves test the field directly; inner nodes combine child results, and the right child is
     * skipped when the operator reports it is not needed, leaving rv false. A NOT node has only a
     * left child.
     */
    public boolean matches(String field) {
	if (left == null && right == null) {
	    return token.evaluate(field, false, false);
	}
	boolean lv = false;
	boolean rv = false;
	if (left != null) {
	    lv = left.matches(field);
	}
	if (right != null && token.shouldEvaluateRight(lv)) {
	    rv = right.matches(field);
	}
	return token.evaluate(null, lv, rv);
    }

    private static SearchTree buildTree(FastVector v)
                                                    throws ParseException
    {
	if (v.size() > 0) {
	    // Reversing a copy puts the first token at the end, so pop and elementAt(size-1) read
	    // tokens front to back without disturbing the caller's vector.
	    FastVector rv = v.copy();
	    rv.reverse();
	    SearchTree st = buildExpression(rv);
	    // Tokens left over after a complete expression, such as an unmatched ')', are an error.
	    if (rv.size() > 0) {
		throw new ParseException("SearchTree.__T: Syntax error", -1);
	    }
	    return st;
	} else {
	    return null;
	}
    }

    private static SearchTree buildExpression(FastVector rv)
                                                          throws ParseException
    {
	// An expression is one operand followed by any number of binary operators, each with its own
	// operand.
	return attachOperators(rv, parseOperand(rv));
    }

    private static SearchTree attachOperators(FastVector rv, SearchTree s)
                                                                          throws ParseException
    {
	if (rv.size() > 0) {
	    StyleStack next = (StyleStack) rv.elementAt(rv.size() - 1);
	    // binary operator tokens
	    if (next.type() == StyleStack.AND
	    || next.type() == StyleStack.OR
	    || next.type() == StyleStack.IMPLIED_AND) {
		next = (StyleStack) rv.pop();
		SearchTree tree = new SearchTree(next);
		tree.setLeft(s);
		tree.setRight(parseOperand(rv));
		// Recursing with the new node as the left side makes chains left-associative: a AND b OR c
		// becomes (a AND b) OR c, with no precedence between AND and OR.
		return attachOperators(rv, tree);
	    }
	}
	return s;
    }

    private static SearchTree parseOperand(FastVector rv)
                                                         throws ParseException
    {
	StyleStack next = (StyleStack) rv.elementAt(rv.size() - 1);
	SearchTree tree = null;
	// An opening token must be closed by a closing token after the inner expression.
	if (next.type() == StyleStack.OPEN) {
	    next = (StyleStack) rv.pop();
	    tree = buildExpression(rv);
	    next = (StyleStack) rv.elementAt(rv.size() - 1);
	    if (next.type() == StyleStack.CLOSE) {
		rv.pop();
	    } else {
		throw new ParseException("SearchTree.__T: Missing )", -1);
	    }
	} else if (next.type() == StyleStack.NOT) {
	    next = (StyleStack) rv.pop();
	    tree = new SearchTree(next);
	    // NOT takes a whole expression rather than a single operand, so NOT a AND b becomes NOT (a
	    // AND b).
	    tree.setLeft(buildExpression(rv));
	} else if (next.type() == StyleStack.PHRASE
	    || next.type() == StyleStack.WORD) {
	    next = (StyleStack) rv.pop();
	    tree = new SearchTree(next);
	} else {
	    throw new ParseException("SearchTree.__T: Syntax error", -1);
	}
	return tree;
    }
}
