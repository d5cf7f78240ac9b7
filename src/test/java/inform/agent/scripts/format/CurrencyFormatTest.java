/*
 * Checks how CurrencyFormat spells amounts in Russian words. Currency 1 reads as roubles and
 * kopecks, and currency 2 as dollars and cents, with gender and plural agreement.
 * NumberToSpelledString spells the whole part, the fractional part or both.
 */
package inform.agent.scripts.format;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Numbers and money in Russian words, whatever the default locale */
class CurrencyFormatTest {
    @Test
    void spellsMoneyWithGenderAndPluralRules() {
        assertEquals("двадцать один рубль пятьдесят копеек", CurrencyFormat.NumberToMoneyString(21.5, true, 1));
        assertEquals("две тысячи два рубля двенадцать копеек", CurrencyFormat.NumberToMoneyString(2002.12, true, 1));
        assertEquals("один миллион одиннадцать тысяч долларов", CurrencyFormat.NumberToMoneyString(1011000, false, 2));
        // A zero whole part is still spelled before the fraction.
        assertEquals("ноль долларов один цент", CurrencyFormat.NumberToMoneyString(0.01, true, 2));
        assertEquals("двадцать один рубль одна копейка", CurrencyFormat.NumberToMoneyString(21.01, true, 1));
        // With no fraction nothing follows the currency word.
        assertEquals("ноль рублей", CurrencyFormat.NumberToMoneyString(0, true, 1));
    }

    @Test
    void spellsWholeAndFractionalParts() {
        assertEquals("двадцать одна  целая двадцать пять  сотых", CurrencyFormat.NumberToSpelledString(21.25, 2, CurrencyFormat.snkFull, true));
        // 1.5 gives five tenths rather than fifty hundredths, so a trailing zero lowers the
        // fraction's order.
        assertEquals("минус одна  целая пять  десятых", CurrencyFormat.NumberToSpelledString(-1.5, 2, CurrencyFormat.snkFull, true));
        assertEquals("два ", CurrencyFormat.NumberToSpelledString(2.5, 2, CurrencyFormat.snkInt, false));
        assertEquals(" пять  десятых", CurrencyFormat.NumberToSpelledString(2.5, 2, CurrencyFormat.snkFrac, false));
    }
}
