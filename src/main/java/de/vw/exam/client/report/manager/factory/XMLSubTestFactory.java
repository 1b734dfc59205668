/*
 * Serializes a Test's subtests into a UTF-8 XML file in the temp directory and returns that file.
 * getSubTestXML walks the subtests in order and writes a header. For each subtest it writes a type
 * wrapper element from getGroupXML and then the subtest's own element from writeSubtestXML, and it
 * ends with closing tags and a footer. Comment subtests whose text holds "startGroup " or
 * "stopGroup" are not written as subtests; they open and close an enclosing Group element, whose
 * valuation getGroupValuation finds by scanning ahead. Two local variables carry state across
 * iterations: the last written subtest, which decides when a type wrapper opens or closes, and a
 * flag for an open Group.
 */
package de.vw.exam.client.report.manager.factory;

import de.vw.exam.client.report.datamodel.CommentSubtest;
import de.vw.exam.client.report.datamodel.FreeSubtest;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.SimpleSubtest;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.SubtestItem;
import de.vw.exam.client.report.datamodel.TableSubtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.internal.Activator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;

public final class XMLSubTestFactory
{
    /**
     * Element and attribute names shared by the per-type builders below, so every subtest element
     * uses the same child tag names, such as StartTime, Label and Final_Valuation.
     */
    private final static String STARTTIME = "StartTime";
    private final static String VALUATION = "Valuation";
    private final static String FINAL_VALUATION = "Final_Valuation";
    private final static String VALUATION_COMMENT = "ValuationComment";
    private final static String LABEL = "Label";
    private final static String ACTUAL_VALUE = "Actual_Value";
    private final static String RATED_VALUE = "Rated_Value";
    private final static String DIMENSION = "Dimension";
    private final static String COMMENT = "Comment";
    /**
     * ITEM and KEY form each SubTestItem entry with its Key attribute, and ITEMS is the list
     * element that wraps those entries in free and table subtests.
     */
    private final static String ITEM = "SubTestItem";
    private final static String KEY = "Key";
    private final static String ITEMS = "SubTestItems";

    /**
     * The class has only static methods; the private constructor prevents instances.
     */
    private XMLSubTestFactory()
    {
        //keep empty
    }
    
    /**
     * Builds the start of the document. It writes an XML declaration naming UTF-8, which matches
     * the writer's encoding in getSubTestXML, then a stylesheet instruction pointing at
     * test_overview.xsl one directory up from the output file, then the opening root element that
     * getXMLFooter closes.
     */
    private static String getXMLHeader()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(Activator.CR);
        sb.append("<?xml-stylesheet type=\"text/xsl\" href=\"../xsl/").append("test_overview.xsl").append("\"?>");
        sb.append("<subtests>").append(Activator.CR);
        
        return sb.toString();
    }
    
    /**
     * Closes the root element opened by getXMLHeader, so it has to be written last.
     */
    private static String getXMLFooter()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("</subtests>").append(Activator.CR);
        return sb.toString();
    }
    
    /**
     * Writes the whole document in one pass and returns the file; IO failures propagate to the
     * caller.
     */
    public static File getSubTestXML(final Test test) throws IOException
    {
        // prevSubt is the last subtest written in the current type wrapper, and null means no
        // wrapper is open. groupTagOpened records whether a marker Group element is open. Together
        // they decide which closing tags each marker and the end of the loop must write.
        Subtest prevSubt = null;
        boolean groupTagOpened = false;
        String endGroupTag;
        // The temp path and the test id are joined with no separator added, so a temp path
        // "/tmp/r/" and id "42" give "/tmp/r/42.xml"; an existing file of that name is
        // overwritten.
        File filePath = new File(Activator.getTempPath() + test.getId() + ".xml");
        // Try-with-resources closes the writer and the stream even when a write fails, and closing
        // the writer flushes the buffered text.
        try (FileOutputStream fos = new FileOutputStream(filePath);
             OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8"))
        {
            writer.write(getXMLHeader());

            for (Subtest subt : test.getSubtests())
            {
                boolean skipSubt = false;

                if (subt instanceof CommentSubtest) // comment based start/end tag implementation
                {
                    CommentSubtest comSubtest = (CommentSubtest) subt;
                    // The start marker is checked before the stop marker, so a comment containing
                    // both is treated as a start.
                    if (containsStartGroupMarker(comSubtest))
                    {
                        String wholeTag = comSubtest.getComment();
                        // replaceFirst takes a regex, but "startGroup " has no special characters,
                        // so it removes the first literal occurrence; "startGroup Brakes" gives
                        // the name "Brakes".
                        String groupName = wholeTag.replaceFirst("startGroup ", "");

                        // The type wrapper is nested inside the Group, so it has to close before
                        // the Group does.
                        if (prevSubt != null)
                        {
                            endGroupTag = new StringBuilder("</")
                                            .append(prevSubt.getClass().getSimpleName())
                                            .append("Group>")
                                            .append(Activator.CR)
                                            .toString();
                            writer.write(endGroupTag);
                        }

                        // Groups do not nest: a second start marker closes the open Group even
                        // when no stopGroup came between them.
                        if (groupTagOpened)
                        {
                            // close old Group tag
                            endGroupTag = new StringBuilder("</Group>")
                                            .append(Activator.CR)
                                            .toString();
                            writer.write(endGroupTag);
                        }

                        // open new Group tag
                        String groupTag = new StringBuilder("<Group")
                                        .append(" NAME=\"").append(encode(groupName)).append("\" ")
                                        .append(VALUATION).append("=\"").append(getGroupValuation(test, comSubtest).name()).append("\" ")
                                        .append(COMMENT).append("=\"").append("---").append("\" ")
                                        .append(FINAL_VALUATION).append("=\"").append(getGroupInitialValuation(subt)).append("\">")
                                        .append(Activator.CR)
                                        .toString();
                        // The Group's Valuation is the highest valuation among the subtests up to
                        // the next marker. Final_Valuation is the initial valuation of the test's
                        // Grp, so it is the same for every group in one test, and the Comment
                        // attribute is always "---".
                        writer.write(groupTag);

                        groupTagOpened = true;
                        // Resetting prevSubt makes the first subtest inside the new Group open a
                        // fresh type wrapper.
                        prevSubt = null;

                        // Marker comments are consumed here and never written as CommentSubtest
                        // elements.
                        skipSubt = true;
                    }
                    else if (containsEndGroupMarker(comSubtest) && groupTagOpened)
                    {
                        // Reached only for a stopGroup comment while a Group is open; like the
                        // start branch, it closes the inner type wrapper first and then the Group.
                        if (prevSubt != null)
                        {
                            endGroupTag = new StringBuilder("</")
                                            .append(prevSubt.getClass().getSimpleName())
                                            .append("Group>")
                                            .append(Activator.CR)
                                            .toString();
                            writer.write(endGroupTag);
                        }
                        endGroupTag = new StringBuilder("</Group>").append(Activator.CR).toString();
                        writer.write(endGroupTag);

                        skipSubt = true;
                        // With prevSubt null and the flag cleared, the subtests after the Group
                        // open a new type wrapper at the top level.
                        prevSubt = null;
                        groupTagOpened = false;
                    }
                }

                // Non-marker subtests land here. So does a stopGroup comment when no Group is
                // open, which is then written as an ordinary comment subtest.
                if (!skipSubt)
                {
                    String groupTag = getGroupXML(subt, prevSubt);
                    writer.write(groupTag);

                    writeSubtestXML(writer, subt);

                    // Remembering this subtest lets the next iteration compare classes and decide
                    // whether to keep the current wrapper.
                    prevSubt = subt;
                }
            }

            // close the inner subtest group before the enclosing Group tag
            String groupTag = getGroupXML(null, prevSubt);
            writer.write(groupTag);

            // A Group still open at the end, because no stopGroup followed its start marker, is
            // closed here after the last type wrapper.
            if (groupTagOpened)
            {
                endGroupTag = new StringBuilder("</Group>").append(Activator.CR).toString();
                writer.write(endGroupTag);
            }

            String footer = getXMLFooter();
            writer.write(footer);
        }

        return filePath;
    }

    /**
     * Dispatches on the runtime type to the matching builder. A subtest of any other type writes
     * nothing here, although getGroupXML has already written its wrapper tag.
     */
    private static void writeSubtestXML(final OutputStreamWriter writer,
                                        final Subtest subt) throws IOException
    {
        if (subt instanceof SimpleSubtest)
        {
            String subTestXML = getSimpleSubTestXML((SimpleSubtest) subt);
            writer.write(subTestXML);
        }
        else if (subt instanceof CommentSubtest)
        {
            String commentSubTestXML = getCommentSubTestXML((CommentSubtest) subt);
            writer.write(commentSubTestXML);
        }
        else if (subt instanceof FreeSubtest)
        {
            String freeSubTestXML = getFreeSubTestXML((FreeSubtest) subt);
            writer.write(freeSubTestXML);
        }
        else if (subt instanceof NewSubtest)
        {
            String newSubTestXML = getNewSubTestXML((NewSubtest) subt);
            writer.write(newSubTestXML);
        }
        else if (subt instanceof TableSubtest)
        {
            String tableSubTestXML = getTableSubTestXML((TableSubtest) subt);
            writer.write(tableSubTestXML);
        }
    }

    /**
     * Finds the marker with the same id in the full subtest list and returns the highest
     * valuation, by ValuationEnum ordinal, among the subtests after it up to the next start or
     * stop marker, starting from INFO. Example: a marker followed by subtests with ordinals 3 and
     * 1 and then a stopGroup yields the ordinal-3 valuation. A marker followed directly by another
     * marker yields INFO.
     */
    private static ValuationEnum getGroupValuation(final Test test,
                                                   final Subtest subTest)
    {
        boolean startCount = false;
        ValuationEnum valuation = ValuationEnum.INFO;

        for(final Subtest subt : test.getSubtests())
        {
            
            // The stop test runs before the maximum is updated, so the closing marker's own
            // valuation is not counted; non-marker comment subtests in between are counted.
            if (startCount && (subt instanceof CommentSubtest)) // stop counting at the next group marker
            {
                CommentSubtest comSt = ((CommentSubtest) subt);
                if (containsEndGroupMarker(comSt) ||
                    containsStartGroupMarker(comSt))
                {
                    startCount = false;
                }
            }
            if (startCount && valuation.ordinal() < subt.getValuation().ordinal())
            {
                valuation = subt.getValuation();
            }
            // This check follows the update, so counting starts only on the next iteration and the
            // start marker itself is excluded.
            if (subt.getId().equals(subTest.getId()))
            {
                startCount = true;
            }
        }
        return valuation;
    }

    /**
     * Returns the initial valuation name of the Grp of the subtest's test, or " --- " with
     * surrounding spaces when that is null; the result does not depend on which marker is passed.
     */
    private static String getGroupInitialValuation(final Subtest subt)
    {
        String result = " --- ";
        Test test = subt.getTest();
        Grp grp = test.getGrp();

        if (grp.getInitialValuation() != null)
        {
            result = grp.getInitialValuation().name();
        }
        return result;
    }
    
    /**
     * This is a substring match, so the marker may appear anywhere in the comment text; the
     * trailing space means "startGroupX" does not match.
     */
    private static boolean containsStartGroupMarker(final CommentSubtest comSubtest)
    {
        return comSubtest.getComment().contains("startGroup ");
    }
    
    /**
     * There is no trailing space here, so any comment containing "stopGroup", for example
     * "stopGroups", counts as an end marker.
     */
    private static boolean containsEndGroupMarker(final CommentSubtest comSubtest)
    {
        return comSubtest.getComment().contains("stopGroup");
    }
    
    /**
     * Produces the tags needed between two consecutive subtests so that runs of the same class
     * share one wrapper named after the class plus "Group". A null previous subtest opens a
     * wrapper, a null current subtest closes one, and both null give nothing. Example: Simple,
     * Simple, Free give "<SimpleSubtestGroup>", "", then
     * "</SimpleSubtestGroup><FreeSubtestGroup>", and the final call with null gives
     * "</FreeSubtestGroup>".
     */
    private static String getGroupXML(final Subtest subt, final Subtest prevSubt)
    {
        if (prevSubt == null && subt == null)
        {
            return "";
        }
        else if (prevSubt == null)
        {
            return new StringBuilder("<").append(subt.getClass().getSimpleName()).append("Group>").append(Activator.CR).toString();
        }
        else if (subt == null)
        {
            return new StringBuilder("</").append(prevSubt.getClass().getSimpleName()).append("Group>").append(Activator.CR).toString();
        }
        else if (prevSubt.getClass() != subt.getClass())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("</").append(prevSubt.getClass().getSimpleName()).append("Group>")
              .append(Activator.CR)
              .append("<").append(subt.getClass().getSimpleName()).append("Group>").append(Activator.CR);
            
            return sb.toString();
        }
        else
        {
            return "";
        }
    }

    /**
     * Builds a CommentSubtest element holding only a start time and the comment text.
     */
    private static String getCommentSubTestXML(final CommentSubtest commentSubTest)
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append(new StringBuilder("<").append(CommentSubtest.class.getSimpleName()).append(">")
                        .append(Activator.CR));
        sb.append("<").append(STARTTIME).append(">");
        // Any NullPointerException while reading the time leaves StartTime empty instead of
        // aborting the file; the other builders use the same pattern.
        try
        {
            sb.append(getTimeStamp(commentSubTest.getTime()));
        }
        catch (NullPointerException npe)
        {
            //keep empty
        }
        sb.append(new StringBuilder("</").append(STARTTIME).append(">").append(Activator.CR));
        sb.append("<").append(COMMENT).append(">")
          .append(getCDATA(commentSubTest.getComment()))
          .append(new StringBuilder("</").append(COMMENT).append(">").append(Activator.CR));
        sb.append(new StringBuilder("</").append(CommentSubtest.class.getSimpleName()).append(">")
                        .append(Activator.CR));
        
        return sb.toString();
    }
    
    /**
     * Builds a SimpleSubtest element. Valuation holds the initial valuation name, or stays empty
     * when that is null. Final_Valuation holds the current valuation, which is read directly, so
     * the subtest's valuation has to be set.
     */
    private static String getSimpleSubTestXML(final SimpleSubtest simpleSubTest)
    {
        StringBuffer sb = new StringBuffer();
        String initVal = "";
        String valuationComment = "";
        
        if (simpleSubTest.getInitialValuation() != null)
        {
            initVal = simpleSubTest.getInitialValuation().name();
        }
        
        if (simpleSubTest.getValuationComment() != null)
        {
            valuationComment = simpleSubTest.getValuationComment();
        }
        
        sb.append("<").append(SimpleSubtest.class.getSimpleName()).append(">")
          .append(Activator.CR);
        sb.append("<").append(STARTTIME).append(">");
        try
        {
            sb.append(getTimeStamp(simpleSubTest.getTime()));
        }
        catch (NullPointerException npe)
        {
            //keep empty
        }
        sb.append("</").append(STARTTIME).append(">").append(Activator.CR);
        sb.append("<").append(LABEL).append(">")
          .append(getCDATA(simpleSubTest.getName()))
          .append("</").append(LABEL).append(">")
          .append(Activator.CR);
        // The actual value passes through getCDATA, so a null actual value appears as the text
        // "null".
        sb.append("<").append(ACTUAL_VALUE).append(">")
          .append(getCDATA(simpleSubTest.getActualValue()))
          .append("</").append(ACTUAL_VALUE).append(">")
          .append(Activator.CR);
        sb.append("<").append(VALUATION).append(">")
          .append(initVal)
          .append("</").append(VALUATION).append(">")
          .append(Activator.CR);
        sb.append("<").append(VALUATION_COMMENT).append(">")
          .append(getCDATA(valuationComment))
          .append("</").append(VALUATION_COMMENT).append(">")
          .append(Activator.CR);
        sb.append("<").append(FINAL_VALUATION).append(">")
          .append(simpleSubTest.getValuation().name())
          .append("</").append(FINAL_VALUATION).append(">")
          .append(Activator.CR);
        sb.append("</").append(SimpleSubtest.class.getSimpleName()).append(">")
          .append(Activator.CR);
        
        return sb.toString();
    }
    
    /**
     * Works like the simple builder but adds Rated_Value, Dimension and Comment, and takes the
     * label from getLabel rather than getName. A null comment or valuation comment becomes an
     * empty CDATA section, while a null rated value or dimension appears as "null".
     */
    private static String getNewSubTestXML(final NewSubtest newSubtest)
    {
        StringBuffer sb = new StringBuffer();
        String initVal = "";
        String comment = "";
        String valuationComment = "";
        
        if (newSubtest.getInitialValuation() != null)
        {
            initVal = newSubtest.getInitialValuation().name();
        }
        
        if (newSubtest.getComment() != null)
        {
            comment = newSubtest.getComment();
        }
        
        if (newSubtest.getValuationComment() != null)
        {
            valuationComment = newSubtest.getValuationComment();
        }
        
        sb.append("<").append(NewSubtest.class.getSimpleName()).append(">")
          .append(Activator.CR);
        sb.append("<").append(STARTTIME).append(">");
        try
        {
            sb.append(getTimeStamp(newSubtest.getTime()));
        }
        catch (NullPointerException npe)
        {
            //keep empty
        }
        sb.append("</").append(STARTTIME).append(">").append(Activator.CR);
        sb.append("<").append(LABEL).append(">")
          .append(getCDATA(newSubtest.getLabel()))
          .append("</").append(LABEL).append(">")
          .append(Activator.CR);
        sb.append("<").append(ACTUAL_VALUE).append(">")
          .append(getCDATA(newSubtest.getActualValue()))
          .append("</").append(ACTUAL_VALUE).append(">")
          .append(Activator.CR);
        sb.append("<").append(RATED_VALUE).append(">")
          .append(getCDATA(newSubtest.getRatedValue()))
          .append("</").append(RATED_VALUE).append(">")
          .append(Activator.CR);
        sb.append("<").append(DIMENSION).append(">")
          .append(getCDATA(newSubtest.getDimension()))
          .append("</").append(DIMENSION).append(">")
          .append(Activator.CR);
        sb.append("<").append(VALUATION).append(">")
          .append(initVal)
          .append("</").append(VALUATION).append(">")
          .append(Activator.CR);
        sb.append("<").append(COMMENT).append(">")
          .append(getCDATA(comment))
          .append("</").append(COMMENT).append(">")
          .append(Activator.CR);
        sb.append("<").append(VALUATION_COMMENT).append(">")
          .append(getCDATA(valuationComment))
          .append("</").append(VALUATION_COMMENT).append(">")
          .append(Activator.CR);
        sb.append("<").append(FINAL_VALUATION).append(">")
          .append(newSubtest.getValuation().name())
          .append("</").append(FINAL_VALUATION).append(">")
          .append(Activator.CR);
        sb.append("</").append(NewSubtest.class.getSimpleName()).append(">")
          .append(Activator.CR);
        
        return sb.toString();
    }
    
    /**
     * Builds a FreeSubtest element: the simple fields without an actual value, followed by a
     * SubTestItems list with one SubTestItem per entry, in the items' iteration order.
     */
    private static String getFreeSubTestXML(final FreeSubtest freeSubTest)
    {
        StringBuffer sb = new StringBuffer();
        String initVal = "";
        String valuationComment = "";
        
        if (freeSubTest.getInitialValuation() != null)
        {
            initVal = freeSubTest.getInitialValuation().name();
        }
        
        if (freeSubTest.getValuationComment() != null)
        {
            valuationComment = freeSubTest.getValuationComment();
        }
        
        sb.append("<").append(FreeSubtest.class.getSimpleName()).append(">")
          .append(Activator.CR);
        sb.append("<").append(STARTTIME).append(">");
        try
        {
            sb.append(getTimeStamp(freeSubTest.getTime()));
        }
        catch (NullPointerException npe)
        {
            //keep empty
        }
        sb.append("</").append(STARTTIME).append(">").append(Activator.CR);
        sb.append("<").append(LABEL).append(">")
          .append(getCDATA(freeSubTest.getName()))
          .append("</").append(LABEL).append(">")
          .append(Activator.CR);
        sb.append("<").append(VALUATION).append(">")
          .append(initVal)
          .append("</").append(VALUATION).append(">")
          .append(Activator.CR);
        sb.append("<").append(VALUATION_COMMENT).append(">")
          .append(getCDATA(valuationComment))
          .append("</").append(VALUATION_COMMENT).append(">")
          .append(Activator.CR);
        sb.append("<").append(FINAL_VALUATION).append(">")
          .append(freeSubTest.getValuation().name())
          .append("</").append(FINAL_VALUATION).append(">")
          .append(Activator.CR);
        sb.append("<").append(ITEMS).append(">")
          .append(Activator.CR);
        
        for (SubtestItem item : freeSubTest.getSubTestItems())
        {
            // The key is escaped with encode for the double-quoted attribute; a null key reaches
            // append as a null String, which writes Key="null".
            sb.append("<").append(ITEM).append(" ").append(KEY).append("=\"")
              .append(item.getKey() == null ? null : encode(item.getKey()))
              .append("\">")
              .append(getCDATA(item.getValue()))
              .append("</").append(ITEM).append(">")
              .append(Activator.CR);
        }
        
        sb.append("</").append(ITEMS).append(">")
          .append(Activator.CR);
        sb.append("</").append(FreeSubtest.class.getSimpleName()).append(">")
          .append(Activator.CR);
        
        return sb.toString();
    }
    
    /**
     * Builds a TableSubtest element like the free one, with an extra Keys element listing the item
     * keys before the items.
     */
    private static String getTableSubTestXML(final TableSubtest tableSubtest)
    {
        StringBuffer sb = new StringBuffer();
        String initVal = "";
        String valuationComment = "";
        
        if (tableSubtest.getInitialValuation() != null)
        {
            initVal = tableSubtest.getInitialValuation().name();
        }
        
        if (tableSubtest.getValuationComment() != null)
        {
            valuationComment = tableSubtest.getValuationComment();
        }
        
        sb.append("<").append(TableSubtest.class.getSimpleName()).append(">")
          .append(Activator.CR);
        sb.append("<").append(STARTTIME).append(">");
        try
        {
            sb.append(getTimeStamp(tableSubtest.getTime()));
        }
        catch (NullPointerException npe)
        {
            //keep empty
        }
        sb.append("</").append(STARTTIME).append(">").append(Activator.CR);
        sb.append("<").append(LABEL).append(">")
          .append(getCDATA(tableSubtest.getName()))
          .append("</").append(LABEL).append(">")
          .append(Activator.CR);
        sb.append("<").append(VALUATION).append(">")
          .append(initVal)
          .append("</").append(VALUATION).append(">")
          .append(Activator.CR);
        sb.append("<").append(VALUATION_COMMENT).append(">")
          .append(getCDATA(valuationComment))
          .append("</").append(VALUATION_COMMENT).append(">")
          .append(Activator.CR);
        sb.append("<").append(FINAL_VALUATION).append(">")
          .append(tableSubtest.getValuation().name())
          .append("</").append(FINAL_VALUATION).append(">")
          .append(Activator.CR);
        sb.append("<Keys>");
        
        // Keys are appended back to back with no separator, so keys "a" and "b" give
        // <Keys>ab</Keys>; a null key adds the text "null".
        for (SubtestItem item : tableSubtest.getSubTestItems())
        {
            sb.append(item.getKey() == null ? null : encode(item.getKey()));
        }
        
        sb.append("</Keys>").append(Activator.CR);
        
        sb.append("<").append(ITEMS).append(">")
          .append(Activator.CR);
        
        for (SubtestItem item : tableSubtest.getSubTestItems())
        {
            sb.append("<").append(ITEM).append(" ").append(KEY).append("=\"")
              .append(item.getKey() == null ? null : encode(item.getKey()))
              .append("\">")
              .append(getCDATA(item.getValue()))
              .append("</").append(ITEM).append(">")
              .append(Activator.CR);
        }
        
        sb.append("</").append(ITEMS).append(">")
          .append(Activator.CR);
        sb.append("</").append(TableSubtest.class.getSimpleName()).append(">")
          .append(Activator.CR);
        
        return sb.toString();
    }
    
    /**
     * Formats with the default DateFormat instance, which uses the JVM's default locale and a
     * short date and time style, so the text differs between machines. If formatting throws
     * NullPointerException, the result stays the empty string.
     */
    private static String getTimeStamp(final Date time)
    {
        String result = "";
        
        try
        {
            result = DateFormat.getInstance().format(time);
        }
        catch (NullPointerException e)
        {
            //keep empty (already initialized)
        }
        
        return result;
    }
    
    /**
     * Escapes the characters that would break a double-quoted attribute or the markup; apostrophes
     * are left as they are. The value must not be null, which the item builders check before
     * calling. Example: A&B "x" becomes A&amp;B &quot;x&quot;.
     */
    private static String encode(final String value)
    {
        // The ampersand has to be replaced first, otherwise the entities added below would have
        // their own ampersands escaped again. In that order, "<" becomes "&lt;" and not
        // "&amp;lt;".
        String result = value.replace("&", "&amp;");
        result = result.replace("\"", "&quot;");
        result = result.replace("<", "&lt;");
        result = result.replace(">", "&gt;");
        
        return result;
    }

    /**
     * Wraps text in a CDATA section so markup characters need no escaping. Example: "a]]>b"
     * becomes "a]]]]><![CDATA[>b", two sections that a parser joins back into "a]]>b". A null
     * value is appended as the text "null".
     */
    private static String getCDATA(final String value)
    {
        // split a contained CDATA end sequence so it cannot close the section early
        String safeValue = value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
        return new StringBuilder("<![CDATA[")
                        .append(safeValue)
                        .append("]]>")
                        .toString();
    }
}
