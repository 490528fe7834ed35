/*
 * Builds completions from a PrefixTree of definitions. completeDsl finds the node for the typed
 * command and asks it for the node to complete to. The text between the two nodes becomes the
 * completion token, subject to an optional condition on node data. Every other data node below
 * that point becomes a suggestion. buildSuggestionFor creates each suggestion with the typed
 * definition as its offset and a group taken from the node data or from the default group. The
 * result is reordered by the ranks from setOrderedValues when given, then passed through
 * checkAndCompress and moveSingleSuggestionToCompletion.
 */
package com.alvitra.tools.console.autocompletion;

import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.Suggestion;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrefixTreeCompleter<T> extends AbstractCompleter {

    public PrefixTreeCompleter()  {  }

    public PrefixTreeCompleter(PrefixTree<T> tree)  {
        this.tree = tree;
    }

    /**
     * Maps each value to its list index, e.g. ["show","set"] gives show=0, set=1; a repeated value
     * keeps its last index.
     */
    public void setOrderedValues(List<String> values)  {
        orderedValues = new HashMap<String, Integer>();
        for(int i = 0; i < values.size(); i++)  {
            orderedValues.put(values.get(i), i);
        }
    }

    /**
     * Fallback group for nodes whose data supplies none; returns this for chaining.
     */
    public PrefixTreeCompleter setSuggestionGroup(SuggestionGroup suggestionGroup)  {
        this.suggestionGroup = suggestionGroup;
        return this;
    }

    protected void setPrefixTree(PrefixTree<T> tree)  {
        this.tree = tree;
    }

    @Override
    public DSLCompletion completeDsl(String command, CompleterCondition condition)  {

        if(tree == null)  {
            return null;
        }

        PrefixTree.Node<T> tmpnode = tree.lookupNode(command);

        // The retry uses the trimmed command plus one space, e.g. "show   " becomes "show "; if
        // both lookups miss, there is no completion.
        if(tmpnode == null)  {
            tmpnode = tree.lookupNode(command.trim() + " ");
            if(tmpnode == null)  {
                return null;
            }
        }

        final PrefixTree.Node<T> node = tmpnode;

        PrefixTree.Node<T> completionNode = node.getCompletion();
        final DSLCompletion completion = new DSLCompletion();

        String completionToken = null;

        // The node can be extended. With a condition, the extension is kept only if the target's
        // data passes or some data node beneath it passes; otherwise null is returned.
        if(completionNode != node)  {
            if(condition != null)  {
                if(completionNode.isDataNode() && condition.isGood(completionNode.getData()))  {
                    completionToken = completionNode.getDefinitionUpTo(node);
                }  else  {
                    DataNodesConditionVisitor<T> visitor = new DataNodesConditionVisitor<T>(condition);
                    completionNode.accept(visitor);
                    if(!visitor.isConditionGood())  {
                        return null;
                    }
                    completionToken = completionNode.getDefinitionUpTo(node);
                }
            }  else  {
                completionToken = completionNode.getDefinitionUpTo(node);
            }
        }  else  {
            // There is nothing to extend: a data node gets an empty token, and if its only child
            // is a space, that space becomes the token.
            if(completionNode.isDataNode())  {
                completionToken = "";
                if(completionNode.getChilds() != null && completionNode.getChilds().size() == 1)  {
                    PrefixTree.Node<T> spaceChild = completionNode.lookupChild(' ', true);
                    if(spaceChild != null)  {
                        completionNode = spaceChild;
                        completionToken = " ";
                    }
                }
            }
        }

        // The matched node's definition serves as the offset and leading text of every built
        // suggestion.
        final String prefix = node.getDefinition();

        completionNode.accept(new PrefixTree.DataNodesVisitor<T>() {
            @Override
            public void onDataNode(PrefixTree.Node<T> dataNode) {
                if(node != dataNode && (condition == null || condition.isGood(dataNode.getData())))  {
                    String token = dataNode.getDefinitionUpTo(node);
                    completion.addSuggestion(buildSuggestionFor(dataNode, token, prefix));
                }
            }
        });

        if(completionToken != null)  {
            // A trailing space is added only when no suggestion competes or the sole suggestion
            // equals the token; that duplicate suggestion is then cleared.
            if(isNeedSpaceAfter(completionNode))  {
                if((completion.getSuggestions().size() == 0)
                    || (completion.getSuggestions().size() == 1
                        && completionToken.equals(completion.getSuggestions().get(0).getDisplayStringFromOffset())))  {

                    completionToken += " ";
                    if(completion.getSuggestions().size() == 1)  {
                        completion.getSuggestions().clear();
                    }
                }
            }
            completion.setCompletion(buildSuggestionFor(completionNode, completionToken, prefix));
        }

        // When alternatives exist and the target is itself a data node, it is also listed among
        // them.
        if(completion.getSuggestions().size() > 0 && completionNode.isDataNode())  {
            completionToken = completionNode.getDefinitionUpTo(node);
            completion.addSuggestion(buildSuggestionFor(completionNode, completionToken, prefix));
        }

        if(orderedValues != null)  {
            completion.order(orderedValues);
        }

        completion.checkAndCompress();
        completion.moveSingleSuggestionToCompletion();

        return completion;
    }

    /**
     * Shows prefix plus token, with prefix as the offset. The data type decides which group is
     * used: the data's own syntax and group, the data itself as the group, or the completer's
     * default group.
     */
    private Suggestion buildSuggestionFor(PrefixTree.Node node, String token, String prefix)  {
        if(prefix != null)  {
            token = prefix + token;
        }

        if(node.getData() instanceof SyntaxSuggestion)  {
            SyntaxSuggestion syntax = (SyntaxSuggestion)node.getData();
            return new SyntaxSuggestion(token, syntax.getSyntax(), syntax.getGroup())
                    .setOffset(prefix).compress();
        }  else  if(node.getData() instanceof TokenSuggestion)  {
            return new TokenSuggestion(token, ((TokenSuggestion)node.getData()).getGroup())
                    .setOffset(prefix).compress();
        }  else  if(node.getData() instanceof SuggestionGroup)  {
            return new TokenSuggestion(token, (SuggestionGroup)node.getData())
                    .setOffset(prefix).compress();
        }  else  {
            return new TokenSuggestion(token, suggestionGroup)
                    .setOffset(prefix).compress();
        }
    }

    /**
     * True for a data node whose character is not a space, unless its data is an
     * AbstractDSLOperation whose syntax forbids spaces after it.
     */
    private boolean isNeedSpaceAfter(PrefixTree.Node node)  {

        return (node.isDataNode() && node.getCharacter() != ' '
                && (!(node.getData() instanceof AbstractDSLOperation)
                    || !((AbstractDSLOperation)node.getData()).getDSLSyntax().isNoSpacesAfter()));
    }

    private PrefixTree<T> tree;
    private Map<String, Integer> orderedValues;
    private SuggestionGroup suggestionGroup;

    /**
     * Records whether any visited data node passes the condition; the flag is never reset, so each
     * instance serves one visit.
     */
    static class DataNodesConditionVisitor<T> extends PrefixTree.DataNodesVisitor<T> {

        DataNodesConditionVisitor(CompleterCondition condition)  {
            this.condition = condition;
        }

        @Override
        public void onDataNode(PrefixTree.Node<T> node) {
            if(condition.isGood(node.getData()))  {
                conditionIsGood = true;
            }
        }

        public boolean isConditionGood()  {
            return conditionIsGood;
        }

        private CompleterCondition condition;
        private boolean conditionIsGood = false;
    }

}
