/*
 * Checks that Tools.replaceImage finds the draw:image with the given draw:name and sets its
 * xlink:href to "#A-Pictures/" plus the new file name, whether the href comes before or after
 * draw:name.
 */
package com.meldator.util.oo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ToolsTest
{
	@Test
	void replaceImageRewritesTheHrefOfTheNamedImage()
	{
		// the href before another attribute, then as the tag's last attribute
		assertEquals("<p><draw:image xlink:href=\"#A-Pictures/new.png\" draw:name=\"logo\"/></p>",
				Tools.replaceImage("<p><draw:image xlink:href=\"#Pictures/old.png\" draw:name=\"logo\"/></p>", "logo", "new.png"));
		assertEquals("<p><draw:image draw:name=\"logo\" xlink:href=\"#A-Pictures/new.png\"/></p>",
				Tools.replaceImage("<p><draw:image draw:name=\"logo\" xlink:href=\"#Pictures/old.png\"/></p>", "logo", "new.png"));
	}
}
