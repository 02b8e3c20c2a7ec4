/*
 * Checks that TextNormalizer trims spaces and newlines and lowercases a locale code.
 */
package util2

import org.junit.Assert.assertEquals
import org.junit.Test

class TextNormalizerTest {
    @Test
    fun trimsAndLowercasesALocaleCode() {
        assertEquals("zh-cn", TextNormalizer.normalize("  ZH-CN \n"))
    }
}
