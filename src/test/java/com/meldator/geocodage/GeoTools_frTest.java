/*
 * Checks GeoTools_fr's French street helpers: label formatting and capitalisation, article
 * detection, parenthesis handling, abbreviation expansion and the five-character soundex.
 */
package com.meldator.geocodage;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GeoTools_frTest
{
	@Test
	void formatsAndCleansStreetLabels()
	{
		assertEquals("Rue de la Paix (Paris)", GeoTools_fr.formatAdresse("Paris", "rue de la paix"));
		assertEquals("Paris Avenue de l' Opera", GeoTools_fr.majAdresse("Paris", "avenue de l' opera"));
		assertTrue(GeoTools_fr.isArticle("L'"));
		assertFalse(GeoTools_fr.isArticle("l'eglise"));
		assertEquals("centre rue x", GeoTools_fr.SuppParenthese("rue x (centre)"));
		assertEquals("boulevard saint michel ", GeoTools_fr.remplaceAbreviation("bd st michel"));
		// A leading st is kept as it is, while after bd it becomes saint; the result ends with a
		// space either way.
		assertEquals("st michel ", GeoTools_fr.remplaceAbreviation("st michel"));
	}

	@Test
	void soundexCodesTheWordWithoutAccentsOrLeadingH()
	{
		// Codes are padded with * to five characters; accents and a leading h are dropped first,
		// so Hugo is coded from u.
		assertEquals("p68**", GeoTools_fr.soundex("Paris"));
		assertEquals("e748*", GeoTools_fr.soundex("Église"));
		assertEquals("u7***", GeoTools_fr.soundex("Hugo"));
		assertEquals("b4963", GeoTools_fr.soundex("boulevard"));
	}
}
