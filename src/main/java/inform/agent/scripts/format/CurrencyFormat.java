/*
 * Spells numbers out as Russian words. NumberToSpelledString renders a double as whole and
 * fractional parts with agreeing adjective endings, and NumberToMoneyString renders an amount in
 * rubles or dollars with kopecks or cents. Both format the value with the Russian locale into a
 * comma-separated string, split it at the comma and pass each digit string to NumberToSpell.
 * NumberToSpell walks three-digit groups from the right through Num000toStr and adds scale words.
 * The Ending helpers then pick noun or adjective endings from the last one or two digits.
 */
package inform.agent.scripts.format;

public class CurrencyFormat {
    public static final int snkFull = 0;    // integer and fractional parts
    public static final int snkInt  = 1;    // integer part only
    public static final int snkFrac = 2;    // fractional part only
    
    /**
     * Currency codes for NumberToMoneyString; crNone, or any other value, yields number words with
     * no unit nouns.
     */
    static final int crRus = 1;
    static final int crUs = 2;
    static final int crNone = 3;

    // числа разбираются по десятичной запятой
    private static final java.util.Locale RU = new java.util.Locale("ru");
    
    /**
     * Spells s with the units group feminine, to agree with целая and the fraction words, so "2"
     * gives две.
     */
    private static String NumberToSpell(String s)
    {
        return NumberToSpell(s, false);
    }
    
    /**
     * Picks the adjective ending that agrees with val: "ая" when the last digit is 1 outside
     * 11..19, so 21 gives "ая", and "ых" otherwise, so 2, 11 and 5 all give "ых". A non-digit last
     * character also gives "ых".
     */
    private static String EndingOfNumber(String val)
    {
        final String[] wordEnding = {"ых", "ая", "ых", "ых", "ых", "ых", "ых", "ых", "ых", "ых"};
        int index = val.length()-1;
        char lastChar;
        // numbers ending in 10..19 take the plural ending
        if (index>0 && val.charAt(index-1) == '1') {
            lastChar = '0';
        }
        else {
            lastChar = val.charAt(index);
        }
        try {
            int arrayIndex = Integer.parseInt(String.valueOf(lastChar));
            if (arrayIndex >= 0 && arrayIndex < 10) {
                    return wordEnding[arrayIndex];
            }
            else {
                return wordEnding[0];
            }
        } catch (Exception ex) {
            return wordEnding[0];
        }
    }
    
    private static char IIF(boolean i, char s1, char s2)
    {
        return i ? s1 : s2;
    }
    
    private static String IIF(boolean i, String s1, String s2)
    {
        return i ? s1 : s2;
    }
    
    /**
     * Spells exactly three digits as hundreds, tens and units, with feminine units (одна, две)
     * when woman is true. A tens digit of 1 with a nonzero unit takes the надцать form, so "013"
     * gives тринадцать, while "010" gives десять from c10. Zeros add empty strings, so "000"
     * spells as nothing, and a non-digit or a short string makes the result empty.
     */
    private static String Num000toStr(String s, boolean woman)
    {
        String[] c100 = new String[] {"", "сто ", "двести ", "триста ", "четыреста ", "пятьсот ", "шестьсот ", "семьсот ", "восемьсот ", "девятьсот "};
        String[] c10  = new String[] {"", "десять ", "двадцать ", "тридцать ", "сорок ", "пятьдесят ", "шестьдесят ", "семьдесят ", "восемьдесят ", "девяносто "};
        String[] c11  = new String[] {"", "один", "две", "три", "четыр", "пят", "шест", "сем", "восем", "девят"};
        String[] c1f = new String[] {"", "один ", "два ", "три ", "четыре ", "пять ", "шесть ", "семь ", "восемь ", "девять "};
        String[] c1t = new String[] {"", "одна ", "две ", "три ", "четыре ", "пять ", "шесть ", "семь ", "восемь ", "девять "};
        
        int zero_c, first_c, second_c;
        try {
            zero_c = Integer.parseInt(String.valueOf(s.charAt(0)));
            first_c = Integer.parseInt(String.valueOf(s.charAt(1)));
            second_c = Integer.parseInt(String.valueOf(s.charAt(2)));
            if (zero_c<0 || zero_c>=10 || first_c<0 || first_c>=10 || second_c<0 || second_c>=10) {
                return "";
            }
            else {
                return c100[zero_c] + IIF(s.charAt(1)=='1' && s.charAt(2)>'0', 
                                          c11[second_c] + "надцать ", 
                                          c10[first_c] + (woman ? c1t[second_c] : c1f[second_c])
                                         );
            }
        } catch (Exception ex) {
            return "";
        }
    }
    
    /**
     * Spells an optionally signed digit string group by group from the right, prepending each
     * group so the highest group reads first. isIntPart false makes the units group feminine, and
     * the thousands group is always feminine. At most six groups, up to квадриллион, are read. A
     * string that yields no words becomes ноль, and a parse failure returns an empty string.
     */
    private static String NumberToSpell(String s, boolean isIntPart)
    {
        final int Max000 = 6;
        final String[] c1000  = new String[] {"", "тысяч", "миллион", "миллиард", "триллион", "квадриллион", "квинтиллион"};
        final boolean[] c1000w = new boolean[] {false, true, false, false, false, false, false};
        // Scale-word endings chosen by the group's last digit: wf gives миллион, миллиона,
        // миллионов and wt gives тысяча, тысячи, тысяч.
        final String[] wf = new String[] {"ов ", " ", "а ", "а ", "а ", "ов ", "ов ", "ов ", "ов ", "ов "};
        final String[] wt = new String[] {" ", "а ", "и ", "и ", "и ", " ", " ", " ", " ", " "};
        
        boolean is_minus = (s.isEmpty() ? false : s.charAt(0) == '-');
        if(is_minus) {
            s = s.substring(1);
        }
        int i = 0;
        boolean isw;
        String result = "", s000;
        
        try {
            while(!(i >= Math.ceil(s.length() / 3.0)) && i < Max000) {
                // The "00" prefix pads the leftmost group: for "12345", i=0 takes "345" and i=1
                // takes "012" out of "0012345".
                String tmp = "00" + s;
                s000 = tmp.substring(s.length() - i*3 - 1, (s.length() - i*3 - 1) + 3);
                isw = c1000w[i] || (i == 0 && !isIntPart);
                
                // An all-zero group gets no scale word, so 1000000 reads один миллион with no
                // тысяч; when the tens digit is 1, 11..19 take the plural ending.
                if (i>0 && !"000".equals(s000)) {
                    int iff = Integer.parseInt(String.valueOf(IIF(s000.charAt(1)=='1',
                                                                '0',
                                                                s000.charAt(2))));
                    
                    if (iff<0 || iff>=10) {
                        return "";
                    }
                    
                    result = c1000[i] + (isw ? wt[iff] : wf[iff]) + result;
                }

                result = Num000toStr(s000, isw) + result;
                i++;
            }
            
            if (result.isEmpty()) {
                result = "ноль ";
            }
            
            if (is_minus) {
                result = "минус " + result;
            }
            
            return result;
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Spells num with up to prec decimal places, clamped to 0..8. kind chooses whole and fraction,
     * whole only or fraction only, and showWhole adds целых to the whole-only form. A value with
     * no decimal comma is forced to snkInt, and an unknown kind returns an empty string.
     */
    public static String NumberToSpelledString(double num, int prec, int kind, boolean showWhole)
    {
        // Denominators indexed by the count of fractional digits: one digit gives десятых, two
        // give сотых, up to eight. Index 0 is not reached, because an empty fraction becomes "0".
        final String[] fracWord = new String[]{" ", " десят", " сот",
                                    " тысячн", " десятитысячн", " стотысячн",
                                    " миллионн", " десятимиллионн", " стомиллионн"};
        String result = "";
        
        if(prec<0) prec = 0;
        if(prec>8) prec = 8;
        
        int dot_pos;
        // The ru locale gives a comma separator and trim removes the width-100 padding, so 2.5
        // with prec 2 becomes "2,50".
        String numStr = String.format(RU, "%100." + prec + "f", num).trim();
        int index = numStr.length()-1;
        // Finds the end after the last nonzero character; when a fraction is present the comma
        // stops the scan, so "5,00" becomes "5,".
        for (int i=numStr.length()-1; i>0; i--) {
            if(numStr.charAt(i) != '0') {
                index = i+1;
                break;
            }
        }

        // trailing zeros are only trimmed from the fractional part
        if (prec > 0) {
            // Without a comma, trimming would turn "100" into "1".
            numStr = numStr.substring(0,index);
        }

        dot_pos = numStr.indexOf((char)0x2C /* , */);
        String int_part;
        String frac_part;

        // A trailing comma, as in "5,", still counts as a separator: it leaves an empty frac_part
        // and does not force snkInt.
        if (dot_pos < 1) {
            int_part = numStr;
            frac_part = "";
            kind = snkInt;
        }
        else {
            int_part = numStr.substring(0, dot_pos);
            frac_part = numStr.substring(dot_pos+1, numStr.length());
        }

        switch(kind) {
            case snkFull:
                result = NumberToSpell(int_part) + " цел" + EndingOfNumber(int_part);
                if (frac_part.isEmpty()) {
                    frac_part = "0";
                }
                // For 2.5 with prec 2, "2,5" gives две целых, then frac "5" of length 1 gives пять
                // десятых.
                result += " " +  NumberToSpell(frac_part) + fracWord[frac_part.length()] + EndingOfNumber(frac_part);
                break;
            case snkInt: 
                if(showWhole) {
                    result = NumberToSpell(int_part) + " цел" + EndingOfNumber(int_part);
                }
                else {
                    result = NumberToSpell(int_part, true);
                }
                break;
            case snkFrac: 
                if (frac_part.isEmpty()) {
                    frac_part = "0";
                }
                result = " " +  NumberToSpell(frac_part) + fracWord[frac_part.length()] + EndingOfNumber(frac_part);
                break;
        }
        
        return result;
    }
    
    /**
     * Chooses the ruble or dollar form from the last two digits: a tens digit of 1 gives рублей or
     * долларов, so 11 gives рублей. Otherwise 1 gives рубль or доллар, 2..4 give рубля or доллара,
     * and 0 or 5..9 give рублей or долларов.
     */
    private static String EndingDolPart(String val, int currency)
    {
        final String[] rubEnding = {"ей", "ь", "я", "я", "я", "ей", "ей", "ей", "ей", "ей"};
        final String[] dolEnding = {"ов", "", "а", "а", "а", "ов", "ов", "ов", "ов", "ов"};
        
        int index = val.length()-1;
        int _index = index-1;
        char lastChar;
        char prevChar;
        if(index>0 && val.charAt(index)=='1') {
            lastChar = '1';
        }
        else {
            lastChar = val.charAt(index);
        }
        if(_index>=0) {
            prevChar = val.charAt(_index);
        }
        else {
            prevChar = '0';
        }
        if (prevChar=='1') {
            switch(currency) {
                case crRus: return "рублей";
                case crUs: return "долларов";
            }
            return "";
        }
        else {
            try {
                int idx = Integer.parseInt(String.valueOf(lastChar));
                if (idx<0 || idx>=10) {
                    return "";
                }
                switch(currency) {
                    case crRus: return "рубл" + rubEnding[idx];
                    case crUs: return "доллар" + dolEnding[idx];
                    default: return "";
                }
            } catch (Exception e) {
                return "";
            }
        }
    }
    
    /**
     * Kopeck and cent agreement: 1 gives копейка or цент, 2..4 give копейки or цента, and other
     * digits and 11..19 give копеек or центов.
     */
    private static String EndingCentPart(String val, int currency)
    {
        final String[] copEnding = {"ек", "йка", "йки", "йки", "йки", "ек", "ек", "ек", "ек", "ек"};
        final String[] centEnding = {"ов", "", "а", "а", "а", "ов", "ов", "ов", "ов", "ов"};
        
        int index = val.length()-1;
        char lastChar;
        
        // numbers ending in 10..19 take the plural ending
        if(index>0 && val.charAt(index-1)=='1') {
            lastChar = '0';
        }
        else {
            lastChar = val.charAt(index);
        }
        
        try {
            int idx = Integer.parseInt(String.valueOf(lastChar));
            if (idx<0 || idx>=10) {
                return "";
            }
            switch(currency) {
                case crRus: return "копе" + copEnding[idx];
                case crUs: return "цент" + centEnding[idx];
                default: return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Spells num as money: whole units always, and the cents only when show_cents is set and the
     * cents are nonzero. Kopecks are feminine (одна копейка); whole units and cents are masculine
     * (один рубль, один цент).
     */
    public static String NumberToMoneyString(double num, boolean show_cents, int currency)
    {
        int dot_pos;
        String result = "";
        String frac_part, int_part;
        // Two decimals always yield a comma, so the trim below stops there at worst: 1.00 becomes
        // "1,", which leaves the cents empty.
        String numStr = String.format(RU, "%100.2f", num).trim();
        int index = numStr.length()-1;
        for (int i=numStr.length()-1; i>0; i--) {
            if(numStr.charAt(i) != '0') {
                index = i+1;
                break;
            }
        }
        numStr = numStr.substring(0,index);
        dot_pos = numStr.indexOf((char)0x2C /* , */);
        
        if (dot_pos < 1) {
            int_part = numStr;
            frac_part = "";
        }
        else {
            int_part = numStr.substring(0, dot_pos);
            frac_part = numStr.substring(dot_pos+1, numStr.length());
        }
        
        // a trimmed single digit still means tens of cents
        if (frac_part.length() == 1) {
            frac_part += "0";
        }
        
        result = NumberToSpell(int_part, true) + EndingDolPart(int_part, currency);
        if (show_cents && !frac_part.isEmpty()) {
            // For 12.05 in rubles, "12" gives двенадцать рублей and frac "05" gives пять копеек.
            result += " " + NumberToSpell(frac_part, currency != crRus) + EndingCentPart(frac_part, currency);
        }
        
        return result;
    }
}
