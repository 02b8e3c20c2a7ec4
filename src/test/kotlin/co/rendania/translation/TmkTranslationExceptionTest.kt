/*
 * Tests the error catalog's fallback for unknown codes and the mapping of backend business codes
 * into SDK error codes through wrapBackend.
 */
package co.rendania.translation

import app.catalog.Catalog
import app.catalog.Category
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test

class TmkTranslationExceptionTest {
    @Test
    fun unknownCodesGetAFreshDefaultCatalogEntry() {
        val item = Catalog.getItem(42)
        assertEquals(42, item.code)
        assertEquals(Category.DEFAULT, item.category)
        // Each lookup of an unknown code builds a new entry, so two lookups do not return the same
        // object.
        assertNotSame(item, Catalog.getItem(42))
        assertEquals(Category.DEFAULT, TmkTranslationException(2001101, "x").getCategory())
    }

    @Test
    fun backendCodesMapIntoSdkCodesOrFallBack() {
        // 2002005 is the fallback passed in; code 2013 has no mapping and comes back as that
        // fallback.
        fun code(biz: Int) = TmkTranslationException.wrapBackend(biz, "m", 2002005).errorCode
        assertEquals(2005000, code(1000))
        assertEquals(2001102, code(1003))
        assertEquals(2001111, code(1004))
        assertEquals(2006005, code(2005))
        assertEquals(2002005, code(2013))
        assertEquals(2007001, code(3001))
        // Wrapping with a null cause leaves actualErrorCode null.
        assertNull(TmkTranslationException.wrap(2001101, "m", null).actualErrorCode)
    }
}
