package es.rentador.chemplast;

import static org.junit.Assert.*;

import org.junit.Test;

/** The accent-blind text rules that the lists' section index and search highlighting rest on. */
public class TextRulesTest {

    @Test
    public void removeAccentsLowersAndStripsTheFiveVowels() {
        assertEquals("abaco quimico: eiu", AppUtils.removeAccents("Ábaco Químico: ÉÍÚ"));
        assertNull(AppUtils.removeAccents(null));
    }

    @Test
    public void wrapMatchesMarksEveryMatchIgnoringCaseAndAccents() {
        assertEquals("[Polí]meros de [poli]propileno", AppUtils.wrapMatches("Polímeros de polipropileno", "poli", "[", "]"));
        // What the user types may carry the accents too, as the SQL search that found the row allows.
        assertEquals("<b>Química</b> Mediterránea", AppUtils.wrapMatches("Química Mediterránea", "química", "<b>", "</b>"));
        assertEquals("Guía del <b>visitante</b>", AppUtils.wrapMatches("Guía del visitante", "VISITANTE", "<b>", "</b>"));
        assertEquals("Sin coincidencias", AppUtils.wrapMatches("Sin coincidencias", "xyz", "<b>", "</b>"));
    }
}
