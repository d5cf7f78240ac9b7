/*
 * Expands an inline SQL text containing directives into the final SQL for the query's database.
 * preprocess tokenizes the query text and passes each token to processToken, which rebuilds the
 * spacing and line breaks. Words are routed by processWord either to processMacro for '#'
 * directives or to parameter and data-source name resolution. Conditional blocks are handled by
 * processIfDef, which emits a branch through processIfDefBody or skips it with skipIfDef,
 * recursing for nested blocks. All helpers share one tokenizer and read its current token, and
 * generate finally appends a database-specific row limit when one is set.
 */
package inform.agent.db.sql;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseType;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.sql.GenericQueryNode;
import inform.agent.scripts.sql.Query;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Построитель собственно in-line запросов
 */
public class QueryInSqlBuilder extends QueryBuilder {

    /**
     * Directive keywords are matched case-insensitively through isToken, so "#IFDEF" and "#ifdef"
     * are the same directive.
     */
    private static final String tokenIfDef = "#ifdef";
    private static final String tokenIfNotDef = "#ifndef";
    private static final String tokenElseIf = "#elseif";
    private static final String tokenElse = "#else";
    private static final String tokenEndIf = "#endif";
    private static final String tokenTable = "#table";
    private static final String tokenAlias = "#alias";
    private static final String tokenIn = "#in";
    private static final String tokenJoin = "#join";
    private static final String tokenInt = "#int";
    private static final String tokenDouble = "#double";
    private static final String tokenDate = "#date";
    private static final String tokenBool = "#bool";
    private static final String tokenString = "#string";
    private static final String tokenSorting = "#sorting";
    private static final String tokenInline = "#inline";
    /**
     * Prefix of a word that refers to an input parameter, as in "parameters.Id", which splitWord
     * turns into {"parameters", "Id"}.
     */
    private static final String tokenParameters = "parameters";
    /**
     * Prefix of an #ifdef condition that tests the database type instead of a parameter, as in
     * #ifdef(database.PGSQL).
     */
    private static final String tokenDatabase = "database.";

    /**
     * Token groups used to find where conditional blocks start and end: beginOfIf opens a nested
     * block, endOfIfSection ends a branch that was emitted, endOfIfBody ends a branch that was
     * skipped, and endOfIf closes the whole block.
     */
    private static final String[] beginOfIf = {tokenIfDef, tokenIfNotDef};
    private static final String[] beginOfIfBody = {tokenIfDef, tokenIfNotDef, tokenIfNotDef, tokenElseIf};
    private static final String[] endOfIfSection = {tokenElseIf, tokenElse};
    private static final String[] endOfIfBody = {tokenElseIf, tokenElse, tokenEndIf};
    private static final String[] endOfIf = {tokenEndIf};


    public QueryInSqlBuilder(Query query) {
        super(query);
    }

    /**
     * Reused result buffers for splitWord, so each call overwrites the previous result, and a
     * caller must finish with one split before splitting again.
     */
    private final String[] word1 = new String[1];
    private final String[] word2 = new String[2];

    /**
     * Splits at the first dot only, so "a.b.c" gives {"a", "b.c"} and "a" gives {"a"}, while an
     * empty string gives null.
     */
    private String[] splitWord(String s) {
        if (Strings.isVoid(s)) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '.') {
                word2[0] = s.substring(0, i);
                word2[1] = s.substring(i+1);
                return word2;
            }
        }
        word1[0] = s;
        return word1;
    }


    private boolean isToken(QueryTokenizer parser, String token) {
        return parser.value().equalsIgnoreCase(token);
    }

    private boolean isOneOfToken(QueryTokenizer parser, String[] tokenList) {
        for (String token: tokenList) {
            if (isToken(parser, token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes the next token and reports an error through query.throwError unless it is a symbol
     * that starts with the expected character.
     */
    private void skipSymbol(QueryTokenizer parser, char symbol) throws IOException, InformException {
        if (parser.nextToken() != QueryTokenizer.Token.Symbol || parser.value().charAt(0) != symbol) {
            query.throwError("Ожидается символ '" + symbol + "'");
        }
    }

    /**
     * Advances past tokens until one of endOfTokens is read, leaving the tokenizer on that token.
     * A nested #ifdef or #ifndef is skipped recursively up to its own #endif, so its inner #else
     * or #endif cannot end the outer skip. At end of input it simply returns.
     */
    private void skipIfDef(QueryTokenizer parser, String[] endOfTokens) throws IOException {
        QueryTokenizer.Token tokenType = parser.nextToken();
        while (tokenType != QueryTokenizer.Token.Eof) {
            if (tokenType == QueryTokenizer.Token.Word) {
                if (isOneOfToken(parser, beginOfIf)) {
                    skipIfDef(parser, endOfIf);
                } else if (isOneOfToken(parser, endOfTokens)) {
                    return;
                }
            }
            tokenType = parser.nextToken();
        }
    }

    /**
     * Emits tokens of a taken branch until #endif. When #elseif or #else is reached, a branch has
     * already been emitted, so the rest of the block is skipped up to #endif.
     */
    private void processIfDefBody(QueryTokenizer parser, StringBuilder result) throws Exception {
        QueryTokenizer.Token prevToken = null;
        QueryTokenizer.Token tokenType = parser.nextToken();
        while (tokenType != QueryTokenizer.Token.Eof) {
            if (tokenType == QueryTokenizer.Token.Word) {
                if (isOneOfToken(parser, beginOfIf)) {
                    // A nested conditional consumes its own tokens, and prevToken is reset
                    // afterwards so the next word gets no leading space.
                    processIfDef(parser, result);
                    prevToken = null;
                    tokenType = parser.nextToken();
                    continue;
                } else if (isToken(parser, tokenEndIf)) {
                    return;
                } else if (isOneOfToken(parser, endOfIfSection)) {
                    skipIfDef(parser, endOfIf);
                    return;
                }
            }
            prevToken = processToken(parser, tokenType, prevToken, result);
            tokenType = parser.nextToken();
        }
    }

    /**
     * Maps a name from database.NAME to a DatabaseType and compares it with the query's type.
     * ORACLE also matches an ORACLE_ODBC connection, so #ifdef(database.ORACLE) is true for both.
     * An unknown name is reported through query.throwError.
     */
    private boolean processDatabaseType(boolean isNotDef, String name) {
        DatabaseType type = null;
        if ("ORACLE".equals(name)) {
            type = DatabaseType.ORACLE;
        } else if ("PGSQL".equals(name)) {
            type = DatabaseType.POSTGRESQL;
        } else if ("MSSQL".equals(name)) {
            type = DatabaseType.MSSQL_ODBC;
        } else if ("MYSQL".equals(name)) {
            type = DatabaseType.MYSQL;
        } else if ("H2".equals(name)) {
            type = DatabaseType.H2;
        } else {
            query.throwError("Ожидается тип базы данных");
        }

        DatabaseType queryType = query.getDatabaseType();
        boolean isTrue = queryType == type;
        if (!isTrue) {
            isTrue = type == DatabaseType.ORACLE && queryType == DatabaseType.ORACLE_ODBC;
        }
        if (isNotDef) {
            isTrue = !isTrue;
        }
        return isTrue;
    }

    /**
     * Entered with the tokenizer on #ifdef, #ifndef or #elseif. Only #ifndef negates the
     * condition, so an #elseif always tests for the condition being true.
     */
    private void processIfDef(QueryTokenizer parser, StringBuilder result) throws Exception {
        assert parser.token() == QueryTokenizer.Token.Word;
        assert isOneOfToken(parser, beginOfIfBody);
        boolean isNotDef = isToken(parser, tokenIfNotDef);
        boolean processWord = true;
        while (processWord) {
            // Symbols before the name, such as the opening parenthesis, are skipped. The continue
            // resumes the while loop, not the switch.
            switch (parser.nextToken()) {
                case Symbol:
                    continue;
                case Word:
                    processWord = false;
                    break;
                default:
                    query.throwError("Ожидается имя параметра");
                }
        }
        boolean isTrue = false;
        if (parser.value().startsWith(tokenDatabase)) {
            isTrue = processDatabaseType(isNotDef, parser.value().substring(tokenDatabase.length()));
        } else {
            Parameter param = query.getInputParameters().get(parser.value());
            if (param == null) {
                query.throwError("Параметр '" + parser.value() + "' не найден");
            } else {
                if (isNotDef) {
                    // #ifndef is the exact negation of #ifdef: a parameter that is ignored, null
                    // or false makes #ifdef false and #ifndef true.
                    isTrue = param.getIsIgnored() || param.getIsNull() || !param.getAsBoolean();
                } else {
                    isTrue = !param.getIsIgnored() && !param.getIsNull() && param.getAsBoolean();
                }
            }
        }
        // The closing parenthesis must follow the name directly, whereas any symbols before the
        // name were tolerated.
        skipSymbol(parser, ')');
        if (isTrue) {
            processIfDefBody(parser, result);
        } else {
            // When the condition is false, the tokenizer stops on the next #elseif, #else or
            // #endif. An #elseif is evaluated recursively as a new condition, #else is emitted
            // unconditionally, and #endif ends the block with no output.
            skipIfDef(parser, endOfIfBody);
            if (!isToken(parser, tokenEndIf)) {
                if (isToken(parser, tokenElseIf)) {
                    processIfDef(parser, result);
                } else if (isToken(parser, tokenElse)) {
                    processIfDefBody(parser, result);
                }
            }
        }
    }

    /**
     * Reads a "source.field" word and returns the field only when the named source has the same
     * entry id as datasource. A word without a dot, an unknown source or a different entry all
     * give null.
     */
    private FieldDescriptor getFieldOf(QueryTokenizer parser, GenericQueryNode datasource) throws IOException, InformException {
        if (parser.nextToken() != QueryTokenizer.Token.Word) {
            return null;
        }
        String[] words = splitWord(parser.value());
        if (words == null || words.length != 2) {
            return null;
        }
        GenericQueryNode node = query.findNodeByName(words[0]);
        if (node == null || node.getEntryId() != datasource.getEntryId()) {
            return null;
        }
        return datasource.getFieldByName(words[1]);
    }

    /**
     * Returns false for a word that is not a known directive, so the caller writes the word out
     * verbatim. Each directive consumes its own argument tokens and closing parenthesis.
     */
    private boolean processMacro(QueryTokenizer parser, StringBuilder result) throws Exception {
        if (parser.token() != QueryTokenizer.Token.Word || parser.value().charAt(0) != '#') {
            return false;
        }
        if (isToken(parser, tokenTable)) {
            skipSymbol(parser, '(');
            if (parser.nextToken() != QueryTokenizer.Token.Word) {
                query.throwError("Ожидается имя источника");
            }
            GenericQueryNode node = query.findNodeByName(parser.value());
            if (node == null) {
                query.throwError("Источник '" + parser.value() + "' не найден");
            } else {
                skipSymbol(parser, ')');
                node.generateRaw(result, null, null);
            }
            return true;
        }
        if (isToken(parser, tokenAlias)) {
            skipSymbol(parser, '(');
            if (parser.nextToken() != QueryTokenizer.Token.Word) {
                query.throwError("Ожидается имя источника");
            }
            GenericQueryNode node = query.findNodeByName(parser.value());
            if (node == null) {
                query.throwError("Источник '" + parser.value() + "' не найден");
            } else {
                skipSymbol(parser, ')');
                // #alias writes the source's raw text followed by its alias, separated by a space,
                // whereas #table writes only the raw text.
                node.generateRaw(result, null, null);
                result.append(' ');
                node.generateAlias(result, false);
            }
            return true;
        }
        if (isToken(parser, tokenIn)) {
            skipSymbol(parser, '(');
            if (parser.nextToken() != QueryTokenizer.Token.Word) {
                query.throwError("Ожидается имя источника");
            }
            GenericQueryNode node = query.findNodeByName(parser.value());
            if (node == null) {
                query.throwError("Источник '" + parser.value() + "' не найден");
            } else {
                skipSymbol(parser, ',');
                // The second argument of #in must name a field of the same source, for example
                // #in(src, src.Id), and that field's id is passed to generateRaw as
                // subjectFieldId.
                FieldDescriptor field = getFieldOf(parser, node);
                if (field == null) {
                    node.throwNodeError("Ожидается поле источника");
                } else {
                    skipSymbol(parser, ')');
                    SqlBuilder.GenerateParams generateParams = new SqlBuilder.GenerateParams();
                    generateParams.subjectFieldId = field.getId();
                    node.generateRaw(result, null, generateParams);
                }
            }
            return true;
        }
        if (isToken(parser, tokenJoin)) {
            skipSymbol(parser, '(');
            if (parser.nextToken() != QueryTokenizer.Token.Word) {
                query.throwError("Ожидается имя источника");
            }
            GenericQueryNode node = query.findNodeByName(parser.value());
            if (node == null) {
                query.throwError("Источник '" + parser.value() + "' не найден");
            } else {
                skipSymbol(parser, ')');
                node.generateJoin(result, null);
            }
            return true;
        }
        if (isToken(parser, tokenInt)) {
            skipSymbol(parser, '(');
            if (parser.nextToken() != QueryTokenizer.Token.Number) {
                query.throwError("Ожидается константа(целое)");
            }
            // The number is parsed as a double and cast, so #int(3.9) emits 3.
            int v = (int)Double.parseDouble(parser.value());
            query.generateIntValueSql(v, result);
            skipSymbol(parser, ')');
            return true;
        }
        if (isToken(parser, tokenDouble)) {
            skipSymbol(parser, '(');
            if (parser.nextToken() != QueryTokenizer.Token.Number) {
                query.throwError("Ожидается константа(дробное)");
            }
            double v = Double.parseDouble(parser.value());
            query.generateDoubleValueSql(v, result);
            skipSymbol(parser, ')');
            return true;
        }
        if (isToken(parser, tokenDate)) {
            skipSymbol(parser, '(');
            if (parser.nextToken() != QueryTokenizer.Token.DoubleQuotedString) {
                query.throwError("Ожидается константа(дата)");
            }
            // The argument is a double-quoted "dd.MM.yyyy HH:mm:ss" string. The quotes are
            // stripped and the text is parsed in the default time zone. The resulting milliseconds
            // are then converted with DateTime.fromUnixTime before the query writes the date
            // literal.
            DateFormat defaultDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String s = parser.value().substring(1, parser.value().length() - 1);
            double v = 0.0;
            try{
                Date d = defaultDateTimeFormat.parse(s);
                v = DateTime.fromUnixTime(d.getTime());
            } catch (ParseException e) {
                query.throwError(e);
            }
            query.generateDateValueSql(v, result);
            skipSymbol(parser, ')');
            return true;
        }
        if (isToken(parser, tokenBool)) {
            skipSymbol(parser, '(');
            boolean v = false;
            switch (parser.nextToken()) {
                case Word:
                    if (parser.value().compareToIgnoreCase("да") == 0 || parser.value().compareToIgnoreCase("true") == 0) {
                        v = true;
                    } else if (parser.value().compareToIgnoreCase("нет") == 0 || parser.value().compareToIgnoreCase("false") == 0){
                        v = false;
                    } else {
                        query.throwError("Ожидается константа(логическое)");
                    }
                    break;
                case Number:
                    // Any nonzero number is true, so #bool(0) gives false and #bool(2) gives true.
                    v = Double.parseDouble(parser.value()) != 0.0;
                    break;
                default:
                    query.throwError("Ожидается константа(логическое)");
            }
            query.generateBoolValueSql(v, result);
            skipSymbol(parser, ')');
            return true;
        }
        if (isToken(parser, tokenString)) {
            skipSymbol(parser, '(');
            if (parser.nextToken() != QueryTokenizer.Token.DoubleQuotedString) {
                query.throwError("Ожидается константа(строка)");
            }
            // Only the surrounding double quotes are removed. The inner text is passed unchanged
            // to generateAnsiStringValueSql.
            String v = parser.value().substring(1, parser.value().length() - 1);
            query.generateAnsiStringValueSql(v, result);
            skipSymbol(parser, ')');
            return true;
        }
        // #sorting takes no parentheses and writes the query's ORDER BY part at this point.
        if (isToken(parser, tokenSorting)) {
            query.generateOrderBy(result);
            return true;
        }
        if (isToken(parser, tokenInline)) {
            skipSymbol(parser, '(');
            if (parser.nextToken() != QueryTokenizer.Token.Word) {
                query.throwError("Ожидается параметр");
            }
            // #inline requires a "parameters.NAME" argument, and processParameter is called with
            // inline set, so any other word is reported as an error.
            String words[] = splitWord(parser.value());
            processParameter(words, true, result);
            skipSymbol(parser, ')');
            return true;
        }
        if (isOneOfToken(parser, beginOfIf)) {
            processIfDef(parser, result);
            return true;
        }
        return false;
    }

    /**
     * Handles "parameters.NAME" words. For a non-inline word with another prefix it returns false,
     * so the caller can try it as a data-source name. For an #inline argument the same case is an
     * error. A bare "parameters" is reported because a name is expected.
     */
    private boolean processParameter(String[] words, boolean inline, StringBuilder result) throws IOException, InformException {
        if (words == null || words.length == 0) {
            return false;
        }
        if (!words[0].equalsIgnoreCase(tokenParameters)) {
            if (inline) {
                query.throwError("Ожидается параметр");
            }
            return false;
        }
        if (words.length != 2) {
            query.throwError("Ожидается имя параметра");
        }
        Parameter param = query.getInputParameters().get(words[1]);
        if (param == null) {
            query.throwError("Параметр '" + words[1] + "' не найден");
        }
        query.generateParameter(param, inline, result);
        return true;
    }

    /**
     * A word naming a known source is replaced by that source's alias. With a dot, as in
     * "src.col", the part after the dot is passed to generateChildAlias. Unknown names return
     * false.
     */
    private boolean processDatasource(String[] words, StringBuilder result) throws IOException, InformException {
        if (words == null || words.length == 0) {
            return false;
        }
        GenericQueryNode node = query.findNodeByName(words[0]);
        if (node == null) {
            return false;
        }
        if (words.length != 1) {
            node.generateChildAlias(result, words[1]);
        } else {
            node.generateAlias(result, false);
        }
        return true;
    }

    private void processWord(QueryTokenizer parser, StringBuilder result) throws Exception {
        assert parser.token() == QueryTokenizer.Token.Word;
        boolean processed;
        if (parser.value().charAt(0) == '#') {
            processed = processMacro(parser, result);
        } else {
            String words[] = splitWord(parser.value());
            // Parameter references are tried before source names, and a word that matches neither,
            // such as an SQL keyword, is copied unchanged.
            processed = processParameter(words, false, result) || processDatasource(words, result);
        }
        if (!processed) {
            result.append(parser.value());
        }
    }

    /**
     * Rebuilds spacing from token types and returns tokenType, which becomes the next call's
     * prevToken. A word is preceded by a space unless nothing was emitted since the last reset,
     * and a number is always preceded by one. Consecutive line tokens collapse into one newline,
     * and none is added at the very start or after an existing newline. Comments written after
     * "//" are dropped.
     */
    private QueryTokenizer.Token processToken(QueryTokenizer parser, QueryTokenizer.Token tokenType, QueryTokenizer.Token prevToken, StringBuilder result) throws Exception {
        switch (tokenType) {
            case Word:
                if (prevToken != null) {
                    result.append(' ');
                }
                processWord(parser, result);
                break;
            case Number:
                result.append(' ');
                result.append(parser.value());
                break;
            case Line:
                if (prevToken == tokenType) {
                    break;
                }
                int index = result.length() - 1;
                if (index >= 0 && result.charAt(index) != '\n') {
                    result.append("\n");
                }
                break;
            case SingleQuotedString:
            case DoubleQuotedString:
                result.append(parser.value());
                break;
            case Eof:
            case SplashSplashComment:
                break;
            default:
                result.append(parser.value());
                break;
        }
        return tokenType;
    }

    private QueryTokenizer.Token nextToken(QueryTokenizer parser, QueryTokenizer.Token prevToken, StringBuilder result) throws Exception {
        QueryTokenizer.Token tokenType = parser.nextToken();
        return processToken(parser, tokenType, prevToken, result);
    }

    /**
     * Runs the whole text through the token pipeline between beginGenerate and endGenerate. Any
     * throwable is passed to query.throwError, and a failure in endGenerate is only logged so it
     * does not mask an earlier error.
     */
    private StringBuilder preprocess() throws IOException, InformException {
        QueryTokenizer parser = new QueryTokenizer(query.getSqlText());
        StringBuilder result = new StringBuilder();
        query.beginGenerate(parser);
        try {
            QueryTokenizer.Token tokenType = null;
            while (tokenType != QueryTokenizer.Token.Eof) {
                tokenType = nextToken(parser, tokenType, result);
            }
        } catch (Throwable ex) {
            query.throwError(ex);
        } finally {
            try {
                query.endGenerate();
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
        }
        return result;
    }

    @Override
    public String generate() throws IOException, InformException {
        StringBuilder sql = preprocess();
        int fetchLimit = query.getFetchLimit();
        // A fetch limit of zero or less leaves the SQL unchanged. A positive limit lets the
        // database capabilities add their own row-limiting ending.
        if (fetchLimit > 0) {
            DatabaseCaps caps = query.getDatabaseCaps();
            sql = caps.fetchLimitEnding(fetchLimit, sql);
        }
        return sql.toString();
    }
}
