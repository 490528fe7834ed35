package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

/**
 * This class represents a part of statement DSL syntax such as name of parameter, token, predicate, or list.
 *
 */
public interface SyntaxToken<T> {

    /**
     * Returns a name of this item.
     *
     * @return the name of this item
     */
    String getName();

    /**
     * Sets a name of this item and returns this instance of the object.
     *
     * @param name the name to be set for this item
     * @return this instance of the item's object
     */
    T setName(String name);

    /**
     * Возвращает сокращенное описание синтаксиса для данного параметра, не включая его имя.
     * Вид, в котором параметр отображается в команде.
     *
     * @return the syntax of this token
     */
    String getSyntax();

    /**
     * Returms a syntax of this token.
     *
     * @param isFull the generate full syntax, when is true the full expanded syntax is generated.
     *
     * @return the syntax of this token
     */
    String getSyntax(boolean isFull);

    /**
     * Создает полное (развернутое) описание синтаксиса по терму для формирования описания действия.
     *
     * @return the full syntax of this token
     */
    String getFullSyntax();

    /**
     * Переключает режим генерации синтаксиса на компактный и устанавливает компактное описание синтаксиса.
     *
     * @param compactSyntax the compact syntax for full syntax version
     * @return this object
     */
    T setCompactSyntax(String compactSyntax);

    /**
     * Checks that this modifier an required one and should be always present in a script for a corresponding action.
     *
     * @return the flag marking that this parameter an required one
     */
    boolean isRequired();

    /**
     * Устанавливает текстовое описание для опции.
     *
     * @param description a текстовое описание опции на русском
     */
    T setDescription(String description);

    /**
     * Returns a текстовое описание опции на русском.
     *
     * @return a текстовое описание опции на русском
     */
    String getDescription();

    /**
     * Sets a textual representation of full full syntax definition of the modifier.
     *
     * @param syntaxDescription the full modifier's syntax definition
     * @return this object
     */
    T setSyntaxDescription(String syntaxDescription);

    /**
     * Returns a textual representation of full syntax definition of the modifier.
     *
     * @return the full modifier's syntax definition
     */
    String getSyntaxDescription();

    /**
     * Parses object from a script.
     *
     * @param statement the statement that should receive parsed values
     * @param parser the parser that should be used for parsing. The position of the parser gets advanced accordingly
     * @return the parser value or <code>null</code> if the modifier lis not required and was not parsed.
     * @throws DSLSyntaxValidationException if parsing failed
     */
    StatementValue parse(final StatementValueList statement, final ScriptParser parser) throws DSLSyntaxValidationException;

    /**
     * Добавляет свой синтаксис описания в декартово дерево (trie), служащее для анализа кода.
     *
     * @param node вершина дерева
     * @return вершина дерева, на которой завершается разбор команды
     */
    TrieNode buildTrie(TrieNode node);

}
