/*
 * Checks that Tools.stringToXML escapes all five XML markup characters and gives "" for null, and
 * that Tools.replace replaces every match left to right without overlap and passes null through.
 */
package com.meldator.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ToolsTest
{
	@Test
	void stringToXMLEscapesMarkup()
	{
		assertEquals("&lt;a href=&quot;x&quot;&gt;R&amp;D &apos;1&apos;&lt;/a&gt;",
				Tools.stringToXML("<a href=\"x\">R&D '1'</a>"));
		assertEquals("", Tools.stringToXML(null));
	}

	@Test
	void replaceReplacesEveryOccurrenceWithoutOverlap()
	{
		assertEquals("rue de la Paix", Tools.replace("rue_de_la Paix", "_", " "));
		// The first "aa" is replaced at index 0, and the one "a" left cannot match, giving "ba".
		assertEquals("ba", Tools.replace("aaa", "aa", "b"));
		assertNull(Tools.replace(null, "a", "b"));
	}
}
