/*
 * Every create method returns a fresh default-constructed instance; nothing is cached or shared,
 * and the factory keeps no state.
 */
package de.vw.exam.client.report.reportfile.model.teachData;

/** Creates the objects of a teach data file. */
public class ObjectFactory {

    public TeachDataType createTeachDataType() { return new TeachDataType(); }
    public TeachDataItemType createTeachDataItemType() { return new TeachDataItemType(); }
    public FileType createFileType() { return new FileType(); }
    public TeachData createTeachData() { return new TeachData(); }
}
