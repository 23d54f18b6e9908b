/*
 * Checks how amount fields show a value in a given format and read text back into a number,
 * including refused input and negatives shown in red.
 */
package com.welrira.textfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;

import org.junit.Test;

public class AmountFieldsTest {

    @Test
    public void amountsShowAndReadWithTheSeparatorsAndSymbolOfTheFormat() throws Exception {
        // The output -€1.234,50 shows the first separator, ',', used for decimals and the second,
        // '.', used for grouping.
        AmountFieldFormat euro = new AmountFieldFormat("###,##0.00", ',', '.', '-', true, "\u20ac", true, false);
        LightAmountField amount = new LightAmountField();
        amount.setAmountFormat(euro);
        amount.setAmount(-1234.5);
        assertEquals("-\u20ac1.234,50", amount.getText());

        amount.setAmount("-\u20ac9.876,54");
        assertEquals(-9876.54, amount.getAmount(), 0);
        amount.setAmount("12,5");
        assertEquals(12.5, amount.getAmount(), 0);

        // an import sets the amount first and its format after
        LightAmountField cell = new LightAmountField();
        cell.setAmount(12345.678);
        AmountFieldFormat format = new AmountFieldFormat();
        format.setFormatPattern("#.##");
        cell.setAmountFormat(format);
        // Setting the format after the amount re-shows the held 12345.678 as 12345.68 under #.##.
        assertEquals("12345.68", cell.getText());

        try {
            amount.setAmount("12x");
            fail("12x was read as an amount");
        } catch (Exception e) {
            // Text that cannot be read leaves the previous amount of 12.5.
            assertEquals(12.5, amount.getAmount(), 0);
        }
    }

    @Test
    public void negativesInRedShowNoMinusAndKeepTheirSign() throws Exception {
        AmountFieldFormat red = new AmountFieldFormat("###,##0.00", '.', ',', '-', false, "", false, true);
        AmountField field = new AmountField(7);
        field.setAmountFormat(red);
        field.setAmount(-1234.5);
        assertEquals("1,234.50", field.getText());
        assertEquals(Color.red, field.getForeground());
        assertEquals(-1234.5, field.getAmount(), 0);

        // Typed text with a minus still reads as negative under this red format.
        field.setText("-3");
        assertEquals(-3, field.getAmount(), 0);
        field.setAmount(3);
        assertEquals(false, Color.red.equals(field.getForeground()));
    }
}
