package de.vw.exam.client.report.datamodel;

/**
 * An administrative test case (e.g. set-up or tear-down); statistics may leave it out.
 */
public class AdminTest extends Test {
}
