// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.types;

/**
 * Access to the factory of the types transfer objects.
 */
public interface TypesMeta {

    /** The factory instance. */
    Factory FACTORY = new Factory();

    /**
     * Creates the types transfer objects.
     */
    final class Factory {

        private Factory() {
        }

        /** A new, empty duration entry. */
        public TestCaseDurationInfoByTestCaseIDTO createTestCaseDurationInfoByTestCaseIDTO() {
            return new TestCaseDurationInfoByTestCaseIDTO();
        }
    }
}
