/*
 * Wrapper holding only the message list; the list is final and starts empty, so it is filled
 * through its getter.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import java.util.ArrayList;
import java.util.List;

/** The model messages block of a report file. */
public class ModelMessagesType {

    private final List<ModelMessageType> modelmessage = new ArrayList<>();

    /** The live list of messages, in file order. */
    public List<ModelMessageType> getModelmessage() { return modelmessage; }
}
