/*
 * Describes a PostgreSQL index and decides whether it matches a requested IndexDescriptor,
 * comparing uniqueness, access method, partial-index condition and columns. The constructor
 * normalizes the condition text once through the nested ConditionParser. The parser tokenizes the
 * text, drops type casts and joining words, groups values under the field they follow, sorts items
 * and values, and writes them back through ConditionItem.toSql. Any text the parser cannot handle
 * is kept unchanged. For strong-unique descriptors, the column check matches each stored column
 * expression to a field, by name or by a coalesce form, instead of using the base comparison.
 */
package inform.agent.db.connect.postgresql.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbTable;
import inform.agent.db.sql.QueryTokenizer;
import inform.agent.db.types.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class Index extends DbIndex
{
    /**
     * Normalized condition text, or null when the index has none; equals compares it
     * case-insensitively with the descriptor's condition.
     */
    private String condition;
    private IndexDescriptor.Method method;

    /**
     * A void condition is stored as null. Any other condition is parsed with the capabilities of
     * the table's database type, which toSql uses when writing the normalized text.
     */
    public Index(String name, DbTable table, boolean isUnique, String condition, IndexDescriptor.Method method)
    {
        super(name, table);

        this.unique = isUnique;
        this.method = method;

        if(Strings.isVoid(condition))
        {
            this.condition = null;
        }else
        {
            ConditionParser parser = new ConditionParser();
            this.condition = parser.parse(table.scheme.getDatabaseType().caps(), condition);
        }
    }


    /**
     * Matches only when uniqueness, access method, condition and columns all agree, checked in
     * that order and stopping at the first difference.
     */
    @Override
    public boolean equals(IndexDescriptor id)
    {
        if(unique != id.isUnique())
            return false;

        IndexDescriptor.Method idxMethod = id.getMethod();
        // A BTREE index also satisfies a request for DEFAULT, but not the other way round: a
        // DEFAULT index does not match a BTREE request.
        if(!((method == idxMethod) || ((method == IndexDescriptor.Method.BTREE) && (idxMethod == IndexDescriptor.Method.DEFAULT))))
            return false;

        // conditions must be equals (in postgres not a trivial task)
        if(!Strings.equalsIgnoreCaseNotNul(condition,id.getCondition()))
            return false;

        // columns comparisson

        if(!columnsEquals(id))
            return false;

        return true;
    }

    /**
     * Compares one index column expression with a field, case-insensitively. A non-nullable field
     * must equal the whole expression. A nullable field must appear as coalesce(field, something):
     * the field name after coalesce, then a comma, then at least one character before the next
     * ')'.
     */
    private static boolean equalsColumnExpression(String colExpr, FieldDescriptor fd)
    {
        colExpr = colExpr.toLowerCase();
        String fieldName = fd.getRawName().toLowerCase();

        if(!fd.isNullable())
            return fieldName.equals(colExpr);


        /* example:
            COALESCE((now())::character varying, ''::character varying)col
        */

        final String FUNC_NAME = "coalesce";

        int funcOffset = colExpr.indexOf(FUNC_NAME);
        if(funcOffset < 0)
            return false;

        // Example: for field note and coalesce((note)::text, ''::text), the search finds note at
        // offset 10, then the comma after it, then the final ')'. The gap is more than one
        // character, so the column matches. Only the text order is checked, not the nesting.
        int fieldOffset = colExpr.indexOf(fieldName, funcOffset + FUNC_NAME.length());
        if(fieldOffset < 0)
            return false;

        int commaOffset = colExpr.indexOf(',', fieldOffset + fieldName.length());
        if(commaOffset < 0)
            return false;

        int bracketOffset =  colExpr.indexOf(')', commaOffset + 1);

        // A missing ')' gives -1, and a comma directly before ')' gives a gap of 1; both are
        // rejected.
        return (bracketOffset - commaOffset) > 1;
    }

    /**
     * For descriptors that are not strong-unique, every resolved column must be non-null and the
     * base comparison decides. Strong-unique descriptors are compared by raw column expression:
     * the counts must be equal, and each field is checked against the expression at the same
     * position.
     */
    @Override
    protected boolean columnsEquals(IndexDescriptor id)
    {
        boolean validColumns = true;

        for(DbColumn c : columns)
            if(c == null)
            {
                validColumns = false;
                break;
            }

        if(!id.isStrongUnique())
            return validColumns && super.columnsEquals(id);

        // for PostgreSQL columnsEquals work incorrectly
        // (are only compare fields names without types and modifiers)

        int colLen = raw_columns.size();

        Collection<FieldDescriptor> idxFields = id.getFields();
        if(idxFields.size() != colLen)
            return false;

        int index = 0;
        for(FieldDescriptor fd : idxFields)
        {
            String colExpr =  raw_columns.get(index);

            if(!equalsColumnExpression(colExpr, fd))
                return false;

            index++;
        }

        return true;
    }

    /**
     * Turns a partial-index WHERE text into a normalized form. State is reset for each parse call.
     * condition collects one ConditionItem per distinct field, and currentItem is the field that
     * later values and null tests attach to. isCompatible turns false on anything unsupported,
     * after which parse returns the input text unchanged.
     */
    private static class ConditionParser
    {
        final ArrayList<IndexDescriptor.ConditionItem> condition = new ArrayList<>();;
        boolean isCompatible;
        IndexDescriptor.ConditionItem currentItem;

        /**
         * Word lists compared case-insensitively. Casts to numeric or text are skipped, NOT, < and
         * > make the condition unsupported, OR and AND are dropped, and TRUE/FALSE are taken as
         * values.
         */
        static final String[] skip_types = { "numeric", "text" };
        static final String[] skipNext_types = { "double" }; // situation: double precision
        static final String[] deprecated_symbols = { "<", ">" };
        static final String[] skip_words = { "or", "and" };
        static final String[] deprecated_words = { "not" };
        static final String[] value_words = { "true", "false" };


        /**
         * A value seen before any field name has nowhere to go, so it marks the condition
         * unsupported. Example: in 'A' = status the literal comes first and fails, while status =
         * 'A' attaches A to status.
         */
        private void addValue(String value, DataType type)
        {
            if(currentItem == null)
            {
                isCompatible = false;
                return;
            }

            currentItem.addValue(value, type);
        }

        /**
         * IS NULL and IS NOT NULL follow the same rule and need a field seen before them.
         */
        private void addNull(boolean isNull, boolean isNotNull)
        {
            if(currentItem == null)
            {
                isCompatible = false;
                return;
            }

            currentItem.addNull(isNull, isNotNull);
        }

        /**
         * Reads ahead to the next word, passing over symbols, line breaks and comments. A number
         * or quoted string reached first returns false, so the caller can reject the condition.
         */
        private boolean waitWord(QueryTokenizer parser)
        {
            while(true)
            {
                QueryTokenizer.Token tokenType = parser.nextToken();
                switch(tokenType)
                {
                    case Word:
                        return true;
                    case Number:
                    case SingleQuotedString:
                    case DoubleQuotedString:
                            return false;
                    case Eof:
                    case Symbol:
                    case Line:
                    case SplashSplashComment:
                            continue;
                    default:
                            return false;
                }
            }
        }

        /**
         * Dispatches one token. Single-quoted strings are stored unquoted as STRING values,
         * numbers and double-quoted strings are stored raw with type NONE, and words and symbols
         * go to their handlers. The type is returned unchanged so that parse can test it for Eof.
         */
        private QueryTokenizer.Token processToken(QueryTokenizer parser, QueryTokenizer.Token tokenType)
        {
            switch(tokenType)
            {
                case Line:
                case Eof:
                    break;
                case SplashSplashComment:
                    break;
                case SingleQuotedString:
                    addValue(Strings.unquote(parser.value()), DataType.STRING);
                    break;
                case DoubleQuotedString:
                case Number:
                    // Expression is like: .. "2" ..
                    // Number is represented as DoubleQuotedString string, but in SQL has Number type.
                    addValue(parser.value(), DataType.NONE);
                    break;
                case Symbol:
                    processSymbol(parser);
                    break;
                case Word:
                    processWord(parser);
                    break;
            }

            return tokenType;
        }

        private void processWord(QueryTokenizer parser)
        {
            if("timezone".equalsIgnoreCase(parser.value()))
            {
                // skip the next seven tokens following timezone

                parser.nextToken();
                parser.nextToken();
                parser.nextToken();
                parser.nextToken();
                parser.nextToken();
                parser.nextToken();
                parser.nextToken();

                return;
            }

            // Deprecated words are checked before skip words and values, so a NOT anywhere except
            // directly after IS rejects the whole condition; the IS branch reads its own NOT
            // through waitWord.
            for(String w : deprecated_words)
            {
                if(w.equalsIgnoreCase(parser.value()))
                {
                    isCompatible = false;
                    return;
                }
            }

            for(String w : skip_words)
                if(w.equalsIgnoreCase(parser.value()))
                    return;

            for(String w : value_words)
            {
                if(w.equalsIgnoreCase(parser.value()))
                {
                    addValue(parser.value(), DataType.NONE);
                    return;
                }
            }

            // IS must be followed by NULL or by NOT NULL. Anything else, such as IS TRUE, rejects
            // the condition.
            if("is".equalsIgnoreCase(parser.value()))
            {
                if(!waitWord(parser))
                {
                    isCompatible = false;
                    return;
                }

                if("null".equalsIgnoreCase(parser.value()))
                {
                    addNull(true, false);
                    return;
                }

                if(!"not".equalsIgnoreCase(parser.value()))
                {
                    isCompatible = false;
                    return;
                }

                if(!waitWord(parser))
                {
                    isCompatible = false;
                    return;
                }

                if("null".equalsIgnoreCase(parser.value()))
                {
                    addNull(false, true);
                    return;
                }

                isCompatible = false;

                return;
            }


            // try to find a same field in conditions

            for(IndexDescriptor.ConditionItem item : condition)
            {
                if(item.isField(parser.value()))
                {
                    currentItem = item;
                    return;
                }
            }

            // not found, set its as a new item and add
            currentItem = new IndexDescriptor.ConditionItem(parser.value());
            condition.add(currentItem);
        }

        /**
         * Only ':' and the deprecated symbols have an effect; other symbols such as '=', '(' and
         * ',' are ignored.
         */
        private void processSymbol(QueryTokenizer parser)
        {
            if(parser.value().equals(":"))
            {
                // As example: (((audit_time)::text >= (to_char(('2016-08-13'::date)::timestamp with time zone, 'YYYY-MM-DD"T"HH:MI:SS.MS"Z"'::text))::text)) AND ((audit_time)::text <= ((to_char(('2016-08-14'::date)::timestamp with time zone, 'YYYY-MM-DD"T"HH:MI:SS"Z"-1'::text))::text)))

                boolean skip = true;
                // The ':' loop drops a cast. Each pass reads one token, and another ':' or a type
                // in skip_types keeps skipping. double also drops the word after it, and timestamp
                // drops a following with time zone plus one more token. Any other token ends the
                // loop and is dropped too. Example: for (x)::text = 'a', the loop drops ':', text
                // and '=', and 'a' is then read as a value.
                boolean skipNext = false;

                while(skip)
                {
                    skip = false;

                    QueryTokenizer.Token tokenType = parser.nextToken();

                    if(skipNext)
                    {
                        skip = true;
                        skipNext = false;
                        continue;
                    }

                    if(tokenType == QueryTokenizer.Token.Symbol && parser.value().equals(":"))
                    {
                        skip = true;
                        continue;
                    }

                    if(tokenType == QueryTokenizer.Token.Word)
                    {
                        if("timestamp".equalsIgnoreCase(parser.value()))
                        {
                            tokenType = parser.nextToken();
                            if(tokenType == QueryTokenizer.Token.Word && "with".equalsIgnoreCase(parser.value()))
                            {
                                tokenType = parser.nextToken();
                                if(tokenType == QueryTokenizer.Token.Word && "time".equalsIgnoreCase(parser.value()))
                                {
                                    tokenType = parser.nextToken();
                                    if(tokenType == QueryTokenizer.Token.Word && "zone".equalsIgnoreCase(parser.value()))
                                    {
                                        parser.nextToken();
                                    }
                                }
                            }
                            break;
                        }

                        for(String w : skip_types)
                            if(w.equalsIgnoreCase(parser.value()))
                            {
                                skip = true;
                                break;
                            }

                        for(String w : skipNext_types)
                        {
                            if(w.equalsIgnoreCase(parser.value()))
                            {
                                skip = true;
                                skipNext = true;
                                break;
                            }
                        }
                    }
                }

                return;
            }

            for(String w : deprecated_symbols)
                if(w.equalsIgnoreCase(parser.value()))
                {
                    isCompatible = false;
                    return;
                }
        }

        /**
         * Resets the state and feeds tokens through processToken until Eof, returning the original
         * text at the first unsupported token. Otherwise it sorts the items, then each item's
         * values, and concatenates their SQL, so the output does not follow the order in which
         * fields and values appeared.
         */
        String parse(DatabaseCaps caps, String text)
        {
            isCompatible = true;
            condition.clear();

            if(Strings.isVoid(text))
                return text;

            currentItem = null;

            QueryTokenizer parser = new QueryTokenizer(text);
            QueryTokenizer.Token tokenType = null;

            while(tokenType != QueryTokenizer.Token.Eof)
            {
                tokenType = parser.nextToken();

                // process

                tokenType = processToken(parser, tokenType);

                if(!isCompatible)
                    return text;
            }

            // If no field name was found, for example when the text holds only symbols and joining
            // words, the original text is kept.
            if(condition.isEmpty())
                return text;

            Collections.sort(condition);

            StringBuilder sql = new StringBuilder();
            for(IndexDescriptor.ConditionItem item : condition)
            {
                item.sortValues();
                item.toSql(caps, sql);
            }

            return sql.toString();
        }
    }

}
