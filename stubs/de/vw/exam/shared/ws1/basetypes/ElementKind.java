// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.basetypes;

/**
 * Kind of a model element held by the modelling server.
 */
public enum ElementKind {
    TEST_SUITE, TEST_CASE, ADMIN_CASE, LEGACY_TEST_CASE, LEGACY_ADMIN_CASE
}
