/*
 * Category of an SDK error descriptor; descriptors the catalog does not know get DEFAULT.
 */
package app.catalog

enum class Category {
    DEFAULT,
}
