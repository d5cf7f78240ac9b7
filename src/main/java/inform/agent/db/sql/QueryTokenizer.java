/*
 * Scans a string once, left to right, and returns one token per nextToken call while keeping the
 * current line number for error messages. Callers loop on nextToken until Eof and read the token's
 * kind from token() and its raw text from value(). Token values are raw slices of the source, so
 * quotes and doubled quotes are not unescaped.
 */
package inform.agent.db.sql;

/**
 * Разбор текста SQL (или скрипта) на лексемы.
 * Пробелы пропускаются, перевод строки - отдельная лексема, строки в кавычках возвращаются
 * вместе с кавычками (удвоенная кавычка внутри строки - сама кавычка), слово включает точки
 * ("ds.field", "parameters.x") и может начинаться с '#' (макросы), символ - один знак.
 */
public class QueryTokenizer implements ISqlBuilderState {

    public enum Token {
        Eof,
        Word,
        Number,
        Symbol,
        Line,
        SingleQuotedString,
        DoubleQuotedString,
        SplashSplashComment     // комментарий "//" до конца строки
    }

    private final String text;
    /**
     * Index of the next unread character; it only moves forward.
     */
    private int pos;
    /**
     * Current line, 1-based, increased for each '\n' consumed, including those inside quoted
     * strings.
     */
    private int line = 1;
    /**
     * Line on which the current token started, so a multi-line string reports its first line.
     */
    private int tokenLine = 1;
    private Token token;
    private String value = "";

    public QueryTokenizer(String text) {
        this.text = text;
    }

    public Token token() {
        // Null until nextToken has been called once.
        return token;
    }

    public String value() {
        return value;
    }

    public Token nextToken() {
        int length = text.length();
        // Whitespace other than '\n' is skipped, so '\r' disappears while a line break becomes its
        // own Line token.
        while (pos < length && text.charAt(pos) != '\n' && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        tokenLine = line;
        int start = pos;
        if (pos >= length) {
            // At the end of the text, Eof with an empty value is returned again on every further
            // call.
            return setToken(Token.Eof, start);
        }
        char c = text.charAt(pos++);
        if (c == '\n') {
            line++;
            return setToken(Token.Line, start);
        }
        if (c == '\'' || c == '"') {
            // A doubled quote such as 'it''s' stays inside one token, and its value keeps both
            // quotes. A string with no closing quote runs to the end of the text without an error.
            while (pos < length) {
                char ch = text.charAt(pos++);
                if (ch == '\n') {
                    line++;
                } else if (ch == c) {
                    if (pos < length && text.charAt(pos) == c) {
                        pos++;
                    } else {
                        break;
                    }
                }
            }
            return setToken(c == '\'' ? Token.SingleQuotedString : Token.DoubleQuotedString, start);
        }
        if (c == '/' && pos < length && text.charAt(pos) == '/') {
            // The comment stops before '\n', so the next call returns a Line token.
            while (pos < length && text.charAt(pos) != '\n') {
                pos++;
            }
            return setToken(Token.SplashSplashComment, start);
        }
        if (c >= '0' && c <= '9') {
            skipDigits();
            // A dot belongs to the number only when a digit follows: "1.5" is one Number, while
            // "1.x" gives Number "1" and then Word ".x", since a dot can continue a word.
            if (pos + 1 < length && text.charAt(pos) == '.' && isDigit(text.charAt(pos + 1))) {
                pos++;
                skipDigits();
            }
            // The exponent is taken only if digits follow the optional sign: "2e-3" is one Number,
            // but "2e" gives Number "2" and then Word "e".
            if (pos < length && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                int exp = pos + 1;
                if (exp < length && (text.charAt(exp) == '+' || text.charAt(exp) == '-')) {
                    exp++;
                }
                if (exp < length && isDigit(text.charAt(exp))) {
                    pos = exp;
                    skipDigits();
                }
            }
            return setToken(Token.Number, start);
        }
        // A digit cannot start a word, so "1abc" splits into Number "1" and Word "abc".
        if (Character.isLetter(c) || c == '_' || c == '#' || c == '$') {
            while (pos < length && isWordChar(text.charAt(pos))) {
                pos++;
            }
            return setToken(Token.Word, start);
        }
        // Any other character is a one-character Symbol, so ">=" comes as two tokens.
        return setToken(Token.Symbol, start);
    }

    /**
     * @return номер строки и текущая лексема - для сообщений об ошибках.
     */
    @Override
    public String getCurrentState() {
        return "строка " + tokenLine + ", лексема '" + value + "'";
    }

    private Token setToken(Token token, int start) {
        this.token = token;
        this.value = text.substring(start, pos);
        return token;
    }

    private void skipDigits() {
        while (pos < text.length() && isDigit(text.charAt(pos))) {
            pos++;
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$' || c == '.';
    }
}
