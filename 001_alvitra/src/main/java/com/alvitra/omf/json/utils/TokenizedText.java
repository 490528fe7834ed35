/*
 * Holds one input string together with the results of processing it into tokens: a list of kept
 * tokens, lists of tokens set aside as stopwords or by part of speech, recorded replacements and
 * 2-, 3- and 4-gram string lists. Each Token keeps its surface text, offsets, part of speech and
 * optional lemma and synonym, and its RuleType follows the setters called on it. getMergedTokens
 * rebuilds one ordered sequence from the three token lists by sorting on the start offset.
 */
package com.alvitra.omf.json.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TokenizedText {

    /**
     * The constructor starts every token at TOKEN, setLemma moves it to LEMMATIZED only when the
     * lemma differs, and setSynonym always moves it to SYNONYM_REPLACED; the two excluded values
     * are reached only through setRuleType, because the add methods below leave the rule type
     * untouched.
     */
    public enum RuleType {
        TOKEN,
        LEMMATIZED,
        STOPWORD_EXCLUDED,
        POS_EXCLUDED,
        SYNONYM_REPLACED,
    }

    public static class Token {
        private String token;
        private int start;
        private int end;
        private String pos;
        private RuleType ruleType;
        private String lemma;
        private String synonym;

        public Token(String token, int start, int end, String pos) {
            this.token = token;
            this.start = start;
            this.end = end;
            this.pos = pos;
            this.ruleType = RuleType.TOKEN;
        }

        public String getToken() {
            return token;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getPos() { return pos; }

        public void setPos(String pos) {
            this.pos = pos;
        }

        public RuleType getRuleType() {
            return ruleType;
        }

        public Token setRuleType(RuleType ruleType) {
            this.ruleType = ruleType;
            return this;
        }

        public void setToken(String token) {
            this.token = token;
        }

        /**
         * The lemma is compared with the current surface text, so a lemma equal to it stores
         * nothing and keeps the rule type; for example "running" with "run" gives LEMMATIZED and a
         * final token "run", while "cat" with "cat" changes nothing.
         */
        public void setLemma(String token) {
            if(!this.token.equals(token)) {
                this.ruleType = RuleType.LEMMATIZED;
                this.lemma = token;
            }
        }

        /**
         * Precedence is synonym, then lemma, then surface text; a token "cars" with lemma "car"
         * and synonym "auto" yields "auto".
         */
        public String getFinalToken() {
            return synonym != null ? synonym : lemma != null ? lemma : token;
        }

        public String getSynonym() {
            return synonym;
        }

        /**
         * The lemma is kept when a synonym is set, so both remain readable, but getFinalToken
         * returns the synonym.
         */
        public Token setSynonym(String token) {
            this.ruleType = RuleType.SYNONYM_REPLACED;
            this.synonym = token;
            return this;
        }
    }

    /**
     * Plain record of a substituted span with its reason; no logic reads it in this class.
     */
    public static class Replacement {
        private String original;
        private String replacement;
        private int start;
        private int end;
        private String reason;

        public Replacement(String original, String replacement, int start, int end, String reason) {
            this.original = original;
            this.replacement = replacement;
            this.start = start;
            this.end = end;
            this.reason = reason;
        }

        public String getOriginal() {
            return original;
        }

        public String getReplacement() {
            return replacement;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getReason() {
            return reason;
        }
    }

    private String text;
    /**
     * The three token lists start empty so getMergedTokens can stream them; the setters accept any
     * list, including null, and getMergedTokens needs all three to be non-null.
     */
    private List<Token> tokens = new ArrayList<>();
    private List<Token> stopwordsFiltered = new ArrayList<>();
    private List<Token> posFiltered = new ArrayList<>();
    private List<Replacement> replacements = new ArrayList<>();

    /**
     * The n-gram lists have no default and stay null until their setters are called.
     */
    private List<String> ngram2;
    private List<String> ngram3;
    private List<String> ngram4;

    public TokenizedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public TokenizedText setTokens(List<Token> tokens) {
        this.tokens = tokens;
        return this;
    }

    public List<Token> getStopwordsFiltered() {
        return stopwordsFiltered;
    }

    public TokenizedText setStopwordsFiltered(List<Token> stopwords) {
        this.stopwordsFiltered = stopwords;
        return this;
    }

    /**
     * A null list left by setStopwordsFiltered is replaced by a new empty one before adding;
     * addPosFiltered does the same.
     */
    public TokenizedText addStopwordsFiltered(Token token) {
        if(stopwordsFiltered == null) {
            stopwordsFiltered = new ArrayList<>();
        }
        this.stopwordsFiltered.add(token);
        return this;
    }

    public List<Token> getPosFiltered() {
        return posFiltered;
    }

    public TokenizedText setPosFiltered(List<Token> posFiltered) {
        this.posFiltered = posFiltered;
        return this;
    }

    public TokenizedText addPosFiltered(Token token) {
        if(posFiltered == null) {
            posFiltered = new ArrayList<>();
        }
        this.posFiltered.add(token);
        return this;
    }

    public List<Replacement> getReplacements() {
        return replacements;
    }

    public TokenizedText setReplacements(List<Replacement> replacements) {
        this.replacements = replacements;
        return this;
    }

    public void setNgram2(List<String> ngram2) {
        this.ngram2 = ngram2;
    }

    public List<String> getNgram2() {
        return ngram2;
    }

    public List<String> getNgram3() {
        return ngram3;
    }

    public TokenizedText setNgram3(List<String> ngram3) {
        this.ngram3 = ngram3;
        return this;
    }

    public List<String> getNgram4() {
        return ngram4;
    }

    public TokenizedText setNgram4(List<String> ngram4) {
        this.ngram4 = ngram4;
        return this;
    }

    /**
     * Builds a new list whose Token objects are shared with the source lists; for kept [b@4],
     * stopword [a@0] and pos [c@8] the result is a, b, c, and because the sort is stable, tokens
     * with equal starts keep the order kept, stopword, pos.
     */
    public List<Token> getMergedTokens() {
        return Stream.concat(Stream.concat(getTokens().stream(), getStopwordsFiltered().stream()), getPosFiltered().stream())
                .sorted(Comparator.comparingInt(Token::getStart))
                .collect(Collectors.toList());
    }
}
